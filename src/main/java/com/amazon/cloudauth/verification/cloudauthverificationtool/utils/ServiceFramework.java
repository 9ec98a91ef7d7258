package com.amazon.cloudauth.verification.cloudauthverificationtool.utils;

import com.beust.jcommander.converters.EnumConverter;

/**
 * Enumerating framework library for service call.
 */
public enum ServiceFramework {
    /**
     * Enum values representing frameworks.
     */
    AREST,
    BSF,
    CORAL;

    /**
     * Converter class for {@link ServiceFramework} enum.
     */
    public static class ServiceFrameworkConverter extends EnumConverter<ServiceFramework> {
        /**
         * Constructor for {@link ServiceFrameworkConverter}.
         */
        public ServiceFrameworkConverter() {
            // Gives the base converter a label and the enum class whose constants it maps input
            // text onto.
            super("ServiceFramework", ServiceFramework.class);
        }
    }
}
