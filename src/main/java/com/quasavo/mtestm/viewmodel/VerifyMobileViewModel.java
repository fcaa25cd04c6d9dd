/*
 * Drives the mobile-number verification screen in two steps: getSMSVerifyCode asks the account to
 * send an SMS code, and verifyMobile submits the code the user typed. Each step runs the account
 * call on an AsyncTask pool thread and reports back to the bound view on the main thread through
 * indicator, success and alert callbacks. The steps share mLoading, which blocks a second request
 * while one is running, and mRequestedVerifyCode, which makes verifyMobile refuse to run until a
 * code request has succeeded.
 */
package com.quasavo.mtestm.viewmodel;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.MTestMApplication;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.common.MTOAccount;
import com.quasavo.mtestm.common.MTOError;
import com.quasavo.mtestm.viewinterface.IVerifyMobileView;

import eu.inloop.viewmodel.AbstractViewModel;

public class VerifyMobileViewModel extends AbstractViewModel<IVerifyMobileView> {
    /**
     * True from the moment a request starts until its onPostExecute finishes; both public methods
     * return at once while it is set.
     */
    boolean mLoading;
    /**
     * Set only after requestMobileVCForVerifyMobile returns 0 and never cleared afterwards, so one
     * successful request allows any number of verify attempts.
     */
    boolean mRequestedVerifyCode;

    @Override
    public void onCreate(Bundle arguments, Bundle savedInstanceState) {
        super.onCreate(arguments, savedInstanceState);
        mLoading = false;
        mRequestedVerifyCode = false;
    }

    @Override
    public void onBindView(IVerifyMobileView view) {
        super.onBindView(view);
    }

    public void getSMSVerifyCode() {
        if (mLoading) {
            return;
        }
        mLoading = true;

        if (getView() != null) {
            getView().startIndicatorWithMessage();
        }
        new AsyncTask<Void, Void, Void>() {

            // Starts at -1, so anything but a 0 from the account call is treated as failure in
            // onPostExecute.
            int ret = -1;
            String errorMessage = "";

            @Override
            protected Void doInBackground(Void... args) {
                ret = -1;
                MTOAccount account = Globals.account();

                ret = account.requestMobileVCForVerifyMobile();
                if (ret != 0) {
                    errorMessage = account.getError().getLocalizedMessage();
                    return null;
                }

                return null;
            }

            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                // Every view call is guarded because the view may be unbound while the request
                // runs; the result is then dropped, but mLoading is still reset.
                if (getView() != null) getView().stopIndicator();
                if (ret == 0) {
                    mRequestedVerifyCode = true;
                    if (getView() != null) getView().getSMSVerifyCodeSuccess();
                } else {
                    if (getView() != null) getView().alertMessage(errorMessage);
                }
                mLoading = false;
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void verifyMobile(final String verifyCode) {
        // Checks run in this order: no code requested yet, then blank input, then a request in
        // flight, so the first two show a toast even while loading.
        if (!mRequestedVerifyCode) {
            if (getView() != null) getView().toastMessage(MTestMApplication.sContext.getString(R.string.retrieve_verify_code_first));
            return;
        }

        if (TextUtils.isEmpty(verifyCode)) {
            if (getView() != null) getView().toastMessage(MTestMApplication.sContext.getString(R.string.verification_code_can_not_be_blank));
            return;
        }

        if (mLoading) {
            return;
        }
        mLoading = true;

        if (getView() != null) {
            getView().startIndicatorWithMessage();
        }
        new AsyncTask<Void, Void, Void>() {

            int ret = -1;
            MTOError error = null;

            @Override
            protected Void doInBackground(Void... args) {
                ret = -1;
                Context appContext = MTestMApplication.sContext;
                MTOAccount account = Globals.account();

                ret = account.verifyMobile(verifyCode);
                if (ret != 0) {
                    error = account.getError();
                    return null;
                }

                return null;
            }

            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                if (getView() != null) getView().stopIndicator();
                if (ret == 0) {
                    if (getView() != null) getView().verifyMobileCompleted();
                } else {
                    // Unlike getSMSVerifyCode, which passes a localized string, this hands the
                    // view the account's error object.
                    if (getView() != null) getView().alertMessage(error);
                }
                mLoading = false;
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }



}
