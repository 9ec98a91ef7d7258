// Stand-in for the TIBCO Rendezvous library (outside vendor code that can't be had here): a listener on a subject.
package com.tibco.tibrv;

public class TibrvListener extends TibrvEvent {

    String _subject;

    public String getSubject() {
        return _subject;
    }
}
