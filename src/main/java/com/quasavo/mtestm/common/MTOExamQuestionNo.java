package com.quasavo.mtestm.common;

public class MTOExamQuestionNo {

	protected static native long newHandle(String examId, int questionNo);
	
	/**
	 * The constructor is protected, so code outside the package and subclasses must create
	 * instances through this method. The returned wrapper owns the new handle and disposes it when
	 * finalized.
	 */
	public static MTOExamQuestionNo newExamQuestionNo(String examId, int questionNo)
	{
		long handle = newHandle(examId, questionNo);
		return new MTOExamQuestionNo(handle);
	}
	protected MTOExamQuestionNo(long instanceHandle)
	{
		nativeHandle = instanceHandle;
		weakReference = false;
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
	
	public native String examId();
	public native int questionNo();
	public void dispose() {
		MTOHandleRegistry.remove(nativeHandle);
	}

	public long getInstanceHandle()
	{
		return nativeHandle;
	}
}
