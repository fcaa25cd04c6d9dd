/*
 * Wraps one answer and its rate from a question statistic; finalize always disposes its handle,
 * and the getters default to an empty string or 0.
 */
package com.quasavo.mtestm.common;

public class MTOHomeworkQuestionStatDetail {
	private long nativeHandle;

	protected MTOHomeworkQuestionStatDetail(long nativeHandle_) {
		nativeHandle = nativeHandle_;
	}
	
	@Override
	protected void finalize() {
		dispose();
	}

	public void dispose() {
		MTOHandleRegistry.remove(nativeHandle);
	}
	
	public String answer() {
		return json().optString("answer");
	}
	
	public float rate() {
		return (float) json().optDouble("rate", 0);
	}

	private org.json.JSONObject json() {
		return MTOHandleRegistry.get(nativeHandle);
	}
}
