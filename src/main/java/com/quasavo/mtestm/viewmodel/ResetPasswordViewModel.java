/*
 * Holds the reset-password form state for a bound view and resets a password either by email,
 * where only the address is sent, or by mobile number with a verification code and a new password.
 * resetPassword() and getCode() share mLoading, so only one of them runs at a time. Each one shows
 * an indicator, validates and calls the account on a thread-pool AsyncTask, then stops the
 * indicator, reports success or an error message to the view, and clears mLoading. The email and
 * phone fields both start from the current account's user name.
 */
package com.quasavo.mtestm.viewmodel;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.MTestMApplication;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.common.MTOAccount;
import com.quasavo.mtestm.common.MTOError;
import com.quasavo.mtestm.viewinterface.IResetPasswordView;

import eu.inloop.viewmodel.AbstractViewModel;

import org.apache.commons.lang3.StringUtils;

public class ResetPasswordViewModel extends AbstractViewModel<IResetPasswordView>
{
    String mEmailAddress;
    /**
     * While true, resetPassword() and getCode() return at once. It is cleared at the end of each
     * task's onPostExecute.
     */
    boolean mLoading;
    int mResetPwdType; //0:email,1:mobile
    String mPhoneNumber;
    String mVerificationCode;
    String mPhonePassword;
    String mPhoneConfirmPassword;

    @Override
    public void onCreate(Bundle arguments, Bundle savedInstanceState)
    {
        super.onCreate(arguments, savedInstanceState);

        final Context context = MTestMApplication.sContext;

        // mEmailAddress and mPhoneNumber both start from account.userName(), so whichever mode the
        // user picks is prefilled with the same value until a setter changes it.
        MTOAccount account = Globals.account();
        mEmailAddress = account.userName();

        mPhoneNumber = account.userName();

        mLoading = false;
        // Email mode is the default until setResetPwdType is called.
        mResetPwdType = 0;
        mVerificationCode = "";
        mPhonePassword = "";
        mPhoneConfirmPassword = "";
    }

    @Override
    public void onBindView(IResetPasswordView resetPasswordView)
    {
        super.onBindView(resetPasswordView);

        showView();
    }

    void showView()
    {
        IResetPasswordView view = getView();
        if (view != null)
        {

        }
    }

    public void setEmailAddress(String emailAddress)
    {
        mEmailAddress = emailAddress;
    }
    public String emailAddress()
    {
        return mEmailAddress;
    }

