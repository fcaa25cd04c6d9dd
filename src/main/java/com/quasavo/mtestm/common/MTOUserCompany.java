/*
 * Wraps a registry handle to one company membership record and reads each property on demand from
 * the JSON record that MTOAccountState.record returns for that handle, so no value is cached in
 * the object. Missing string keys come back through optString, missing numbers as zero and missing
 * flags as false. dispose removes the handle from MTOHandleRegistry, and the finalizer calls
 * dispose as well.
 */
package com.quasavo.mtestm.common;

import java.util.Date;

public class MTOUserCompany {

	public MTOUserCompany(long nativeHandle) {
		this.nativeHandle = nativeHandle;
	}
	
	protected void finalize() {
		dispose();
	}
	
	public long getInstanceHandle() {
		return nativeHandle;
	}
	
	/**
	 * An expiration of zero means none is set and yields null; otherwise the stored seconds are
	 * scaled to milliseconds, so 86400 becomes a Date 86400000 ms after the epoch.
	 */
	public Date expiration() {
		if (expirationSeconds() == 0)
			return null;
		return new Date(expirationSeconds() * 1000);
	}
	
	public String toString() {
		return name();
	}
	
	//Data fields
	private long nativeHandle;
	public String logo() {
		return MTOAccountState.record(nativeHandle).optString("logo");
	}
	public String name() {
		return MTOAccountState.record(nativeHandle).optString("name");
	}
	public String uscCode() {
		return MTOAccountState.record(nativeHandle).optString("uscCode");
	}
	public String gcType() {
		return MTOAccountState.record(nativeHandle).optString("gcType");
	}
	public String registeredAddress() {
		return MTOAccountState.record(nativeHandle).optString("registeredAddress");
	}
	public String creatorId() {
		return MTOAccountState.record(nativeHandle).optString("creatorId");
	}
	public String creatorName() {
		return MTOAccountState.record(nativeHandle).optString("creatorName");
	}
	public String externalContactInfo() {
		return MTOAccountState.record(nativeHandle).optString("externalContactInfo");
	}
	/**
	 * Reads the "companyId" key, not "id".
	 */
	public String Id() {
		return MTOAccountState.record(nativeHandle).optString("companyId");
	}
	public String ipRegion() {
		return MTOAccountState.record(nativeHandle).optString("ipRegion");
	}
	public boolean isAdmin() {
		return MTOAccountState.record(nativeHandle).optBoolean("isAdmin");
	}
	protected long expirationSeconds() {
		return MTOAccountState.record(nativeHandle).optLong("expiration");
	}
	public String jobDepartment() {
		return MTOAccountState.record(nativeHandle).optString("jobDepartment");
	}
	public String jobName() {
		return MTOAccountState.record(nativeHandle).optString("jobName");
	}
	
	public void dispose() {
		MTOHandleRegistry.remove(nativeHandle);
	}
}
