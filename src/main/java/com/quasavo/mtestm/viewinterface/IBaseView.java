/*
 * Screen operations that every view interface here inherits on top of the library's IView:
 * progress with a maximum and a current value, busy indicators, alerts, toasts, keeping the screen
 * on, and finishing.
 */
package com.quasavo.mtestm.viewinterface;

import android.content.DialogInterface;

import com.quasavo.mtestm.common.MTOError;

import eu.inloop.viewmodel.IView;

public interface IBaseView extends IView {
    void setProgressWithMax(int maxValue);
    void setProgressWithProgress(int progressValue);
    void startProgressWithMessage(String message, DialogInterface.OnClickListener btnCancelClickListener);
    void startProgressWithMessage(String message);
    void stopIndicator();
    void startIndicatorWithMessage(String message);
    void startIndicatorWithMessage();
    /**
     * Alerts take plain text or an MTOError, and only this overload accepts a cancel-button
     * listener.
     */
    void alertMessage(String message, DialogInterface.OnClickListener btnCancelClickListener);
    void alertMessage(String message);
    void alertMessage(MTOError error);
    void toastMessage(String message);
    void toastLongMessage(String message);
    void keepScreenOn(boolean keepScreenOn);
    void finish();
}
