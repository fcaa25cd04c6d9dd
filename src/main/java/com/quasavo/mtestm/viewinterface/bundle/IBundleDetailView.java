/*
 * Shows an MTOBundle with a ready-made buy-count string; showMoreMenu gets one flag each for edit,
 * delete, share and publish.
 */
package com.quasavo.mtestm.viewinterface.bundle;

import com.quasavo.mtestm.common.MTOBundle;
import com.quasavo.mtestm.viewinterface.IBaseView;

public interface IBundleDetailView extends IBaseView {
    void showBundle(MTOBundle bundle, String buyCountText);
    void showMoreMenu(boolean canEdit, boolean canDelete, boolean canShare, boolean canPublish);
}
