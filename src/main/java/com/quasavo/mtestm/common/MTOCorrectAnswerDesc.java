/*
 * Reads an answer text and its score from JSON registered under a handle, giving "" and 0 when
 * absent. The registration is removed on dispose() or on finalization.
 */
package com.quasavo.mtestm.common;

public class MTOCorrectAnswerDesc {
	protected MTOCorrectAnswerDesc(long hInstance) {
		nativeHandle = hInstance;
	}
	
	protected void finalize() {
		this.dispose();
	}
	
	public void dispose() {
		MTOHandleRegistry.remove(nativeHandle);
	}
	
	public String answer() {
		return MTOExamStore.json(nativeHandle).optString("answer");
	}
	public float score() {
		return (float) MTOExamStore.json(nativeHandle).optDouble("score", 0);
	}
	
	// inner memebers
	private long nativeHandle;
};
