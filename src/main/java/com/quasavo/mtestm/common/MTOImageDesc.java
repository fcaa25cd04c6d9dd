package com.quasavo.mtestm.common;

/**
 * Wraps a native image description. The finalizer always disposes the handle, so this wrapper is
 * its only owner.
 */
public class MTOImageDesc {

	private long nativeHandle;
	
	protected MTOImageDesc(long nativeHandle) {
		super();
		this.nativeHandle = nativeHandle;
	}
	
	@Override
	protected void finalize() {
		dispose();
	}

	public native String url();
	public native float width();
	public native float height();
	public native String title();
	public void dispose() {
		MTOHandleRegistry.remove(nativeHandle);
	}
}
