package com.quasavo.mtestm.common;

import java.util.Date;

/**
 * Wrapper over a native group. It owns the native object unless setWeakReference(true) passes
 * ownership to someone else.
 */
public class MTOGroup {
	private long nativeHandle;
	private boolean weakReference = false;

	public MTOGroup(long nativeHandle_) {
		nativeHandle = nativeHandle_;
	}
	
	public long getInstanceHandle() {
		return nativeHandle;
	}
	
	public void setWeakReference(boolean weak) {
		weakReference = weak;
	}
	
	/**
	 * Weak wrappers return early, since disposing a handle owned elsewhere would free it twice.
	 */
	@Override
	protected void finalize() {
		if(weakReference) {
			return;
		}
		dispose();
	}
	
	/**
	 * Seconds to milliseconds, done in long: 60 becomes 60000.
	 */
	public Date created() {
		return new Date(createdSeconds() * 1000);
	}
	
	/**
	 * Same conversion as created: the native value is seconds and Date takes milliseconds.
	 */
	public Date modified() {
		return new Date(modifiedSeconds() * 1000);
	}

	public void dispose() {
		MTOHandleRegistry.remove(nativeHandle);
	}
	
	public native String adminName();
	
	public native String Id();
	
	public native String orgId();
	
	public native String publicId();
	
	public native String creatorId();
	
	public native String creatorName();
	
	public native String adminId();
	
	public native boolean isAdmin();
	
	public native String orgName();
	
	public native String orgLogoUrl();
	
	protected native long createdSeconds();
	
	public native int memberCount();

	public native int joinedMemberCount();
	
	public native int noticesCount();
	
	public native int homeworkCount();
	
	public native int unreadNoticesCount();
	
	public native int unreadHomeworkCount();
	
	public native int sharesCount();
	
	public native int unreadShareCount();
	
	public native String name();

	public native String desc();

	public native int joiningWay();
	
	public native void setJoiningWay(int joiningWay);

	public native String memberAlias();

	public native int status();
	
	public native boolean rejected();
	
	protected native long modifiedSeconds();	
}
