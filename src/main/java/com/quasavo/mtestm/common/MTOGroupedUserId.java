package com.quasavo.mtestm.common;

/**
 * Owns its native object and disposes it when collected; there is no weak mode.
 */
public class MTOGroupedUserId {
	private long nativeHandle;

	protected MTOGroupedUserId(long nativeHandle_) {
		nativeHandle = nativeHandle_;
	}
	
	@Override
	protected void finalize() {
		dispose();
	}

	public void dispose() {
		MTOHandleRegistry.remove(nativeHandle);
	}
	
	public native String name();
	
	public native String[] ids();
	
	public native String id();
}
