package com.quasavo.mtestm.common;

/**
 * No handle getter, so only native code reads nativeHandle.
 */
public class MTOVIPPackage {

	protected MTOVIPPackage(long nativeHandle) {
		this.nativeHandle = nativeHandle;
	}
	
	/**
	 * Disposes the native object on collection.
	 */
	protected void finalize() {
		dispose();
	}
	
	public native String title();
	public native int months();
	public native int price();
	public native int originalPrice();
	public native String Id();
	public native String productId();
	
	private long nativeHandle;
	public void dispose() {
		MTOHandleRegistry.remove(nativeHandle);
	}
}
