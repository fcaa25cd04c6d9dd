package com.quasavo.mtestm.common;

/**
 * One answer with its rate inside a question stat. It disposes its native object when collected.
 */
public class MTOHomeworkQuestionStatDetail {
	private long nativeHandle;

	protected MTOHomeworkQuestionStatDetail(long nativeHandle_) {
		nativeHandle = nativeHandle_;
	}
	
	@Override
	protected void finalize() {
		dispose();
	}

	public void dispose() {
		MTOHandleRegistry.remove(nativeHandle);
	}
	
	public native String answer();
	
	public native float rate();
}
