/*
 * One callback that hands implementers the saved ExamReview object itself.
 */
package com.quasavo.mtestm.listenerinterface;

import com.quasavo.mtestm.model.ExamReview;

public interface ExamReviewListener {
    
    void onExamReviewSaved(ExamReview review);
}
