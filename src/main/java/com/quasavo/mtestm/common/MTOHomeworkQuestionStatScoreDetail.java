/*
 * Wraps a JSON object registered under a handle and reads its score and rate as floats, each 0
 * when the key is absent. The finalizer passes the handle to MTOHandleRegistry.remove.
 */
package com.quasavo.mtestm.common;

public class MTOHomeworkQuestionStatScoreDetail {

	private long nativeHandle;
	
	protected MTOHomeworkQuestionStatScoreDetail(long nativeHandle) {
		super();
		this.nativeHandle = nativeHandle;
	}
	
	@Override
	protected void finalize() {
		dispose();
	}

	public float score() {
		return (float) json().optDouble("score", 0);
	}
	public float rate() {
		return (float) json().optDouble("rate", 0);
	}
	public void dispose() {
		MTOHandleRegistry.remove(nativeHandle);
	}

	private org.json.JSONObject json() {
		return MTOHandleRegistry.get(nativeHandle);
	}
}
