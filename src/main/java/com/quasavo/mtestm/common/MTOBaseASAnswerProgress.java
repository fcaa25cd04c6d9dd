/*
 * Wraps an answering-progress record by handle. All the counters, the score, the hand-in state,
 * the duration and the switch count are read through native methods. The weak flag decides whether
 * finalize releases the registry entry.
 */
package com.quasavo.mtestm.common;

public class MTOBaseASAnswerProgress {
	private long nativeHandle;
	private boolean weakReference;

	protected MTOBaseASAnswerProgress(long oProgressHandle) {
		nativeHandle = oProgressHandle;
		weakReference = false;
	}

	public void setWeakReference(boolean weak) {
		weakReference = weak;
	}

	@Override
	protected void finalize() {
		if (weakReference)
			return;

		dispose();
	}

	public long getInstanceHandle() {
		return nativeHandle;
	}

	public void dispose() {
		MTOHandleRegistry.remove(nativeHandle);
	}

	/**
	 * These accessors are implemented outside Java through JNI and take no arguments, so each one
	 * reads from the object this wrapper was created with.
	 */
	public native int unanswers();

	public native int wrongs();

	public native int corrects();

	public native double score();

	public native boolean isHandedIn();

	public native long getRealDuration();

	public native int switchAppTimes();
}
