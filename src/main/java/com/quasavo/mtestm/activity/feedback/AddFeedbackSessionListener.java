/*
 * Callbacks for a created feedback session and an arrived reply.
 */
package com.quasavo.mtestm.activity.feedback;

public interface AddFeedbackSessionListener {
	void onAddFeedbackSessionSuccess();
	void onFeedbackReplyArrived(String key);
}
