/*
 * Drives a change-password screen offering three ways to prove identity: the current password, a
 * code sent to the account's mobile, or a code sent by email. onCreate picks the starting mode
 * from the account state, and the view can switch it later through setCurrentMode. Each account
 * operation sets the shared mLoading flag, shows an indicator, runs one MTOAccount call on
 * AsyncTask's thread pool, and then on the main thread stops the indicator, reports success or the
 * error, and clears mLoading. The two code-based change methods refuse to run until the matching
 * code request has succeeded, which is tracked by mRequestedVerifyCode and
 * mRequestedEmailVerifyCode.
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
import com.quasavo.mtestm.viewinterface.IChangePwdView;

import eu.inloop.viewmodel.AbstractViewModel;

public class ChangePwdViewModel extends AbstractViewModel<IChangePwdView> {
    /**
     * Mode values held in mCurrentMode and returned by currentMode(); the view decides which form
     * to show from them.
     */
    public static final int MTOChangePassWordMode_OldPassword = 0x00;
    public static final int MTOChangePassWordMode_Mobile = 0x01;
    public static final int MTOChangePassWordMode_Email = 0x02;

    int mCurrentMode;
    /**
     * Shared by all five request methods: set before a task is launched and cleared only in that
     * task's onPostExecute, so any call made while another request is running returns silently.
     */
    boolean mLoading;
    /**
     * Set to true only after a successful SMS code request and cleared only by onCreate;
     * changePwdByMobile checks it before anything else.
     */
    boolean mRequestedVerifyCode;
    /**
     * The email counterpart of mRequestedVerifyCode, set by getEmailVerifyCode and checked by
     * changePwdByEmail.
     */
    boolean mRequestedEmailVerifyCode;

    @Override
    public void onCreate(android.os.Bundle savedInstanceState, android.os.Bundle persistentState) {
        super.onCreate(savedInstanceState, persistentState);

        mLoading = false;
        mRequestedVerifyCode = false;
        mRequestedEmailVerifyCode = false;
        // The old-password form is the default, and another mode is chosen only when the account
        // has no password. Example: for a passwordless account with a verified mobile, Mobile is
        // chosen when Globals.isMTestMCN() is true; otherwise Email is chosen if the account has
        // an email, and with neither the mode stays OldPassword.
        mCurrentMode = MTOChangePassWordMode_OldPassword;
        if (Globals.account().pwdIsEmpty()) {
            if(Globals.isMTestMCN()) {
                if (Globals.account().mobileVerified()) {
                    mCurrentMode = MTOChangePassWordMode_Mobile;
                } else if(!Globals.account().emailIsEmpty()) {
                    mCurrentMode = MTOChangePassWordMode_Email;
                }
            }else{
                // When isMTestMCN() is false, the mobile is not considered, even if it is
                // verified.
                if(!Globals.account().emailIsEmpty()) {
                    mCurrentMode = MTOChangePassWordMode_Email;
                }
            }
        }
    }

    @Override
    public void onBindView(IChangePwdView view) {
        super.onBindView(view);
    }

    public int currentMode() {
        return mCurrentMode;
    }

    /**
     * Accepts any int as given and does not notify the view, so the caller redraws the form
     * itself.
     */
    public void setCurrentMode(int mode) {
        mCurrentMode = mode;
    }

    /**
     * Asks the account to send a mobile verification code; a request already in flight makes this
     * a no-op.
     */
    public void getSMSVerifyCode() {
        if (mLoading) {
            return;
        }
        mLoading = true;

        if (getView() != null) {
            getView().startIndicatorWithMessage();
        }


        AsyncTask<Void, Void, Void> loadingTask = new AsyncTask<Void, Void, Void>() {

            // ret starts at -1, so it counts as a failure under the ret == 0 test until the
            // account call assigns it.
            int ret = -1;
            String errorMessage = "";

            @Override
            protected Void doInBackground(Void... voids) {
                MTOAccount account = Globals.account();

                // A nonzero return is a failure, and the account's current error supplies the
                // text. It is read on the worker thread straight after the call.
                if ((ret = account.requestMobileVCForUpdatePwd()) != 0) {
                    errorMessage = account.getError().getLocalizedMessage();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                // onPostExecute runs on the main thread, and the view may have been unbound while
                // the request ran, which is why each view call is null-checked.
                if (getView() != null) {
                    getView().stopIndicator();
                }

                if (ret == 0) {
                    // Recording success here is what lets changePwdByMobile proceed.
                    mRequestedVerifyCode = true;
                    if (getView() != null) {
                        getView().getSMSVerifyCodeSuccess();
                    }

                } else {
                    if (getView() != null) {
                        getView().alertMessage(errorMessage);
                    }

                }
                // Cleared whatever the outcome, so a retry can start.
                mLoading = false;
            }
        };

        // THREAD_POOL_EXECUTOR lets this task run alongside other AsyncTasks instead of queuing
        // behind them on the default serial executor.
        loadingTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }


    /**
     * Same flow as getSMSVerifyCode, but asks for an email code; on success it sets
     * mRequestedEmailVerifyCode and calls getEmailVerifyCodeSuccess.
     */
    public void getEmailVerifyCode() {
        if (mLoading) {
            return;
        }
        mLoading = true;

        if (getView() != null) {
            getView().startIndicatorWithMessage();
        }


        AsyncTask<Void, Void, Void> loadingTask = new AsyncTask<Void, Void, Void>() {

            int ret = -1;
            String errorMessage = "";

            @Override
            protected Void doInBackground(Void... voids) {
                MTOAccount account = Globals.account();

                if ((ret = account.requestEmailVCForUpdatePwd()) != 0) {
                    errorMessage = account.getError().getLocalizedMessage();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                if (getView() != null) {
                    getView().stopIndicator();
                }

                if (ret == 0) {
                    mRequestedEmailVerifyCode = true;
                    if (getView() != null) {
                        getView().getEmailVerifyCodeSuccess();
                    }

                } else {
                    if (getView() != null) {
                        getView().alertMessage(errorMessage);
                    }

                }
                mLoading = false;
            }
        };

        loadingTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }


    /**
     * Checks in a fixed order and stops at the first failure with a toast: old password empty, new
     * password empty, strength, then confirmation. Example: with both passwords empty, only the
     * old-password message appears. These checks run before the mLoading test, so bad input still
     * gets its toast while a request is running.
     */
    public void changePwd(String oldPassword, String newPassword, String confirmPassword) {
        if (TextUtils.isEmpty(oldPassword)) {
            if (getView() != null) {
                getView().toastMessage(MTestMApplication.sContext.getString(R.string.old_password_is_empty));
            }
            return;
        }

        if (TextUtils.isEmpty(newPassword)) {
            if (getView() != null) {
                getView().toastMessage(MTestMApplication.sContext.getString(R.string.new_password_is_empty));
            }
            return;
        }

        if (!Globals.pwdStrengthIsOK(newPassword, false)) {
            if (getView() != null) {
                getView().toastMessage(MTestMApplication.sContext.getString(R.string.password_complexity_message));
            }
            return;
        }

        // compareTo returns 0 only for identical strings, so the match is exact and
        // case-sensitive; confirmPassword must be non-null here.
        if (newPassword.compareTo(confirmPassword) != 0) {
            if (getView() != null) {
                getView().toastMessage(MTestMApplication.sContext.getString(R.string.password_not_match));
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

        AsyncTask<Void, Void, Void> loadingTask = new AsyncTask<Void, Void, Void>() {
            int ret = -1;
            // On failure the MTOError itself is kept and passed whole to the view's alertMessage,
            // not reduced to text as in the code requests.
            MTOError error = null;

            @Override
            protected Void doInBackground(Void... voids) {
                Context context = MTestMApplication.sContext;

                MTOAccount account = Globals.account();
                // The method parameters are effectively final, which is what allows the anonymous
                // task to read them on the worker thread.
                if ((ret = account.updatePassword(oldPassword, newPassword)) != 0) {
                    error = account.getError();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                if (getView() != null) {
                    getView().stopIndicator();
                }
                if (ret == 0) {
                    if (getView() != null) {
                        // All three change methods report success through this same
                        // changePwdCompleted callback.
                        getView().changePwdCompleted();
                    }
                } else {
                    if (getView() != null) {
                        getView().alertMessage(error);
                    }
                }
                mLoading = false;
            }
        };

        loadingTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    /**
     * Gated first on a successful getSMSVerifyCode since onCreate. It then validates the code and
     * the new password in the same order as changePwd, with the verification code taking the place
     * of the old password.
     */
    public void changePwdByMobile(String verifyCode, String newPassword, String confirmPassword) {
        if (!mRequestedVerifyCode) {
            if (getView() != null) {
                getView().toastMessage(MTestMApplication.sContext.getString(R.string.retrieve_verify_code_first));
            }
            return;
        }
        if (TextUtils.isEmpty(verifyCode)) {
            if (getView() != null) {
                getView().toastMessage(MTestMApplication.sContext.getString(R.string.verification_code_can_not_be_blank));
            }
            return;
        }

        if (TextUtils.isEmpty(newPassword)) {
            if (getView() != null) {
                getView().toastMessage(MTestMApplication.sContext.getString(R.string.new_password_is_empty));
            }
            return;
        }

        if (!Globals.pwdStrengthIsOK(newPassword, false)) {
            if (getView() != null) {
                getView().toastMessage(MTestMApplication.sContext.getString(R.string.password_complexity_message));
            }
            return;
        }

        if (newPassword.compareTo(confirmPassword) != 0) {
            if (getView() != null) {
                getView().toastMessage(MTestMApplication.sContext.getString(R.string.password_not_match));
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

        AsyncTask<Void, Void, Void> loadingTask = new AsyncTask<Void, Void, Void>() {
            int ret = -1;
            MTOError error = null;

            @Override
            protected Void doInBackground(Void... voids) {
                Context context = MTestMApplication.sContext;


                MTOAccount account = Globals.account();
                // The code from the user and the new password go to the account in a single call;
                // a nonzero result keeps the account's error for the alert.
                if ((ret = account.updatePasswordByMobile(verifyCode, newPassword)) != 0) {
                    error = account.getError();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                if (getView() != null) {
                    getView().stopIndicator();
                }
                if (ret == 0) {
                    if (getView() != null) {
                        getView().changePwdCompleted();
                    }
                } else {
                    if (getView() != null) {
                        getView().alertMessage(error);
                    }
                }
                mLoading = false;
            }
        };

        loadingTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    /**
     * Mirror of changePwdByMobile, gated on mRequestedEmailVerifyCode; a successful SMS request
     * does not unlock this method, and an email request does not unlock the mobile one.
     */
    public void changePwdByEmail(String verifyCode, String newPassword, String confirmPassword) {
        if (!mRequestedEmailVerifyCode) {
            if (getView() != null) {
                getView().toastMessage(MTestMApplication.sContext.getString(R.string.retrieve_verify_code_first));
            }
            return;
        }
        if (TextUtils.isEmpty(verifyCode)) {
            if (getView() != null) {
                getView().toastMessage(MTestMApplication.sContext.getString(R.string.verification_code_can_not_be_blank));
            }
            return;
        }

        if (TextUtils.isEmpty(newPassword)) {
            if (getView() != null) {
                getView().toastMessage(MTestMApplication.sContext.getString(R.string.new_password_is_empty));
            }
            return;
        }

        if (!Globals.pwdStrengthIsOK(newPassword, false)) {
            if (getView() != null) {
                getView().toastMessage(MTestMApplication.sContext.getString(R.string.password_complexity_message));
            }
            return;
        }

        if (newPassword.compareTo(confirmPassword) != 0) {
            if (getView() != null) {
                getView().toastMessage(MTestMApplication.sContext.getString(R.string.password_not_match));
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

        AsyncTask<Void, Void, Void> loadingTask = new AsyncTask<Void, Void, Void>() {
            int ret = -1;
            MTOError error = null;

            @Override
            protected Void doInBackground(Void... voids) {
                Context context = MTestMApplication.sContext;

                MTOAccount account = Globals.account();
                // Same result convention as the other calls: 0 is success, and anything else
                // stores the account's error.
                if ((ret = account.updatePasswordByEmail(verifyCode, newPassword)) != 0) {
                    error = account.getError();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                if (getView() != null) {
                    getView().stopIndicator();
                }
                if (ret == 0) {
                    if (getView() != null) {
                        getView().changePwdCompleted();
                    }
                } else {
                    if (getView() != null) {
                        getView().alertMessage(error);
                    }
                }
                mLoading = false;
            }
        };

        loadingTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    /**
     * Adds nothing to outState, so the mode and the request flags are not written to the bundle
     * here.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}

// end of file
