package com.quasavo.mtestm.common;

public class MTOComplain {
	// constructors
	public MTOComplain(long hInstance) {
		// There is no weak flag here, and finalize always disposes. The handle must therefore
		// belong to this object alone.
		nativeHandle = hInstance;
	}
	
	protected void finalize() {
		this.dispose();
	}
	
	public long getInstanceHandle() {
		return nativeHandle;
	}
	
	protected native static long newHandle();
	
	/**
	 * Allocates a new native complaint owned by the returned wrapper.
	 */
	public static MTOComplain newComplain() {
		long hComplain = newHandle();
		MTOComplain complain = new MTOComplain(hComplain);
		return complain;
	}
	
	public void dispose() {
		MTOHandleRegistry.remove(nativeHandle);
	}

	public native void setType(int newType);
	public native int type();
	
	public native void setCategory(String newCategory);
	public native String category();
	public native void setComment(String newComment);
	public native String comment();
	
	public native void setComplainUserInfo(String comment, String userId, String groupName);
	public native void setComplainGroupInfo(String comment, String groupId, String groupName);
	
	public native void setComplainExamInfo(String comment, String examServerId, String examTitle);
	public native void setComplainExamReviewInfo(String comment, String reviewId, String reviewTitle);
	
	public native String info();	
	
	// inner memebers
	private long nativeHandle;
};
