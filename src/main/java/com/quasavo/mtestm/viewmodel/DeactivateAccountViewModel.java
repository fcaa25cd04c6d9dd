/*
 * Drives the account deactivation screen in two steps. checkPassword submits the entered password
 * on a background thread and, on success, reports how many exams, bundles, groups and companies
 * the user has created. deactivate then deactivates the account, logs out and may clear a stored
 * Facebook token. Both steps share the mLoading flag, so only one of them runs at a time and
 * repeated taps are ignored. Results reach the bound IDeactivateAccountView on the main thread in
 * onPostExecute, and each view call is skipped when no view is bound.
 */
package com.quasavo.mtestm.viewmodel;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.MTestMApplication;
import com.quasavo.mtestm.MainListener;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.common.MTOAccount;
import com.quasavo.mtestm.common.MTOError;
import com.quasavo.mtestm.common.MTOInteger;
import com.quasavo.mtestm.viewinterface.IDeactivateAccountView;

import eu.inloop.viewmodel.AbstractViewModel;

public class DeactivateAccountViewModel extends AbstractViewModel<IDeactivateAccountView> {

    /**
     * True from the moment a request starts until its onPostExecute finishes; checkPassword and
     * deactivate both check and set it, so they never overlap.
     */
    boolean mLoading;

    @Override
    public void onCreate(Bundle args, Bundle savedInstance) {
        super.onCreate(args, savedInstance);

        mLoading = false;
    }

    @Override
    public void onBindView(IDeactivateAccountView view) {
        super.onBindView(view);
    }

    public void checkPassword(String password) {
        // An empty or null password is rejected with a toast before the loading flag is touched,
        // so no indicator appears and no request starts.
        if (TextUtils.isEmpty(password)) {
            if (getView() != null) {
                getView().toastMessage(MTestMApplication.sContext.getString(R.string.password_is_empty));
            }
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
            // Starts at -1 so any outcome other than an explicit 0 counts as failure; fields on
            // the task carry results from the worker thread to onPostExecute.
            int ret = -1;
            MTOError error = null;
            // Out-parameters filled by getUserCreatedInfo; onPostExecute passes their value fields
            // to the view unchanged.
            MTOInteger examsCount = new MTOInteger();
            MTOInteger bundlesCount = new MTOInteger();
            MTOInteger groupsCount = new MTOInteger();
            MTOInteger companiesCount = new MTOInteger();

            @Override
            protected Void doInBackground(Void... params) {
                Context context = MTestMApplication.sContext;
                MTOAccount account = Globals.account();
                // The entered password is passed as both arguments. The created-item counts are
                // fetched only when that call returns 0, and ret then holds the second call's
                // result.
                if ((ret = account.updatePassword(password, password)) == 0) {
                    ret = account.getUserCreatedInfo(examsCount, bundlesCount, groupsCount, companiesCount);
                }
                // Whichever call failed, the account's last error is captured here for the alert
                // shown in onPostExecute.
                if (ret != 0) {
                    error = account.getError();
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                if (getView() != null) {
                    getView().stopIndicator();
                }

                if (ret == 0) {
                    if (getView() != null) {
                        getView().checkPasswordCompleted(examsCount.value, bundlesCount.value, groupsCount.value,  companiesCount.value);
                    }
                } else {
                    if (getView() != null) {
                        getView().alertMessage(error);
                    }
                }

                // Cleared last, after the view has been updated, so a new request can start only
                // once this one has been fully reported.
                mLoading = false;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void deactivate() {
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
            protected Void doInBackground(Void... params) {
                Context context = MTestMApplication.sContext;
                MTOAccount account = Globals.account();
                // On success the session is ended on the worker thread. The Facebook token is
                // cleared only when neither isMTestMCN nor isMTestMEECN holds, and only if a
                // helper exists.
                if ((ret = account.userDeactivate("")) == 0) {
                    account.logout();
                    if (!Globals.isMTestMCN() && !Globals.isMTestMEECN()) {
                        if (Globals.facebookLoginHelper != null) {
                            Globals.facebookLoginHelper.clearAccessToken(MTestMApplication.getInstance().getApplicationContext());
                        }
                    }
                } else {
                    error = account.getError();
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                if (getView() != null) {
                    getView().stopIndicator();
                }

                if (ret == 0) {
                    if (getView() != null) {
                        getView().deactivateCompleted();
                    }
                    // Posted even when no view is bound, unlike the view calls around it.
                    MainListener.getInstance().postLoginLogoutCallback();
                } else {
                    if (getView() != null) {
                        getView().alertMessage(error);
                    }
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
