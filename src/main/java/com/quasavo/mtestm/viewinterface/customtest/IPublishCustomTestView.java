/*
 * Shows the screen and reports a successful save with a message.
 */
package com.quasavo.mtestm.viewinterface.customtest;

import com.quasavo.mtestm.viewinterface.IBaseView;

public interface IPublishCustomTestView extends IBaseView {
    void showView();

    void onSaveSuccess(String message);
}
