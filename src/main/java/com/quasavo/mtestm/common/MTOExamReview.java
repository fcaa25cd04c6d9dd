package com.quasavo.mtestm.common;

import java.util.Date;

/**
 * The weak flag defaults to false at its declaration, so the handle is disposed on finalize unless
 * the object is marked weak.
 */
public class MTOExamReview {

	public MTOExamReview(long instanceHandle)
	{
		nativeHandle = instanceHandle;
	}
	public void setWeakReference(boolean weakReference)
	{
		this.weakReference = weakReference;
	}
	private long nativeHandle;
	private boolean weakReference = false;
	protected void finalize() {
		if(weakReference)
			return;

		dispose();
	}

	protected native long modifiedSeconds();
	/**
	 * No zero check here: 0 seconds gives the epoch date, not null. replyModified() behaves the
	 * same way.
	 */
	public Date modified()
	{
		long seconds = modifiedSeconds();
		Date date = new Date(seconds*1000);
		return date;
	}
	protected native long replyModifiedSeconds();
	public Date replyModified()
	{
		long seconds = replyModifiedSeconds();
		Date date = new Date(seconds*1000);
		return date;
	}
	public native int rating();
	public native String userName();
	public native String userId();
	public native String ipRegion();
	public native String serverId();
	public native String review();
	public native String reply();
	public native String replyIPRegion();
	public native String examTitle();
	public native String version();
	public void dispose() {
		MTOHandleRegistry.remove(nativeHandle);
	}
}
