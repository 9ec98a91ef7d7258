// Stand-in for the TIBCO Rendezvous library (outside vendor code that can't be had here): the encoder of a custom field type.
package com.tibco.tibrv;

public interface TibrvMsgEncoder {
    boolean canEncode(short type, Object data);

    byte[] encode(short type, Object data);
}
