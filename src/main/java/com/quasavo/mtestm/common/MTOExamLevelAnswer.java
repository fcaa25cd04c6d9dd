package com.quasavo.mtestm.common;

import java.util.Date;

public class MTOExamLevelAnswer {
	
	/**
	 * The new handle is owned by the returned wrapper, which disposes it when finalized.
	 */
	public static MTOExamLevelAnswer newExamLevelAnswer()
	{
		long handle = newHandle();
		return new MTOExamLevelAnswer(handle);
	}

	/**
	 * from must be non-null. The copy gets its own handle and is disposed independently of the
	 * source.
	 */
	public static MTOExamLevelAnswer copyFrom(MTOExamLevelAnswer from)
	{
		long handle =  copyFromHandle(from.getInstanceHandle());
		return new MTOExamLevelAnswer(handle);
	}
	protected static native long newHandle();
	public static native long copyFromHandle(long from);
	
	public MTOExamLevelAnswer(long instanceHandle)
	{
		nativeHandle = instanceHandle;
		weakReference = false;
	}
	public long getInstanceHandle()
	{
		return nativeHandle;
	}
	private long nativeHandle;
	public void setWeakReference(boolean weakReference)
	{
		this.weakReference = weakReference;
	}
	private boolean weakReference;
	protected void finalize() {
		if(weakReference)
			return;
		dispose();
	}

	public native String answerId();
	public native String examId();
	public native int levelNo();
	public native boolean success();
	public native float score();
	public native int duration();
	public native int corrects();
	public native int unanswers();
	public native int wrongs();
	public native int levelRank();
	public native int totalRank();
	public native int maxLevelNo();
	public native long handedInSeconds();
	/**
	 * 0 seconds yields null. Otherwise seconds are scaled to milliseconds, so 1,000 becomes
	 * 1,000,000.
	 */
	public Date handedIn()
	{
		long seconds =  handedInSeconds();
		if(seconds == 0)
			return null;
		Date date = new Date(seconds*1000);
		return date;
	}
	public native long serverHandedInSeconds();
	/**
	 * Same 0-to-null rule and scaling as handedIn().
	 */
	public Date serverHandedIn()
	{
		long seconds =  serverHandedInSeconds();
		if(seconds == 0)
			return null;
		Date date = new Date(seconds*1000);
		return date;
	}
	public native String serverId();
	public native boolean isNewRank();
	
	public void dispose() {
		MTOHandleRegistry.remove(nativeHandle);
	}
}
