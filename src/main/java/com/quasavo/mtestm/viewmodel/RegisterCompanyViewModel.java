/*
 * Registers a company account, either by email (type 0) or by mobile number with a verification
 * code (type 1), with the form values supplied through setters. register checks the company name
 * length and member limit, then the fields of the chosen type, on a background thread; it then
 * calls the account's registration and reports success or a localized error to the view on the
 * main thread. getCode checks the mobile number and asks the server for a registration
 * verification code. When Globals.isMTestMCN() is true, the shared account's host URL is switched
 * to the registration host around each server call and switched back afterward. mLoading is shared
 * by register and getCode, so only one of them runs at a time.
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
import com.quasavo.mtestm.common.MTOUserCompany;
import com.quasavo.mtestm.util.LogUtil;
import com.quasavo.mtestm.viewinterface.IRegisterCompanyView;

import eu.inloop.viewmodel.AbstractViewModel;

import java.util.Date;

import org.apache.commons.lang3.StringUtils;

public class RegisterCompanyViewModel extends AbstractViewModel<IRegisterCompanyView> {
    static final String TAG = "RegisterViewModel";
    /**
     * 0 selects email registration and 1 mobile registration; any other value passes the common
     * checks, leaves ret at -1 and alerts an empty message.
     */
    int mRegisterType = 0;

    /**
     * Guard shared by register and getCode; set before the task starts and cleared at the end of
     * its onPostExecute.
     */
    boolean mLoading;

    /**
     * The email and phone form fields start as empty strings in onCreate, so the isEmpty and
     * length checks in register see "" rather than null.
     */
    String mName;
    String mEmailAddress;
    String mPassword;
    String mConfirmPassword;
    String mPhoneNumber;
    String mPhoneName;
    String mPhonePassword;
    String mPhoneConfirmPassword;
    String mPhoneCode;

    String mCompanyName;
    /**
     * Parsed by setMemberLimit, where blank or non-numeric input becomes 0.
     */
    int mMemberLimit;

    @Override
    public void onCreate(Bundle arguments, Bundle savedInstanceState) {
        super.onCreate(arguments, savedInstanceState);

        Context context = MTestMApplication.sContext;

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
    public void onBindView(IRegisterCompanyView view) {
        super.onBindView(view);
    }

    public void setRegisterType(int registerType){
        mRegisterType = registerType;
    }

    public void setPhoneName(String phoneName) {
        mPhoneName = phoneName;
    }

    public void setPhoneConfirmPassword(String phoneConfirmPassword) {
        mPhoneConfirmPassword = phoneConfirmPassword;
    }

    public void setPhonePassword(String phonePassword) {
        mPhonePassword = phonePassword;
    }

    public void setPhoneCode(String phoneCode) { mPhoneCode = phoneCode; }

    public void setPhoneNumber(String phoneNumber) {mPhoneNumber = phoneNumber;}

    public void setName(String name) {
        mName = name;
    }

    public void setEmailAddress(String emailAddress) {
        mEmailAddress = emailAddress;
    }

    public String emailAddress() {
        return mEmailAddress;
    }

    public void setPassword(String password) {
        mPassword = password;
    }

    public void setConfirmPassword(String confirmPassword) {
        mConfirmPassword = confirmPassword;
    }

    public void setCompanyName(String s) {
        // Trimmed so surrounding spaces don't count toward the 4 to 60 length check.
        mCompanyName = s.trim();
    }

    /**
     * "50" gives 50, while "" or "abc" gives 0, as does " 50" because parseInt rejects spaces; 0
     * later fails the range check with invalid_member_limit.
     */
    public void setMemberLimit(String s) {
        if (s != null && s.length() > 0) {
            try {
                mMemberLimit = Integer.parseInt(s);
            } catch (NumberFormatException e) {
                mMemberLimit = 0;
            }
        }
        else {
            mMemberLimit = 0;
        }
    }

    public String getTermsOfUseUrl() {
        // The host depends on the build checks in Globals; the lang parameter comes from
        // MTOError.getCurrentLanguage().
        String host = (Globals.isMTestMCN() || Globals.isMTestMEECN()) ? "https://site-b.example" : "https://site-a.example";

        return String.format("%s/termsuse?single_page=true&lang=%s", host, MTOError.getCurrentLanguage());
    }

    public String getPrivacyPolicyUrl() {
        String host = (Globals.isMTestMCN() || Globals.isMTestMEECN()) ? "https://site-b.example" : "https://site-a.example";

        return String.format("%s/privacy?single_page=true&lang=%s", host, MTOError.getCurrentLanguage());
    }

    public void register() {
        if (mLoading) {
            return;
        }

        mLoading = true;

        // The indicator is shown before the task starts and stopped in onPostExecute on every
        // path.
        if (getView() != null) {
            getView().startIndicatorWithMessage();
        }

        new AsyncTask<Void, Void, Void>() {
            // ret starts at -1, so any early return from validation counts as failure and
            // errorMessage is shown.
            int ret = -1;
            String errorMessage = "";
            // Captured when the task is created; onPostExecute uses it to pick the success
            // callback.
            final int registerType = mRegisterType;

            @Override
            protected Void doInBackground(Void... voids) {
                Context context = MTestMApplication.sContext;

                // Bounds are inclusive: 4 and 60 characters pass, 3 and 61 fail.
                if (mCompanyName.length() < 4 || mCompanyName.length() > 60) {
                    // company name length must be from 4 to 60
                    errorMessage = context.getString(R.string.invalid_company_name);

                    return null;
                }

                // Checks run in order and stop at the first failure, so only one message is shown
                // at a time.
                if (mMemberLimit < 10 || mMemberLimit > 10000) {
                    // member number must be between 10 and 10000
                    errorMessage = context.getString(R.string.invalid_member_limit);

                    return null;
                }

                if (mRegisterType == 0) {
                    if (StringUtils.isEmpty(mName)) {
                        errorMessage = context.getString(R.string.user_name_is_blank);
                        return null;
                    }
                    if (StringUtils.isEmpty(mEmailAddress)) {
                        errorMessage = context.getString(R.string.email_address_is_empty);
                        return null;
                    }

                    if (StringUtils.isEmpty(mPassword)) {
                        errorMessage = context.getString(R.string.password_is_empty);
                        return null;
                    }
                    if (!Globals.pwdStrengthIsOK(mPassword, false)) {
                        errorMessage = context.getString(R.string.password_complexity_message);
                        return null;
                    }
                    // compareTo gives 0 only for an exact, case-sensitive match.
                    if (mPassword.compareTo(mConfirmPassword) != 0) {
                        errorMessage = context.getString(R.string.password_not_match);
                        return null;
                    }

                    // The account is a global object; setName and setUserName change it before the
                    // registration call reads it.
                    MTOAccount account = Globals.account();
                    if (Globals.isMTestMCN()) {
                        // use the registration host
                        Globals.account().changeHostUrl("https://register.site-b.example:8005");
                    }
                    account.setName(mName);
                    account.setUserName(mEmailAddress);
                    // 0 means success; any other value takes its message from account.getError().
                    ret = account.companyUserRegister(mPassword, mCompanyName, mMemberLimit);
                    // The host is restored before ret is checked, so it is put back whether
                    // registration succeeds or fails.
                    if (Globals.isMTestMCN()) {
                        // restore the regular host
                        Globals.account().changeHostUrl("https://site-b.example:8001");
                    }
                    if (ret != 0) {
                        errorMessage = account.getError().getLocalizedMessage();
                        return null;
                    }
                } else if (mRegisterType == 1) {
                    if (StringUtils.isEmpty(mPhoneName)) {
                        errorMessage = context.getString(R.string.user_name_is_blank);
                        return null;
                    }

                    if (StringUtils.isEmpty(mPhoneNumber)) {
                        errorMessage = context.getString(R.string.mobile_number_can_not_be_blank);
                        return null;
                    }

                    if (StringUtils.isEmpty(mPhoneCode)) {
                        errorMessage = context.getString(R.string.verification_code_can_not_be_blank);
                        return null;
                    }

                    if (StringUtils.isEmpty(mPhonePassword)) {
                        errorMessage = context.getString(R.string.password_is_empty);
                        return null;
                    }
                    if (!Globals.pwdStrengthIsOK(mPhonePassword, false)) {
                        errorMessage = context.getString(R.string.password_complexity_message);
                        return null;
                    }
                    if (mPhonePassword.compareTo(mPhoneConfirmPassword) != 0) {
                        errorMessage = context.getString(R.string.password_not_match);
                        return null;
                    }
                    // This length check comes after the blank checks, so an empty number reports
                    // mobile_number_can_not_be_blank, while a 10-digit number reports
                    // invalid_mobile_number.
                    if (mPhoneNumber.length() != 11) {
                        // mobile number must be 11 characters
                        errorMessage = context.getString(R.string.invalid_mobile_number);

                        return null;
                    }
                    MTOAccount account = Globals.account();
                    if (Globals.isMTestMCN()) {
                        // use the registration host
                        Globals.account().changeHostUrl("https://register.site-b.example:8005");
                    }
                    account.setName(mPhoneName);
                    account.setMobile(mPhoneNumber);
                    // Success on this path is a non-empty array of companies rather than a return
                    // code, so ret is set by hand below.
                    MTOUserCompany[] userCompanies = account.companyMobileRegister(mPhoneCode, mPhonePassword, mCompanyName, mMemberLimit);
                    if (Globals.isMTestMCN()) {
                        // restore the regular host
                        Globals.account().changeHostUrl("https://site-b.example:8001");
                    }
                    if (userCompanies != null && userCompanies.length > 0) {
                        ret = 0;

                        // The push device token is sent only when one is stored in the prefs.
                        String deviceToken = MTOPrefs.getPushDeviceToken();
                        if (!TextUtils.isEmpty(deviceToken)) {
                            account.updateNotificationDeviceToken(deviceToken);
                        }

                        // Holders that dailyRequest fills in as out-parameters; their values are
                        // read only when it returns 0.
                        MTOInteger paid = new MTOInteger();
                        MTOInteger hadBeenPaid = new MTOInteger();
                        MTOInteger individualVip = new MTOInteger();
                        MTOLong vipExpired = new MTOLong();
                        MTOInteger vipDaysLeft = new MTOInteger();
                        MTOInteger payVipEnabled = new MTOInteger();
                        MTOInteger payAlipayEnabled = new MTOInteger();
                        MTOString policyUpdateVersion = new MTOString();
                        MTOString policyUpdateNote = new MTOString();
                        MTOInteger watchAdPromo = new MTOInteger();
                        MTOInteger unreadNoticeCount = new MTOInteger();
                        MTOInteger totalBadges = new MTOInteger();
                        // The result is kept apart from ret, so the registration still reports
                        // success if this request fails.
                        int dailyRet = Globals.examManager().dailyRequest(paid, hadBeenPaid, individualVip, vipExpired, vipDaysLeft, payVipEnabled, payAlipayEnabled,
                                policyUpdateVersion, policyUpdateNote, watchAdPromo, unreadNoticeCount, totalBadges);
                        if (dailyRet == 0) {
                            // Stores the current time in seconds since the epoch plus a fixed
                            // offset.
                            MTOPrefs.setCheckUserIsPaidTime(new Date().getTime() / 1000 + 28800L);
                            MTOPrefs.setUserIsPaid(paid.value != 0);
                            MTOPrefs.setUserHadBeenPaid(hadBeenPaid.value != 0);
                            MTOPrefs.setUserIsIndividualVip(individualVip.value != 0);
                            MTOPrefs.setUserVipExpired(vipExpired.value);
                            MTOPrefs.setUserVipDaysLeft(vipDaysLeft.value);
                            MTOPrefs.setPayVIPUserEnabled(payVipEnabled.value != 0);
                            MTOPrefs.setPayAlipayEnabled(payAlipayEnabled.value != 0);
                            MTOPrefs.setPolicyUpdateVersion(policyUpdateVersion.value);
                            MTOPrefs.setPolicyUpdateNote(policyUpdateNote.value);
                            MTOPrefs.setWatchAdPromoEnabled(watchAdPromo.value != 0);
                            MTOPrefs.setUnreadNoticeCount(unreadNoticeCount.value);
                            MTOPrefs.setTotalBadges(totalBadges.value);

                            // account.sync runs only after the daily values are saved to the
                            // prefs.
                            account.sync();
                        } else {
                            LogUtil.d(TAG, "dailyRequest failed, ret=" + dailyRet);
                        }
                    } else {
                        // A null or empty company array counts as failure, and the message comes
                        // from the account's error.
                        ret = -1;
                        errorMessage = account.getError().getLocalizedMessage();
                    }
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                if (getView() != null) {
                    getView().stopIndicator();
                }

                // Email success only notifies the view; mobile success also posts the MainListener
                // login/logout callback first.
                if (ret == 0 && registerType == 0) {
                    if (getView() != null) {
                        getView().registerEmailSuccess();
                    }
                } else if (ret == 0 && registerType == 1) {
                    MainListener.getInstance().postLoginLogoutCallback();
                    if (getView() != null) {
                        getView().registerPhoneSuccess();
                    }
                } else {
                    if (getView() != null) {
                        getView().alertMessage(errorMessage);
                    }
                }

                // Cleared after the view callbacks, so a new register or getCode can start only
                // once this one has finished.
                mLoading = false;

            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Only the number's length is checked here, so "1380000000" (10 characters) is rejected before
     * any request is made.
     */
    public void getCode() {
        if (mLoading) {
            return;
        }

        mLoading = true;

        if (getView() != null) {
            getView().startIndicatorWithMessage();
        }

        new AsyncTask<Void, Void, Void>() {
            int ret = -1;
            String errorMessage = "";

            @Override
            protected Void doInBackground(Void... voids) {
                Context context = MTestMApplication.sContext;

                if (mPhoneNumber.length() != 11) {
                    // mobile number must be 11 characters
                    errorMessage = context.getString(R.string.invalid_mobile_number);

                    return null;
                }

                MTOAccount account = Globals.account();
                if (Globals.isMTestMCN()) {
                    // use the registration host
                    Globals.account().changeHostUrl("https://register.site-b.example:8005");
                }
                // 0 means the code was requested; any other value takes its message from
                // account.getError().
                ret = account.requestMobileVCForRegister(mPhoneNumber);
                if (Globals.isMTestMCN()) {
                    // restore the regular host
                    Globals.account().changeHostUrl("https://site-b.example:8001");
                }
                if (ret != 0) {
                    errorMessage = account.getError().getLocalizedMessage();
                    return null;
                }

                // Both paths return null; ret and errorMessage carry the result to onPostExecute.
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
                        getView().sendSuccess();
                    }
                } else {
                    if (getView() != null) {
                        getView().alertMessage(errorMessage);
                    }
                }

                mLoading = false;

            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // No form field is written to outState; only the superclass state is saved.
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
