package com.quasavo.mtestm.common;

/**
 * Wrapper over native parameters, with no weak-reference flag. Each instance disposes its handle
 * on finalize, so only one wrapper should hold a given handle.
 */
public class MTOUDBParam {

	private long nativeHandle;
	
	public long getInstanceHandle()
	{
		return nativeHandle;
	}
	
	protected MTOUDBParam(long handle)
	{
		nativeHandle = handle;
	}
	
	@Override
	protected void finalize()
	{
		dispose();
	}
	
	public void dispose() {
		MTOHandleRegistry.remove(nativeHandle);
	}
	
	public native boolean autoAddWrongs();
	public native void setAutoAddWrongs(boolean autoAddWrongs);
	
	public native int limitContCorrectTimes();
	public native void setLimitContCorrectTimes(int limitContCorrectTimes);
	
	public native int limitContWrongTimes();
	public native void setLimitContWrongTimes(int limitContWrongTimes);
	
}
