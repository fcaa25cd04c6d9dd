/*
 * Extends IBaseView. loadMoreCompleted takes an MTOUploadedExam list with a loadFromDB flag, and
 * deleteExamCompleted takes a position. The other two callbacks take either the initial list or
 * nothing.
 */
package com.quasavo.mtestm.viewinterface;

import com.quasavo.mtestm.common.MTOUploadedExam;

import java.util.ArrayList;

public interface IPublishedExamView extends IBaseView {

    void showExams(ArrayList<MTOUploadedExam> publishedExams);

    void loadMoreCompleted(ArrayList<MTOUploadedExam> publishedExams, boolean loadFromDB);

    void deleteExamCompleted(int position);

    void showGuideView();

}
