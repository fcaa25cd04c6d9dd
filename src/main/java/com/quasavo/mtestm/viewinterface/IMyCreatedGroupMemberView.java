/*
 * Extends IBaseView with five callbacks. Two take ArrayLists of GroupMember, one takes a position
 * with a thumbnail file name, one takes a position with an integer type, and one takes a position
 * alone.
 */
package com.quasavo.mtestm.viewinterface;

import com.quasavo.mtestm.model.GroupMember;

import java.util.ArrayList;

public interface IMyCreatedGroupMemberView extends IBaseView {

    void showGroupMember(ArrayList<GroupMember> memberList);

    void loadMoreCompleted(ArrayList<GroupMember> memberList);

    void loadThumbnailCompleted(int position, String thumbnailFileName);

    void agreeJoiningSuccess(int position, int type);

    void deleteMemberSuccess(int position);
}
