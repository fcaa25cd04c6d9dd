package com.quasavo.mtestm.util;

import android.util.Log;

import com.quasavo.mtestmen.BuildConfig;

/**
 * d logs only in a debug build; release_d and e log in every build.
 */
public class LogUtil {

    public static void d(String tag, String msg) {
        if (BuildConfig.DEBUG) {
            Log.d(tag, msg);
        }
    }

    public static void release_d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
