/*
 * Wraps a folder-listing entry whose record holds an "isFolder" flag plus nested "exam" and
 * "folder" objects. Each accessor registers the nested object under a new handle and wraps it.
 * finalize always disposes the entry's own handle, since there is no weak flag.
 */
package com.quasavo.mtestm.common;

public class MTOFolderItem {
	private long nativeHandle;
	
	protected MTOFolderItem(long nativeHandle_) {
		nativeHandle = nativeHandle_;
	}
	
	@Override
	protected void finalize () {
		dispose ();
	}
	
	public MTOExam getExam() {
		long handle = getExamHandle();
		return new MTOExam(handle);
	}
	
	public MTOExamFolder getExamFolder() {
		long handle = getExamFolderHandle();
		return new MTOExamFolder(handle);
	}
	
	public boolean getIsFolder() {
		return MTOExamStore.json(nativeHandle).optBoolean("isFolder");
	}
	
	protected long getExamHandle() {
		return MTOHandleRegistry.put(MTOExamStore.json(nativeHandle).optJSONObject("exam"));
	}
	
	protected long getExamFolderHandle() {
		return MTOHandleRegistry.put(MTOExamStore.json(nativeHandle).optJSONObject("folder"));
	}

	public void dispose() {
		MTOHandleRegistry.remove(nativeHandle);
	}
}
