package com.quasavo.mtestm.util;

import android.app.Activity;

import java.util.List;

/**
 * Runs a payment with the platform's payment service (Globals.payPresentHelper).
 */
public abstract class AbstractPayPresentHelper {

    public static class ProductPrice {
        public String productId;
        /**
         * Localized price text, for example "$4.99".
         */
        public String price;
    }

    public interface OnPayCompletedListener {
        void onPaySuccess(String info);

        void onPayFailed(String message, String info);

        void onPayGetPrices(List<ProductPrice> prices);
    }

    /**
     * Pays the order created on the server; the outcome reaches onPaySuccess or onPayFailed.
     */
    public abstract void pay(Activity activity, String payId, int payMethod, String payInfo, String orderParam,
                             OnPayCompletedListener listener);

    /**
     * Looks up the store prices of the products; they reach onPayGetPrices.
     */
    public abstract void getProductsPrice(Activity activity, List<String> productIds, OnPayCompletedListener listener);
}
