/*
 * Hands out one shared instance per process and answers the screen's width, height and orientation
 * from the resources at each call, so the answers follow configuration changes such as a rotation.
 */
package com.quasavo.mtestm.util;

import android.content.Context;

/**
 * Screen size in pixels and orientation, read from the resources at each call.
 */
public class ScreenUtil {

    private static ScreenUtil sInstance;

    private final Context mContext;

    private ScreenUtil(Context context) {
        // Keeps the application context so the shared instance holds no activity; only the first
        // caller's context is ever used.
        mContext = context.getApplicationContext();
    }

    public static synchronized ScreenUtil getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new ScreenUtil(context);
        }
        return sInstance;
    }

    public int getScreenWidth() {
        return mContext.getResources().getDisplayMetrics().widthPixels;
    }

    public int getScreenHeight() {
        return mContext.getResources().getDisplayMetrics().heightPixels;
    }

    /**
     * Configuration.ORIENTATION_PORTRAIT or ORIENTATION_LANDSCAPE.
     */
    public int getScreenOrientation() {
        return mContext.getResources().getConfiguration().orientation;
    }
}
