package com.quasavo.mtestm.common;

import java.util.Date;

/**
 * 题库中对应的试卷简介类
 */
public class MTOBundleExam {

	/**
	 * Never disposes on its own. finalize is empty, so the handle is released only through
	 * dispose().
	 */
	public MTOBundleExam(long hInstance) {
		nativeHandle = hInstance;
	}
	
	protected void finalize() {
	}
	
	public long getInstanceHandle() {
		return nativeHandle;
	}
	
	public void dispose() {
		MTOHandleRegistry.remove(nativeHandle);
	}

	// static farcilities
	protected native static long copyFromHandle(long hBundleExam);
	/**
	 * The copy gets a separate handle that needs its own dispose().
	 */
	public static MTOBundleExam copyFrom(MTOBundleExam bdlExam) {
		long hBundleExam = copyFromHandle(bdlExam.getInstanceHandle());
		MTOBundleExam dbBundleExam = new MTOBundleExam(hBundleExam);
		return dbBundleExam;
	}
	
	public native String title();
	public native String serverId();
	public native String mtestmId();
	public native String version();
	public native long storage();
	
	protected native long createdSeconds();
	/**
	 * Seconds from native, multiplied by 1000 for Date's milliseconds.
	 */
	public Date created() {
		return new Date(createdSeconds() * 1000);
	}
	
	public native boolean isPrivate();
	
	public native int status();
	public native boolean isFree();
	public native void setIsFree(boolean newIsFree);
	
	public native long favorited();
	public native long downloaded();
	public native int questionsCount();

	// inner memebers
	private long nativeHandle;
};
