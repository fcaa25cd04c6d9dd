package com.quasavo.mtestm.common;

/**
 * 题目描述高亮标识类
 */
public class MTODescHL {
	// constructor
	public MTODescHL(long hDescHL) {
		// Owns the handle and finalize always disposes it, so it must not wrap a handle held
		// elsewhere.
		nativeHandle = hDescHL;
	}
	
	protected native static long newHandle();
	/**
	 * Allocates a new native highlight owned by the returned wrapper.
	 */
	public static MTODescHL newDescHL() {
		long hDescHL = newHandle();
		MTODescHL descHL = new MTODescHL(hDescHL);
		return descHL;
	}
	
	protected void finalize() {
		this.dispose();
	}
	
	public long getInstanceHandle() {
		return nativeHandle;
	}
	
	public void dispose() {
		MTOHandleRegistry.remove(nativeHandle);
	}
	
	public native void setStart(int newStart);
	public native int start();
	
	public native void setLen(int newLen);
	public native int len();
	
	public native int no();
	public native void setNo(int newNo);
	
	public native void setSubNo(int newSubNo);
	public native int subNo();
	
	public native void setDescId(String newDescId);
	public native String descId();
	
	// inner memebers
	private long nativeHandle;
};
