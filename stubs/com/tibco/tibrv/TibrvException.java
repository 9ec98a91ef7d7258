// Stand-in for the TIBCO Rendezvous library (outside vendor code that can't be had here): the exception its calls throw.
package com.tibco.tibrv;

public class TibrvException extends Exception {

    public final int error;

    public TibrvException(String message) {
        this(message, 0);
    }

    public TibrvException(int error) {
        this("Rendezvous error " + error, error);
    }

    public TibrvException(String message, int error) {
        super(message);
        this.error = error;
    }

    public TibrvException(String message, Throwable cause) {
        super(message, cause);
        this.error = 0;
    }
}
