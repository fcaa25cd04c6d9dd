package com.quasavo.mtestm.common;

/**
 * Wrapper over a native interface option. It is owning by default, and setWeakReference(true)
 * stops finalize from disposing a handle that another object owns.
 */
public class MTOBaseASInterfaceOption {

	private long nativeHandle;
	private boolean weakReference;

	protected MTOBaseASInterfaceOption(long optionHandle) {
		nativeHandle = optionHandle;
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

	public native boolean autoAddWrongs();

	/**
	 * The counts are shorts, so their setters take short values as well.
	 */
	public native short AAWContTimes();

	public native short ARWContTimes();

	public native boolean paramRandomedChoiceOptions();

	public native void setAutoAddWrongs(boolean auto);

	public native void setAAWContTimes(short AAWContTimes);

	public native void setARWContTimes(short ARWContTimes);

	public native void setParamRandomedChoiceOptions(
			boolean paramRandomedChoiceOptions);
}
