/*
 * Reads one source exam of a custom test (its exam id, author, server and mtestm ids, version,
 * title, question count and the number of questions chosen from it) from JSON registered under a
 * handle. Missing keys give "" or 0. The handle is removed on dispose() or, unless the wrapper is
 * marked weak, on finalization.
 */
package com.quasavo.mtestm.common;

public class MTOCustomTestOrigin {
	public MTOCustomTestOrigin(long hInstance) {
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
	public String author() {
		return MTOExamStore.json(nativeHandle).optString("author");
	}
	public String serverId() {
		return MTOExamStore.json(nativeHandle).optString("serverId");
	}
	public String mtestmId() {
		return MTOExamStore.json(nativeHandle).optString("mtestmId");
	}
	public String version() {
		return MTOExamStore.json(nativeHandle).optString("version");
	}
	public String title() {
		return MTOExamStore.json(nativeHandle).optString("title");
	}
	public int questionsCount() {
		return MTOExamStore.json(nativeHandle).optInt("questionsCount");
	}
	public int chosenCount() {
		return MTOExamStore.json(nativeHandle).optInt("chosenCount");
	}
	
	// inner memebers
	private long nativeHandle;
	private boolean bIsWeakReference;
}
