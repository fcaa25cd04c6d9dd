/*
 * One callback carrying a bundle id and whether that bundle has been purchased.
 */
package com.quasavo.mtestm.listenerinterface;

public interface BundleDetailListener {
    
    void onGotoEditingBundleDetail(String bundleId, boolean purchased);
}
