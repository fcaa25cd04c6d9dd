package com.quasavo.mtestm.common;

import java.util.Date;

/**
 * Built by MTOUserDailyProceeds.getDetail from the handles it hands out.
 */
public class MTOUserProceeds {

	protected MTOUserProceeds(long nativeHandle) {
		this.nativeHandle = nativeHandle;
	}
	
	protected void finalize() {
		//the native handle is not released here
	}
	
	public long getInstanceHandle() {
		return nativeHandle;
	}
	
	/**
	 * Returns null for zero seconds; otherwise seconds become milliseconds, e.g. 60 gives 60,000
	 * ms.
	 */
	public Date created() {
		if (createdSeconds()==0) return null;
		return new Date(createdSeconds() * 1000);
	}
	
	public native String payId();
	public native int payMethod();
	public native String itemName();
	public native int itemType();
	public native String itemId();
	protected native long createdSeconds();
	public native float proceeds();
	public native float amount();
	
	private long nativeHandle;
	public void dispose() {
		MTOHandleRegistry.remove(nativeHandle);
	}
}
