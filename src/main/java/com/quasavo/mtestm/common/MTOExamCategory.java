/*
 * Read-only view of one category record in MTOHandleRegistry. record() resolves the handle on each
 * call, getters read keys with org.json defaults, and finalize always disposes the handle.
 */
package com.quasavo.mtestm.common;

import org.json.JSONObject;

public class MTOExamCategory {
	private long nativeHandle;

	protected MTOExamCategory(long cppCategoryHandle) {
		nativeHandle = cppCategoryHandle;
	}
	
	protected void finalize() {
		dispose();
	}
	public int Id() {
		return record().optInt("id");
	}
	public String title() {
		return record().optString("title");
	}
	public boolean hasSub() {
		return record().optBoolean("hasSub");
	}
	
	public void dispose() {
		MTOHandleRegistry.remove(nativeHandle);
	}
	

	private JSONObject record() {
		return MTOHandleRegistry.get(nativeHandle);
	}
}
