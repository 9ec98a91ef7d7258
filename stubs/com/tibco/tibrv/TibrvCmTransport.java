// Stand-in for the TIBCO Rendezvous library (outside vendor code that can't be had here): a certified-delivery transport over another transport.
package com.tibco.tibrv;

public class TibrvCmTransport extends TibrvTransport {

    TibrvTransport _transport;

    public TibrvTransport getTransport() {
        return _transport;
    }
}
