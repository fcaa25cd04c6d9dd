/*
 * Chooses the launch screen (a third-party splash ad through Globals.adPresentHelper, an in-house
 * ad described by examManager, or a plain branded screen) and then hands off to MainActivity.
 * afterOnCreate computes two flags from timestamps kept in MTOPrefs, a crash relaunch, free-ad
 * time and a recent return from background. The in-house ad wins when both qualify. Exits go
 * through enterMainActivity or enterAdsActivity, which forward the launch intent to MainActivity
 * and finish. The third-party path relies on the onAD callbacks, and on onResume after an ad
 * click. The in-house ad runs a countdown on a Handler, which closeMTestMAds and enterAdsActivity
 * cancel before navigating.
 */
package com.quasavo.mtestm.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.MainActivity;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.common.MTOError;
import com.quasavo.mtestm.common.MTOPrefs;
import com.quasavo.mtestm.common.MTOString;
import com.quasavo.mtestm.util.AdPresentHelper;
import com.quasavo.mtestm.util.LogUtil;
import com.quasavo.mtestm.viewinterface.ISplashView;
import com.quasavo.mtestm.viewmodel.SplashViewModel;

import java.util.Date;
import java.util.Locale;

public class SplashActivity extends BaseActivity<ISplashView, SplashViewModel>
        implements ISplashView {
    private ViewGroup container;
    private TextView skipView;
    ImageView mAdsImageView;
    /**
     * Set by onADClicked; once true, onADDismissed stops navigating and onResume opens
     * MainActivity when the user comes back from the ad page.
     */
    boolean ADIsClicked = false;
    /**
     * Read from the started_after_crash extra; when true it suppresses both kinds of ad.
     */
    private boolean mStartedAfterCrash;
    /**
     * Non-null only while the in-house countdown is running; it is cleared on cancel, so a second
     * cancel does nothing.
     */
    private Handler mDurationTimerHandler = null;

    private Runnable mDurationRunnable;
    /**
     * Seconds left on the in-house ad countdown shown in skipView.
     */
    private int mSkipCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        mStartedAfterCrash = false;
        if (extras != null &&
                extras.containsKey("started_after_crash")) {
            mStartedAfterCrash = extras.getBoolean("started_after_crash");
        }
        setModelView(this);
    }


    protected void afterOnCreate() {
        LogUtil.d("TAG", "SplashActivity afterOnCreate");

        boolean showSplashAd = false;
        AdPresentHelper adPresentHelper = Globals.adPresentHelper;

        // A null helper still reaches the throttle checks, so showSplashAd can become true; that
        // case is caught below, where presenting falls back to enterMainActivity.
        if (adPresentHelper == null || adPresentHelper.SplashAdEnabled()) {
            Date theDate = new Date(System.currentTimeMillis());
            if (!MTOPrefs.getUserIsPaid() ) {
                // Example: last third-party ad 45 s ago gives 45000/1000 = 45 < 60 and no ad; 90 s
                // ago gives 90 and the ad is allowed.
                if ((theDate.getTime() - MTOPrefs.getLastSplashAdTime()) / 1000 < 60) {
                    LogUtil.d("TAG", "SplashActivity 距离上次广告少于60秒");
                } else {
                    showSplashAd = true;
                }
                // A stored time of 0 means no ad was ever recorded; the huge elapsed time already
                // set the flag true, so this overrides it, stamps now and keeps the first launch
                // ad-free.
                if (MTOPrefs.getLastSplashAdTime() == 0) {
                    LogUtil.d("TAG", "SplashActivity 第一次不显示广告");
                    showSplashAd = false;
                    MTOPrefs.setLastSplashAdTime((new Date()).getTime());
                }
            }
        }

        MTOString imageUrl = new MTOString();
        MTOString adsId = new MTOString();
        MTOString mtestmAdsTitle = new MTOString();
        MTOString mtestmAdsUrl = new MTOString();
        MTOString mtestmAdsAppUrl = new MTOString();
        MTOString mtestmAdsAppPkgName = new MTOString();

        // The in-house ad counts only when the call returns 1 and the image URL it filled into
        // imageUrl is non-empty; the other MTOStrings are read later by the click handler.
        boolean mtestmAd = Globals.examManager().localHasAds(adsId, mtestmAdsTitle, imageUrl,
                mtestmAdsUrl, mtestmAdsAppUrl, mtestmAdsAppPkgName) ==
                1 && imageUrl.value.length() > 0;

        if (mtestmAd) {
            Date theDate = new Date(System.currentTimeMillis());

            long lastSplashAdTime = MTOPrefs.getLastMTestMSplashAdTime();
            // Example: shown 30 minutes ago gives 1800 < 3600 and suppresses it. A stored 0 fails
            // this test because the elapsed time is huge, so the next branch handles it: it stamps
            // now and skips, limiting this ad to once an hour and never on first launch.
            if ((theDate.getTime() - lastSplashAdTime) / 1000 < 3600) {
                mtestmAd = false;
            } else if (MTOPrefs.getLastMTestMSplashAdTime() == 0) {
                mtestmAd = false;
                MTOPrefs.setLastMTestMSplashAdTime((new Date()).getTime());
            }
        }

        if (mStartedAfterCrash) {
            showSplashAd = false;
            mtestmAd = false;
        }
        if (Globals.isFreeAdTime()) {
            showSplashAd = false;
            mtestmAd = false;
        }

        long timeEnterBackground = MTOPrefs.getLastEnterBackground();
        Date now = new Date();
        // Example: the app went to background 10 s ago, giving 10 < 15, so neither ad is shown; a
        // stored 0 means no background time was recorded and skips the check.
        if ((timeEnterBackground > 0) &&
            ((now.getTime() - timeEnterBackground) / 1000L < 15)) {
              LogUtil.d("TAG", "SplashActivity 后台返回前台少于20秒");
                showSplashAd = false;
                mtestmAd = false;
        }

        if (mtestmAd) {
            showSplashAd = false;
            // Showing the in-house ad also restarts the third-party 60-second throttle.
            MTOPrefs.setLastSplashAdTime((new Date()).getTime());
        }

        if (showSplashAd) {
            LogUtil.d("TAG", "SplashActivity show SplashAd");
            MTOPrefs.setLastSplashAdTime((new Date()).getTime());
            // The layout is chosen by the edition flags; when neither flag is set, the English
            // layout is used.
            if (Globals.isMTestMCN()) {
                setContentView(R.layout.activity_splash_ad);
            } else if (Globals.isMTestMEECN()) {
                setContentView(R.layout.activity_splash_ad_ee);
            } else {
                setContentView(R.layout.activity_splash_en);
            }
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            container = (ViewGroup) this.findViewById(R.id.splash_container);
            skipView = (TextView) findViewById(R.id.skip_view);
            if (adPresentHelper != null) {
                // Passing this as the listener makes the helper drive navigation through
                // onADDismissed, onADFailed and onADClicked.
                adPresentHelper.PresentSplashAd(this, 0,
                        container, skipView, this);
            } else {
                enterMainActivity();
            }
        } else if (mtestmAd) {
            LogUtil.d("TAG", "show MTestMAd");
            MTOPrefs.setLastMTestMSplashAdTime((new Date()).getTime());
            setContentView(R.layout.activity_mtestm_splashad);
            mAdsImageView = this.findViewById(R.id.splash_imageview);
            mAdsImageView.setVisibility(View.INVISIBLE);
            skipView = (TextView) findViewById(R.id.skip_view);
            mAdsImageView.setVisibility(View.VISIBLE);
            // The image loads asynchronously; the skip button and countdown work whether or not it
            // has appeared.
            ImageLoader.getInstance().displayImage(imageUrl.value, mAdsImageView);
            mAdsImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Reports the ad id with true on a tap; skip and countdown expiry report it
                    // with false.
                    Globals.examManager().localPlayAds(
                            adsId.value, true);
                    // A tap with no web link is reported but leaves the splash up, and the
                    // countdown keeps running.
                    if (mtestmAdsUrl != null &&
                            mtestmAdsUrl.value != null &&
                            mtestmAdsUrl.value.length() > 0) {
                        enterAdsActivity(mtestmAdsTitle.value,
                                mtestmAdsUrl.value,
                                mtestmAdsAppUrl.value,
                                mtestmAdsAppPkgName.value);
                    }
                }
            });

            skipView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Globals.examManager().localPlayAds(
                            adsId.value, false);
                    closeMTestMAds();
                }
            });

            // Trace: the first run is posted at once and turns 6 into 5, showing 5; each second it
            // drops by one, and the run one second after showing 1 reaches 0 and closes, so the ad
            // stays about five seconds.
            mSkipCount = 6;
            mDurationTimerHandler = new Handler();
            mDurationRunnable = new Runnable() {
                @Override
                public void run() {
                    --mSkipCount;
                    if (mSkipCount == 0) {
                        Globals.examManager().localPlayAds(
                                adsId.value, false);
                        closeMTestMAds();
                        return;
                    }
                    String key = getString(R.string.click_to_skip_seconds);
                    String skipString = String.format(Locale.US, key, mSkipCount);
                    skipView.setText(skipString);
                    // Reposts itself, so it stops only when the count reaches zero or
                    // removeCallbacks cancels it.
                    mDurationTimerHandler.postDelayed(this, 1000);
                }
            };
            mDurationTimerHandler.postDelayed(mDurationRunnable, 0);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            if (Globals.isMTestMCN()) {
                setContentView(R.layout.activity_splash_cn);
            } else if (Globals.isMTestMEECN()) {
                setContentView(R.layout.activity_splash_cn_ee);
            } else {
                setContentView(R.layout.activity_splash_en);
            }
            // The plain splash waits one second on a pool thread; onPostExecute runs on the main
            // thread, where enterMainActivity is called.
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    enterMainActivity();
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Reuses the launching intent when its action is set and is not MAIN, such as a link opened
     * from outside, so its action, data and extras reach MainActivity. Otherwise it builds a fresh
     * intent that carries only the data URI. The splash then finishes, so it leaves the back
     * stack.
     */
    public void enterMainActivity() {
        Intent intent = getIntent();
        Uri uri = intent.getData();

        if ((intent != null) &&
                (intent.getAction() != null) &&
                        !intent.getAction().equals(Intent.ACTION_MAIN)) {
            LogUtil.d("SplashActivity", "不需要实例化intent");
        } else {
            LogUtil.d("SplashActivity", "需要实例化intent");
            intent = new Intent();
            if (uri != null) {
                LogUtil.d("SplashActivity", "需要调用intent.setData");
                intent.setData(uri);
            }
        }

        if (uri != null) {
            LogUtil.d("SplashActivity", "uri=" + uri.toString());
        }

        intent.setClass(this, MainActivity.class);
        startActivity(intent);

        // Fullscreen is cleared before finish so it does not linger during the transition.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        finish();
    }

    @Override
    public Class<SplashViewModel> getViewModelClass() {
        return SplashViewModel.class;
    }

    @Override
    public void enterAdsActivity(String title, String httpLink, String appLink,
                                 String appPkgName) {
        // Cancels the countdown first so it cannot later fire closeMTestMAds and launch
        // MainActivity a second time.
        if (mDurationTimerHandler != null) {
            mDurationTimerHandler.removeCallbacks(mDurationRunnable);
            mDurationTimerHandler = null;
        }
        // Links with this custom scheme are opened directly with ACTION_VIEW and skip MainActivity
        // entirely.
        if (httpLink.startsWith("motibang:")) {
            Intent intent = new Intent();
            intent.setData(Uri.parse(httpLink));
            intent.setAction(Intent.ACTION_VIEW);
            startActivity(intent);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            finish();
            return;
        }

        // Same intent reuse rule as enterMainActivity; MainActivity starts first so the ad screen
        // stacks on top of it.
        Intent intent = getIntent();
        if ((null == intent) || (intent.getAction() == null) ||
                intent.getAction().equals(Intent.ACTION_MAIN)) {
            intent = new Intent();
        }
        intent.setClass(this, MainActivity.class);
        startActivity(intent);

        LogUtil.d("TAG", "SplashActivity httplink=" + httpLink);
        LogUtil.d("TAG", "SplashActivity applink=" + appLink);
        LogUtil.d("TAG", "SplashActivity appPkgName=" + appPkgName);

        // Opens the app link only when one is given and its package is installed; otherwise the
        // web link opens in WebViewForAnyURLActivity. appLink must be non-null.
        if (appLink.length() > 0 &&
                Globals.hasInstalledApp(this, appPkgName)) {
            LogUtil.d("TAG", "SplashActivity 跳转App PkgName=" + appPkgName);
            startActivity(new Intent("android.intent.action.VIEW", Uri.parse(appLink)));
        } else {
            Intent webIntent = new Intent();
            webIntent.setClass(this, WebViewForAnyURLActivity.class);
            webIntent.putExtra("ARG_SOURCE", httpLink); // Url
            webIntent.putExtra("ARG_TITLE", title);
            startActivity(webIntent);
        }
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        finish();
    }

    @Override
    public void closeMTestMAds() {
        if (mDurationTimerHandler != null) {
            mDurationTimerHandler.removeCallbacks(mDurationRunnable);
            mDurationTimerHandler = null;
        }
        enterMainActivity();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consumes back and home key events so the splash cannot be left before it navigates by
        // itself.
        if (keyCode == KeyEvent.KEYCODE_BACK
                || keyCode == KeyEvent.KEYCODE_HOME) {
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onADDismissed() {
        // Skipped after a click so MainActivity is not started twice; onResume handles that case
        // when the user returns.
        if (!ADIsClicked) {
            enterMainActivity();
        }
    }

    /**
     * 广告失败调用
     */
    @Override
    public void onADFailed() {
        enterMainActivity();
    }

    /**
     * 广告点击后调用
     */
    @Override
    public void onADClicked() {
        ADIsClicked = true;
    }

    /**
     * 重写Activity的onResume()方法
     */
    @Override
    public void onResume() {
        super.onResume();
        // 从广告页面返回需要启动MainActivity, 在此判断flag
        if (ADIsClicked) {
            enterMainActivity();
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the third-party splash ad held by the shared helper.
        if (Globals.adPresentHelper != null) {
            Globals.adPresentHelper.destroySplashAd();
        }
    }

    /**
     * Picks the global base address when neither CN edition flag is set, otherwise the CN one, and
     * appends the termsuse path with single_page=true and the current language code.
     */
    private String getTermsOfUseUrl() {
        String curl = MTOError.getCurrentLanguage();
        String url = null;

        String urlBase;
        if (!Globals.isMTestMCN() && !Globals.isMTestMEECN()) {
            urlBase = "https://app-global.example";
        } else {
            urlBase = "https://app-cn.example";
        }
        url = String.format("%s/termsuse?single_page=true&lang=%s",
                urlBase, curl);

        return url;
    }

    /**
     * Same base address choice as getTermsOfUseUrl, with the privacy path.
     */
    private String getPrivacyPolicyUrl() {
        String curl = MTOError.getCurrentLanguage();
        String url = null;

        String urlBase;
        if (!Globals.isMTestMCN() && !Globals.isMTestMEECN()) {
            urlBase = "https://app-global.example";
        } else {
            urlBase = "https://app-cn.example";
        }
        url = String.format("%s/privacy?single_page=true&lang=%s",
                urlBase, curl);

        return url;
    }

    /**
     * Clickable text span drawn light blue without underline. A click with the key terms_of_use or
     * privacy_policy opens WebViewActivity on the matching page; any other key does nothing.
     */
    private class TextViewURLSpan extends ClickableSpan {
        private String clickString;
        public TextViewURLSpan(String string) {
            this.clickString = string;
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setColor(getResources().getColor(R.color.light_blue));
            ds.setUnderlineText(false);
        }

        @Override
        public void onClick(View widget) {
            if (clickString.equals("terms_of_use")) {
                Intent intent = new Intent();
                intent.setClass(SplashActivity.this, WebViewActivity.class);
                intent.putExtra("ARG_SOURCE",
                        getTermsOfUseUrl());
                intent.putExtra("ARG_TITLE",
                        getString(R.string.terms_of_use));
                startActivity(intent);
            } else if (clickString.equals("privacy_policy")) {
                Intent intent = new Intent();
                intent.setClass(SplashActivity.this, WebViewActivity.class);
                intent.putExtra("ARG_SOURCE",
                        getPrivacyPolicyUrl());
                intent.putExtra("ARG_TITLE", getString(R.string.privacy_policy));
                startActivity(intent);
            }
        }
    }
}
