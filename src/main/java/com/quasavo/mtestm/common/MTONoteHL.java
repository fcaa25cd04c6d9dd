/*
 * Holds a highlight range as a JSON object with start and len, registered under a handle.
 * newNoteHL registers an empty object, the setters write into it, and the getters read back 0 for
 * any field never set. Finalizing disposes the handle.
 */
package com.quasavo.mtestm.common;

public class MTONoteHL {

	private long nativeHandle;
	
	public MTONoteHL(long nativeHandle) {
		super();
		this.nativeHandle = nativeHandle;
	}
	
	public static MTONoteHL newNoteHL() {
		long handle = MTONoteHL.newHandle();
		return new MTONoteHL(handle);
	}
	
	@Override
	protected void finalize() {
		dispose();
	}

	public long getInstanceHandle() {
		return nativeHandle;
	}
	
	protected static long newHandle() {
		return MTOHandleRegistry.put(new org.json.JSONObject());
	}
	
	public void setStart(int start) {
		MTOExamStore.put(MTOExamStore.json(nativeHandle), "start", start);
	}
	public void setLen(int len) {
		MTOExamStore.put(MTOExamStore.json(nativeHandle), "len", len);
	}
	public int start() {
		return MTOExamStore.json(nativeHandle).optInt("start");
	}
	public int len() {
		return MTOExamStore.json(nativeHandle).optInt("len");
	}
	public void dispose() {
		MTOHandleRegistry.remove(nativeHandle);
	}
}
