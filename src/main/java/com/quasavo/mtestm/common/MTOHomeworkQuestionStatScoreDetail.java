package com.quasavo.mtestm.common;

/**
 * Wraps a native object by handle. The finalizer always calls dispose, so each wrapper frees its
 * own handle exactly once when collected.
 */
public class MTOHomeworkQuestionStatScoreDetail {

	private long nativeHandle;
	
	protected MTOHomeworkQuestionStatScoreDetail(long nativeHandle) {
		super();
		this.nativeHandle = nativeHandle;
	}
	
	@Override
	protected void finalize() {
		dispose();
	}

	public native float score();
	public native float rate();
	public void dispose() {
		MTOHandleRegistry.remove(nativeHandle);
	}
}
