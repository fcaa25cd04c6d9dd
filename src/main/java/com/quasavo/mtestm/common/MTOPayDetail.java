/*
 * Exposes one payment record, fetched through MTOAccountState.record by handle, as typed fields.
 * Missing numbers read as 0 and missing strings as "". The finalizer disposes the handle.
 */
package com.quasavo.mtestm.common;

import java.util.Date;

public class MTOPayDetail {

	private long nativeHandle;
	
	protected MTOPayDetail(long nativeHandle) {
		super();
		this.nativeHandle = nativeHandle;
	}

	public long getInstanceHandle() {
		return nativeHandle;
	}
	
	@Override
	protected void finalize() {
		dispose();
	}

	public String Id() {
		return MTOAccountState.record(nativeHandle).optString("id");
	}
	public String summary() {
		return MTOAccountState.record(nativeHandle).optString("summary");
	}
	public int amount() {
		return MTOAccountState.record(nativeHandle).optInt("amount");
	}
	public int payMethod() {
		return MTOAccountState.record(nativeHandle).optInt("payMethod");
	}
	public int tradeType() {
		return MTOAccountState.record(nativeHandle).optInt("tradeType");
	}
	public int osType() {
		return MTOAccountState.record(nativeHandle).optInt("osType");
	}
	public String localizedAmount() {
		return MTOAccountState.record(nativeHandle).optString("localizedAmount");
	}
	protected long createdSeconds() {
		return MTOAccountState.record(nativeHandle).optLong("created");
	}
	public Date created() {
		long seconds = createdSeconds();
		// created is stored in seconds and scaled to milliseconds for Date, so 90 becomes 90000
		// ms. Multiplying the long keeps the product out of int range limits.
		return new Date(seconds * 1000);
	}
	
	public void dispose() {
		MTOHandleRegistry.remove(nativeHandle);
	}
}
