/*
 * The view side that UserFeedbackSessionsVM drives: it receives one feedback and its loaded
 * sessions to display.
 */
package com.quasavo.mtestm.activity.feedback;

import com.quasavo.mtestm.common.MTOFeedback;
import com.quasavo.mtestm.common.MTOFeedbackSession;
import com.quasavo.mtestm.viewinterface.IBaseView;

import java.util.ArrayList;

public interface UserFeedbackSessionsInterface extends IBaseView {

    void showFeedbackSessions(MTOFeedback feedback, ArrayList<MTOFeedbackSession> sessions);
}
