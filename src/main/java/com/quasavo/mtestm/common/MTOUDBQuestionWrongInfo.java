/*
 * Read-only view of a question's wrong-answer record: its id and number, the wronged mark, the
 * answer result text, and the correct and wrong counts. These come from a JSON object fetched
 * through MTOHandleRegistry on each call. Missing keys read as 0, false or the empty string.
 * finalize disposes the handle unless the wrapper was marked weak.
 */
package com.quasavo.mtestm.common;

import org.json.JSONObject;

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
	
	public int questionId() {
		return json().optInt("questionId");
	}
	public int questionNo() {
		return json().optInt("questionNo");
	}
	
	public boolean wronged() {
		return json().optBoolean("wronged");
	}
	
	public String answerResult() {
		return json().optString("answerResult");
	}
	
	public int correctTimes() {
		return json().optInt("correctTimes");
	}
	
	public int wrongTimes() {
		return json().optInt("wrongTimes");
	}
	
	private long nativeHandle;
	private boolean weakReference;
	

	private JSONObject json() {
		return MTOHandleRegistry.get(nativeHandle);
	}
}
