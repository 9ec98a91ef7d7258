// Stand-in for the TIBCO Rendezvous library (outside vendor code that can't be had here): a distributed-queue certified transport.
package com.tibco.tibrv;

public class TibrvCmQueueTransport extends TibrvCmTransport {
}
