/*
 * Single no-argument callback for when an express ad is closed.
 */
package com.quasavo.mtestm.listenerinterface;

public interface ExpressAdListener {

    void onExpressADClosed();
}
