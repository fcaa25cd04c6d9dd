package com.quasavo.mtestm.common;

/**
 * Price tier backed by a native handle. The finalizer always calls dispose.
 */
public class MTOPriceTier {
	
	private long nativeHandle;
	
	protected MTOPriceTier(long nativeHandle) {
		super();
		this.nativeHandle = nativeHandle;
	}
	
	@Override
	protected void finalize() {
		dispose();
	}
	
	public long getInstanceHandle() {
		return nativeHandle;
	}
	

	public native String title();
	public native int price();
	public native int tierId();
	
	public void dispose() {
		MTOHandleRegistry.remove(nativeHandle);
	}
}
