package com.quasavo.mtestm.common;

import java.util.Date;

public class MTOUserExam {

	protected MTOUserExam(long nativeHandle) {
		this.nativeHandle = nativeHandle;
	}
	
	/**
	 * Disposes the native object on collection.
	 */
	protected void finalize() {
		dispose();
	}
	
	/**
	 * Seconds become milliseconds. Unlike expiration(), zero is not mapped to null, so it gives
	 * the epoch.
	 */
	public Date created() {
		return new Date(createdSeconds() * 1000);
	}
	
	protected native long createdSeconds();
	public native String authorName();
	public native int favorites();
	public native int notes();
	public native String serverId();
	public native String title();
	public native int total();
	public native String version();
	public native int wrongs();
	
	private long nativeHandle;
	public void dispose() {
		MTOHandleRegistry.remove(nativeHandle);
	}
}
