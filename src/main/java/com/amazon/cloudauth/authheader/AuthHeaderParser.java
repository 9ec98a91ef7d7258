package com.amazon.cloudauth.authheader;

import java.util.List;

/**
 * A class for parsing Auth Header values (such as those in a {@code WWW-Authenticate} or {@code
 * Authorization} header) into (a) list(s) of AuthHeader objects.
 */
@SuppressWarnings("unused")
public final class AuthHeaderParser {

    /**
     * Parse an {@code AuthHeader} string, allowing for multiple challenges.
     * <p>
     * The result is a non-empty list.
     * <p>
     * An example header might look like:
     * <pre>
     * Basic realm="example", Bearer realm="arglebargle"
     * </pre>
     * The resulting list will either contain a single entry or, as in the example above, multiple
     * entries.
     *
     * @param header the {@code AuthHeader} string
     * @return the parsed AuthHeader list
     * @throws AuthHeaderParseException if the list cannot be parsed as per the grammar
     */
    public static List<AuthHeader> parseChallenges(final String header)
            throws AuthHeaderParseException {
        // Multiple mode allows leading and trailing spaces and comma-separated schemes. Each call
        // gets its own parser state.
        return new AuthHeaderParserState(header, true).parseList();
    }

    /**
     * Parse an {@code AuthHeader} string, allowing for only a single entry.
     *
     * @param header the {@code AuthHeader} string
     * @return the parsed AuthHeader
     * @throws AuthHeaderParseException if the string cannot be parsed as per the grammar
     */
    public static AuthHeader parseCredentials(final String header) throws AuthHeaderParseException {
        // Single mode rejects leading or trailing spaces and any following scheme. get(0) cannot
        // fail, because parseList throws on an empty result and on more than one header.
        return new AuthHeaderParserState(header, false).parseList().get(0);
    }

    /**
     * Checks whether the supplied {@code token} is a valid token usable as an {@code AuthHeader}
     * scheme.
     * <p>
     * The specification for a <i>valid token</i> here is as per [RFC 7230]:
     * <pre>
     * token     = 1*tchar
     * tchar     = "!" / "#" / "$" / "%" / "&" / "'" / "*" / "+" / "-" / "." /
     *             "^" / "_" / "`" / "|" / "~" / DIGIT / ALPHA
     * </pre>
     *
     * @param value the possible token
     * @return whether it is a valid token
     */
    public static boolean isValidToken(final String value) {
        // Empty strings are rejected, since a token needs at least one character.
        return AuthHeaderParserState.isValidToken(value);
    }

    /**
     * Checks whether the supplied {@code token68} is a valid token68 usable as an {@code
     * AuthHeader} token.
     * <p>
     * The specification for a <i>valid token68</i> here is:
     * <pre>
     * token68 = 1*(t68char) *("=")
     * t68char = ALPHA / DIGIT / "-" / "." / "_" / "~" / "+" / "/"
     * </pre>
     *
     * @param value the possible token68
     * @return whether it is a valid token68
     */
    public static boolean isValidToken68(final String value) {
        // Padding '=' is allowed only at the end, so "abc==" passes and "a=bc" does not.
        return AuthHeaderParserState.isValidToken68(value);
    }

}
