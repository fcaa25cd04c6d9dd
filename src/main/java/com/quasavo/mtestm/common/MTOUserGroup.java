package com.quasavo.mtestm.common;

public class MTOUserGroup {

	protected MTOUserGroup(long nativeHandle) {
		this.nativeHandle = nativeHandle;
	}
	
	/**
	 * Here nativeHandle is never assigned in Java; it is left to the native initialise call.
	 */
	public MTOUserGroup() {
		initialise();
	}
	
	/**
	 * Disposes the native object on collection.
	 */
	protected void finalize() {
		dispose();
	}
	
	public long getInstanceHandle() {
		return nativeHandle;
	}
	
	public native void initialise();
	public native String groupName();
	public native String groupId();
	public native void setGroupName(String groupName);
	public native void setGroupId(String groupId);
	
	private long nativeHandle;
	public void dispose() {
		MTOHandleRegistry.remove(nativeHandle);
	}
}
