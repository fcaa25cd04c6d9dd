/*
 * Callbacks to show an ExamReview and confirm that a reply was deleted.
 */
package com.quasavo.mtestm.viewinterface;

import com.quasavo.mtestm.model.ExamReview;

public interface IEditExamReviewView extends IBaseView {
    void showExamReview(ExamReview review);
    void deleteReviewReplySuccess();
}
