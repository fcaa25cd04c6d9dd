package com.quasavo.mtestm.common;

/**
 * When weakReference is true, finalize skips dispose. MTOUDBASInterface sets this for the objects
 * it returns.
 */
public class MTOUDBQuestionWrongInfo {
	
	protected MTOUDBQuestionWrongInfo(long handle)
	{
		nativeHandle = handle;
		weakReference = false;
	}
	
	public void setWeakReference(boolean flag)
	{
		weakReference = flag;
	}
	
	@Override
	protected void finalize()
	{
		if (weakReference) {
			return;
		}
		dispose();
	}
	
	public void dispose() {
		MTOHandleRegistry.remove(nativeHandle);
	}
	
	public long getInstanceHandle()
	{
		return nativeHandle;
	}
	
	public native int questionId();
	public native int questionNo();
	
	public native boolean wronged();
	
	public native String answerResult();
	
	public native int correctTimes();
	
	public native int wrongTimes();
	
	private long nativeHandle;
	private boolean weakReference;
	
}
