/*
 * Single no-argument callback signalling that the profile changed.
 */
package com.quasavo.mtestm.listenerinterface;

public interface MyProfileListener {
    
    void onProfileChanged();
}
