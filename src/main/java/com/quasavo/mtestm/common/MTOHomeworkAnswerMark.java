package com.quasavo.mtestm.common;

import java.io.Serializable;

/**
 * Can wrap an existing handle, or be built by the public no-arg constructor, which has initialise
 * create the native state. Either way, collection disposes it.
 */
public class MTOHomeworkAnswerMark implements Serializable {
	private long nativeHandle;
	
	protected MTOHomeworkAnswerMark(long nativeHandle_) {
		nativeHandle = nativeHandle_;
	}
	
	public long getInstanceHandle() {
		return nativeHandle;
	}

	@Override
	protected void finalize() {
		dispose();
	}
	
	/**
	 * The native state exists only after initialise runs, so the setters below need it to have
	 * been called first.
	 */
	public MTOHomeworkAnswerMark() {
		initialise();
	}

	public void dispose() {
		MTOHandleRegistry.remove(nativeHandle);
	}
	
	public native void initialise();
	
	public native int no();
	
	public native String memberId();
	
	public native String markerId();
	
	public native boolean marked();
	
	public native String markerComment();
	
	public native int answersCount();
	
	public native float totalScore();
	
	public native float getScore(int index); 
	
	public native boolean getCorrected(int index); 
	
	public native void setMemberId(String memberId);
	
	public native void setMarkerId(String markerId);
	
	public native void setMarked(boolean marked);
	
	public native void setMarkerComment(String markerComment);
	
	public native void setScore(int index, float score); 
	
	public native void setCorrected(int index, boolean corrected); 

}
