/*
 * Wraps a JSON object registered in MTOHandleRegistry and reads its "pageIndex" and "no" entries,
 * each of which is 0 when absent. The handle is removed on dispose() or, unless the wrapper is
 * marked weak, on finalization.
 */
package com.quasavo.mtestm.common;

/**
 * 答卷题目索引路径类
 */
public class MTOBaseASItemIndexPath {
	protected MTOBaseASItemIndexPath(long hInstance) {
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
	
	public int pageIndex() {
	    return MTOHandleRegistry.<org.json.JSONObject>get(nativeHandle).optInt("pageIndex");
	}
	public int no() {
	    return MTOHandleRegistry.<org.json.JSONObject>get(nativeHandle).optInt("no");
	}
	
	// inner memebers
	private long nativeHandle;
	private boolean bIsWeakReference;
}
