package com.amazon.cloudauth;

import java.util.Arrays;

/**
 * The regions whose CloudAuth services sign and verify requests.
 */
public enum CloudAuthRegion {
    EU_WEST_1, US_EAST_1, US_WEST_2;

    /**
     * The region name, for example "us-west-2".
     */
    @Override
    public String toString() {
        return name().toLowerCase().replace("_", "-");
    }

    public static CloudAuthRegion from(String name) {
        return Arrays.stream(values())
                .filter(region -> region.toString().equals(name))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException("Region is not a valid region: '" + name + "'"));
    }
}
