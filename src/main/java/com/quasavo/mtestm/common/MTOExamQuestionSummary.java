package com.quasavo.mtestm.common;

/**
 * Always disposes its handle when finalized. The protected constructor keeps creation inside the
 * package or subclasses.
 */
public class MTOExamQuestionSummary {
	private long nativeHandle;

	protected MTOExamQuestionSummary(long cppFolderHandle) {
		nativeHandle = cppFolderHandle;
	}
	
	protected void finalize() {
		dispose();
	}
	public native String examId();
	public native String examTitle();
	public native String descText();
	public native int questionNo();
	public native boolean favorited();
	public native boolean noted();
	public native boolean wrong();
	public native String examVersion();
	public void dispose() {
		MTOHandleRegistry.remove(nativeHandle);
	}
}
