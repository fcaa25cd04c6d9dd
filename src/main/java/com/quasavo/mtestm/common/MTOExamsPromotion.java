/*
 * Read-only view of one promotion record: id, title, description, three colors kept as strings,
 * and a banner URL. record() resolves the handle on each call, missing keys read as "", and
 * finalize always disposes the handle.
 */
package com.quasavo.mtestm.common;

import org.json.JSONObject;

public class MTOExamsPromotion {
	private long nativeHandle;

	protected MTOExamsPromotion(long cppPromotionHandle) {
		nativeHandle = cppPromotionHandle;
	}
	
	protected void finalize() {
		dispose();
	}
	public String promotionId() {
		return record().optString("promotionId");
	}
	public String title() {
		return record().optString("title");
	}
	public String description() {
		return record().optString("description");
	}
	/**
	 * Color getters return the stored strings as they are; no parsing happens here.
	 */
	public String backgroundColor() {
		return record().optString("backgroundColor");
	}
	public String darkTextColor() {
		return record().optString("darkTextColor");
	}
	public String lightTextColor() {
		return record().optString("lightTextColor");
	}
	public String dividerLineColor() {
		return record().optString("dividerLineColor");
	}
	public String bannerUrl() {
		return record().optString("bannerUrl");
	}
	public void dispose() {
		MTOHandleRegistry.remove(nativeHandle);
	}

	private JSONObject record() {
		return MTOHandleRegistry.get(nativeHandle);
	}
}
