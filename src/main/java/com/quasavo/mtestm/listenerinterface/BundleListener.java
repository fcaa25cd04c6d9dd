/*
 * Two callbacks, each identified only by the bundle id string passed in.
 */
package com.quasavo.mtestm.listenerinterface;

public interface BundleListener {

    void onBundlePurchased(String bundleId);
    void onBundleUpdated(String bundleId);
}
