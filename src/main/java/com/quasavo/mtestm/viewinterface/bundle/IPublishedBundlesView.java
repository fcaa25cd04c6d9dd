/*
 * Shows MTOBundle items, with a hasMore flag on each later page, and drops a deleted bundle by its
 * bundleId.
 */
package com.quasavo.mtestm.viewinterface.bundle;

import com.quasavo.mtestm.common.MTOBundle;
import com.quasavo.mtestm.viewinterface.IBaseView;

import java.util.ArrayList;

public interface IPublishedBundlesView extends IBaseView {
    void showBundles(ArrayList<MTOBundle> bundles);

    void loadMoreCompleted(ArrayList<MTOBundle> bundles, boolean hasMore);

    void deleteBundleCompleted(int bundleId);
}
