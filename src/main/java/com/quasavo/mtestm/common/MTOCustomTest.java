package com.quasavo.mtestm.common;

public class MTOCustomTest {
	/**
	 * Values compared against answerMode().
	 */
	public static final int MTCustomTestAnswerMode_Test = 0;
	public static final int MTCustomTestAnswerMode_Practice = 1;
	
	
	public MTOCustomTest(long hInstance) {
		nativeHandle = hInstance;
		bIsWeakReference = false;
	}
	
	public void setWeakReference(boolean isWeakRef) {
		bIsWeakReference = isWeakRef;
	}
	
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
	
	public native String examId();
	public native int volumnNo();
	public native boolean randomQuestions();
	public native int passScore();
	public native float answerScore();
	public native int answerDuration();
	public native int answerMode();
	public native int answerStatus();
	
	protected native long examHandle();
	/**
	 * Returns null when there is no exam (handle 0). The MTOExam wrapper is not marked weak.
	 */
	public MTOExam exam() {
		long hExam = examHandle();
		if (hExam == 0) {
			return null;
		}
		MTOExam exam = new MTOExam(hExam);
		return exam;
	}
	
	protected native long[] originHandles();
	/**
	 * Returns an empty array when there are no origins.
	 */
	public MTOCustomTestOrigin[] origins() {
		long[] hOrigins = originHandles();
		MTOCustomTestOrigin[] iOrigins = new MTOCustomTestOrigin[hOrigins.length];
		for (int i = 0; i < hOrigins.length; i++) {
			iOrigins[i] = new MTOCustomTestOrigin(hOrigins[i]);
		}
		return iOrigins;
	}
	
	// inner memebers
	private long nativeHandle;
	private boolean bIsWeakReference;
};
