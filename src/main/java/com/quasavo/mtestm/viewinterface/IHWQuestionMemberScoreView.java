/*
 * Declares the same five signatures as IGroupHomeworkMemberScoreView. A single class could
 * therefore implement both interfaces with one set of methods, and the language would treat each
 * matching pair as one method.
 */
package com.quasavo.mtestm.viewinterface;

import com.quasavo.mtestm.model.GroupMember;

import java.util.ArrayList;

public interface IHWQuestionMemberScoreView extends IBaseView {

    void showView(ArrayList<GroupMember> memberList);

    void loadMoreCompleted(ArrayList<GroupMember> memberList);

    void loadThumbnailCompleted(int position, String thumbnailFileName);

    void seeMemberReport(String aid, String memberDisplay);

    void generateExcelSuccess(String filePath);

}
