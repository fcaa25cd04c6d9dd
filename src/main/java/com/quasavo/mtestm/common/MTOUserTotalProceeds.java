package com.quasavo.mtestm.common;

public class MTOUserTotalProceeds {

	protected MTOUserTotalProceeds(long nativeHandle) {
		this.nativeHandle = nativeHandle;
	}
	
	/**
	 * Here nativeHandle is never assigned in Java; it is left to the native initialise call.
	 */
	public MTOUserTotalProceeds() {
		this.initialise();
	}
	
	/**
	 * Disposes the native object on collection.
	 */
	protected void finalize() {
		dispose();
	}
	
	public long getInstanceHandle() {
		return nativeHandle;
	}
	
	public native void initialise();
	public native float totalProceeds();
	public native float thisMonthProceeds();
	public native float todayProceeds();
	
	private long nativeHandle;
	public void dispose() {
		MTOHandleRegistry.remove(nativeHandle);
	}
}
