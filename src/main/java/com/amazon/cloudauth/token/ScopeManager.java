package com.amazon.cloudauth.token;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Class for managing OAuth scopes, and whether they fit the defined grammar.
 *
 * <pre>{@code
 * scope       = scope-token *( SP scope-token )
 * scope-token = 1*( %x21 / %x23-5B / %x5D-7E )
 * }</pre>
 *
 */
public final class ScopeManager {
    private static final String SEPARATOR = " ";

    /** a single character allowed in a scope token */
    private static final Pattern SCOPE_CHAR =
            Pattern.compile("[\\x21\\x23-\\x5B\\x5D-\\x7E]");
    private static final Pattern SCOPE_TOKEN =
            Pattern.compile(SCOPE_CHAR + "+");
    /**
     * Exactly one space between tokens. Leading, trailing or repeated spaces fail the match.
     */
    private static final Pattern SCOPE =
            Pattern.compile(SCOPE_TOKEN + "(?:" + SEPARATOR + SCOPE_TOKEN + ")*");

    /**
     * @return an empty set of scope
     */
    public static Set<String> emptyScope() {
        return Collections.emptySet();
    }

    /**
     * @param scope a scope value to check
     * @return true if the given scope consists of one or more tokens separated by a single space, false otherwise
     */
    public static boolean isValidScope(String scope) {
        // A null scope throws NullPointerException here.
        Matcher matcher = SCOPE.matcher(scope);
        return matcher.matches() && matcher.hitEnd();
    }

    /**
     * @param scope a scope value to check
     * @return true if given a non-empty list of valid scope tokens, false otherwise
     */
    public static boolean isValidScope(Collection<String> scope) {
        // An empty collection is false. A null element throws NullPointerException.
        return !scope.isEmpty() && scope.stream().allMatch(s -> isValidScopeToken(s));
    }

    public static boolean isValidScopeToken(String scopeToken) {
        Matcher matcher = SCOPE_TOKEN.matcher(scopeToken);
        return matcher.matches() && matcher.hitEnd();
    }


    /**
     * Transforms a scope string into a set of scope values.
     *
     * @param scopeString a single string made up of one or more scope tokens separated by spaces
     * @return a Set created from the scopeString split on spaces. An empty set if given a empty string.
     */
    public static Set<String> scopesFromString(String scopeString) {
        // An empty input returns an immutable empty set; other input returns a mutable HashSet. A
        // null input throws NullPointerException.
        if (scopeString.isEmpty()) {
            return emptyScope();
        }
        return new HashSet<>(Arrays.asList(scopeString.split(" ")));
    }

    /**
     * Assembles scopes into a canonicalized form sorted in the standard string order.
     *
     * @param scopes list of scope values
     * @return a single string made up of scope tokens sorted in standard string order and separated by spaces
     */
    public static String toString(Collection<String> scopes) {
        // Sorted and deduplicated, e.g. ["b", "a", "b"] gives "a b". An empty collection gives "".
        return scopes.stream().sorted().distinct().collect(Collectors.joining(" "));
    }

    /**
     * Checks a given scope string to ensure it's non-null, non-empty,
     * and follows the OAuth scope grammar.
     *
     * @param scopeString a single string made up of one or more scope tokens separated by spaces
     * @throws ScopeException if scopeString is null or empty,
     *                        or if it doesn't follow the OAuth scope grammar
     */
    public static void validateScopeString(String scopeString) throws ScopeException {

        // Checked first so that null gets this message instead of a NullPointerException from the
        // matcher.
        if (scopeString == null || scopeString.isEmpty()) {
            throw new ScopeException("Scope cannot be null or empty");
        }

        if (!isValidScope(scopeString)) {
            throw new ScopeException("Scope doesn't follow spec format. " + scopeString);
        }
    }
}
