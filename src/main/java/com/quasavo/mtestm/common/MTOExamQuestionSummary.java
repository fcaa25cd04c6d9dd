/*
 * Read-only view of one question's summary: the owning exam's id, title and version, the
 * description text, the question number, and the favorite, note and wrong flags. Missing keys read
 * as "", 0 or false, and finalize always disposes the handle.
 */
package com.quasavo.mtestm.common;

public class MTOExamQuestionSummary {
	private long nativeHandle;

	protected MTOExamQuestionSummary(long cppFolderHandle) {
		nativeHandle = cppFolderHandle;
	}
	
	protected void finalize() {
		dispose();
	}
	public String examId() {
		return MTOExamStore.json(nativeHandle).optString("examId");
	}
	public String examTitle() {
		return MTOExamStore.json(nativeHandle).optString("examTitle");
	}
	public String descText() {
		return MTOExamStore.json(nativeHandle).optString("descText");
	}
	public int questionNo() {
		return MTOExamStore.json(nativeHandle).optInt("questionNo");
	}
	public boolean favorited() {
		return MTOExamStore.json(nativeHandle).optBoolean("favorited");
	}
	public boolean noted() {
		return MTOExamStore.json(nativeHandle).optBoolean("noted");
	}
	/**
	 * Reads the key "wronged", not "wrong".
	 */
	public boolean wrong() {
		return MTOExamStore.json(nativeHandle).optBoolean("wronged");
	}
	public String examVersion() {
		return MTOExamStore.json(nativeHandle).optString("examVersion");
	}
	public void dispose() {
		MTOHandleRegistry.remove(nativeHandle);
	}
}
