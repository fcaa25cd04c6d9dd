/*
 * Sends free-text feedback from the current account. setFeedback stores the text, and sendFeedback
 * rejects empty text with an alert or else shows an indicator and sends it on a background thread.
 * The view then gets sendFeedbackSuccess or an alert with the account's error, and mLoading keeps
 * sends from overlapping.
 */
package com.quasavo.mtestm.viewmodel;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.MTestMApplication;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.common.MTOError;
import com.quasavo.mtestm.viewinterface.ISendFeedbackView;

import eu.inloop.viewmodel.AbstractViewModel;

public class SendFeedbackViewModel extends AbstractViewModel<ISendFeedbackView> {
    String mFeedback;
    /**
     * Boxed flag set false in onCreate; onCreate must run before sendFeedback, whose check unboxes
     * it.
     */
    Boolean mLoading;

    @Override
    public void onCreate(Bundle arguments, Bundle savedInstanceState) {
        super.onCreate(arguments, savedInstanceState);

        mLoading = false;
    }

    @Override
    public void onBindView(ISendFeedbackView view) {
        super.onBindView(view);
    }

    public void setFeedback(String text) {
        mFeedback = text;
    }

    public void sendFeedback() {
        if (mLoading)
            return;

        mLoading = true;
        // TextUtils.isEmpty treats null and an empty string alike, so feedback that was never set
        // counts as empty.
        if (TextUtils.isEmpty(mFeedback)) {
            // Show empty feedback alert.
            if (getView() != null)
                getView().alertMessage(MTestMApplication.sContext.getString(R.string
                        .feedback_is_empty));
            // Reset so the user can send once text has been entered.
            mLoading = false;
            return;
        }
        if (getView() != null)
            getView().startIndicatorWithMessage();
        new AsyncTask<Void, Void, Void>() {
            MTOError error = null;

            @Override
            protected Void doInBackground(Void... voids) {
                Context ctx = MTestMApplication.sContext;
                // A nonzero result means failure, and the account's error is kept for the alert.
                int ret = Globals.account().sendFeedback(mFeedback);
                if (ret != 0) {
                    error = Globals.account().getError();
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                if (getView() != null)
                    getView().stopIndicator();
                mLoading = false;

                if (error == null) {
                    // Show success.
                    if (getView() != null)
                        getView().sendFeedbackSuccess();
                } else {
                    // Show send feedback failed, error is available.
                    if (getView() != null)
                        getView().alertMessage(error);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Stores the in-progress flag under the key "loading".
        outState.putBoolean("loading", mLoading);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
