/*
 * Extends IBaseView with list callbacks for GroupHomework and SentExam. The initial lists arrive
 * as ArrayLists and further items as arrays.
 */
package com.quasavo.mtestm.viewinterface;

import com.quasavo.mtestm.model.GroupHomework;
import com.quasavo.mtestm.model.SentExam;

import java.util.ArrayList;

public interface IMyJoinedGroupView extends IBaseView {

    void showHomework(ArrayList<GroupHomework> homeworks);

    void showShare(ArrayList<SentExam> exams);

    /**
     * loadMoreCompleted is overloaded by array element type, and the compiler picks the
     * GroupHomework[] or SentExam[] version from the argument's static type. A bare null argument
     * matches both versions and will not compile.
     */
    void loadMoreCompleted(GroupHomework[] moreHomeworks);

    void loadMoreCompleted(SentExam[] moreExams);
}
