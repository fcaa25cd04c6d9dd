package com.quasavo.mtestm.common;

public class MTOUserIDVerifyRec {

	protected MTOUserIDVerifyRec(long nativeHandle) {
		this.nativeHandle = nativeHandle;
	}
	
	/**
	 * Here nativeHandle is never assigned in Java; it is left to the native initialise call.
	 */
	public MTOUserIDVerifyRec() {
		initialise();
	}
	
	/**
	 * Disposes the native object when this wrapper is collected.
	 */
	protected void finalize() {
		dispose();
	}
	
	public long getInstanceHandle() {
		return nativeHandle;
	}
	
	public native void initialise();
	public native String certifyId();
	public native String certifyUrl();
	public native String returnUrl();
	public native String bizCode();
	public native int certType();
	public native String certNo();
	public native String certName();
	public native int method();
	public native String certNameMasked();
	public native String certNoMasked();
	public native int status();
	
	private long nativeHandle;
	public void dispose() {
		MTOHandleRegistry.remove(nativeHandle);
	}
}
