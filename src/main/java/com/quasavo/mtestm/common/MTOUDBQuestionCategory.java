/*
 * Gives access to one category row, a JSON object fetched from MTOHandleRegistry on each call.
 * Only title and orderNo can be written. Absent keys read as 0, false or the empty string.
 * finalize disposes the handle unless setWeakReference(true) was called first.
 */
package com.quasavo.mtestm.common;

import org.json.JSONObject;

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
	
	public int Id() {
		return json().optInt("id");
	}
	public int level() {
		return json().optInt("level");
	}
	public boolean hasSub() {
		return json().optBoolean("hasSub");
	}
	public String title() {
		return json().optString("title");
	}
	public void setTitle(String title) {
		MTOExamStore.put(json(), "title", title);
	}
	public int orderNo() {
		return json().optInt("orderNo");
	}
	public void setOrderNo(int orderNo) {
		MTOExamStore.put(json(), "orderNo", orderNo);
	}
	/**
	 * folded and selected are only read here; MTOUDBFullQuestionCategory is what sets them on the
	 * rows.
	 */
	public boolean folded() {
		return json().optBoolean("folded");
	}
	public boolean selected() {
		return json().optBoolean("selected");
	}
	/**
	 * Comma-separated list that MTOUDBFullQuestionCategory.totalSubCategoriesById searches for a
	 * category id.
	 */
	public String parentIds() {
		return json().optString("parentIds");
	}
	public int questionCount() {
		return json().optInt("questionCount");
	}
	
	private boolean weakReference;
	

	private JSONObject json() {
		return MTOHandleRegistry.get(nativeHandle);
	}
}
