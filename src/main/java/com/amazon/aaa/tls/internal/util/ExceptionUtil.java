package com.amazon.aaa.tls.internal.util;

import java.util.function.Supplier;

/**
 * Turns calls that throw checked exceptions into calls that throw unchecked ones.
 */
public final class ExceptionUtil {

    @FunctionalInterface
    public interface ThrowingSupplier<T> {
        T get() throws Exception;
    }

    @FunctionalInterface
    public interface ThrowingRunnable {
        void run() throws Exception;
    }

    private ExceptionUtil() {
    }

    /**
     * Returns the supplier's value; a checked exception is rethrown wrapped in a RuntimeException.
     */
    public static <T> T e2rte(ThrowingSupplier<T> supplier) {
        try {
            return supplier.get();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Runs the action; a checked exception is rethrown wrapped in a RuntimeException.
     */
    public static void e2rte(ThrowingRunnable runnable) {
        e2rte(() -> {
            runnable.run();
            return null;
        });
    }

    /**
     * Returns the supplier's value, or null when it throws NullPointerException.
     */
    public static <T> T npe2null(Supplier<T> supplier) {
        try {
            return supplier.get();
        } catch (NullPointerException e) {
            return null;
        }
    }
}
