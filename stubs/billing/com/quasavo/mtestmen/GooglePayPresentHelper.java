/*
 * A stand-in for the store's billing service (not rebuilt here): it always answers not paid.
 * Prices are given as unknown, and every payment ends in onPayFailed.
 */
package com.quasavo.mtestmen;

import android.app.Activity;

import com.quasavo.mtestm.util.AbstractPayPresentHelper;

import java.util.ArrayList;
import java.util.List;

public class GooglePayPresentHelper extends AbstractPayPresentHelper {

    @Override
    public void pay(Activity activity, String payId, int payMethod, String payInfo, String orderParam,
                    OnPayCompletedListener listener) {
        listener.onPayFailed("The store's billing service is not available.", "");
    }

    @Override
    public void getProductsPrice(Activity activity, List<String> productIds, OnPayCompletedListener listener) {
        List<ProductPrice> prices = new ArrayList<>();
        for (String productId : productIds) {
            ProductPrice price = new ProductPrice();
            price.productId = productId;
            price.price = "";
            prices.add(price);
        }
        listener.onPayGetPrices(prices);
    }
}
