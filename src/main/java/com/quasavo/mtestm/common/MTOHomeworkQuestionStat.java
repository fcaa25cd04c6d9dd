package com.quasavo.mtestm.common;

/**
 * Statistics for one question. Collection always disposes the native object, since there is no
 * weak mode.
 */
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
	 * Wraps each handle in order, and an empty handle array gives an empty result.
	 * MTOHomeworkQuestionStatDetail has no weak mode, so each wrapper disposes its own handle.
	 */
	public MTOHomeworkQuestionStatDetail[] details() {
		long[] handles = detailsHandles();
		MTOHomeworkQuestionStatDetail[] details = new MTOHomeworkQuestionStatDetail[handles.length];
		for(int i = 0;i < handles.length;i++) {
			details[i] = new MTOHomeworkQuestionStatDetail(handles[i]);
		}
		return details;
	}
	
	/**
	 * Wraps score-detail handles in the order returned, and an empty array gives an empty result.
	 */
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
	
	public native float rate();
	
	public native int no();
	
	public native int answerNo();
	
	public native float totalScore();
	
	public native int corrects();
	
	public native int wrongs();
	
	public native int unanswers();
	
	protected native long[] detailsHandles();
	
	protected native long[] scoreDetailsHandles();
	
}
