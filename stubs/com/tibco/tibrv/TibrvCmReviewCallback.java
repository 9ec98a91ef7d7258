// Stand-in for the TIBCO Rendezvous library (outside vendor code that can't be had here): the callback of a ledger review.
package com.tibco.tibrv;

public interface TibrvCmReviewCallback {
}
