/*
 * Extends IBaseView. MTOSentExam items arrive first as an ArrayList and later as an array, and a
 * deletion callback reports a list position.
 */
package com.quasavo.mtestm.viewinterface;

import com.quasavo.mtestm.common.MTOSentExam;

import java.util.ArrayList;

public interface ISentExamView extends IBaseView {

    void showExams(ArrayList<MTOSentExam> sharedExams);

    void loadMoreCompleted(MTOSentExam[] moreSharedExams);

    void deleteShareCompleted(int position);

}
