/*
 * Single no-argument callback that implementers receive when a banner ad closes.
 */
package com.quasavo.mtestm.listenerinterface;

public interface BannerAdListener {

    void onBannerADClosed();
}
