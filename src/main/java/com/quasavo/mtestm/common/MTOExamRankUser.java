package com.quasavo.mtestm.common;

import java.util.Date;

/**
 * Always disposes its handle when finalized, even though any caller may construct one from a raw
 * handle.
 */
public class MTOExamRankUser {

	public MTOExamRankUser(long instanceHandle)
	{
		nativeHandle = instanceHandle;
	}
	protected void finalize() {
		dispose();
	}
	private long nativeHandle;
	public native String Id();
	public native String name();
	public native int rank();
	public native int maxLevelNo();
	public native int questions();
	public native int corrects();
	public native int wrongs();
	public native float score();
	public native int duration();

	public native long handedInSeconds();
	/**
	 * 0 seconds yields null; otherwise seconds are scaled to milliseconds.
	 */
	public Date handedIn()
	{
		long seconds = handedInSeconds();
		if(seconds == 0)
			return null;
		Date date = new Date(seconds*1000);
		return date;
	}

	public native boolean hasThumbnail();
	public void dispose() {
		MTOHandleRegistry.remove(nativeHandle);
	}

}
