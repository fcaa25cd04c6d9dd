/*
 * The view side of UserFeedbacksViewModel: a full list after a reload, or one appended page.
 */
package com.quasavo.mtestm.activity.feedback;

import com.quasavo.mtestm.common.MTOFeedback;
import com.quasavo.mtestm.viewinterface.IBaseView;

import java.util.ArrayList;

public interface UserFeedbacksViewInterface extends IBaseView {
    void showFeedbacks(ArrayList<MTOFeedback> feedbacks);
    void loadMoreCompleted(MTOFeedback[] feedbacks);
}
