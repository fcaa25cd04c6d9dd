/*
 * Shows an MTOBundle, receives the changed logo as an Android Bitmap, and reports success with a
 * message.
 */
package com.quasavo.mtestm.viewinterface.bundle;

import android.graphics.Bitmap;

import com.quasavo.mtestm.common.MTOBundle;
import com.quasavo.mtestm.viewinterface.IBaseView;

public interface IAddBundleView extends IBaseView {
    void showBundle(MTOBundle bundle);

    void changeLogoCompleted(Bitmap logo);

    void successMessage(String message);
}
