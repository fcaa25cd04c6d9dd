/*
 * Extends IBaseView. The initial homework arrives as an ArrayList of GroupHomework, while
 * loadMoreCompleted receives a plain GroupHomework array.
 */
package com.quasavo.mtestm.viewinterface;

import com.quasavo.mtestm.model.GroupHomework;

import java.util.ArrayList;

public interface IHomeworkHistoryView extends IBaseView {
    void showHomework(ArrayList<GroupHomework> homeworks);

    void loadMoreCompleted(GroupHomework[] moreHomeworks);

    void seeHomeworkReport();
}
