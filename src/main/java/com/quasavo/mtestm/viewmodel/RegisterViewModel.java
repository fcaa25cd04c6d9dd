/*
 * Holds the sign-up form state for a bound view and registers an account either by email or by
 * mobile number. Setters copy each field in as the user edits it. register() and getCode() each
 * return early while mLoading is set, show an indicator, and do validation and account calls on a
 * thread-pool AsyncTask. Back on the main thread they stop the indicator, report success or an
 * error message to the view, and clear mLoading. Because both operations share mLoading, only one
 * of them runs at a time. A successful mobile sign-up also refreshes cached account and payment
 * flags in preferences before the view is told.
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
import com.quasavo.mtestm.common.MTOLong;
import com.quasavo.mtestm.common.MTOPrefs;
import com.quasavo.mtestm.common.MTOString;
import com.quasavo.mtestm.viewinterface.IRegisterView;

import eu.inloop.viewmodel.AbstractViewModel;

import java.util.Date;

import org.apache.commons.lang3.StringUtils;

/**
 * Every view call below is preceded by a null check, because the view may be unbound while a
 * background task is running.
 */
public class RegisterViewModel extends AbstractViewModel<IRegisterView>
{
    static final String TAG = "RegisterViewModel";

    int mRegisterType = 0; //0:email. 1:mobile
    /**
     * Set before a task starts and cleared at the end of its onPostExecute. While it is true,
     * register() and getCode() return at once, so a second tap is ignored rather than queued.
     */
    boolean mLoading;
    /**
     * Email-mode inputs. onCreate sets each one to an empty string, so the emptiness checks in
     * register() see a string rather than null until a setter runs.
     */
    String mName;
    String mEmailAddress;
    String mPassword;
    String mConfirmPassword;
    /**
     * Mobile-mode inputs, kept apart from the email ones so that switching mRegisterType does not
     * mix the values of the two forms.
     */
    String mPhoneName;
    String mPhoneNumber;
    String mPhonePassword;
    String mPhoneConfirmPassword;
    String mPhoneCode;

    @Override
    public void onCreate(Bundle arguments, Bundle savedInstanceState)
    {
        super.onCreate(arguments, savedInstanceState);

        final Context context = MTestMApplication.sContext;

        // This method reads nothing from savedInstanceState, so every field restarts from these
        // defaults whenever the view model is created.
        mLoading = false;
        mName = "";
        mEmailAddress = "";
        mPassword = "";
        mConfirmPassword = "";
        mPhoneNumber = "";
        mPhoneName = "";
        mPhonePassword = "";
        mPhoneConfirmPassword = "";
        mPhoneCode = "";
    }

    @Override
    public void onBindView(IRegisterView registerView)
    {
        super.onBindView(registerView);
    }

    /**
     * Selects the branch that register() takes. Any value other than 0 or 1 runs neither branch,
     * so ret stays -1 and the view gets alertMessage with the initial errorMessage.
     */
    public void setRegisterType(int type)
    {
        mRegisterType = type;
    }
    public void setPhoneName(String name)
    {
        mPhoneName = name;
    }
    public void setPhoneConfirmPassword(String password)
    {
        mPhoneConfirmPassword = password;
    }
    public void setPhonePassword(String password)
    {
        mPhonePassword = password;
    }
    public void setPhoneCode(String code)
    {
        mPhoneCode = code;
    }
    public void setPhoneNumber(String phoneNumber)
    {
        mPhoneNumber = phoneNumber;
    }


    public void setName(String name)
    {
        mName = name;
    }

    public void setEmailAddress(String emailAddress)
    {
        mEmailAddress = emailAddress;
    }
    public String emailAddress()
    {
        return mEmailAddress;
    }

    public void setPassword(String password)
    {
        mPassword = password;
    }

    public void setConfirmPassword(String confirmPassword)
    {
        mConfirmPassword = confirmPassword;
    }

    /**
     * Picks the second host when either Globals.isMTestMCN() or Globals.isMTestMEECN() returns
     * true, and the first host otherwise. It then appends the terms path with single_page=true and
     * lang set to MTOError.getCurrentLanguage().
     */
    public String getTermsOfUseUrl()
    {
        String host = "https://site-intl.example";
        if (Globals.isMTestMCN() || Globals.isMTestMEECN())
        {
            host = "https://site-cn.example";
        }

        return String.format("%s/termsuse?single_page=true&lang=%s", host, MTOError.getCurrentLanguage());
    }