    /**
     * Email mode only checks that the address is not empty. Mobile mode checks the number, the
     * code, password strength, password emptiness, the confirmation and the 11-character length,
     * in that order, stopping at the first failure.
     */
    public void resetPassword()
    {
        if (mLoading)
            return;

        mLoading = true;

        if (getView() != null)
        {
            getView().startIndicatorWithMessage();
        }

        new AsyncTask<Void, Void, Void>()
        {
            // Stays -1 when validation returns early, so onPostExecute treats that case as a
            // failure and shows errorMessage.
            int ret = -1;
            String errorMessage = "";
            final int resetPwdType = mResetPwdType;

            @Override
            protected Void doInBackground(Void... params)
            {
                final Context context = MTestMApplication.sContext;
                if (mResetPwdType == 0)
                {
                    if (StringUtils.isEmpty(mEmailAddress))
                    {
                        errorMessage = context.getString(R.string.email_address_is_empty);
                        return null;
                    }

                    MTOAccount account = Globals.account();

                    ret = account.resetUserPassword(mEmailAddress);
                    if (ret != 0)
                    {
                        MTOError error = account.getError();
                        errorMessage = error.getLocalizedMessage();
                    }
                }
                else if (mResetPwdType == 1)
                {
                    if (StringUtils.isEmpty(mPhoneNumber))
                    {
                        errorMessage = context.getString(R.string.mobile_number_can_not_be_blank);
                        return null;
                    }
                    if (StringUtils.isEmpty(mVerificationCode))
                    {
                        errorMessage = context.getString(R.string.verification_code_can_not_be_blank);
                        return null;
                    }
                    // Unlike registration, the strength check comes before the empty check here,
                    // so an empty password gets the complexity message whenever pwdStrengthIsOK
                    // rejects it.
                    if (!Globals.pwdStrengthIsOK(mPhonePassword, false))
                    {
                        errorMessage = context.getString(R.string.password_complexity_message);
                        return null;
                    }
                    if (StringUtils.isEmpty(mPhonePassword))
                    {
                        errorMessage = context.getString(R.string.password_is_empty);
                        return null;
                    }
                    // The match is exact and case-sensitive, because compareTo returns 0 only for
                    // identical strings.
                    if (mPhonePassword.compareTo(mPhoneConfirmPassword) != 0)
                    {
                        errorMessage = context.getString(R.string.password_not_match);
                        return null;
                    }
                    // Only the length is checked: "12345678901" passes, and "1234567890" fails.
                    if (mPhoneNumber.length() != 11)
                    {
                        errorMessage = context.getString(R.string.invalid_mobile_number);
                        return null;
                    }

                    MTOAccount account = Globals.account();

                    // All three values go directly to mobileResetUserPassword. Unlike
                    // registration, nothing is set on the account first.
                    ret = account.mobileResetUserPassword(mPhoneNumber, mVerificationCode, mPhonePassword);
                    if (ret != 0)
                    {
                        MTOError error = account.getError();
                        errorMessage = error.getLocalizedMessage();
                    }
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid)
            {
                super.onPostExecute(aVoid);

                // The indicator is stopped before either outcome is reported.
                if (getView() != null)
                    getView().stopIndicator();
                if (ret == 0)
                {
                    // The mode is captured when the task is created, and neither callback is
                    // called when no view is bound.
                    if (getView() != null && resetPwdType == 0)
                    {
                        getView().resetPwdSuccessByEmail();
                    }
                    else if (getView() != null && resetPwdType == 1)
                    {
                        getView().resetPwdSuccessByPhone();
                    }

                }
                else
                {
                    if (getView() != null)
                        getView().alertMessage(errorMessage);
                }

                // Cleared on every path, so a later resetPassword() or getCode() call can start.
                mLoading = false;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Asks for a reset verification code. Only the 11-character length of mPhoneNumber is checked,
     * so "12345678901" is sent, while "1234567890" is reported as invalid without any request.
     */
    public void getCode()
    {
        if (mLoading)
            return;

        mLoading = true;

        if (getView() != null)
        {
            getView().startIndicatorWithMessage();
        }

        new AsyncTask<Void, Void, Void>()
        {
            int ret = -1;
            String errorMessage = "";

            @Override
            protected Void doInBackground(Void... params)
            {
                final Context context = MTestMApplication.sContext;
                if (mPhoneNumber.length() != 11)
                {
                    errorMessage = context.getString(R.string.invalid_mobile_number);
                    return null;
                }
                MTOAccount account = Globals.account();

                ret = account.requestMobileVCForResetPassword(mPhoneNumber);
                if (ret != 0)
                {
                    MTOError error = account.getError();
                    errorMessage = error.getLocalizedMessage();
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid)
            {
                super.onPostExecute(aVoid);

                if (getView() != null)
                    getView().stopIndicator();
                if (ret == 0)
                {
                    if (getView() != null)
                        getView().sendSuccess();
                }
                else
                {
                    if (getView() != null)
                        getView().alertMessage(errorMessage);
                }

                mLoading = false;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Selects the branch that resetPassword() takes. Any value other than 0 or 1 runs neither
     * branch, so ret stays -1 and the view gets alertMessage.
     */
    public void setResetPwdType(int type)
    {
        mResetPwdType = type;
    }
    public void setVerificationCode(String code)
    {
        mVerificationCode = code;
    }
    public void setPhoneNumber(String number)
    {
        mPhoneNumber = number;
    }
    public void setPhonePassword(String password)
    {
        mPhonePassword = password;
    }
    public void setPhoneConfirmPassword(String password)
    {
        mPhoneConfirmPassword = password;
    }

    /**
     * Only delegates to the base class; no form field is saved into outState here.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

}
