package com.quasavo.mtestm.common;

import java.util.Date;

/**
 * Always owns its native member because there is no weak mode, so finalize disposes every instance
 * when it is collected.
 */
public class MTOGroupMember {
	private long nativeHandle;

	protected MTOGroupMember(long nativeHandle_) {
		nativeHandle = nativeHandle_;
	}
	
	@Override
	protected void finalize() {
		dispose();
	}
	
	/**
	 * Seconds to milliseconds in long: 1200 becomes 1200000, and 0 maps to Date(0).
	 */
	public Date handedIn() {
		return new Date(handedInSeconds() * 1000);
	}

	public void dispose() {
		MTOHandleRegistry.remove(nativeHandle);
	}
	
	public native String Id();
	
	public native String name();
	
	public native boolean isAdmin();
	
	public native float score();
	
	public native void setStatus(int status);
	
	public native boolean isHandedIn();
	
	public native int handedNo();
	
	protected native long handedInSeconds();
	
	public native int duration();

	public native int status();
	
	public native boolean isUnanswered();
	
	public native boolean isCorrect();
	
	public native boolean hasThumbnail();

	public native int handedInCount();
	
	public native int markedCount();
	
	public native int totalMarkCount();
	
	public native String markerComment();
	
	public native double totalScore();
	
	public native String verificationMessage();
}
