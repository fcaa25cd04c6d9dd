/*
 * Holds interface-level options as a JSONObject in MTOHandleRegistry under nativeHandle. The
 * getters read with optBoolean and optInt, so missing keys give false or 0. The setters write
 * through MTOExamStore.put into the same object. A weak wrapper leaves the registry entry alone; a
 * strong one removes it in finalize or dispose.
 */
package com.quasavo.mtestm.common;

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

	/**
	 * Removes the registry entry but keeps nativeHandle, so later getter calls look up a removed
	 * key.
	 */
	public void dispose() {
		MTOHandleRegistry.remove(nativeHandle);
	}

	public boolean autoAddWrongs() {
	    return MTOHandleRegistry.<org.json.JSONObject>get(nativeHandle).optBoolean("autoAddWrongs");
	}

	/**
	 * Both counters are narrowed from int to short, so stored values above 32767 wrap. Example:
	 * 40000 reads back as 40000 - 65536 = -25536.
	 */
	public short AAWContTimes() {
	    return (short) MTOHandleRegistry.<org.json.JSONObject>get(nativeHandle).optInt("AAWContTimes");
	}

	public short ARWContTimes() {
	    return (short) MTOHandleRegistry.<org.json.JSONObject>get(nativeHandle).optInt("ARWContTimes");
	}

	public boolean paramRandomedChoiceOptions() {
	    return MTOHandleRegistry.<org.json.JSONObject>get(nativeHandle).optBoolean("paramRandomedChoiceOptions");
	}

	public void setAutoAddWrongs(boolean auto) {
	    MTOExamStore.put(MTOHandleRegistry.<org.json.JSONObject>get(nativeHandle), "autoAddWrongs", auto);
	}

	/**
	 * The short parameter limits what can be stored to the short range, so a value written here
	 * reads back unchanged.
	 */
	public void setAAWContTimes(short AAWContTimes) {
	    MTOExamStore.put(MTOHandleRegistry.<org.json.JSONObject>get(nativeHandle), "AAWContTimes", AAWContTimes);
	}

	public void setARWContTimes(short ARWContTimes) {
	    MTOExamStore.put(MTOHandleRegistry.<org.json.JSONObject>get(nativeHandle), "ARWContTimes", ARWContTimes);
	}

	public void setParamRandomedChoiceOptions( boolean paramRandomedChoiceOptions) {
	    MTOExamStore.put(MTOHandleRegistry.<org.json.JSONObject>get(nativeHandle), "paramRandomedChoiceOptions", paramRandomedChoiceOptions);
	}
}
