/*
 * Reads a price tier's title, integer price and tier id from the record that
 * MTOAccountState.record returns for the handle. Absent numbers read as 0, and finalizing disposes
 * the handle.
 */
package com.quasavo.mtestm.common;

public class MTOPriceTier {
	
	private long nativeHandle;
	
	protected MTOPriceTier(long nativeHandle) {
		super();
		this.nativeHandle = nativeHandle;
	}
	
	@Override
	protected void finalize() {
		dispose();
	}
	
	public long getInstanceHandle() {
		return nativeHandle;
	}
	

	public String title() {
		return MTOAccountState.record(nativeHandle).optString("title");
	}
	public int price() {
		return MTOAccountState.record(nativeHandle).optInt("price");
	}
	public int tierId() {
		return MTOAccountState.record(nativeHandle).optInt("tierId");
	}
	
	public void dispose() {
		MTOHandleRegistry.remove(nativeHandle);
	}
}
