/*
 * Shows MTOUser items page by page and learns which userId a follow action finished for.
 */
package com.quasavo.mtestm.viewinterface;

import com.quasavo.mtestm.common.MTOUser;

import java.util.ArrayList;

public interface IUserFollowersView extends IBaseView {
    void showView(ArrayList<MTOUser> users);
    void loadMoreCompleted(ArrayList<MTOUser> users);
    void followCompleted(int userId);
}
