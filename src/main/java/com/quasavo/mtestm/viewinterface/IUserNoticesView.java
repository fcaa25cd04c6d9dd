/*
 * Shows MTOUserNotice items with a hasMore flag on later pages, and reports a single notice or all
 * notices read.
 */
package com.quasavo.mtestm.viewinterface;

import com.quasavo.mtestm.common.MTOUserNotice;

import java.util.ArrayList;

public interface IUserNoticesView extends IBaseView {
    void showNotices(ArrayList<MTOUserNotice> userNotices);
    void loadMoreCompleted(ArrayList<MTOUserNotice> userNotices, boolean hasMore);

    void readNoticeCompleted(MTOUserNotice mtoUserNotice);

    void readAllCompleted();
}
