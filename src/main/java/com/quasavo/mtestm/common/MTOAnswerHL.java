/*
 * Handle wrapper for a native object with start, length and number fields. newAnswerHL gets a
 * fresh handle from newHandle, and dispose, which finalize also runs, removes it from
 * MTOHandleRegistry.
 */
package com.quasavo.mtestm.common;

public class MTOAnswerHL {
	public MTOAnswerHL(long _instanceHandle) { nativeHandle = _instanceHandle; }
	protected static native long newHandle();
	public static MTOAnswerHL newAnswerHL()
	{
		long handle = newHandle();
		return new MTOAnswerHL(handle);
	}

	protected void finalize()
	{
		dispose();
	}
	
	private long nativeHandle = 0;
	public long getInstanceHandle() { return nativeHandle; }
	
	public void dispose() {
		MTOHandleRegistry.remove(nativeHandle);
	}
	
	public native void setStart(int start);
	public native int start();
	
	public native void setLen(int len);
	public native int len();
	
	public native void setNo(int no);
	public native int no();
}
