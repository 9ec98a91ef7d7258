// Stand-in for the TIBCO Rendezvous library (outside vendor code that can't be had here): the decoder of a custom field type.
package com.tibco.tibrv;

public interface TibrvMsgDecoder {
    Object decode(short type, byte[] data);
}
