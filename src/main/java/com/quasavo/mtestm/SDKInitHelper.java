package com.quasavo.mtestm;

import android.content.Context;

/**
 * Base class for doing third party SDK initialization.
 */
public abstract class SDKInitHelper {

    /**
     * Do SDK initialization.
     *
     * @param context context used for initialization.
     */
    public abstract void sdkInit(Context context);
}
