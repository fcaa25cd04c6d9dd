/*
 * Shows MTOUploadedExam items, with a hasMore flag on each later page, and removes an exam by id
 * once it is recovered.
 */
package com.quasavo.mtestm.viewinterface;

import com.quasavo.mtestm.common.MTOUploadedExam;

import java.util.ArrayList;

public interface ITrashExamView extends IBaseView {
    void showExams(ArrayList<MTOUploadedExam> uploadedExams);

    void loadMoreCompleted(ArrayList<MTOUploadedExam> uploadedExams, boolean hasMore);

    void recoverExamCompleted(int examId);
}
