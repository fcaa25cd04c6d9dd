/*
 * Group with a name and an id, held as a JSON object in MTOHandleRegistry. The public constructor
 * registers a new empty object, and the protected one adopts an existing handle. Setters write
 * into that registered object, so every wrapper holding the same handle sees the change.
 */
package com.quasavo.mtestm.common;

public class MTOUserGroup {

	protected MTOUserGroup(long nativeHandle) {
		this.nativeHandle = nativeHandle;
	}
	
	public MTOUserGroup() {
		initialise();
	}
	
	protected void finalize() {
		dispose();
	}
	
	public long getInstanceHandle() {
		return nativeHandle;
	}
	
	/**
	 * Registers a new empty JSON object and stores the handle that the registry returns.
	 */
	public void initialise() {
		nativeHandle = MTOHandleRegistry.put(new org.json.JSONObject());
	}
	public String groupName() {
		return json().optString("groupName");
	}
	public String groupId() {
		return json().optString("groupId");
	}
	public void setGroupName(String groupName) {
		put("groupName", groupName);
	}
	public void setGroupId(String groupId) {
		put("groupId", groupId);
	}
	
	private long nativeHandle;
	public void dispose() {
		MTOHandleRegistry.remove(nativeHandle);
	}

	private org.json.JSONObject json() {
		return MTOHandleRegistry.get(nativeHandle);
	}

	/**
	 * Wraps the checked JSONException from put in an unchecked IllegalStateException, so the
	 * setters need no throws clause.
	 */
	private void put(String key, String value) {
		try {
			json().put(key, value);
		} catch (org.json.JSONException e) {
			throw new IllegalStateException(e);
		}
	}
}
