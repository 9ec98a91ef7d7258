/*
 * Marks destinations whose AAA can be switched on and queried; enableAAA in
 * AmznConfiguredDestination rejects all others.
 */
package amazon.platform.jms;

public interface AmznAAAEnabled {
    void enableAAA(boolean useAAA);
    boolean isAAAEnabled();
}
