/*
 * Two ad event callbacks plus a boolean query that implementers answer about being in the
 * foreground.
 */
package com.quasavo.mtestm.listenerinterface;

public interface InterstitialADListener {

    void onInterstitialADSuccess();
    void onInterstitialADClosed();
    boolean activityIsInForeground();
}
