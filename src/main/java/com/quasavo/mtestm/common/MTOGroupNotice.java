/*
 * Read-only wrapper over one group notice record in MTOHandleRegistry, giving its id, title, body,
 * author, read state and counts through json() with org.json defaults. finalize always disposes
 * the handle, as there is no weak flag.
 */
package com.quasavo.mtestm.common;

import java.util.Date;

public class MTOGroupNotice {
	private long nativeHandle;

	protected MTOGroupNotice(long nativeHandle_) {
		nativeHandle = nativeHandle_;
	}
	
	@Override
	protected void finalize() {
		dispose();
	}
	
	/**
	 * Seconds times 1000; an absent key gives the epoch.
	 */
	public Date created() {
		return new Date(createdSeconds() * 1000);
	}

	public void dispose() {
		MTOHandleRegistry.remove(nativeHandle);
	}
	
	public String Id() {
		return json().optString("noticeId");
	}
	
	public String groupName() {
		return json().optString("groupName");
	}
	
	public String title() {
		return json().optString("title");
	}
	
	protected long createdSeconds() {
		return json().optLong("created");
	}
	
	public boolean isTop() {
		return json().optBoolean("isTop");
	}
	
	public boolean isRead() {
		return json().optBoolean("isRead");
	}

	public String authorName() {
		return json().optString("authorName");
	}
	
	public String body() {
		return json().optString("body");
	}
	
	public int readCount() {
		return json().optInt("readCount");
	}

	private org.json.JSONObject json() {
		return MTOHandleRegistry.get(nativeHandle);
	}
}
