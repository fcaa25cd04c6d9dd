package com.quasavo.mtestm.common;

/**
 * Wrapper over a native category. Instances made by MTOUDBFullQuestionCategory lookups stay
 * non-weak and dispose on finalize. Call setWeakReference(true) only for handles owned elsewhere.
 */
public class MTOUDBQuestionCategory {
	
	private long nativeHandle;
	
	protected MTOUDBQuestionCategory(long handle)
	{
		nativeHandle = handle;
		weakReference = false;
	}
	
	public long getInstanceHandle()
	{
		return nativeHandle;
	}
	
	public void setWeakReference(boolean weakReference)
	{
		this.weakReference = weakReference;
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
	
	public native int Id();
	public native int level();
	public native boolean hasSub();
	public native String title();
	public native void setTitle(String title);
	public native int orderNo();
	public native void setOrderNo(int orderNo);
	public native boolean folded();
	public native boolean selected();
	public native String parentIds();
	public native int questionCount();
	
	private boolean weakReference;
	
}
