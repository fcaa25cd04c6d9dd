package com.quasavo.mtestm.common;

import java.util.Date;

/**
 * Always disposes its handle when finalized.
 */
public class MTOExamFolder {
	private long nativeHandle;

	protected MTOExamFolder(long cppFolderHandle) {
		nativeHandle = cppFolderHandle;
	}
	
	protected void finalize() {
		dispose();
	}
	public native String Id();
	public native String parentId();
	public native String name();
	protected native long modifiedSeconds();
	protected native long createdSeconds();
	public void dispose() {
		MTOHandleRegistry.remove(nativeHandle);
	}
	
	/**
	 * No zero check here: 0 seconds gives the epoch date, not null. 1,600,000,000 s becomes
	 * 1,600,000,000,000 ms.
	 */
	public Date modified()
	{
		long seconds = modifiedSeconds();
		Date date = new Date(seconds*1000);
		return date;
	}
	public Date created()
	{
		long seconds = createdSeconds();
		Date date = new Date(seconds*1000);
		return date;
	}
}
