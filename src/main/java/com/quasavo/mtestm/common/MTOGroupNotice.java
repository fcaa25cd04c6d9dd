package com.quasavo.mtestm.common;

import java.util.Date;

/**
 * No weak mode, so every instance disposes its native notice when collected. created converts
 * seconds to milliseconds.
 */
public class MTOGroupNotice {
	private long nativeHandle;

	protected MTOGroupNotice(long nativeHandle_) {
		nativeHandle = nativeHandle_;
	}
	
	@Override
	protected void finalize() {
		dispose();
	}
	
	public Date created() {
		return new Date(createdSeconds() * 1000);
	}

	public void dispose() {
		MTOHandleRegistry.remove(nativeHandle);
	}
	
	public native String Id();
	
	public native String groupName();
	
	public native String title();
	
	protected native long createdSeconds();
	
	public native boolean isTop();
	
	public native boolean isRead();

	public native String authorName();
	
	public native String body();
	
	public native int readCount();
}
