/*
 * Parses an HTTP auth header string into AuthHeader values with a small state machine that drives
 * one Matcher, swapping its pattern for each allowed transition and always anchoring the match at
 * the current position. Each successful transition sets the next State, and parseList then
 * advances pos to the match end. The builder collects the header being parsed and is flushed into
 * out when the next scheme starts or the end is matched. The multiple flag allows leading and
 * trailing spaces and comma-separated schemes. The static token checks and quote helpers are also
 * used by AuthHeader and AuthHeaderParser to validate builder input and write header values.
 */
package com.amazon.cloudauth.authheader;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds mutable parse state, so each instance serves one parse of one header string.
 */
final class AuthHeaderParserState {

    /**
     * Length of the strings created when a loggable error message is needed by {@link
     * #contextHead()} and {@link #contextTail()}.
     */
    private static final int CONTEXT_LENGTH = 8;

    /**
     * Names what was matched last, which decides the transitions that may follow.
     */
    private enum State {
        START,
        SCHEME,
        TOKEN68,
        PARAM,
        END,
    }

    //
    // character classes
    //

    // space, tab, printable ASCII except quote and backslash, plus high bytes
    private static final Pattern QDCHAR = Pattern.compile("[ \t\\x21\\x23-\\x5B\\x5D-\\x7E\\x80-\\xFF]");
    /**
     * Characters allowed after a backslash in a quoted string; unlike QDCHAR it includes the quote
     * and the backslash themselves.
     */
    private static final Pattern QDCHAR_FULL = Pattern.compile("[ \t\\x21-\\x7E\\x80-\\xFF]");
    /**
     * Characters that quote() prefixes with a backslash.
     */
    private static final Pattern NEED_ESCAPE = Pattern.compile("[\\\\\"]");

    /**
     * The \w class covers ASCII letters, digits and underscore, so with the listed symbols it
     * forms the tchar set.
     */
    private static final Pattern TCHAR = Pattern.compile("[!#$%&'*+\\-\\.^`|~\\w]");
    /**
     * The token68 character set, which excludes '=' because '=' may only appear as trailing
     * padding.
     */
    private static final Pattern T68CHAR = Pattern.compile("[\\w\\-\\.~+/]");

    //
    // parsing patterns
    //

    private static final Pattern QUOTED = Pattern.compile("\"(" + QDCHAR + "|\\\\" + QDCHAR_FULL + ")*\"");
    /**
     * One or more tchars, so an empty string is never a valid token.
     */
    private static final Pattern TOKEN = Pattern.compile(TCHAR + "+");
    /**
     * '=' is allowed only at the end, so "abc==" matches as a whole but "a=b" does not.
     */
    private static final Pattern TOKEN68 = Pattern.compile(T68CHAR + "+=*");

    //
    // state transitions
    //

    private static final Pattern TRANS_ANY_END = Pattern.compile("\\G *\\z");
    /**
     * In single-entry mode no trailing spaces are allowed before the end of input.
     */
    private static final Pattern TRANS_ANY_END_ONE = Pattern.compile("\\G\\z");

    /**
     * The ^ anchor works with find(0), and leading spaces are tolerated only in multiple mode.
     */
    private static final Pattern TRANS_START_SCHEME = Pattern.compile("^ *(" + TOKEN + ")");
    private static final Pattern TRANS_START_SCHEME_ONE = Pattern.compile("^(" + TOKEN + ")");

    // from SCHEME: a comma followed by the next scheme
    private static final Pattern TRANS_SCHEME_SCHEME = Pattern.compile("\\G *, *(" + TOKEN + ")");

    // from SCHEME: the first "name=value" param
    private static final Pattern TRANS_SCHEME_PARAM = Pattern
            .compile("\\G *(" + TOKEN + ") *= *(" + TOKEN + "|" + QUOTED + ")");
    // from SCHEME: a token68
    private static final Pattern TRANS_SCHEME_TOKEN68 = Pattern.compile("\\G *(" + TOKEN68 + ")");

    // from PARAM: a comma followed by the next "name=value" param
    private static final Pattern TRANS_PARAM_PARAM = Pattern
            .compile("\\G *, *(" + TOKEN + ") *= *(" + TOKEN + "|" + QUOTED + ")");

    // from PARAM: a comma followed by the next scheme
    private static final Pattern TRANS_PARAM_SCHEME = TRANS_SCHEME_SCHEME;
    // from TOKEN68: a comma followed by the next scheme
    private static final Pattern TRANS_TOKEN68_SCHEME = TRANS_SCHEME_SCHEME;

    //
    // parser state
    //

