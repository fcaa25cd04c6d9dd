/*
 * Callback contract with two no-argument hooks, one for front-to-back and one for back-to-front
 * transitions.
 */
package com.quasavo.mtestm.listenerinterface;

public interface AppBackFrontListener {
    
    void onListenerFromFrontToBack();
    void onListenerFromBackToFront();
}
