/*
 * Wraps a handle to one day's proceeds record. The date parts, counts and summed amounts are read
 * from the JSON record for the handle, while per-item details and same-day merging go through the
 * two native methods. getDetail turns a detail handle into an MTOUserProceeds, whose finalizer
 * leaves that handle registered.
 */
package com.quasavo.mtestm.common;

public class MTOUserDailyProceeds {

	protected MTOUserDailyProceeds(long nativeHandle) {
		this.nativeHandle = nativeHandle;
	}
	
	protected void finalize() {
		dispose();
	}
	
	public long getInstanceHandle() {
		return nativeHandle;
	}
	
	/**
	 * A zero handle from the native side means there is no detail at that index, and the method
	 * returns null.
	 */
	public MTOUserProceeds getDetail(int index) {
		long detailHandle = getDetailHandle(index);
		if (detailHandle == 0)
			return null;
		return new MTOUserProceeds(detailHandle);
	}
	
	/**
	 * Only the other object's handle is passed across; the boolean comes straight from the native
	 * call.
	 */
	public boolean addDetailsIfSameDay(MTOUserDailyProceeds other) {
		return addDetailsIfSameDayHandle(other.getInstanceHandle());
	}
	
	public int year() {
		return MTOAccountState.record(nativeHandle).optInt("year");
	}
	public int month() {
		return MTOAccountState.record(nativeHandle).optInt("month");
	}
	public int day() {
		return MTOAccountState.record(nativeHandle).optInt("day");
	}
	public int detailsCount() {
		return MTOAccountState.record(nativeHandle).optInt("detailsCount");
	}
	public int transCount() {
		return MTOAccountState.record(nativeHandle).optInt("transCount");
	}
	/**
	 * optDouble falls back to 0 and the result is narrowed to float, so a missing key reads as
	 * 0.0f; amount() follows the same rule.
	 */
	public float proceeds() {
		return (float) MTOAccountState.record(nativeHandle).optDouble("proceeds", 0);
	}
	public float amount() {
		return (float) MTOAccountState.record(nativeHandle).optDouble("amount", 0);
	}
	protected native boolean addDetailsIfSameDayHandle(long otherInstance);
	protected native long getDetailHandle(int index);
	
	private long nativeHandle;
	public void dispose() {
		MTOHandleRegistry.remove(nativeHandle);
	}
}
