// Stand-in for the TIBCO Rendezvous library (outside vendor code that can't be had here): a transport through the Rendezvous daemon.
package com.tibco.tibrv;

public class TibrvRvdTransport extends TibrvTransport {
}
