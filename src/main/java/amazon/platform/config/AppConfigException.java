package amazon.platform.config;

/**
 * Thrown for any configuration failure: a missing or unparsable file, a bad key, a value of the
 * wrong type, or use before initialisation.
 */
public class AppConfigException extends RuntimeException {

    public AppConfigException(String message) {
        super(message);
    }

    public AppConfigException(String message, Throwable cause) {
        super(message, cause);
    }
}
