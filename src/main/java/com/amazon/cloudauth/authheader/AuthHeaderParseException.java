package com.amazon.cloudauth.authheader;

import edu.umd.cs.findbugs.annotations.Nullable;

import java.util.Objects;
import java.util.Optional;

/**
 * Exception thrown to indicate an error encountered while parsing an HTTP Auth Header string.
 * <p>
 * The exception message will contain the position in the header string (as a number of
 * characters into the string) of the error.
 */
public final class AuthHeaderParseException extends RuntimeException {

    @Nullable
    private final String head;
    /**
     * Offset in characters from the start of the header string.
     */
    private final int pos;
    @Nullable
    private final String tail;

    /**
     * Message is "msg at index pos", for example "nothing matched at index 5". Head and tail are
     * left absent.
     */
    public AuthHeaderParseException(final String msg, final int pos) {
        super(format(msg, pos));

        this.head = null;
        this.pos = pos;
        this.tail = null;
    }

    /**
     * Head and tail must be non-null, or format throws NullPointerException before the exception
     * is built. For example, ("bad", 3, "Bas", "ic") gives "bad at index 3, between [Bas], [ic]".
     */
    public AuthHeaderParseException(final String msg, final int pos, final String head,
            final String tail) {
        super(format(msg, pos, head, tail));

        this.head = head;
        this.pos = pos;
        this.tail = tail;
    }

    /**
     * Get the position in characters into the auth header at which the parser encountered an error.
     *
     * @return the position of the error
     */
    public int getPosition() {
        return pos;
    }

    /**
     * Contents of the auth header shortly before the error, if known.
     *
     * @return the contents before the error
     */
    public Optional<String> getHead() {
        return Optional.ofNullable(head);
    }

    /**
     * Contents of the auth header shortly after the error, if known.
     *
     * @return the contents after the error
     */
    public Optional<String> getTail() {
        return Optional.ofNullable(tail);
    }

    private static String format(final String msg, final int pos) {
        Objects.requireNonNull(msg, "msg");

        return msg + " at index " + pos;
    }

    private static String format(final String msg, final int pos, final String head,
            final String tail) {
        Objects.requireNonNull(msg, "msg");
        Objects.requireNonNull(head, "head");
        Objects.requireNonNull(tail, "tail");

        return msg + " at index " + pos + ", between [" + head + "], [" + tail + ']';
    }

}
