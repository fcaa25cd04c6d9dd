package com.quasavo.mtestm.common;

public class MTOCustomTestOrigin {
	/**
	 * Owns the handle and disposes it on finalize unless setWeakReference(true) is called.
	 */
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
	
	public native String examId();
	public native String author();
	public native String serverId();
	public native String mtestmId();
	public native String version();
	public native String title();
	public native int questionsCount();
	public native int chosenCount();
	
	// inner memebers
	private long nativeHandle;
	private boolean bIsWeakReference;
}
