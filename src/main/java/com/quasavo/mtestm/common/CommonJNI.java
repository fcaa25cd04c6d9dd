package com.quasavo.mtestm.common;

/**
 * Lazily created singleton. getInstance is synchronized, so concurrent first calls still create
 * exactly one instance.
 */
public final class CommonJNI {
	public static synchronized CommonJNI getInstance()
	{
		if (inst == null)
			inst = new CommonJNI();
		return inst;
	}
	
	private CommonJNI() {}
	private static CommonJNI inst;
	
	/**
	 * The native library loads when this class initialises, before any native method here can run.
	 * A missing library makes the class fail to load.
	 */
	static
	{
		System.loadLibrary("javaCommonAPI");
	}
	
	public native String 	version();
	public native int 		versionCode();
	
	public native int 		prefsInit(String path);
	public native int 		prefsSetString(String key, String s);     
	public native String 	prefsGetString(String key, String default_val);  
	public native int		prefsSetInt(String key, int val);
	public native int		prefsGetInt(String key, int default_val);
	public native long		prefsSetLong(String key, long val);
	public native int		prefsGetLong(String key, long default_val);
	public native int		prefsSetDouble(String key, double val);
	public native double	prefsGetDouble(String key, double default_val);
	public native int		prefsSetData(String key, byte[] data);
	public native byte[] 	prefsGetData(String key);
	
	public native int 		logInit(String file);
	public native int 		logTurnedOn(boolean isTurnedOn);
	public native int 		logClear();
}
