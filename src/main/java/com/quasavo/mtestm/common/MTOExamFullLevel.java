package com.quasavo.mtestm.common;

public class MTOExamFullLevel {
	
	public MTOExamFullLevel(long instanceHandle)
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
	
	public long getInstanceHandle()
	{
		return nativeHandle;
	}
	/**
	 * The handle comes back through the MTOLong out-parameter; the boolean says whether it was
	 * set.
	 */
	protected native boolean getLevelHandle(int index, MTOLong levelHandle);
	public native boolean getLevelOrSection(int index, MTOInteger type, MTOLong levelHandle, MTOLong sectionHandle);
	public native boolean getLevelQuestionNo(int index, MTOInteger type, MTOInteger questionNo);

	/**
	 * Returns null when the native lookup fails. The returned level is not marked weak, so its
	 * finalizer disposes the handle it was given.
	 */
	public MTOExamLevel getLevel(int index)
	{
		MTOLong handle = new MTOLong();
		if(getLevelHandle(index, handle))
			return new MTOExamLevel(handle.value);
		return null;
	}
	public native int getLevelsAndSectionsCount();
	public native int getLevelsCount();
	public native String examId();
	
	public void dispose() {
		MTOHandleRegistry.remove(nativeHandle);
	}

}
