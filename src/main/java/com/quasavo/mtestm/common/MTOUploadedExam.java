package com.quasavo.mtestm.common;

import java.util.Date;

/**
 * No weak-reference flag: each instance disposes its native exam on finalize.
 */
public class MTOUploadedExam {
	private long nativeHandle;
	
	protected MTOUploadedExam(long handle)
	{
		nativeHandle = handle;
	}
	
	@Override
	protected void finalize()
	{
		dispose();
	}
	
	public void dispose() {
		MTOHandleRegistry.remove(nativeHandle);
	}
	
	public native String mtestmId();
	public native String title();
	protected native long createdSeconds();
	/**
	 * createdSeconds is in seconds and Date wants milliseconds, so 1,000 seconds gives 1,000,000
	 * ms.
	 */
	public Date created()
	{
		return new Date(createdSeconds() * 1000);
	}
	public native String version();
	public native int questionsCount();
	public native String serverId();
	public native boolean isPrivate();
	public native int downloaded();
	public native int favorited();
	public native int status();
	
	public native long storage();
}
