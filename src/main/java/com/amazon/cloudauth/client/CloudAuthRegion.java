/*
 * Deprecated three-region enum that converts between its constants and lowercase hyphenated names.
 */
package com.amazon.cloudauth.client;

import java.util.Arrays;

/**
 * Deprecated region enum, superseded by {@link com.amazon.cloudauth.CloudAuthRegion}.
 */
@Deprecated
public enum CloudAuthRegion {
    EU_WEST_1, US_EAST_1, US_WEST_2;

    @Override
    public String toString() {
        // For example, EU_WEST_1 becomes eu-west-1.
        return name().toLowerCase().replace("_", "-");
    }

    /**
     * Matches against toString, so from("eu-west-1") gives EU_WEST_1, while "EU_WEST_1" or null
     * throws IllegalArgumentException.
     */
    public static CloudAuthRegion from(String name) {
        return Arrays.stream(values())
                .filter(region -> region.toString().equals(name))
                .findFirst()
                .orElseThrow(
                        () -> new IllegalArgumentException("Region is not a valid region: '" + name + "'. "
                                + "See https://wiki.example/bin/view/Dev.CDO/UnifiedAuth/CloudAuth/Regions")
                );
    }
}
