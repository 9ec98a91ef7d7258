/*
 * Wraps a log4j 2 Logger: debug, info and warn pass straight through, and security logs at a
 * custom level that is registered when the class loads.
 */
package com.amazon.cloudauth.logging;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A log4j logger with one more level, SECURITY, for events that matter to security reviews.
 */
public final class ExtendedLogger {

    /**
     * In log4j 2 a lower number is more severe, and 350 sits between WARN (300) and INFO (400), so
     * SECURITY messages appear when INFO is enabled but not at WARN.
     */
    public static final Level SECURITY = Level.forName("SECURITY", 350);

    private final Logger logger;

    private ExtendedLogger(final Logger logger) {
        this.logger = logger;
    }

    public static ExtendedLogger create(final Class<?> type) {
        return new ExtendedLogger(LogManager.getLogger(type));
    }

    public void debug(final String message, final Object... params) {
        logger.debug(message, params);
    }

    public void info(final String message, final Object... params) {
        logger.info(message, params);
    }

    public void warn(final String message, final Object... params) {
        logger.warn(message, params);
    }

    public void security(final String message, final Object... params) {
        logger.log(SECURITY, message, params);
    }
}
