// Stand-in for the TIBCO Rendezvous library (outside vendor code that can't be had here): an event queue.
package com.tibco.tibrv;

public class TibrvQueue {

    TibrvImplQueue _impl;

    public boolean isValid() {
        return _impl != null;
    }
}
