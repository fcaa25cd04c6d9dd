/*
 * Holds a handle to a section whose index, number, first question item index and question count
 * are read by native methods. dispose(), or finalization of a wrapper not marked weak, removes the
 * handle from MTOHandleRegistry.
 */
package com.quasavo.mtestm.common;

/**
 * 答卷项目Section索引类
 */
public class MTOBaseASItemSection {
	public MTOBaseASItemSection(long hInstance) {
		nativeHandle = hInstance;
		bIsWeakReference = false;
	}
	
	public void setWeakReference(boolean isWeakRef) {
		bIsWeakReference = isWeakRef;
	}
	
	protected void finalize() {
		if (bIsWeakReference) {
			return;
		}
		this.dispose();
	}
	
	public long getInstanceHandle() {
		return nativeHandle;
	}
	
	public void dispose() {
		MTOHandleRegistry.remove(nativeHandle);
	}
	
	public native int sectionItemIndex();
	public native int no();
	public native int startQuestionItemIndex();
	public native int questionsCount();
	
	// inner memebers
	private long nativeHandle;
	private boolean bIsWeakReference;
}
