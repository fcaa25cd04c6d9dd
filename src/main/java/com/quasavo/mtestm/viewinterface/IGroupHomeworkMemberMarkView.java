/*
 * Callbacks to list group members, open a member's answer mark report for a homework, append more
 * members, and refresh one row's thumbnail.
 */
package com.quasavo.mtestm.viewinterface;

import com.quasavo.mtestm.model.GroupMember;

import java.util.ArrayList;

public interface IGroupHomeworkMemberMarkView extends IBaseView {
    void showView(ArrayList<GroupMember> groupMembers);
    void seeAnswerMarkReport(String homeworkId, String userId, boolean hasWeb, String title);
    void loadMoreCompleted(ArrayList<GroupMember> groupMembers);
    void loadThumbnailCompleted(int position, String thumbnail);
}
