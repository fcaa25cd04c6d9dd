package com.quasavo.mtestm.common;

import java.util.Date;

public class MTOPayDetail {

	private long nativeHandle;
	
	protected MTOPayDetail(long nativeHandle) {
		super();
		this.nativeHandle = nativeHandle;
	}

	public long getInstanceHandle() {
		return nativeHandle;
	}
	
	@Override
	protected void finalize() {
		dispose();
	}

	public native String Id();
	public native String summary();
	public native int amount();
	public native int payMethod();
	public native int tradeType();
	public native int osType();
	public native String localizedAmount();
	protected native long createdSeconds();
	/**
	 * The native value is in seconds, and Date needs milliseconds. For example, 90 becomes 90000
	 * ms.
	 */
	public Date created() {
		long seconds = createdSeconds();
		Date date = new Date(seconds * 1000);
		return date;
	}
	
	public void dispose() {
		MTOHandleRegistry.remove(nativeHandle);
	}
}
