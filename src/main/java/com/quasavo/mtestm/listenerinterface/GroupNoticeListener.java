/*
 * Single no-argument callback signalling that group notices were updated.
 */
package com.quasavo.mtestm.listenerinterface;

public interface GroupNoticeListener {

    void onGroupNoticesUpdated();
}
