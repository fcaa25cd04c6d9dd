package com.quasavo.mtestm.common;

import java.util.Date;

public class MTOUserCompany {

	public MTOUserCompany(long nativeHandle) {
		this.nativeHandle = nativeHandle;
	}
	
	/**
	 * Disposes the native object when this wrapper is collected.
	 */
	protected void finalize() {
		dispose();
	}
	
	public long getInstanceHandle() {
		return nativeHandle;
	}
	
	/**
	 * Returns null when the native value is zero. Otherwise seconds become milliseconds, so 1,500
	 * seconds gives a Date at 1,500,000 ms.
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
	public native String logo();
	public native String name();
	public native String uscCode();
	public native String gcType();
	public native String registeredAddress();
	public native String creatorId();
	public native String creatorName();
	public native String externalContactInfo();
	public native String Id();
	public native String ipRegion();
	public native boolean isAdmin();
	protected native long expirationSeconds();
	public native String jobDepartment();
	public native String jobName();
	
	public void dispose() {
		MTOHandleRegistry.remove(nativeHandle);
	}
}
