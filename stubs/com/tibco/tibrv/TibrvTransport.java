// Stand-in for the TIBCO Rendezvous library (outside vendor code that can't be had here): a transport.
package com.tibco.tibrv;

public class TibrvTransport {

    TibrvImplTPort _impl;

    public boolean isValid() {
        return _impl != null;
    }

    public String createInbox() throws TibrvException {
        throw new TibrvException(2);
    }
}
