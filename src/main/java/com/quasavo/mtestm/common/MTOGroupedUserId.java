/*
 * Read-only wrapper over a named record holding an id and a list of ids; finalize always disposes
 * it.
 */
package com.quasavo.mtestm.common;

public class MTOGroupedUserId {
	private long nativeHandle;

	protected MTOGroupedUserId(long nativeHandle_) {
		nativeHandle = nativeHandle_;
	}
	
	@Override
	protected void finalize() {
		dispose();
	}

	public void dispose() {
		MTOHandleRegistry.remove(nativeHandle);
	}
	
	public String name() {
		return json().optString("name");
	}
	
	/**
	 * Copies the "ids" array into a new String array; an absent array gives length 0.
	 */
	public String[] ids() {
		org.json.JSONArray array = json().optJSONArray("ids");
		String[] values = new String[array == null ? 0 : array.length()];
		for (int i = 0; i < values.length; i++)
			values[i] = array.optString(i);
		return values;
	}
	
	public String id() {
		return json().optString("id");
	}

	private org.json.JSONObject json() {
		return MTOHandleRegistry.get(nativeHandle);
	}
}
