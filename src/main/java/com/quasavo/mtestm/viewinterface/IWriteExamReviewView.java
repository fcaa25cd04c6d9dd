/*
 * Shows a review's score, content, rating and time, and reports that a review was written.
 */
package com.quasavo.mtestm.viewinterface;

public interface IWriteExamReviewView extends IBaseView {
    void writeReviewSuccess();
    void showReview(int examScore, String reviewContent, int rating, String reviewTime);
}
