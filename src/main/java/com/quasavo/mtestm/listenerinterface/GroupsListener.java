/*
 * Single no-argument callback for updates to the groups as a whole.
 */
package com.quasavo.mtestm.listenerinterface;

public interface GroupsListener {
    
    void onGroupsUpdated();
}
