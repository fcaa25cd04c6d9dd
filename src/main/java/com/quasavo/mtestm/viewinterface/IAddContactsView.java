/*
 * Callbacks to list server contacts, confirm an added contact, and refresh one row's thumbnail by
 * position.
 */
package com.quasavo.mtestm.viewinterface;

import com.quasavo.mtestm.model.ServerContact;

import java.util.ArrayList;

public interface IAddContactsView extends IBaseView {
    void showContacts(ArrayList<ServerContact> contacts);
    void addContactCompleted();
    void loadThumbnailCompleted(int position, String userIconId);
}
