package com.quasavo.mtestm.common;

/**
 * 基本答卷题目对象类
 */
public class MTOBaseASItem {
	/**
	 * Takes ownership of the handle. finalize disposes it unless setWeakReference(true) has been
	 * called first.
	 */
	protected MTOBaseASItem(long hInstance) {
		nativeHandle = hInstance;
		bIsWeakReference = false;
	}
	
	public void setWeakReference(boolean isWeakRef) {
		bIsWeakReference = isWeakRef;
	}
	
	/**
	 * A weak wrapper never disposes, so the handle's owner must release it.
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
	
	public native String key();
	public native int type();
	public native String jsonHL();
	public native boolean noted();
	public native String noteBody();
	public native int index();
	public native boolean wronged();
	public native double curScore();
	public native int curAnswerResult();
	public native boolean isGivenHint();
	public native void setIsGivenHint(boolean isGiven);
	public native boolean mastered();
	public native boolean favorited();
	
	protected native long answerHandle();
	/**
	 * Returns null when the item has no answer (handle 0). The wrapper is marked weak, so
	 * collecting it never disposes the native answer.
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
	
	public native int lastAnswerResult();
	
	protected native long answerMMHandle();
	/**
	 * Same contract as answer(): null on handle 0, and the wrapper is weak.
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
	
	protected native long answerMMOptionHandle();
	/**
	 * Null on handle 0; the option wrapper is weak like the answer wrappers.
	 */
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
