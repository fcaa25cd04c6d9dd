/*
 * Per-question statistics for a homework: rate, totals, and correct, wrong and unanswered counts.
 * Two detail lists are turned into handles by MTOManagerState.handles, and details() and
 * scoreDetails() wrap those handles one by one. finalize always disposes this wrapper's own
 * handle.
 */
package com.quasavo.mtestm.common;

public class MTOHomeworkQuestionStat {
	private long nativeHandle;

	protected MTOHomeworkQuestionStat(long nativeHandle_) {
		nativeHandle = nativeHandle_;
	}
	
	@Override
	protected void finalize() {
		dispose();
	}
	
	/**
	 * Builds one wrapper per handle, in order; each MTOHomeworkQuestionStatDetail disposes its own
	 * handle when collected.
	 */
	public MTOHomeworkQuestionStatDetail[] details() {
		long[] handles = detailsHandles();
		MTOHomeworkQuestionStatDetail[] details = new MTOHomeworkQuestionStatDetail[handles.length];
		for(int i = 0;i < handles.length;i++) {
			details[i] = new MTOHomeworkQuestionStatDetail(handles[i]);
		}
		return details;
	}
	
	public MTOHomeworkQuestionStatScoreDetail[] scoreDetails() {
		long[] handles = scoreDetailsHandles();
		MTOHomeworkQuestionStatScoreDetail[] details = new MTOHomeworkQuestionStatScoreDetail[handles.length];
		for(int i = 0;i < handles.length;i++) {
			details[i] = new MTOHomeworkQuestionStatScoreDetail(handles[i]);
		}
		return details;
	}

	public void dispose() {
		MTOHandleRegistry.remove(nativeHandle);
	}
	
	public float rate() {
		return (float) json().optDouble("rate", 0);
	}
	
	public int no() {
		return json().optInt("no");
	}
	
	public int answerNo() {
		return json().optInt("answerNo");
	}
	
	public float totalScore() {
		return (float) json().optDouble("totalScore", 0);
	}
	
	public int corrects() {
		return json().optInt("corrects");
	}
	
	public int wrongs() {
		return json().optInt("wrongs");
	}
	
	public int unanswers() {
		return json().optInt("unanswers");
	}
	
	/**
	 * Passes the "details" array, which is null when absent, to MTOManagerState.handles.
	 */
	protected long[] detailsHandles() {
		return MTOManagerState.handles(json().optJSONArray("details"));
	}
	
	protected long[] scoreDetailsHandles() {
		return MTOManagerState.handles(json().optJSONArray("scoreDetails"));
	}
	

	private org.json.JSONObject json() {
		return MTOHandleRegistry.get(nativeHandle);
	}
}
