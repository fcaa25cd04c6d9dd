/*
 * Feeds a paged MTOSentExam list: the first page as an ArrayList, later pages as arrays, and
 * deletions by sentActId.
 */
package com.quasavo.mtestm.viewinterface;

import com.quasavo.mtestm.common.MTOSentExam;

import java.util.ArrayList;

public interface IShareExamHistoryView extends IBaseView {
    void showExams(ArrayList<MTOSentExam> exams);
    void loadMoreCompleted(MTOSentExam[] exams);
    void deleteShareCompleted(int sentActId);
}
