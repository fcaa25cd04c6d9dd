/*
 * Shows one MTOUser, gets the user back after a follow action, and hears of group-admin success.
 */
package com.quasavo.mtestm.viewinterface;

import com.quasavo.mtestm.common.MTOUser;

public interface IUserHomeView extends IBaseView {
    void showView(MTOUser user);
    void followCompleted(MTOUser user);
    void setGroupAdminSuccess();
}
