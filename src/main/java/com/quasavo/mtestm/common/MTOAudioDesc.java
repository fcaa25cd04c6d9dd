/*
 * Reads the title and url strings of a JSON record looked up through MTOExamStore by handle. Both
 * finalize and dispose remove that handle from MTOHandleRegistry, and this class has no
 * weak-reference opt-out.
 */
package com.quasavo.mtestm.common;

public class MTOAudioDesc {

	private long nativeHandle;

	protected MTOAudioDesc(long audioDescHandle) {
		nativeHandle = audioDescHandle;
	}

	@Override
	protected void finalize() {
		dispose();
	}

	public void dispose() {
		MTOHandleRegistry.remove(nativeHandle);
	}

	public String title() {
		return MTOExamStore.json(nativeHandle).optString("title");
	}

	public String url() {
		return MTOExamStore.json(nativeHandle).optString("url");
	}
}
