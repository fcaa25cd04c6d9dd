package com.quasavo.mtestm.common;

import java.util.Date;

/**
 * Public exam record that owns its handle. The finalizer always disposes it.
 */
public class MTOPublicExam {

	private long nativeHandle;
	
	protected MTOPublicExam(long nativeHandle) {
		super();
		this.nativeHandle = nativeHandle;
	}
	
	@Override
	protected void finalize() {
		dispose();
	}

	public native String title();
	public native String serverId();
	public native String version();
	public native String mtestmId();
	public native String authorId();
	public native String authorName();
	public native String description();
	public native int questionsCount();
	public native int downloaded();
	public native int favorited();
	public void dispose() {
		MTOHandleRegistry.remove(nativeHandle);
	}
	protected native long createdSeconds();
	/**
	 * Converts seconds to milliseconds for Date, so 90 becomes 90000.
	 */
	public Date created() {
		long seconds = createdSeconds();
		Date date = new Date(seconds * 1000);
		return date;
	}
}
