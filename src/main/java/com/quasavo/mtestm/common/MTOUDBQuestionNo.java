/*
 * Holds a question id and question number as a JSON object registered under nativeHandle.
 * newUDBQuestionNo builds and registers a new entry, while the protected constructor wraps an
 * existing handle. finalize disposes the handle unless setWeakReference(true) was called.
 */
package com.quasavo.mtestm.common;

import org.json.JSONObject;

public class MTOUDBQuestionNo {
	
	private long nativeHandle;
	private boolean weakReference;
	
	public long getInstanceHandle()
	{
		return nativeHandle;
	}
	
	protected MTOUDBQuestionNo(long handle)
	{
		nativeHandle = handle;
		weakReference = false;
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
	
	/**
	 * The wrapper returned by newUDBQuestionNo owns this handle, since weakReference starts false.
	 */
	protected static long newHandle(int questionId, int questionNo) {
		return MTOUDBStore.handle(MTOUDBStore.questionNo(questionId, questionNo));
	}
	public static MTOUDBQuestionNo newUDBQuestionNo(int questionId, int questionNo)
	{
		long handle = newHandle(questionId, questionNo);
		return new MTOUDBQuestionNo(handle);
	}
	
	public int questionId() {
		return json().optInt("questionId");
	}
	public int questionNo() {
		return json().optInt("questionNo");
	}
	

	private JSONObject json() {
		return MTOHandleRegistry.get(nativeHandle);
	}
}
