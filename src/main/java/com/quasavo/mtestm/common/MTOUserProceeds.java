/*
 * One payment entry behind a handle: payment id and method, item, creation time and amounts are
 * read from the JSON record on each call. Finalization leaves the handle registered, so only an
 * explicit dispose removes it. MTOUserDailyProceeds.getDetail builds these objects.
 */
package com.quasavo.mtestm.common;

import java.util.Date;

public class MTOUserProceeds {

	protected MTOUserProceeds(long nativeHandle) {
		this.nativeHandle = nativeHandle;
	}
	
	protected void finalize() {
		//the native handle is not released here
	}
	
	public long getInstanceHandle() {
		return nativeHandle;
	}
	
	/**
	 * Zero seconds means the time is unset and gives null; a value of 60 gives a Date 60000 ms
	 * after the epoch.
	 */
	public Date created() {
		if (createdSeconds()==0) return null;
		return new Date(createdSeconds() * 1000);
	}
	
	public String payId() {
		return MTOAccountState.record(nativeHandle).optString("payId");
	}
	public int payMethod() {
		return MTOAccountState.record(nativeHandle).optInt("payMethod");
	}
	public String itemName() {
		return MTOAccountState.record(nativeHandle).optString("itemName");
	}
	public int itemType() {
		return MTOAccountState.record(nativeHandle).optInt("itemType");
	}
	public String itemId() {
		return MTOAccountState.record(nativeHandle).optString("itemId");
	}
	protected long createdSeconds() {
		return MTOAccountState.record(nativeHandle).optLong("created");
	}
	/**
	 * A missing key reads as 0.0f, and the same holds for amount().
	 */
	public float proceeds() {
		return (float) MTOAccountState.record(nativeHandle).optDouble("proceeds", 0);
	}
	public float amount() {
		return (float) MTOAccountState.record(nativeHandle).optDouble("amount", 0);
	}
	
	private long nativeHandle;
	public void dispose() {
		MTOHandleRegistry.remove(nativeHandle);
	}
}
