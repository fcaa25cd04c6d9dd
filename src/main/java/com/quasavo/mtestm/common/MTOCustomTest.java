/*
 * Reads a custom test's settings from JSON registered under a handle, with "", 0 or false for
 * missing keys, and builds related objects on demand. exam() looks the exam up by examId in the
 * store that MTOExamEditing provides, and origins() wraps each entry of the "origins" array. The
 * handle is removed on dispose() or, unless the wrapper is marked weak, on finalization.
 */
package com.quasavo.mtestm.common;

public class MTOCustomTest {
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
	
	public String examId() {
		return MTOExamStore.json(nativeHandle).optString("examId");
	}
	public int volumnNo() {
		return MTOExamStore.json(nativeHandle).optInt("volumeNo");
	}
	public boolean randomQuestions() {
		return MTOExamStore.json(nativeHandle).optBoolean("randomQuestions");
	}
	public int passScore() {
		return MTOExamStore.json(nativeHandle).optInt("passScore");
	}
	public float answerScore() {
		return (float) MTOExamStore.json(nativeHandle).optDouble("answerScore", 0);
	}
	public int answerDuration() {
		return MTOExamStore.json(nativeHandle).optInt("answerDuration");
	}
	public int answerMode() {
		return MTOExamStore.json(nativeHandle).optInt("answerMode");
	}
	public int answerStatus() {
		return MTOExamStore.json(nativeHandle).optInt("answerStatus");
	}
	
	/**
	 * An examId with no matching exam gives handle 0, and exam() then returns null; each hit
	 * registers a new handle for the returned MTOExam.
	 */
	protected long examHandle() {
		org.json.JSONObject exam = MTOExamStore.exam(MTOExamEditing.store(), examId());
		return exam == null ? 0 : MTOHandleRegistry.put(exam);
	}
	public MTOExam exam() {
		long hExam = examHandle();
		if (hExam == 0) {
			return null;
		}
		return new MTOExam(hExam);
	}
	
	protected long[] originHandles() {
		return MTOExamStore.handles(MTOExamStore.array(MTOExamStore.json(nativeHandle), "origins"));
	}
	/**
	 * The origin wrappers are left unmarked, so each one removes its own handle when it is
	 * finalized.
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
