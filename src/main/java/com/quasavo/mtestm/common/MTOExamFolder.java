/*
 * Read-only view of one folder record, looked up through MTOExamStore.json by handle, with
 * optString and optLong defaults for missing keys. Finalize always removes the handle from
 * MTOHandleRegistry.
 */
package com.quasavo.mtestm.common;

import java.util.Date;

public class MTOExamFolder {
	private long nativeHandle;

	protected MTOExamFolder(long cppFolderHandle) {
		nativeHandle = cppFolderHandle;
	}
	
	protected void finalize() {
		dispose();
	}
	public String Id() {
		return MTOExamStore.json(nativeHandle).optString("id");
	}
	public String parentId() {
		return MTOExamStore.json(nativeHandle).optString("parentId");
	}
	public String name() {
		return MTOExamStore.json(nativeHandle).optString("name");
	}
	protected long modifiedSeconds() {
		return MTOExamStore.json(nativeHandle).optLong("modified");
	}
	protected long createdSeconds() {
		return MTOExamStore.json(nativeHandle).optLong("created");
	}
	public void dispose() {
		MTOHandleRegistry.remove(nativeHandle);
	}
	
	/**
	 * There is no zero check, unlike the dates in MTOExamAnswer: a missing or 0 timestamp yields
	 * Date(0), and other stored seconds are scaled by 1000, so 60 becomes 60000 ms.
	 */
	public Date modified()
	{
		long seconds = modifiedSeconds();
		return new Date(seconds*1000);
	}
	public Date created()
	{
		long seconds = createdSeconds();
		return new Date(seconds*1000);
	}
}
