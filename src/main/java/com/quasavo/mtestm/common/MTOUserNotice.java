package com.quasavo.mtestm.common;

import java.util.Date;

public class MTOUserNotice {

	public static final int MTUserNoticeType_SysNotice = 1;
	public static final int MTUserNoticeType_SysMessage = 2;
	
	public MTOUserNotice(long nativeHandle) {
		this.nativeHandle = nativeHandle;
		// By default this wrapper owns the handle, so finalize disposes it.
		this.weakReference = false;
	}
	
	/**
	 * Pass true when the native object is owned elsewhere; finalize then skips dispose.
	 */
	public void setWeakReference(boolean weakReference) {
		this.weakReference = weakReference;
	}
	
	protected void finalize() {
		if (weakReference) return;
		dispose();
	}
	
	public long getInstanceHandle() {
		return nativeHandle;
	}
	
	/**
	 * Seconds become milliseconds; zero gives the epoch, not null.
	 */
	public Date created() {
		return new Date(createdSeconds() * 1000);
	}
	
	protected native long createdSeconds();
	public native String noticeId();
	public native String bodyUrl();
	public native String title();
	public native String body();
	public native boolean isRead();
	public native void setIsRead(boolean flag);
	public native int noticeType();
	
	private long nativeHandle;
	private boolean weakReference;
	public void dispose() {
		MTOHandleRegistry.remove(nativeHandle);
	}
}
