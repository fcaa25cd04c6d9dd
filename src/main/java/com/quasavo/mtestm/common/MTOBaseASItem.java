/*
 * Wraps one answer-sheet item that is known only by a registry handle. Each accessor calls
 * MTOAnswerSheet.item again rather than caching the item, and reads either a field of the item or
 * an entry of its mark JSON. Missing mark keys read as "" or false. The answer accessors build
 * wrappers around handles taken from the item. The item's own handle is removed on dispose() or,
 * unless it is marked weak, on finalization.
 */
package com.quasavo.mtestm.common;

/**
 * 基本答卷题目对象类
 */
public class MTOBaseASItem {
	/**
	 * A new wrapper owns its handle: until setWeakReference(true) is called, finalization removes
	 * the handle from MTOHandleRegistry.
	 */
	protected MTOBaseASItem(long hInstance) {
		nativeHandle = hInstance;
		bIsWeakReference = false;
	}
	
	public void setWeakReference(boolean isWeakRef) {
		bIsWeakReference = isWeakRef;
	}
	
	/**
	 * A wrapper marked weak returns early, which leaves its handle registered for the other
	 * objects that use it.
	 */
	protected void finalize() {
		if (bIsWeakReference) {
			return;
		}
		this.dispose();
	}
	
	public long getInstanceHandle() {
		return nativeHandle;
	}
	
	public void dispose() {
		MTOHandleRegistry.remove(nativeHandle);
	}
	
	public String key() {
	    return MTOAnswerSheet.item(nativeHandle).key;
	}
	public int type() {
	    return MTOAnswerSheet.item(nativeHandle).type;
	}
	public String jsonHL() {
	    return MTOAnswerSheet.item(nativeHandle).mark.optString("highlight");
	}
	public boolean noted() {
	    return MTOAnswerSheet.item(nativeHandle).mark.optBoolean("noted");
	}
	public String noteBody() {
	    return MTOAnswerSheet.item(nativeHandle).mark.optString("note");
	}
	public int index() {
	    return MTOAnswerSheet.item(nativeHandle).index;
	}
	public boolean wronged() {
	    return MTOAnswerSheet.item(nativeHandle).mark.optBoolean("wronged");
	}
	public double curScore() {
	    // An item with no answer JSON scores 0, and so does an answer that has no "score" entry.
	    return MTOAnswerSheet.item(nativeHandle).answer == null ? 0 : MTOAnswerSheet.item(nativeHandle).answer.optDouble("score", 0);
	}
	public int curAnswerResult() {
	    return MTOAnswerSheet.item(nativeHandle).result();
	}
	public boolean isGivenHint() {
	    return MTOAnswerSheet.item(nativeHandle).givenHint;
	}
	public void setIsGivenHint(boolean isGiven) {
	    MTOAnswerSheet.item(nativeHandle).givenHint = isGiven;
	}
	public boolean mastered() {
	    return MTOAnswerSheet.item(nativeHandle).mark.optBoolean("mastered");
	}
	public boolean favorited() {
	    return MTOAnswerSheet.item(nativeHandle).mark.optBoolean("favorited");
	}
	
	protected long answerHandle() {
	    return MTOAnswerSheet.item(nativeHandle).answerHandle;
	}
	/**
	 * A handle of 0 from the item means there is no answer, so null is returned. Otherwise the
	 * wrapper is marked weak, because the handle comes from the item and is not the returned
	 * object's to release.
	 */
	public MTOQuestionAnswer answer() {
		long hAnswer = answerHandle();
		if (hAnswer == 0) {
			return null;
		}
		MTOQuestionAnswer answer = new MTOQuestionAnswer(hAnswer);
		answer.setWeakReference(true);
		return answer;
	}
	
	public int lastAnswerResult() {
	    return MTOAnswerSheet.item(nativeHandle).lastAnswerResult;
	}
	
	protected long answerMMHandle() {
	    return MTOAnswerSheet.item(nativeHandle).answerMMHandle;
	}
	/**
	 * Follows the same rule as answer(): a handle of 0 gives null, and any other handle gives a
	 * wrapper marked weak.
	 */
	public MTOQuestionAnswerMM answerMM() {
		long hAnswer = answerMMHandle();
		if (hAnswer == 0) {
			return null;
		}
		MTOQuestionAnswerMM answer = new MTOQuestionAnswerMM(hAnswer);
		answer.setWeakReference(true);
		return answer;
	}
	
	protected long answerMMOptionHandle() {
	    return MTOAnswerSheet.item(nativeHandle).answerMMOptionHandle;
	}
	public MTOQuesionMarkingOption answerMMOption() {
		long hAnswerOpt = answerMMOptionHandle();
		if (hAnswerOpt == 0) {
			return null;
		}
		MTOQuesionMarkingOption answerOpt = new MTOQuesionMarkingOption(hAnswerOpt);
		answerOpt.setWeakReference(true);
		return answerOpt;
	}
	
	// inner memebers
	private long nativeHandle;
	private boolean bIsWeakReference;
}
