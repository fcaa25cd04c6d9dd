/*
 * Callbacks to list contacts, confirm that members were added, and refresh one row's thumbnail by
 * position.
 */
package com.quasavo.mtestm.viewinterface;

import com.quasavo.mtestm.model.MyContact;

import java.util.ArrayList;

public interface IAddGroupMembersView extends IBaseView {
    void showContacts(ArrayList<MyContact> contacts);
    void addMembersCompleted();
    void loadThumbnailCompleted(int position, String userIconId);
}
