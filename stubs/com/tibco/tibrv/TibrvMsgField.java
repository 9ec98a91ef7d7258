// Stand-in for the TIBCO Rendezvous library (outside vendor code that can't be had here): one field of a message.
package com.tibco.tibrv;

public class TibrvMsgField {

    public String name;
    public int id;
    public Object data;
    public short type;

    public TibrvMsgField(String name, Object data, short type, int id) {
        this.name = name;
        this.data = data;
        this.type = type;
        this.id = id;
    }
}
