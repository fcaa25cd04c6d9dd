/*
 * Declares the same three signatures as IMemberExamAnswerView: two callbacks for ArrayLists of
 * GroupMember, and one that pairs a position with a thumbnail file name.
 */
package com.quasavo.mtestm.viewinterface;

import com.quasavo.mtestm.model.GroupMember;

import java.util.ArrayList;

public interface IMyJoinedGroupMemberView extends IBaseView {

    void showView(ArrayList<GroupMember> memberList);

    void loadMoreCompleted(ArrayList<GroupMember> memberList);

    void loadThumbnailCompleted(int position, String thumbnailFileName);
}
