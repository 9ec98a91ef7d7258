package com.amazon.cloudauth.util;

import java.util.Collection;
import java.util.Objects;

/**
 * Static argument checks. The class name is the same as java.util.Collections, so code that
 * imports both must fully qualify one of them.
 */
public class Collections {

    /**
     * Utility class: only provide static methods - prevent instantiations anyway.
     */
    private Collections() {
    }

    /**
     * Check that a non-null collection is not empty.
     *
     * @param collection The collection to check.
     * @param message The message for the exceptions if the collection is {@code null} or empty.
     * @param <T> The type of the collection.
     * @return The collection.
     * @throws NullPointerException If the collection is {@code null}.
     * @throws IllegalArgumentException If the collection is empty.
     */
    public static <T extends Collection<?>> T requireNonEmpty(final T collection,
                                                              final String message) {
        // A null collection fails here with a NullPointerException carrying the same message,
        // before isEmpty could be called on it.
        Objects.requireNonNull(collection, message);
        if (collection.isEmpty()) {
            throw new IllegalArgumentException(message);
        }
        return collection;
    }
}
