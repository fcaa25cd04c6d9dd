/*
 * Extends IBaseView with four callbacks. One carries a title, a VIPPackage array and two flags,
 * two carry request and response data keyed by an integer vipType and a productId string, and one
 * carries a list of strings.
 */
package com.quasavo.mtestm.viewinterface;

import com.quasavo.mtestm.model.VIPPackage;

import java.util.List;

public interface IPayVIPUserView extends IBaseView {

    void showPage(String title, VIPPackage[] data, boolean isGroup, boolean isVIP);

    void payRequestVIPUserSuccess(int vipType, String productId, String developerPayload, String payload);

    void payResponseVIPUserSuccess(int vipType, String productId, boolean isGroup, int days);

    void payGetProductsPrice(List<String> skuDetilsList);

}