    private final String header;
    /**
     * Shared by all transitions; find(pos) resets it, so each \G pattern can only match starting
     * exactly at pos.
     */
    private final Matcher matcher;
    private final boolean multiple;

    /**
     * Index where the next transition must begin.
     */
    private int pos;
    private State state;
    /**
     * Header under construction; it is null before the first scheme and again after the end flush.
     */
    private AuthHeader.Builder builder;
    /**
     * Completed headers in input order.
     */
    private List<AuthHeader> out;

    AuthHeaderParserState(final String header, final boolean multiple) {
        this.header = Objects.requireNonNull(header, "header");
        this.multiple = multiple;

        this.builder = null;
        this.out = new ArrayList<>();
        this.pos = 0;
        this.state = State.START;

        // The start pattern depends on mode, so the matcher is created with it here and START can
        // use it directly.
        final Pattern transStartScheme;
        if (multiple) {
            transStartScheme = TRANS_START_SCHEME;
        } else {
            transStartScheme = TRANS_START_SCHEME_ONE;
        }

        this.matcher = transStartScheme.matcher(header);
    }

    /**
     * Example in multiple mode, "Basic realm=\"x\", Bearer abc": START takes Basic, then a param
     * makes PARAM, then ", Bearer" flushes Basic, then " abc" becomes a token68, and the end
     * flushes Bearer, so two headers are returned. Order of attempts matters: a param is tried
     * before token68 because "realm=" alone would also match TOKEN68, and in PARAM the next param
     * is tried before the next scheme because ", name" would also match the scheme pattern.
     */
    List<AuthHeader> parseList() throws AuthHeaderParseException {
        // only valid before parsing starts or after it has finished
        if (this.state != State.START && this.state != State.END) {
            throw new IllegalStateException("parseList() called while in an invalid state");
        }

        final Pattern transAnyEnd;
        if (multiple) {
            transAnyEnd = TRANS_ANY_END;
        } else {
            transAnyEnd = TRANS_ANY_END_ONE;
        }

        while (true) {
            switch (this.state) {
                case START:
                    // the first scheme
                    if (this.matcher.find(this.pos)) {
                        final String scheme = this.matcher.group(1);

                        this.builder = AuthHeader.builder().withSchemeUnchecked(scheme);
                        this.state = State.SCHEME;

                        break;
                    } else {
                        // Index 0 is reported because START only ever runs at the beginning of the
                        // input.
                        throw new AuthHeaderParseException("failed to match token", 0, this.contextHead(),
                                this.contextTail());
                    }

                case SCHEME:
                    // after a scheme: end, next scheme, first param or a token68
                    if (tryAnyEnd(transAnyEnd)) {
                        this.state = State.END;
                    } else if (multiple && tryAnyScheme(TRANS_SCHEME_SCHEME)) {
                        this.state = State.SCHEME;
                    } else if (tryAnyParam(TRANS_SCHEME_PARAM)) {
                        this.state = State.PARAM;
                    } else if (trySchemeToken68()) {
                        this.state = State.TOKEN68;
                    } else {
                        throw new AuthHeaderParseException("failed to match token after AUTH-SCHEME", this.pos,
                                this.contextHead(), this.contextTail());
                    }
                    break;

                case TOKEN68:
                    // after a token68: end or next scheme
                    if (tryAnyEnd(transAnyEnd)) {
                        this.state = State.END;
                    } else if (multiple && tryAnyScheme(TRANS_TOKEN68_SCHEME)) {
                        this.state = State.SCHEME;
                    } else {
                        throw new AuthHeaderParseException("failed to match token after TOKEN68", this.pos,
                                this.contextHead(), this.contextTail());
                    }
                    break;

                case PARAM:
                    // after a param: end, next param or next scheme
                    if (tryAnyEnd(transAnyEnd)) {
                        this.state = State.END;
                    } else if (tryAnyParam(TRANS_PARAM_PARAM)) {
                        this.state = State.PARAM;
                    } else if (multiple && tryAnyScheme(TRANS_PARAM_SCHEME)) {
                        this.state = State.SCHEME;
                    } else {
                        throw new AuthHeaderParseException("failed to match token after AUTH-PARAM", this.pos,
                                this.contextHead(), this.contextTail());
                    }
                    break;

                case END:
                    // The end patterns end in \z, so after one matches the matcher should have hit
                    // the end of input.
                    if (!this.matcher.hitEnd()) {
                        // input left over after the last match

                        throw new AuthHeaderParseException("failed to reach end", this.pos);
                    } else if (this.builder != null) {
                        // this should have been flushed into out while we were parsing

                        throw new AuthHeaderParseException("incomplete AuthHeader", this.pos);
                    } else if (this.out.isEmpty()) {
                        throw new AuthHeaderParseException("nothing matched", this.pos);
                    } else if (!multiple && this.out.size() > 1) {
                        throw new AuthHeaderParseException("too many matches", this.pos);
                    } else {
                        return this.out;
                    }

                default:
                    throw new AssertionError("Bad state " + this.state);
            }

            // Reached only after a successful transition, because END either returns or throws.
            this.pos = this.matcher.end();
        }
    }

