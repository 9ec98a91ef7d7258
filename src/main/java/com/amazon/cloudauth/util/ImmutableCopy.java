package com.amazon.cloudauth.util;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Read-only copies of collections.
 */
public final class ImmutableCopy {

    private ImmutableCopy() {
    }

    /**
     * A read-only copy of the set, in its iteration order; later changes to the original do not
     * show through.
     */
    public static <T> Set<T> ofSet(final Set<? extends T> set) {
        return Collections.unmodifiableSet(new LinkedHashSet<>(set));
    }
}
