/*
 * Callbacks to list reviews, replace one updated review, and append more reviews passed as an
 * array.
 */
package com.quasavo.mtestm.viewinterface;

import com.quasavo.mtestm.model.ExamReview;

import java.util.ArrayList;

public interface IExamReviewView extends IBaseView {
    void showExams(ArrayList<ExamReview> items);
    void updateExamReview(ExamReview examReview);
    void loadMoreCompleted(ExamReview[] items);
}
