package com.quasavo.mtestm.common;

import java.util.Date;

/**
 * Public question by native handle. Set weakReference when another object owns the handle, so that
 * finalize skips dispose.
 */
public class MTOPublicQuestion {

	private long nativeHandle;
	private boolean weakReference;
	
	protected MTOPublicQuestion(long nativeHandle) {
		super();
		this.nativeHandle = nativeHandle;
		this.weakReference = false;
	}
	
	public void setWeakReference(boolean weak) {
		weakReference = weak;
	}
	
	@Override
	protected void finalize() {
		if (weakReference)
			return;
		dispose();
	}

	public native String title();
	public native int type();
	public native String highlightedText();
	public native String jsonHL();
	public native String note();
	public native String authorId();
	public native String authorName();
	public native String version();
	public native String serverId();
	public native int downloaded();
	public native int favorited();
	protected native long questionHandle();
	/**
	 * Wraps the returned handle as is. There is no zero check here, unlike the weak accessors in
	 * other classes.
	 */
	public MTOQuestion question() {
		MTOQuestion obj = new MTOQuestion(questionHandle());
		return obj;
	}
	public native int questionsCount();
	public native int questionNo();
	public native boolean isFavorited();
	public native boolean isNoted();
	protected native long createdSeconds();
	/**
	 * The native value is in seconds, scaled by 1000 for Date. For example, 90 becomes 90000 ms.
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
