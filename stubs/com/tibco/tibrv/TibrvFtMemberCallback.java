// Stand-in for the TIBCO Rendezvous library (outside vendor code that can't be had here): the callback of a fault-tolerance member.
package com.tibco.tibrv;

public interface TibrvFtMemberCallback {
    void onFtAction(TibrvFtMember member, String groupName, int action);
}
