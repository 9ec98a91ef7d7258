// Stand-in for the TIBCO Rendezvous library (outside vendor code that can't be had here): a date field value, in milliseconds since the epoch.
package com.tibco.tibrv;

import java.util.Date;

public class TibrvDate {

    private final long time;

    public TibrvDate(long time) {
        this.time = time;
    }

    public TibrvDate(Date date) {
        this(date.getTime());
    }

    public long getTime() {
        return time;
    }
}
