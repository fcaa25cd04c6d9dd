package com.quasavo.mtestm.util;

/**
 * Starts the flavour's splash screen, used to restart the app after a crash
 * (Globals.startSplashActivityHelper).
 */
public abstract class AbstractStartSplashActivityHelper {

    public abstract void startSplashActivity();
}
