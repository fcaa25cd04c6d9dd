/*
 * Singleton bridge that gives native code a key-value store backed by Android SharedPreferences
 * and a reference to a log file. prefsInit must run before any prefs getter or setter, because
 * prefs stays null until then; doubles and byte arrays are packed into long and Base64 string
 * entries.
 */
package com.quasavo.mtestm.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public final class CommonJNI {
	/**
	 * Creates the single instance lazily; the method is synchronized so two threads racing on the
	 * first call cannot build two instances.
	 */
	public static synchronized CommonJNI getInstance()
	{
		if (inst == null)
			inst = new CommonJNI();
		return inst;
	}
	
	private CommonJNI() {}
	private static CommonJNI inst;
	
	private static final String TAG = "CommonJNI";
	private SharedPreferences prefs;
	private File logFile;
	
	public native String 	version();
	public native int 		versionCode();
	
	public int prefsInit(String path) {
		// Only the last path segment names the preferences, so "/a/b/settings" and "/c/settings"
		// open the same store.
		prefs = MTOJNICallback.getContext().getSharedPreferences(new File(path).getName(), Context.MODE_PRIVATE);
		return 0;
	}
	public int prefsSetString(String key, String s) {
		prefs.edit().putString(key, s).apply();
		return 0;
	}
	public String prefsGetString(String key, String default_val) {
		return prefs.getString(key, default_val);
	}
	public int prefsSetInt(String key, int val) {
		prefs.edit().putInt(key, val).apply();
		return 0;
	}
	public int prefsGetInt(String key, int default_val) {
		return prefs.getInt(key, default_val);
	}
	public long prefsSetLong(String key, long val) {
		prefs.edit().putLong(key, val).apply();
		return 0;
	}
	public long prefsGetLong(String key, long default_val) {
		return prefs.getLong(key, default_val);
	}
	public int prefsSetDouble(String key, double val) {
		// Stores the raw IEEE bits as a long, so only prefsGetDouble reads the value back
		// correctly; prefsGetLong on the same key returns the bit pattern, not the number.
		prefs.edit().putLong(key, Double.doubleToRawLongBits(val)).apply();
		return 0;
	}
	public double prefsGetDouble(String key, double default_val) {
		// The default is also passed as bits, so a missing key returns default_val unchanged.
		return Double.longBitsToDouble(prefs.getLong(key, Double.doubleToRawLongBits(default_val)));
	}
	public int prefsSetData(String key, byte[] data) {
		prefs.edit().putString(key, Base64.encodeToString(data, Base64.NO_WRAP)).apply();
		return 0;
	}
	public byte[] prefsGetData(String key) {
		String data = prefs.getString(key, null);
		return data == null ? null : Base64.decode(data, Base64.NO_WRAP);
	}
	
	public int logInit(String file) {
		logFile = new File(file);
		return 0;
	}
	public int logTurnedOn(boolean isTurnedOn) {
		Log.i(TAG, "log " + (isTurnedOn ? "on" : "off") + ": " + logFile);
		return 0;
	}
	public int logClear() {
		try {
			// Opening a FileOutputStream without append truncates the file to zero length, and the
			// stream is closed at once.
			new FileOutputStream(logFile).close();
		} catch (IOException e) {
			return -1;
		}
		return 0;
	}
}
