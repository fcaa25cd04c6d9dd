/*
 * Drives the login screen: it holds the typed user name and password, runs each sign-in route
 * (password, Facebook, Google, WeiXin) in a background AsyncTask, and reports progress and results
 * to the bound ILoginView. Password, Facebook and Google logins share the mLogining flag, so only
 * one of them runs at a time, and each one ends in loginSuccess or an alert. callLoginPostProcess
 * is the second stage. It uploads the push token, runs the daily account request and caches its
 * fields in MTOPrefs, then picks a forced password change, mobile verification or the normal
 * post-login step. changePwdCompleted and verifyMobileCompleted resume that choice when those
 * screens return.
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
import com.quasavo.mtestm.listenerinterface.WeiXinAuthListener;
import com.quasavo.mtestm.viewinterface.ILoginView;

import eu.inloop.viewmodel.AbstractViewModel;

import java.util.Date;

import org.apache.commons.lang3.StringUtils;

public class LoginViewModel extends AbstractViewModel<ILoginView> implements WeiXinAuthListener {
  /**
   * Seeded from the account's stored name in onCreate and replaced by setUserName; login() copies
   * it into the account before it authenticates.
   */
  String mUserName;
  /**
   * Held in memory only; onSaveInstanceState here adds nothing to the bundle, and login() passes
   * the password to the account call.
   */
  String mPassword;
  /**
   * Keeps login, facebookLogin and googleLogin from overlapping: it is set on the UI thread before
   * the task starts and cleared in onPostExecute, so a second tap while a request is running is
   * ignored. onWeiXinAuthSuccess neither reads nor sets it.
   */
  boolean mLogining;
  boolean mIsPasswordLogin;
  static final String TAG = "LoginViewModel";

  @Override
  public void onCreate(Bundle arguments, Bundle savedInstanceState) {
    super.onCreate(arguments, savedInstanceState);

    // Reset on every creation. Only a successful password login() sets it, and
    // callLoginPostProcess reads it to decide on a forced password change. Facebook, Google and
    // WeiXin logins clear it.
    mIsPasswordLogin = false;
    // Prefills from the current account; showView pushes it to the view once one is bound.
    mUserName = Globals.account().userName();

    // Registered here and removed in onDestroy, so WeiXin auth results reach this model for its
    // whole lifetime, even while no view is bound.
    MainListener.getInstance().registWeiXinAuthListener(this);
  }

  @Override
  public void onBindView(ILoginView view) {
    super.onBindView(view);

    // The held user name is pushed again each time a view attaches, because the view model
    // outlives the view.
    showView();
  }

  public void showView() {
    if (getView() == null)
      return;

    getView().showUserName(mUserName);
  }

  public void setUserName(String userName) {
    mUserName = userName;
  }

  public void setPassword(String password) {
    mPassword = password;
  }

  /**
   * Starts a password login unless a guarded login is already running. Both fields must be
   * non-empty; otherwise the task makes no call, sets the blank-field string and leaves ret at -1,
   * so onPostExecute shows that string as an alert.
   */
  public void login() {
    if (mLogining)
      return;

    mLogining = true;

    if (getView() != null)
      getView().startIndicatorWithMessage();

    new AsyncTask<Void, Void, Void>() {
      String errorMessage;
      // Starts at -1, so a blank name or password falls to the failure branch without any network
      // call.
      int ret = -1;

      @Override
      protected Void doInBackground(Void... voids) {
        Context context = MTestMApplication.sContext;

        errorMessage = "";

        if (!StringUtils.isEmpty(mUserName) && !StringUtils.isEmpty(mPassword)) {
          // On this build the account's host URL is switched before the login request is made.
          if (Globals.isMTestMCN()) {
            Globals.account().changeHostUrl("https://site-cn.example:8001");
          }

          MTOAccount account = Globals.account();

          account.setUserName(mUserName);

          // Company-user builds log in through companyUserLogin instead: a null or empty company
          // array maps to -1 and any non-empty array maps to 0.
          if (Globals.isMTestMEECN()) {
            MTOUserCompany[] userCompanys = account.companyUserLogin(mPassword);
            if (userCompanys == null || userCompanys.length == 0)
              ret = -1;
            else
              ret = 0;
          } else {
            MTOInteger loginResult = new MTOInteger();
            // The result comes back through the MTOInteger out-parameter, not the return value; 0
            // means success.
            account.login(mPassword, loginResult);
            ret = loginResult.value;
          }

          // The account's error is read only after a failed call, so the alert text belongs to
          // this attempt.
          if (ret != 0)
            errorMessage = account.getError().getLocalizedMessage();
        } else {
          errorMessage = context.getString(R.string.account_or_password_blank);
        }

        return null;
      }

      @Override
      protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);

        // Cleared before the view calls, so a new attempt can start even when no view is bound.
        mLogining = false;

        if (getView() != null)
          getView().stopIndicator();

        if (ret == 0) {
          // Marks the session as a password login, so callLoginPostProcess applies the
          // password-strength check.
          mIsPasswordLogin = true;

          if (getView() != null)
            getView().loginSuccess();
        } else {
          if (getView() != null)
            getView().alertMessage(errorMessage);
        }
      }
    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }

  /**
   * Runs after a successful login, on a worker thread, with no mLogining guard, so each call
   * starts its own task. The result in onPostExecute picks one of three next screens, or an alert
   * on failure.
   */
  public void callLoginPostProcess() {
    if (getView() != null)
      getView().startIndicatorWithMessage();

    new AsyncTask<Void, Void, Void>() {
      MTOError error = null;
      int ret = -1;

      @Override
      protected Void doInBackground(Void... voids) {
        Context context = MTestMApplication.sContext;

        // 上传推送设备令牌
        String deviceToken = MTOPrefs.getPushDeviceToken();
        // TextUtils.isEmpty covers null as well, so the token is uploaded only when one has been
        // stored.
        if (!TextUtils.isEmpty(deviceToken)) {
          Globals.account().updateNotificationDeviceToken(deviceToken);
        }

        // 每日请求: 付费状态等信息
        MTOInteger isPaid = new MTOInteger();
        // Each holder is an out-parameter filled by dailyRequest; their values are read only when
        // it returns 0.
        MTOInteger hadBeenPaid = new MTOInteger();
        MTOInteger individualVip = new MTOInteger();
        MTOLong vipExpired = new MTOLong();
        MTOInteger vipDaysLeft = new MTOInteger();
        MTOInteger payVipUserEnabled = new MTOInteger();
        MTOInteger payAlipayEnabled = new MTOInteger();
        MTOString policyUpdateVersion = new MTOString();
        MTOString policyUpdateNote = new MTOString();
        MTOInteger watchAdsPromoApiEnabled = new MTOInteger();
        MTOInteger unreadNoticeCount = new MTOInteger();
        MTOInteger totalBadges = new MTOInteger();

        // ret, the dailyRequest status, decides both whether the cache is written and which branch
        // onPostExecute takes.
        if ((ret = Globals.examManager().dailyRequest(isPaid, hadBeenPaid, individualVip, vipExpired, vipDaysLeft, payVipUserEnabled, payAlipayEnabled, policyUpdateVersion, policyUpdateNote, watchAdsPromoApiEnabled, unreadNoticeCount, totalBadges)) == 0) {
          // Stored in Unix seconds as now/1000 + 28800: a login at 1,000,000 s stores 1,028,800,
          // and MainViewModel.checkUserIsPaid skips its own request until then.
          MTOPrefs.setCheckUserIsPaidTime(new Date().getTime()/1000 + (3600*8));  // 8 小时后再验证
          // Integer flags from the server are stored as booleans, with any non-zero value meaning
          // true.
          MTOPrefs.setUserIsPaid(isPaid.value != 0);
          MTOPrefs.setUserHadBeenPaid(hadBeenPaid.value != 0);
          MTOPrefs.setUserIsIndividualVip(individualVip.value != 0);
          MTOPrefs.setUserVipExpired(vipExpired.value);
          MTOPrefs.setUserVipDaysLeft(vipDaysLeft.value);
          MTOPrefs.setPayVIPUserEnabled(payVipUserEnabled.value != 0);
          MTOPrefs.setPayAlipayEnabled(payAlipayEnabled.value != 0);
          MTOPrefs.setPolicyUpdateVersion(policyUpdateVersion.value);
          MTOPrefs.setPolicyUpdateNote(policyUpdateNote.value);
          MTOPrefs.setWatchAdPromoEnabled(watchAdsPromoApiEnabled.value != 0);
          MTOPrefs.setUnreadNoticeCount(unreadNoticeCount.value);
          MTOPrefs.setTotalBadges(totalBadges.value);

          // Synced only after a successful request, once the prefs have been written.
          Globals.account().sync();
        }

        // On failure the error comes from the exam manager, since dailyRequest was the failing
        // call.
        if (ret != 0)
          error = Globals.examManager().getError();

        return null;
      }

      @Override
      protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);

        if (getView() != null)
          getView().stopIndicator();

        // Posted whether or not the daily request succeeded.
        MainListener.getInstance().postLoginLogoutCallback();

        if (ret == 0) {
          // Cleared only on the success path.
          MTOPrefs.setTestProtected(false);

          if (getView() != null) {
            // The checks run in order: a weak password on a password login comes before an expired
            // mobile number, and changePwdCompleted checks the number after the change succeeds.
            if (mIsPasswordLogin && Globals.account().pwdStrength() < 2) {
              // 密码强度小于 2 时, 强制用户改密码. 条件, 密码登录, 并且 pwdStrength 小于 2
              getView().callChangePwdActivity();
            } else if (Globals.isMTestMCN() && Globals.account().mobileIsExpired()) {
              // 手机号过期校验流程
              getView().callVerifyMobileActivity();
            } else {
              // 登录后处理
              getView().callLoginPostProcessSuccess();
            }
          }
        } else {
          // A failure with no error object shows nothing beyond stopping the indicator.
          if (getView() != null && error != null)
            getView().alertMessage(error);
        }
      }
    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }

  // 手机号过期校验流程
  public void verifyMobileCompleted(boolean result) {
    // Both outcomes go on to callLoginPostProcessSuccess, so the result value does not change
    // where the user goes next.
    if (result) {
      if (getView() != null)
        getView().callLoginPostProcessSuccess();
    } else {
      if (getView() != null)
        getView().callLoginPostProcessSuccess();
    }
  }

  // 密码强度小于 2 时, 强制用户改密码. 条件, 密码登录, 并且 pwdStrength 小于 2
  public void changePwdCompleted(boolean result) {
    // On success this repeats the rest of callLoginPostProcess's choice: the mobile-expiry check
    // applies only when isMTestMCN is true.
    if (result) {
      if (Globals.isMTestMCN()) {
        if (getView() != null) {
          if (Globals.account().mobileIsExpired()) {
            // 手机号过期校验流程
            getView().callVerifyMobileActivity();
          } else {
            getView().callLoginPostProcessSuccess();
          }
        }
      } else {
        if (getView() != null)
          getView().callLoginPostProcessSuccess();
      }
    } else {
      // A failed or declined change logs the account out and pushes mUserName to the view again.
      Globals.account().logout();
      showView();
    }
  }

  /**
   * Same guard and indicator flow as login(), authenticating with the Facebook user id and access
   * token; on failure facebookLoginFail runs before the alert.
   */
  public void facebookLogin(String fbUserId, String fbAccessToken) {
    if (mLogining)
      return;

    mLogining = true;

    if (getView() != null)
      getView().startIndicatorWithMessage();

    new AsyncTask<Void, Void, Void>() {
      int ret = -1;
      String errorMessage = "";

      @Override
      protected Void doInBackground(Void... voids) {
        Context context = MTestMApplication.sContext;

        MTOAccount account = Globals.account();
        ret = account.facebookLogin(fbUserId, fbAccessToken);

        if (ret != 0)
          errorMessage = account.getError().getLocalizedMessage();

        return null;
      }

      @Override
      protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);

        if (getView() != null)
          getView().stopIndicator();

        if (ret == 0) {
          mIsPasswordLogin = false;

          if (getView() != null)
            getView().loginSuccess();
        } else {
          if (getView() != null) {
            getView().facebookLoginFail();
            getView().alertMessage(errorMessage);
          }
        }

        // Cleared after the view calls here, whereas login() clears it before them.
        mLogining = false;
      }
    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }

  /**
   * Same flow as facebookLogin but with a Google ID token; on failure googleLoginFail runs before
   * the alert.
   */
  public void googleLogin(String glIdToken) {
    if (mLogining)
      return;

    mLogining = true;

    if (getView() != null)
      getView().startIndicatorWithMessage();

    new AsyncTask<Void, Void, Void>() {
      int ret = -1;
      String errorMessage = "";

      @Override
      protected Void doInBackground(Void... voids) {
        Context context = MTestMApplication.sContext;

        MTOAccount account = Globals.account();
        ret = account.googleLogin(glIdToken);

        if (ret != 0)
          errorMessage = account.getError().getLocalizedMessage();

        return null;
      }

      @Override
      protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);

        if (getView() != null)
          getView().stopIndicator();

        if (ret == 0) {
          mIsPasswordLogin = false;

          if (getView() != null)
            getView().loginSuccess();
        } else {
          if (getView() != null) {
            getView().googleLoginFail();
            getView().alertMessage(errorMessage);
          }
        }

        mLogining = false;
      }
    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }

  /**
   * Called through MainListener with the WeiXin auth code. This route has no mLogining guard, so a
   * second callback starts a second task.
   */
  @Override
  public void onWeiXinAuthSuccess(String code) {
    if (getView() != null)
      getView().startIndicatorWithMessage();

    new AsyncTask<Void, Void, Void>() {
      int ret = -1;
      String errorMessage = "";
      int errorCode = 0;

      @Override
      protected Void doInBackground(Void... voids) {
        MTOInteger weixinResult = new MTOInteger();

        // As with password login, the status comes back through the MTOInteger out-parameter.
        Globals.account().weixinLogin(code, weixinResult);
        ret = weixinResult.value;

        if (ret != 0) {
          MTOError error = Globals.account().getError();
          // errorCode stays 0 when the account has no error object.
          if (error != null) {
            errorCode = error.getErrorCode();
            errorMessage = error.getLocalizedMessage();
          }
        }

        return null;
      }

      @Override
      protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);

        if (getView() != null)
          getView().stopIndicator();

        // Cleared on failure too, as an unlinked account goes on to sign in after linking.
        mIsPasswordLogin = false;

        if (ret == 0) {
          if (getView() != null)
            getView().loginSuccess();
        } else {
          if (getView() != null) {
            // errorCode 0 means a failure with no error object: after stopping the indicator it
            // returns with no alert.
            if (errorCode == 0)
              return;

            // This code passes the auth code on to the view instead of showing the error text.
            if (errorCode == 196) {
              // 微信未绑定错误
              getView().onWeixinNotLinked(code);
            } else {
              // 其他微信错误
              getView().alertMessage(errorMessage);
            }
          }
        }
      }
    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }

  /**
   * Uses the CN host when either isMTestMCN or isMTestMEECN is true and the other host otherwise,
   * then adds the page path, single_page=true and the current language code.
   */
  public String getTermsOfUseUrl() {
    String hostUrl;
    if (Globals.isMTestMCN() || Globals.isMTestMEECN())
      hostUrl = "https://site-cn.example";
    else
      hostUrl = "https://site-intl.example";

    return String.format("%s/termsuse?single_page=true&lang=%s", hostUrl, MTOError.getCurrentLanguage());
  }

  /**
   * Same host choice as getTermsOfUseUrl; only the page path differs.
   */
  public String getPrivacyPolicyUrl() {
    String hostUrl;
    if (Globals.isMTestMCN() || Globals.isMTestMEECN())
      hostUrl = "https://site-cn.example";
    else
      hostUrl = "https://site-intl.example";

    return String.format("%s/privacy?single_page=true&lang=%s", hostUrl, MTOError.getCurrentLanguage());
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();

    // Pairs with the registration in onCreate, so a destroyed model no longer gets WeiXin
    // callbacks.
    MainListener.getInstance().unRegistWeiXinAuthListener(this);
  }
}
