/*
 * Single no-argument callback for a change in unread user notices.
 */
package com.quasavo.mtestm.listenerinterface;

public interface UserNoticesListener {
    
    void onUnreadUserNoticeChanged();
}