    /**
     * Uses the same host choice and language parameter as getTermsOfUseUrl, with the privacy path
     * in place of the terms path.
     */
    public String getPrivacyPolicyUrl()
    {
        String host = "https://site-intl.example";
        if (Globals.isMTestMCN() || Globals.isMTestMEECN())
        {
            host = "https://site-cn.example";
        }

        return String.format("%s/privacy?single_page=true&lang=%s", host, MTOError.getCurrentLanguage());
    }

    /**
     * Checks run in a fixed order and stop at the first failure, so only one message is shown. In
     * mobile mode, for example, an empty verification code is reported before a number of the
     * wrong length.
     */
    public void register()
    {
        // Returns without any view callback if a register or code request is already running.
        if (mLoading)
            return;

        mLoading = true;

        if (getView() != null)
        {
            getView().startIndicatorWithMessage();
        }

        // Validation runs inside the background task rather than before it. Even a form error
        // therefore passes through onPostExecute, which stops the indicator and clears mLoading.
        new AsyncTask<Void, Void, Void>()
        {
            // Stays -1 unless an account call runs, so every early return from validation counts
            // as a failure in onPostExecute.
            int ret = -1;
            String errorMessage = "";
            final int registerType = mRegisterType;

            @Override
            protected Void doInBackground(Void... params)
            {
                final Context context = MTestMApplication.sContext;

                if (mRegisterType == 0)
                {
                    if (StringUtils.isEmpty(mName))
                    {
                        errorMessage = context.getString(R.string.user_name_is_blank);
                        return null;
                    }
                    if (StringUtils.isEmpty(mEmailAddress))
                    {
                        errorMessage = context.getString(R.string.email_address_is_empty);
                        return null;
                    }
                    if (StringUtils.isEmpty(mPassword))
                    {
                        errorMessage = context.getString(R.string.password_is_empty);
                        return null;
                    }
                    // Runs only after the empty check, so an empty password gets the empty message
                    // rather than the complexity one.
                    if (!Globals.pwdStrengthIsOK(mPassword, false))
                    {
                        errorMessage = context.getString(R.string.password_complexity_message);
                        return null;
                    }
                    // compareTo returns 0 only for identical strings, so the match is exact and
                    // case-sensitive: "Secret1" against "secret1" fails.
                    if (mPassword.compareTo(mConfirmPassword) != 0)
                    {
                        errorMessage = context.getString(R.string.password_not_match);
                        return null;
                    }

                    // Name and email are set on the shared Globals.account() object before
                    // userRegister, which receives only the password. A nonzero result means the
                    // account's error object holds the reason.
                    MTOAccount account = Globals.account();
                    account.setName(mName);
                    account.setUserName(mEmailAddress);

                    ret = account.userRegister(mPassword);
                    if (ret != 0)
                    {
                        MTOError error = account.getError();
                        errorMessage = error.getLocalizedMessage();
                    }
                }
                else if (mRegisterType == 1)
                {
                    if (StringUtils.isEmpty(mPhoneName))
                    {
                        errorMessage = context.getString(R.string.user_name_is_blank);
                        return null;
                    }
                    if (StringUtils.isEmpty(mPhoneNumber))
                    {
                        errorMessage = context.getString(R.string.mobile_number_can_not_be_blank);
                        return null;
                    }
                    if (StringUtils.isEmpty(mPhoneCode))
                    {
                        errorMessage = context.getString(R.string.verification_code_can_not_be_blank);
                        return null;
                    }
                    if (StringUtils.isEmpty(mPhonePassword))
                    {
                        errorMessage = context.getString(R.string.password_is_empty);
                        return null;
                    }
                    if (!Globals.pwdStrengthIsOK(mPhonePassword, false))
                    {
                        errorMessage = context.getString(R.string.password_complexity_message);
                        return null;
                    }
                    if (mPhonePassword.compareTo(mPhoneConfirmPassword) != 0)
                    {
                        errorMessage = context.getString(R.string.password_not_match);
                        return null;
                    }
                    // Length is the only format check on the number: "12345678901" (11 characters)
                    // passes, while "1234567890" fails. The characters themselves are not examined
                    // here.
                    if (mPhoneNumber.length() != 11)
                    {
                        errorMessage = context.getString(R.string.invalid_mobile_number);
                        return null;
                    }
                    MTOAccount account = Globals.account();
                    account.setName(mPhoneName);
                    account.setMobile(mPhoneNumber);

                    // Passes only the code and the password; the name and number reach the call
                    // through the account object set just above.
                    ret = account.userMobileRegister(mPhoneCode, mPhonePassword);
                    if (ret == 0)
                    {
                        // After sign-up, the stored push token is registered with the account, and
                        // the step is skipped when TextUtils.isEmpty reports the token as null or
                        // empty.
                        String pushtoken = MTOPrefs.getPushDeviceToken();
                        if (!TextUtils.isEmpty(pushtoken))
                        {
                            account.updateNotificationDeviceToken(pushtoken);
                        }

                        // Empty holder objects passed to dailyRequest as out-parameters. Their
                        // value fields are read only when dailyRequest returns 0.
                        MTOInteger isPaid = new MTOInteger();
                        MTOInteger hadBeenPaid = new MTOInteger();
                        MTOInteger isIndividualVip = new MTOInteger();

                        MTOLong vipExpired = new MTOLong();
                        MTOInteger vipDaysLeft = new MTOInteger();
                        MTOInteger payVIPUserEnabled = new MTOInteger();
                        MTOInteger payAlipayEnabled = new MTOInteger();
                        MTOString policyUpdateVersion = new MTOString();
                        MTOString policyUpdateNote = new MTOString();
                        MTOInteger watchAdPromoEnabled = new MTOInteger();
                        MTOInteger unreadNoticeCount = new MTOInteger();
                        MTOInteger totalBadges = new MTOInteger();

                        // The dailyRequest result is kept apart from ret, so registration is still
                        // reported as successful when only this follow-up call fails.
                        int dailyRet = Globals.examManager().dailyRequest(isPaid, hadBeenPaid, isIndividualVip, vipExpired, vipDaysLeft, payVIPUserEnabled, payAlipayEnabled, policyUpdateVersion, policyUpdateNote, watchAdPromoEnabled, unreadNoticeCount, totalBadges);
                        if (dailyRet == 0)
                        {
                            Date date = new Date();
                            // Stores seconds rather than milliseconds, plus 8 hours. A getTime()
                            // of 1,700,000,000,000 ms becomes 1,700,000,000 + 28,800 =
                            // 1,700,028,800.
                            MTOPrefs.setCheckUserIsPaidTime(date.getTime() / 1000 + 60 * 60 * 8);
                            // Integer flags become booleans by a nonzero test: 0 gives false, and
                            // 1 or any other value gives true.
                            MTOPrefs.setUserIsPaid(isPaid.value != 0 ? true : false);
                            MTOPrefs.setUserHadBeenPaid(hadBeenPaid.value != 0 ? true : false);
                            MTOPrefs.setUserIsIndividualVip(isIndividualVip.value != 0 ? true : false);
                            // Numeric and text values are stored exactly as returned, with no
                            // conversion.
                            MTOPrefs.setUserVipExpired(vipExpired.value);
                            MTOPrefs.setUserVipDaysLeft(vipDaysLeft.value);

                            MTOPrefs.setPayVIPUserEnabled(payVIPUserEnabled.value != 0 ? true : false);
                            MTOPrefs.setPayAlipayEnabled(payAlipayEnabled.value != 0 ? true : false);
                            MTOPrefs.setPolicyUpdateVersion(policyUpdateVersion.value);
                            MTOPrefs.setPolicyUpdateNote(policyUpdateNote.value);
                            MTOPrefs.setWatchAdPromoEnabled(watchAdPromoEnabled.value != 0 ? true : false);
                            MTOPrefs.setUnreadNoticeCount(unreadNoticeCount.value);
                            MTOPrefs.setTotalBadges(totalBadges.value);

                            // Runs only when dailyRequest succeeds, and only after all the
                            // preferences above have been written.
                            account.sync();
                        }
                    }
                    else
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

                // The indicator is stopped on every outcome, before the success or error callback.
                if (getView() != null)
                    getView().stopIndicator();
                // The type is captured when the task is created, so a switch while it runs does
                // not reroute the result.
                if (ret == 0 && registerType == 0)
                {
                    if (getView() != null)
                        getView().registerEmailSuccess();
                }
                else if (ret == 0 && registerType == 1)
                {
                    // Only mobile sign-up posts this MainListener callback. It is posted even when
                    // no view is bound, and before registerPhoneSuccess.
                    MainListener.getInstance().postLoginLogoutCallback();

                    if (getView() != null)
                        getView().registerPhoneSuccess();
                }
                else
                {
                    if (getView() != null)
                        getView().alertMessage(errorMessage);
                }

                // Cleared last and on every path, which lets the next register() or getCode() call
                // run.
                mLoading = false;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Requests a registration verification code for mPhoneNumber. Only the 11-character length is
     * checked before the request, and success calls sendSuccess rather than a registration
     * callback.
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

                // Errors come back the same way as for registration: a nonzero ret, with the
                // reason read from the account's error object.
                ret = account.requestMobileVCForRegister(mPhoneNumber);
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
     * Only delegates to the base class; no form field is written to outState here.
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
