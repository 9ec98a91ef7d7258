package com.amazon.cloudauth.util;

/**
 * A resource could not be loaded.
 */
public class ResourceLoaderException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ResourceLoaderException(final String message) {
        super(message);
    }
}
