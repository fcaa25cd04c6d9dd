/*
 * View callbacks for the feedback form: show it, report success or messages.
 */
package com.quasavo.mtestm.activity.feedback;

import com.quasavo.mtestm.viewinterface.IBaseView;

public interface AddFeedbackSessionInterface extends IBaseView {

	void showUI();

	void doSubmitSuccess();
	void successMessage(String message);
}
