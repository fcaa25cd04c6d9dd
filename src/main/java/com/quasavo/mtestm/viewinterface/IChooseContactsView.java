/*
 * Callbacks to list contacts, a group's contacts or groups, and to refresh one row's thumbnail by
 * its position.
 */
package com.quasavo.mtestm.viewinterface;

import com.quasavo.mtestm.model.MyContact;
import com.quasavo.mtestm.model.MyGroup;

import java.util.ArrayList;

public interface IChooseContactsView extends IBaseView {
    void showContacts(ArrayList<MyContact> contacts);
    void showGroupContacts(ArrayList<MyContact> contacts);
    void showGroups(ArrayList<MyGroup> groups);
    void loadThumbnailCompleted(int position, String userIconId);
}
