package com.quasavo.mtestm.common;

import java.util.Date;

/**
 * Always disposes its handle when finalized.
 */
public class MTOFavoritedExam {
	private long nativeHandle;

	protected MTOFavoritedExam(long cppFolderHandle) {
		nativeHandle = cppFolderHandle;
	}
	
	protected void finalize() {
		dispose();
	}
	public native String serverId();
	public native String authorId();
	public native String author();
	public native String title();
	public native String version();
	public native int questionsCount();
	protected native long createdSeconds();
	public native int downloaded();
	public native long storage();
	public native int favorited();
	public void dispose() {
		MTOHandleRegistry.remove(nativeHandle);
	}

	/**
	 * No zero check here: 0 seconds gives the epoch date, not null. Seconds are scaled by 1000 to
	 * milliseconds.
	 */
	public Date created()
	{
		long seconds = createdSeconds();
		Date date = new Date(seconds*1000);
		return date;
	}
}
