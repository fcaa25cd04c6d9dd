/*
 * Drives a payment flow: showPage toggles the pay-method and pay-result sections, and the other
 * two methods return order data after the request and response steps.
 */
package com.quasavo.mtestm.viewinterface.bundle;

import com.quasavo.mtestm.viewinterface.IBaseView;

public interface IPayBundleView extends IBaseView {
    void showPage(boolean showPayMethod, boolean showPayResult);

    void payRequestBundleSuccess(int orderType, String orderId, String payRequestString, String orderDesc);

    void payResponseBundleSuccess(int orderType, String orderId, boolean isAPI, int payStatus);
}
