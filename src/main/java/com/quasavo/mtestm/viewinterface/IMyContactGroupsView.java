/*
 * Extends IBaseView with a single callback that receives an ArrayList of MTOUserGroup.
 */
package com.quasavo.mtestm.viewinterface;

import com.quasavo.mtestm.common.MTOUserGroup;

import java.util.ArrayList;

public interface IMyContactGroupsView extends IBaseView {

    void showGroups(ArrayList<MTOUserGroup> groups);

}
