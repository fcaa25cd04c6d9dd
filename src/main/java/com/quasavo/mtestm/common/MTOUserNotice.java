/*
 * Notice or message wrapper over a registry handle. Fields are read from the JSON record, and the
 * read flag is written back through MTOAccountState.put. A weak-reference flag decides whether the
 * finalizer removes the handle; when the flag is set, the record stays registered after this
 * wrapper is collected.
 */
package com.quasavo.mtestm.common;

import java.util.Date;

public class MTOUserNotice {

	/**
	 * Values to compare with noticeType().
	 */
	public static final int MTUserNoticeType_SysNotice = 1;
	public static final int MTUserNoticeType_SysMessage = 2;
	
	public MTOUserNotice(long nativeHandle) {
		this.nativeHandle = nativeHandle;
		// By default the wrapper owns its handle, so finalization disposes it.
		this.weakReference = false;
	}
	
	public void setWeakReference(boolean weakReference) {
		this.weakReference = weakReference;
	}
	
	protected void finalize() {
		// Weak wrappers skip dispose at finalization, but an explicit dispose() still removes the
		// handle.
		if (weakReference) return;
		dispose();
	}
	
	public long getInstanceHandle() {
		return nativeHandle;
	}
	
	/**
	 * There is no zero check, so a missing "created" key gives the epoch.
	 */
	public Date created() {
		return new Date(createdSeconds() * 1000);
	}
	
	protected long createdSeconds() {
		return MTOAccountState.record(nativeHandle).optLong("created");
	}
	public String noticeId() {
		return MTOAccountState.record(nativeHandle).optString("noticeId");
	}
	public String bodyUrl() {
		return MTOAccountState.record(nativeHandle).optString("bodyUrl");
	}
	public String title() {
		return MTOAccountState.record(nativeHandle).optString("title");
	}
	public String body() {
		return MTOAccountState.record(nativeHandle).optString("body");
	}
	public boolean isRead() {
		return MTOAccountState.record(nativeHandle).optBoolean("isRead");
	}
	/**
	 * Writes into the shared record, so any other wrapper on the same handle sees the new flag.
	 */
	public void setIsRead(boolean flag) {
		MTOAccountState.put(nativeHandle, "isRead", flag);
	}
	public int noticeType() {
		return MTOAccountState.record(nativeHandle).optInt("noticeType");
	}
	
	private long nativeHandle;
	private boolean weakReference;
	public void dispose() {
		MTOHandleRegistry.remove(nativeHandle);
	}
}
