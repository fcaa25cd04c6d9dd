/*
 * Read-only view of one question's summary fields, a JSON object looked up through
 * MTOHandleRegistry on each call. Missing keys give 0, false or the empty string. There is no
 * weak-reference switch: finalize always disposes, so the handle's removal follows this wrapper's
 * collection.
 */
package com.quasavo.mtestm.common;

import org.json.JSONObject;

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
	
	public int questionId() {
		return json().optInt("questionId");
	}
	public int questionNo() {
		return json().optInt("questionNo");
	}
	public int categoryId() {
		return json().optInt("categoryId");
	}
	public String categoryTitle() {
		return json().optString("categoryTitle");
	}
	public int difficultyLevel() {
		return json().optInt("difficultyLevel");
	}
	
	public boolean mastered() {
		return json().optBoolean("mastered");
	}
	public boolean noted() {
		return json().optBoolean("noted");
	}
	
	public String descText() {
		return json().optString("descText");
	}
	

	private JSONObject json() {
		return MTOHandleRegistry.get(nativeHandle);
	}
}
