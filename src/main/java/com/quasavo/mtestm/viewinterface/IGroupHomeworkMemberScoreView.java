/*
 * Extends IBaseView with five void callbacks. They take GroupMember lists, a list position paired
 * with a thumbnail file name, two strings, or a file path string.
 */
package com.quasavo.mtestm.viewinterface;

import com.quasavo.mtestm.model.GroupMember;

import java.util.ArrayList;

public interface IGroupHomeworkMemberScoreView extends IBaseView {

    void showView(ArrayList<GroupMember> memberList);

    void loadMoreCompleted(ArrayList<GroupMember> memberList);

    void loadThumbnailCompleted(int position, String thumbnailFileName);

    void seeMemberReport(String aid, String memberDisplay);

    void generateExcelSuccess(String filePath);
}
