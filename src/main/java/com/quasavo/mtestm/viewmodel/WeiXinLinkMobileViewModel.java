/*
 * Links a phone number to a WeiXin sign-in. The screen supplies a phone number and verification
 * code through the setters, getCode asks the account to text a code to that number, and linkMobile
 * performs the WeiXin mobile login with the number, the code and the WeiXin code passed in the
 * arguments. Both requests validate their inputs and call the account on AsyncTask pool threads,
 * then deliver either a success callback or an alert message to the bound view on the main thread.
 * They share one mLoading flag, so getCode and linkMobile cannot overlap.
 */
package com.quasavo.mtestm.viewmodel;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.MTestMApplication;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.common.MTOAccount;
import com.quasavo.mtestm.common.MTOInteger;
import com.quasavo.mtestm.viewinterface.IWeiXinLinkMobileView;

import eu.inloop.viewmodel.AbstractViewModel;

import org.apache.commons.lang3.StringUtils;

public class WeiXinLinkMobileViewModel extends AbstractViewModel<IWeiXinLinkMobileView> {
    /**
     * Key of the Bundle argument read into mWeiXinCode; without arguments the field stays null and
     * is still passed to the login call.
     */
    public static final String ARG_WEIXIN_CODE = "ARG_WEIXIN_CODE";

    String mWeiXinCode;
    String mPhoneNumber;
    String mVerificationCode;
    boolean mLoading;

    @Override
    public void onCreate(Bundle arguments, Bundle savedInstanceState) {
        super.onCreate(arguments, savedInstanceState);
        // Starting from empty strings keeps the length checks in getCode and linkMobile from
        // meeting a null before the view sets a value.
        mPhoneNumber = "";
        mVerificationCode = "";
        mLoading = false;

        if (arguments != null) {
            mWeiXinCode = arguments.getString(ARG_WEIXIN_CODE);
        }
    }

    public void setPhoneNumber(String phoneNumber) {
        mPhoneNumber = phoneNumber;
    }
    public String getPhoneNumber() {
        return mPhoneNumber;
    }
    public void setVerificationCode(String verificationCode) { mVerificationCode = verificationCode; }
    public void linkMobile() {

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
            protected Void doInBackground(Void... args) {
                ret = -1;
                Context appContext = MTestMApplication.sContext;
                MTOAccount account = Globals.account();

                // Validation runs on the background thread; a failed check leaves ret at -1, so
                // onPostExecute shows the chosen message. A blank number is reported before a
                // blank code, and length comes last: with number "12345" and a code entered, the
                // third check fails with the invalid-number message.
                if (StringUtils.isEmpty(mPhoneNumber)) {
                    errorMessage = appContext.getString(R.string.mobile_number_can_not_be_blank);
                    return null;
                }
                if (StringUtils.isEmpty(mVerificationCode)) {
                    errorMessage = appContext.getString(R.string.verification_code_can_not_be_blank);
                    return null;
                }
                // Only the character count is checked, exactly 11; the characters themselves are
                // not inspected.
                if (mPhoneNumber.length() != 11) {
                    errorMessage = appContext.getString(R.string.invalid_mobile_number);
                    return null;
                }

                // the login result code is delivered through the out parameter
                MTOInteger isReg = new MTOInteger();
                account.weixinMobileLogin(mPhoneNumber, mVerificationCode, mWeiXinCode, isReg);
                // A nonzero value is taken as failure, and the account's last error supplies the
                // message.
                ret = isReg.value;
                if (ret != 0) {
                    errorMessage = account.getError().getLocalizedMessage();
                    return null;
                }

                return null;
            }

            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                if (getView() != null) getView().stopIndicator();
                if (ret == 0) {
                    if (getView() != null) getView().linkSuccess();
                } else {
                    if (getView() != null) getView().alertMessage(errorMessage);
                }
                // Cleared after the view is notified, on both paths, so the next getCode or
                // linkMobile call can start.
                mLoading = false;
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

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
            protected Void doInBackground(Void... args) {
                ret = -1;
                Context appContext = MTestMApplication.sContext;

                // Only the length is checked before sending; an empty number fails here with the
                // invalid-number message rather than the blank-number message linkMobile uses.
                if (mPhoneNumber.length()!=11) {
                    errorMessage = appContext.getString(R.string.invalid_mobile_number);
                    return null;
                }

                MTOAccount account = Globals.account();
                ret = account.requestMobileVCForWeixinLogin(mPhoneNumber);
                if (ret != 0) {
                    errorMessage = account.getError().getLocalizedMessage();
                    return null;
                }

                return null;
            }

            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                if (getView() != null) getView().stopIndicator();
                if (ret == 0) {
                    if (getView() != null) getView().sendSuccess();
                } else {
                    if (getView() != null) getView().alertMessage(errorMessage);
                }
                mLoading = false;
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onBindView(IWeiXinLinkMobileView view) {
        super.onBindView(view);
    }
}
