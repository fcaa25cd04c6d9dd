package com.quasavo.mtestm.common;

/**
 * Always disposes its handle when finalized; there is no weak flag.
 */
public class MTOExamCategory {
	private long nativeHandle;

	protected MTOExamCategory(long cppCategoryHandle) {
		nativeHandle = cppCategoryHandle;
	}
	
	protected void finalize() {
		dispose();
	}
	public native int Id();
	public native String title();
	public native boolean hasSub();
	
	public void dispose() {
		MTOHandleRegistry.remove(nativeHandle);
	}
	
}