    // transitions; each returns whether its pattern matched at the current position

    private boolean tryAnyEnd(final Pattern transAnyEnd) {
        // On a match the builder always has a scheme from an earlier transition, so build()
        // succeeds and the header moves into out.
        if (!this.matcher.usePattern(transAnyEnd).find(this.pos)) {
            return false;
        }

        this.out.add(builder.build());
        this.builder = null;

        return true;
    }

    private boolean tryAnyParam(final Pattern transAnyParam) {
        if (!this.matcher.usePattern(transAnyParam).find(this.pos)) {
            return false;
        }

        // Group 2 is either a bare token or a whole quoted string, including its quotes.
        final String name = this.matcher.group(1);
        String val = this.matcher.group(2);

        // A token can never start with '"', so a leading quote means the quoted form was matched.
        if (val.startsWith("\"")) {
            val = unquote(val);
        }

        // The regex has already checked the name and value, so the unchecked path only lowercases
        // the name and stores the pair.
        this.builder.addParamUnchecked(name, val);

        return true;
    }

    private boolean tryAnyScheme(final Pattern transAnyScheme) {
        if (!this.matcher.usePattern(transAnyScheme).find(this.pos)) {
            return false;
        }

        final String scheme = this.matcher.group(1);

        // The finished header is flushed before the new one starts, so out keeps input order.
        this.out.add(this.builder.build());
        this.builder = AuthHeader.builder().withSchemeUnchecked(scheme);

        return true;
    }

    private boolean trySchemeToken68() {
        if (!this.matcher.usePattern(TRANS_SCHEME_TOKEN68).find(this.pos)) {
            return false;
        }

        final String token = this.matcher.group(1);

        // Reached only from SCHEME, where the builder has no params yet, so the token can be set.
        this.builder.withTokenUnchecked(token);

        return true;
    }

    // validation and quoting helpers

    static boolean isValidToken(final String value) {
        // matches() requires the whole string to fit the pattern, not just a prefix.
        return TOKEN.matcher(value).matches();
    }

    static boolean isValidToken68(final String value) {
        return TOKEN68.matcher(value).matches();
    }

    static Optional<String> quote(final String value) {
        // Escapes first and then checks the result against QUOTED; for example a"b becomes "a\"b",
        // while a value containing a control character such as a newline gives empty.
        final String quoted = '"' + NEED_ESCAPE.matcher(value).replaceAll("\\\\$0") + '"';

        if (QUOTED.matcher(quoted).matches()) {
            return Optional.of(quoted);
        } else {
            return Optional.empty();
        }
    }

    private static String unquote(final String value) throws IllegalArgumentException {
        // Rejects any value that is not wrapped in a pair of quotes.
        if (value.length() < 2 || value.charAt(0) != '"' || value.charAt(value.length() - 1) != '"') {
            throw new IllegalArgumentException("not quoted");
        }

        final String stripped = value.substring(1, value.length() - 1);

        // a backslash escapes the following character
        final Pattern escape = Pattern.compile("\\\\(.)");

        // Each backslash pair keeps only its second character, so \" becomes " and \\ becomes \.
        return escape.matcher(stripped).replaceAll("$1");
    }

    // error context helpers

    private String contextHead() {
        final int headStart;

        // Takes up to CONTEXT_LENGTH characters before pos, clamped at 0; pos 3 gives substring(0,
        // 3).
        if (this.pos - CONTEXT_LENGTH > 0) {
            headStart = this.pos - CONTEXT_LENGTH;
        } else {
            headStart = 0;
        }

        return this.header.substring(headStart, this.pos);
    }

    private String contextTail() {
        final int tailEnd;

        // Takes up to CONTEXT_LENGTH characters from pos on, clamped at the length; pos 20 in a
        // 24-character header gives substring(20, 24).
        if (this.pos + CONTEXT_LENGTH < this.header.length()) {
            tailEnd = this.pos + CONTEXT_LENGTH;
        } else {
            tailEnd = this.header.length();
        }

        return this.header.substring(this.pos, tailEnd);
    }

}
