/*
 * Single no-argument callback signalling that a group was updated.
 */
package com.quasavo.mtestm.listenerinterface;

public interface GroupListener {

    void onGroupUpdated();
}
