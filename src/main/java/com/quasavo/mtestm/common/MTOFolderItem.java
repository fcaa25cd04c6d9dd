package com.quasavo.mtestm.common;

/**
 * Native entry that is either an exam or an exam folder, as getIsFolder tells. There is no weak
 * mode, so collection always disposes it.
 */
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
	
	public native boolean getIsFolder();
	
	protected native long getExamHandle();
	
	protected native long getExamFolderHandle();

	public void dispose() {
		MTOHandleRegistry.remove(nativeHandle);
	}
}
