package com.quasavo.mtestm.common;

/**
 * Always owns its handle: finalize disposes it unconditionally.
 */
public class MTOAudioDesc {

	private long nativeHandle;

	protected MTOAudioDesc(long audioDescHandle) {
		nativeHandle = audioDescHandle;
	}

	@Override
	protected void finalize() {
		dispose();
	}

	public native void dispose();

	public native String title();

	public native String url();
}
