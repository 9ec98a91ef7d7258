// Stand-in for the TIBCO Rendezvous library (outside vendor code that can't be had here): the internal handles that the native-bound classes keep. They stay empty here.
package com.tibco.tibrv;

class TibrvImpl {
    void register(Object event) throws TibrvException {
    }

    void unregister(Object event) throws TibrvException {
    }
}

interface TibrvImplTPort {
}

class TibrvImplTPortC implements TibrvImplTPort {
    int _handle;
}

class TibrvImplQueue {
}

class TibrvImplQueueC extends TibrvImplQueue {
    int _handle;
}
