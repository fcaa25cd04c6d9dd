/*
 * Extends IBaseView. Reviews arrive first as an ArrayList of ExamReview and later as an array, and
 * single updates arrive as one ExamReview.
 */
package com.quasavo.mtestm.viewinterface;

import com.quasavo.mtestm.model.ExamReview;

import java.util.ArrayList;

public interface IMyExamReviewsView extends IBaseView {

    void showExams(ArrayList<ExamReview> reviews);

    void loadMoreCompleted(ExamReview[] moreReviews);

    void updateExamReview(ExamReview review);

}
