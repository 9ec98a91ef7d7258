// Stand-in for the TIBCO Rendezvous library (outside vendor code that can't be had here): the base of listeners and fault-tolerance members.
package com.tibco.tibrv;

public class TibrvEvent {

    protected final Object _lock = new Object();
    protected TibrvQueue _queue;
    protected Object _callback;
    protected Object _closure;
    protected boolean _valid;

    public TibrvQueue getQueue() {
        return _queue;
    }

    public boolean isValid() {
        return _valid;
    }

    public void destroy() {
        _valid = false;
    }
}
