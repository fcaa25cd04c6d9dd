/*
 * Extends IBaseView with callbacks for a GroupMain, a title string, and a completion that takes no
 * arguments.
 */
package com.quasavo.mtestm.viewinterface;

import com.quasavo.mtestm.model.GroupMain;

public interface IMyCreatedGroupView extends IBaseView {

    void showGroup(GroupMain mGroup);

    void setActionbarTitle(String title);

    void dismissGroupSuccess();
}
