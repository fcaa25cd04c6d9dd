package com.quasavo.mtestm.common;

public class MTOUserStudyStatisticsLog {

	public MTOUserStudyStatisticsLog(long nativeHandle) {
		this.nativeHandle = nativeHandle;
	}
	
	/**
	 * Pass true when another native object owns this handle; otherwise finalize disposes it.
	 */
	public void setWeakReference(boolean weakReference) {
		this.weakReference = weakReference;
	}
	
	public long getInstanceHandle() {
		return nativeHandle;
	}
	
	protected void finalize() {
		if (weakReference) return;
		dispose();
	}
	
	public native int year();
	public native int month();
	public native int day();
	public native int questions();
	public native int corrects();
	public native float correctRate();
	public native int duration();
	
	/**
	 * False by default, so a new wrapper owns and disposes its handle.
	 */
	private boolean weakReference = false;
	private long nativeHandle;
	public void dispose() {
		MTOHandleRegistry.remove(nativeHandle);
	}
}
