/*
 * Package offer behind a handle: title, length in months, price, original price, id and product
 * id, each read from the JSON record on every call. Prices are read as ints with optInt, so a
 * missing price is 0. The finalizer calls dispose, which removes the handle.
 */
package com.quasavo.mtestm.common;

public class MTOVIPPackage {

	protected MTOVIPPackage(long nativeHandle) {
		this.nativeHandle = nativeHandle;
	}
	
	protected void finalize() {
		dispose();
	}
	
	public String title() {
		return MTOAccountState.record(nativeHandle).optString("title");
	}
	public int months() {
		return MTOAccountState.record(nativeHandle).optInt("months");
	}
	public int price() {
		return MTOAccountState.record(nativeHandle).optInt("price");
	}
	public int originalPrice() {
		return MTOAccountState.record(nativeHandle).optInt("originalPrice");
	}
	/**
	 * Reads the lowercase "id" key.
	 */
	public String Id() {
		return MTOAccountState.record(nativeHandle).optString("id");
	}
	public String productId() {
		return MTOAccountState.record(nativeHandle).optString("productId");
	}
	
	private long nativeHandle;
	public void dispose() {
		MTOHandleRegistry.remove(nativeHandle);
	}
}
