/*
 * Displays a list of user groups handed over by its view model.
 */
package com.quasavo.mtestm.viewinterface;

import com.quasavo.mtestm.common.MTOUserGroup;

import java.util.ArrayList;

public interface IMyGroupsView extends IBaseView {
    void showGroups(ArrayList<MTOUserGroup> groups);
}
