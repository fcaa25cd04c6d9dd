/*
 * Declares the same two signatures as IGroupMembersView: an ArrayList of MyContact, and a position
 * paired with a thumbnail file name.
 */
package com.quasavo.mtestm.viewinterface;

import com.quasavo.mtestm.model.MyContact;

import java.util.ArrayList;

public interface IMyContactsView extends IBaseView {

    void showContacts(ArrayList<MyContact> contacts);

    void loadThumbnailCompleted(int position, String thumbnailFileName);
}
