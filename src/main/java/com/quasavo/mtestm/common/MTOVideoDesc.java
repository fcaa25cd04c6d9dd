/*
 * Title and URL of a video, read from the handle's JSON through MTOExamStore.json rather than
 * MTOAccountState.record; dispose or finalization removes the handle.
 */
package com.quasavo.mtestm.common;

public class MTOVideoDesc {

	protected MTOVideoDesc(long nativeHandle) {
		this.nativeHandle = nativeHandle;
	}
	
	protected void finalize() {
		dispose();
	}
	public String title() {
		return MTOExamStore.json(nativeHandle).optString("title");
	}
	public String url() {
		return MTOExamStore.json(nativeHandle).optString("url");
	}
	
	private long nativeHandle;
	
	public void dispose() {
		MTOHandleRegistry.remove(nativeHandle);
	}
}
