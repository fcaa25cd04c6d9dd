package com.quasavo.mtestm.common;

/**
 * Process-wide local database wrapper.
 */
public class MTOLocalDB {

	private static MTOLocalDB inst;
	static{
		System.loadLibrary("javaExamAPI");
	}
	
	private long nativeHandle;

	private MTOLocalDB()
	{
		initialise();
	}
	
	public long getInstanceHandle() {
		return nativeHandle;
	}
	
	/**
	 * Replaces any existing singleton with a new instance on every call.
	 */
	public static synchronized MTOLocalDB createInstance()
	{
		inst = new MTOLocalDB();
		inst.initialise();
		return inst;
	}

	/**
	 * Creates the instance lazily. synchronized so that concurrent first calls share one instance.
	 */
	public static synchronized MTOLocalDB getInstance()
	{
		if (inst == null) {
			inst = new MTOLocalDB();
			inst.initialise();
		}
		return inst;
	}
	
	public native void initialise();
	public native int open(String filePath);
	public native void close();
	public native int getExamsCount();
	public native int getVersionCode();
	public native int repairDB();
}
