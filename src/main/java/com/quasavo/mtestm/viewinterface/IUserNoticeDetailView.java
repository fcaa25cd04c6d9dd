/*
 * Has one callback, which receives a single MTOUserNotice to display.
 */
package com.quasavo.mtestm.viewinterface;

import com.quasavo.mtestm.common.MTOUserNotice;

public interface IUserNoticeDetailView extends IBaseView {
    void showUserNotice(MTOUserNotice userNotice);
}
