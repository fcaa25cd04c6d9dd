/*
 * Exposes an image description held as JSON under a handle. url and title are read as strings, and
 * width and height as floats that default to 0. Both finalizing and dispose pass the handle to
 * MTOHandleRegistry.remove.
 */
package com.quasavo.mtestm.common;

public class MTOImageDesc {

	private long nativeHandle;
	
	protected MTOImageDesc(long nativeHandle) {
		super();
		this.nativeHandle = nativeHandle;
	}
	
	@Override
	protected void finalize() {
		dispose();
	}

	public String url() {
		return MTOExamStore.json(nativeHandle).optString("url");
	}
	public float width() {
		return (float) MTOExamStore.json(nativeHandle).optDouble("width", 0);
	}
	public float height() {
		return (float) MTOExamStore.json(nativeHandle).optDouble("height", 0);
	}
	public String title() {
		return MTOExamStore.json(nativeHandle).optString("title");
	}
	public void dispose() {
		MTOHandleRegistry.remove(nativeHandle);
	}
}
