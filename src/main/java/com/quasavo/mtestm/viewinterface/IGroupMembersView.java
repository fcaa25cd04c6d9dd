/*
 * Extends IBaseView with a callback for an ArrayList of MyContact and one that pairs a list
 * position with a thumbnail file name.
 */
package com.quasavo.mtestm.viewinterface;

import com.quasavo.mtestm.model.MyContact;

import java.util.ArrayList;

public interface IGroupMembersView extends IBaseView {

    void showContacts(ArrayList<MyContact> contacts);

    void loadThumbnailCompleted(int position, String thumbnailFileName);

}
