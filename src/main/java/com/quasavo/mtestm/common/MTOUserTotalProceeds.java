/*
 * Proceeds totals (overall, this month and today) read as floats from the JSON record for a
 * handle, with missing keys reading as 0.0f. The public constructor relies on the native
 * initialise to set the handle, and the protected one adopts an existing handle. dispose and the
 * finalizer remove the handle from MTOHandleRegistry.
 */
package com.quasavo.mtestm.common;

public class MTOUserTotalProceeds {

	protected MTOUserTotalProceeds(long nativeHandle) {
		this.nativeHandle = nativeHandle;
	}
	
	public MTOUserTotalProceeds() {
		this.initialise();
	}
	
	protected void finalize() {
		dispose();
	}
	
	public long getInstanceHandle() {
		return nativeHandle;
	}
	
	public native void initialise();
	public float totalProceeds() {
		return (float) MTOAccountState.record(nativeHandle).optDouble("totalProceeds", 0);
	}
	public float thisMonthProceeds() {
		return (float) MTOAccountState.record(nativeHandle).optDouble("thisMonthProceeds", 0);
	}
	public float todayProceeds() {
		return (float) MTOAccountState.record(nativeHandle).optDouble("todayProceeds", 0);
	}
	
	private long nativeHandle;
	public void dispose() {
		MTOHandleRegistry.remove(nativeHandle);
	}
}
