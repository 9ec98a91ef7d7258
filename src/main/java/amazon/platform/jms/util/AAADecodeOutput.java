/*
 * Holds one decoded AAAMessage together with an untyped service context; both are set once in the
 * constructor and the getters return those same references.
 */
package amazon.platform.jms.util;

public class AAADecodeOutput {
    private final AAAMessage _message;
    private final Object _serviceContext;

    /**
     * Arguments are stored as given, with no null checks.
     */
    public AAADecodeOutput(AAAMessage message, Object serviceContext) {
        _message = message;
        _serviceContext = serviceContext;
    }

    public AAAMessage getMessage() {
        return _message;
    }

    public Object getServiceContext() {
        return _serviceContext;
    }
}
