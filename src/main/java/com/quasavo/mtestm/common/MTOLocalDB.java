/*
 * Keeps one process-wide MTOLocalStore behind a handle and forwards open, close, exam counting,
 * version lookup and repair to it. getInstance creates the instance lazily, while createInstance
 * replaces it with a new one on every call. Both factories are synchronized on the class.
 */
package com.quasavo.mtestm.common;

public class MTOLocalDB {

	private static MTOLocalDB inst;
	
	private long nativeHandle;

	private MTOLocalDB()
	{
		initialise();
	}
	
	public long getInstanceHandle() {
		return nativeHandle;
	}
	
	public static synchronized MTOLocalDB createInstance()
	{
		inst = new MTOLocalDB();
		inst.initialise();
		return inst;
	}

	public static synchronized MTOLocalDB getInstance()
	{
		if (inst == null) {
			inst = new MTOLocalDB();
			inst.initialise();
		}
		return inst;
	}
	
	public void initialise() {
		// The zero check means repeated initialise calls, such as the constructor's and then the
		// factory's, register only one store.
		if (nativeHandle == 0)
			nativeHandle = MTOHandleRegistry.put(new MTOLocalStore());
	}
	public int open(String filePath) {
		return MTOLocalStore.of(nativeHandle).open(filePath);
	}
	public void close() {
		MTOLocalStore.of(nativeHandle).close();
	}
	public int getExamsCount() {
		return MTOLocalStore.of(nativeHandle).count("exam", null);
	}
	public int getVersionCode() {
		return MTOLocalStore.of(nativeHandle).version();
	}
	public int repairDB() {
		return MTOLocalStore.of(nativeHandle).repair();
	}
}
