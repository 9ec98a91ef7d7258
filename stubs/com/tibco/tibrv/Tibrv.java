// Stand-in for the TIBCO Rendezvous library (outside vendor code that can't be had here): the library entry point. There is no native implementation here, so classes that need one
// (TibrvFtMember, the certified transports) refuse to start.
package com.tibco.tibrv;

public class Tibrv {

    static TibrvImpl _impl = null;

    public static boolean isNativeImpl() {
        return false;
    }

    static void checkValid() throws TibrvException {
        if (_impl == null) {
            throw new TibrvException("Tibrv not opened", 4);
        }
    }
}
