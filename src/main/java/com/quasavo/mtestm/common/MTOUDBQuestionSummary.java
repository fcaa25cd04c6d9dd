package com.quasavo.mtestm.common;

/**
 * No weak-reference flag: each instance disposes its native summary on finalize.
 */
public class MTOUDBQuestionSummary {
	private long nativeHandle;
	
	protected MTOUDBQuestionSummary(long handle)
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
	
	public native int questionId();
	public native int questionNo();
	public native int categoryId();
	public native String categoryTitle();
	public native int difficultyLevel();
	
	public native boolean mastered();
	public native boolean noted();
	
	public native String descText();
	
}
