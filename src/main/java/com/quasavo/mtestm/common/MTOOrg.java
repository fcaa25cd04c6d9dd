/*
 * Reads an organisation record stored as JSON under a handle, with Id taken from the orgId key.
 * Missing strings read as "" and a missing status reads as 0. The finalizer releases the handle,
 * so each wrapper must own the handle it holds.
 */
package com.quasavo.mtestm.common;

public class MTOOrg {

	private long nativeHandle;
	
	protected MTOOrg(long nativeHandle) {
		super();
		this.nativeHandle = nativeHandle;
	}
	
	@Override
	protected void finalize() {
		dispose();
	}

	public String Id() {
		return json().optString("orgId");
	}
	public String name() {
		return json().optString("name");
	}
	public String logoUrl() {
		return json().optString("logoUrl");
	}
	public String contactName() {
		return json().optString("contactName");
	}
	public String contactTelno() {
		return json().optString("contactTelno");
	}
	public int status() {
		return json().optInt("status");
	}
	
	public void dispose() {
		MTOHandleRegistry.remove(nativeHandle);
	}

	private org.json.JSONObject json() {
		return MTOHandleRegistry.get(nativeHandle);
	}
}
