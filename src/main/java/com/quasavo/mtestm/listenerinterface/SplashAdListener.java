/*
 * Three no-argument callbacks for a splash ad failing, being clicked or being dismissed.
 */
package com.quasavo.mtestm.listenerinterface;

public interface SplashAdListener {
    
    void onADFailed();
    void onADClicked();
    void onADDismissed();
}
