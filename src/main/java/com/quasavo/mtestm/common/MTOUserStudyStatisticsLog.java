/*
 * One day's study totals behind a handle: questions, corrects, correct rate and duration, all read
 * from the JSON record. MTOUserStudyStatisticsManager creates these from its log handles and
 * accepts them in setStudyLogRecord. After setWeakReference(true), the finalizer keeps the handle
 * registered.
 */
package com.quasavo.mtestm.common;

public class MTOUserStudyStatisticsLog {

	public MTOUserStudyStatisticsLog(long nativeHandle) {
		this.nativeHandle = nativeHandle;
	}
	
	public void setWeakReference(boolean weakReference) {
		this.weakReference = weakReference;
	}
	
	public long getInstanceHandle() {
		return nativeHandle;
	}
	
	protected void finalize() {
		if (weakReference) return;
		dispose();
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
	public int questions() {
		return MTOAccountState.record(nativeHandle).optInt("questions");
	}
	public int corrects() {
		return MTOAccountState.record(nativeHandle).optInt("corrects");
	}
	/**
	 * In records built by MTOUserStudyStatisticsManager.query, this is a percentage: 3 corrects
	 * out of 4 questions are stored as 75.0.
	 */
	public float correctRate() {
		return (float) MTOAccountState.record(nativeHandle).optDouble("correctRate", 0);
	}
	public int duration() {
		return MTOAccountState.record(nativeHandle).optInt("duration");
	}
	
	/**
	 * False by default, so the wrapper owns its handle and finalization disposes it.
	 */
	private boolean weakReference = false;
	private long nativeHandle;
	public void dispose() {
		MTOHandleRegistry.remove(nativeHandle);
	}
}
