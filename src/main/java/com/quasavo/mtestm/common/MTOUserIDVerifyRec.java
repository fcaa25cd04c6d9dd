/*
 * Identity verification record behind a handle. Certificate data, masked name and number, status
 * and the two URLs are read on each call from the JSON record for the handle. The no-argument
 * constructor relies on the native initialise to set the handle, and the protected constructor
 * takes one as given. dispose, also run by the finalizer, drops the handle from MTOHandleRegistry.
 */
package com.quasavo.mtestm.common;

public class MTOUserIDVerifyRec {

	protected MTOUserIDVerifyRec(long nativeHandle) {
		this.nativeHandle = nativeHandle;
	}
	
	/**
	 * Only the native initialise fills the handle here; the field holds 0 until that call sets it.
	 */
	public MTOUserIDVerifyRec() {
		initialise();
	}
	
	protected void finalize() {
		dispose();
	}
	
	public long getInstanceHandle() {
		return nativeHandle;
	}
	
	public native void initialise();
	public String certifyId() {
		return MTOAccountState.record(nativeHandle).optString("certifyId");
	}
	public String certifyUrl() {
		return MTOAccountState.record(nativeHandle).optString("certifyUrl");
	}
	public String returnUrl() {
		return MTOAccountState.record(nativeHandle).optString("returnUrl");
	}
	public String bizCode() {
		return MTOAccountState.record(nativeHandle).optString("bizCode");
	}
	public int certType() {
		return MTOAccountState.record(nativeHandle).optInt("certType");
	}
	public String certNo() {
		return MTOAccountState.record(nativeHandle).optString("certNo");
	}
	public String certName() {
		return MTOAccountState.record(nativeHandle).optString("certName");
	}
	public int method() {
		return MTOAccountState.record(nativeHandle).optInt("method");
	}
	public String certNameMasked() {
		return MTOAccountState.record(nativeHandle).optString("certNameMasked");
	}
	public String certNoMasked() {
		return MTOAccountState.record(nativeHandle).optString("certNoMasked");
	}
	/**
	 * A missing key reads as 0, the same as for certType and method.
	 */
	public int status() {
		return MTOAccountState.record(nativeHandle).optInt("status");
	}
	
	private long nativeHandle;
	public void dispose() {
		MTOHandleRegistry.remove(nativeHandle);
	}
}
