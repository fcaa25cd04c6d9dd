/*
 * Extends IBaseView. The initial items arrive as an ArrayList of MTOReceivedExam, and further ones
 * arrive as an MTOReceivedExam array.
 */
package com.quasavo.mtestm.viewinterface;

import com.quasavo.mtestm.common.MTOReceivedExam;

import java.util.ArrayList;

public interface IReceivedExamView extends IBaseView {

    void showExams(ArrayList<MTOReceivedExam> sharedExams);

    void loadMoreCompleted(MTOReceivedExam[] moreSharedExams);

}
