package com.quasavo.mtestm.common;

public class MTOCorrectAnswerDesc {
	/**
	 * Owns the handle; finalize always disposes it.
	 */
	protected MTOCorrectAnswerDesc(long hInstance) {
		nativeHandle = hInstance;
	}
	
	protected void finalize() {
		this.dispose();
	}
	
	public void dispose() {
		MTOHandleRegistry.remove(nativeHandle);
	}
	
	public native String answer();
	public native float score();
	
	// inner memebers
	private long nativeHandle;
};
