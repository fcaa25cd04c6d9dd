package com.quasavo.mtestm.common;

/**
 * Organisation record by native handle. The finalizer always disposes the handle.
 */
public class MTOOrg {

	private long nativeHandle;
	
	protected MTOOrg(long nativeHandle) {
		super();
		this.nativeHandle = nativeHandle;
	}
	
	@Override
	protected void finalize() {
		dispose();
	}

	public native String Id();
	public native String name();
	public native String logoUrl();
	public native String contactName();
	public native String contactTelno();
	public native int status();
	
	public void dispose() {
		MTOHandleRegistry.remove(nativeHandle);
	}
}
