package com.quasavo.mtestm.common;

public class MTONoteHL {

	private long nativeHandle;
	
	public MTONoteHL(long nativeHandle) {
		super();
		this.nativeHandle = nativeHandle;
	}
	
	/**
	 * Allocates a new native highlight. The wrapper owns it, and its finalizer always disposes it.
	 */
	public static MTONoteHL newNoteHL() {
		long handle = MTONoteHL.newHandle();
		MTONoteHL obj = new MTONoteHL(handle);
		return obj;
	}
	
	@Override
	protected void finalize() {
		dispose();
	}

	public long getInstanceHandle() {
		return nativeHandle;
	}
	
	protected native static long newHandle();
	
	public native void setStart(int start);
	public native void setLen(int len);
	public native int start();
	public native int len();
	public void dispose() {
		MTOHandleRegistry.remove(nativeHandle);
	}
}
