package com.quasavo.mtestm.util;

import android.app.Activity;

/**
 * Identity verification by certificate name and number (Globals.idVerifyHelper).
 */
public abstract class AbstractIDVerifyHelper {

    public interface OnIDVerifiedListener {
        void onIDVerifiedSuccess(String certName, String certNo);

        void onIDVerifiedFailed(int errorCode, String errorMessage);

        /**
         * The verification is not finished yet.
         */
        void onIDVerifiedWaiting();
    }

    public abstract void verify(Activity activity, String certName, String certNo, OnIDVerifiedListener listener);

    /**
     * Reports the current verification state of the account.
     */
    public abstract void queryVerify(Activity activity, OnIDVerifiedListener listener);
}
