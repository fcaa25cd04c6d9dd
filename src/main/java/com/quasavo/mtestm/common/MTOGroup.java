/*
 * Read-mostly wrapper over one group record held in MTOHandleRegistry. Every accessor fetches the
 * record again through json() and reads one key with org.json's opt defaults, so a missing key
 * yields an empty string, 0 or false rather than an error. Only joiningWay is writable, and the
 * handle is released on collection unless the wrapper is marked weak.
 */
package com.quasavo.mtestm.common;

import java.util.Date;

public class MTOGroup {
	private long nativeHandle;
	/**
	 * When true, finalize skips dispose, leaving the handle registered.
	 */
	private boolean weakReference = false;

	public MTOGroup(long nativeHandle_) {
		nativeHandle = nativeHandle_;
	}
	
	public long getInstanceHandle() {
		return nativeHandle;
	}
	
	public void setWeakReference(boolean weak) {
		weakReference = weak;
	}
	
	@Override
	protected void finalize() {
		if(weakReference) {
			return;
		}
		dispose();
	}
	
	/**
	 * Stored seconds times 1000 as milliseconds, e.g. 90 gives 90000; an absent key gives the
	 * epoch, and modified() works the same way.
	 */
	public Date created() {
		return new Date(createdSeconds() * 1000);
	}
	
	public Date modified() {
		return new Date(modifiedSeconds() * 1000);
	}

	public void dispose() {
		MTOHandleRegistry.remove(nativeHandle);
	}
	
	public String adminName() {
		return json().optString("adminName");
	}
	
	/**
	 * Reads the "groupId" key.
	 */
	public String Id() {
		return json().optString("groupId");
	}
	
	public String orgId() {
		return json().optString("orgId");
	}
	
	public String publicId() {
		return json().optString("publicId");
	}
	
	public String creatorId() {
		return json().optString("creatorId");
	}
	
	public String creatorName() {
		return json().optString("creatorName");
	}
	
	public String adminId() {
		return json().optString("adminId");
	}
	
	public boolean isAdmin() {
		return json().optBoolean("isAdmin");
	}
	
	public String orgName() {
		return json().optString("orgName");
	}
	
	public String orgLogoUrl() {
		return json().optString("orgLogoUrl");
	}
	
	protected long createdSeconds() {
		return json().optLong("created");
	}
	
	public int memberCount() {
		return json().optInt("memberCount");
	}

	public int joinedMemberCount() {
		return json().optInt("joinedMemberCount");
	}
	
	public int noticesCount() {
		return json().optInt("noticesCount");
	}
	
	public int homeworkCount() {
		return json().optInt("homeworkCount");
	}
	
	public int unreadNoticesCount() {
		return json().optInt("unreadNoticesCount");
	}
	
	public int unreadHomeworkCount() {
		return json().optInt("unreadHomeworkCount");
	}
	
	public int sharesCount() {
		return json().optInt("sharesCount");
	}
	
	public int unreadShareCount() {
		return json().optInt("unreadShareCount");
	}
	
	public String name() {
		return json().optString("name");
	}

	public String desc() {
		return json().optString("desc");
	}

	public int joiningWay() {
		return json().optInt("joiningWay");
	}
	
	/**
	 * JSONObject.put declares JSONException; it is rethrown unchecked, so callers need no try
	 * block.
	 */
	public void setJoiningWay(int joiningWay) {
		try {
			json().put("joiningWay", joiningWay);
		} catch (org.json.JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	public String memberAlias() {
		return json().optString("memberAlias");
	}

	public int status() {
		return json().optInt("status");
	}
	
	public boolean rejected() {
		return json().optBoolean("rejected");
	}
	
	protected long modifiedSeconds() {
		return json().optLong("modified");
	}	

	/**
	 * Looks the record up on every call instead of holding it in a field.
	 */
	private org.json.JSONObject json() {
		return MTOHandleRegistry.get(nativeHandle);
	}
}
