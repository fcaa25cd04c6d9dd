package com.quasavo.mtestm.common;

/**
 * Not weak by default, so the finalizer disposes the handle unless setWeakReference(true) is
 * called.
 */
public class MTOExamLevelSection {
	public MTOExamLevelSection(long instanceHandle)
	{
		nativeHandle = instanceHandle;
		weakReference = false;
	}
	public long getInstanceHandle()
	{
		return nativeHandle;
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
	
	protected native long[] descHandles();
	/**
	 * One non-weak wrapper per handle, in order; an empty array gives an empty result.
	 */
	public MTOQuestionDesc[] descs()
	{
		long[] handles = descHandles();
		MTOQuestionDesc[] descs = new MTOQuestionDesc[handles.length];
		for(int i = 0; i < handles.length; i++)
			descs[i] = new MTOQuestionDesc(handles[i]);
		return descs;
	}
	public native int no();
	public native String sectionTitle();
	public native int questionsCount();
	public native int smallQuestionsCount();
	public native int selectedQuestionsCount();
	public native int startQuestionNo();
	public native int smallStartQuestionNo();
	public void dispose() {
		MTOHandleRegistry.remove(nativeHandle);
	}
}
