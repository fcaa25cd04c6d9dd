package com.quasavo.mtestm.common;

/**
 * One sub-question group inside a material question. Instances from MTOGeneralQuestion.getSubs are
 * weak and never dispose on collection.
 */
public class MTOGeneralSubQuestion {
	private long nativeHandle;
	private boolean weakReference;
	
	protected MTOGeneralSubQuestion(long nativeHandle_) {
		nativeHandle = nativeHandle_;
		weakReference = false;
	}
		
	public long getInstanceHandle() {
		return nativeHandle;
	}

	public void setWeakReference(boolean weak) {
		weakReference = weak;
	}

	@Override
	protected void finalize() {
		if(weakReference) {
			return;
		}
		dispose();
	}
	
	public void dispose() {
		MTOHandleRegistry.remove(nativeHandle);
	}
	
	public native int type();
	
	public native int count();
	
	public native int answerCount();
	
	public native float questionScore();
	
	public native float eachScore();
	
	public native float eachPartScore();
	
	public native void setEachScore(float score);
	
	public native void setEachPartScore(float score);
}
