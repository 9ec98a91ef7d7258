// Stand-in for the TIBCO Rendezvous library (outside vendor code that can't be had here): a certified-delivery listener.
package com.tibco.tibrv;

public class TibrvCmListener extends TibrvListener {
}
