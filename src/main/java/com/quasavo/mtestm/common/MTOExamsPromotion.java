package com.quasavo.mtestm.common;

/**
 * Always disposes its handle when finalized; there is no weak flag.
 */
public class MTOExamsPromotion {
	private long nativeHandle;

	protected MTOExamsPromotion(long cppPromotionHandle) {
		nativeHandle = cppPromotionHandle;
	}
	
	protected void finalize() {
		dispose();
	}
	public native String promotionId();
	public native String title();
	public native String description();
	public native String backgroundColor();
	public native String darkTextColor();
	public native String lightTextColor();
	public native String dividerLineColor();
	public native String bannerUrl();
	public void dispose() {
		MTOHandleRegistry.remove(nativeHandle);
	}
}
