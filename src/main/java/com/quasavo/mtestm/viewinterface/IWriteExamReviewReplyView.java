/*
 * Shows an existing reply string and reports that a reply was written.
 */
package com.quasavo.mtestm.viewinterface;

public interface IWriteExamReviewReplyView extends IBaseView {
    void writeReviewReplySuccess();
    void showReview(String reply);
}
