/*
 * Provides the generic base activity that the app's screens extend. It binds a view model through
 * ViewModelHelper, forwards onCreate, onStart, onSaveInstanceState, onStop and onDestroy to it,
 * and applies the stored theme mode and system bar colors before subclasses build their UI.
 * Subclasses call its helpers directly: custom action-bar setup, wait and progress dialogs, alert
 * dialogs that send server errors to login, store, verification or purchase screens, two
 * independent load-more footers for list views, runtime permission requests with a per-permission
 * attempt limit, and routing to exam detail screens. When the app returns from the background,
 * onStart schedules onFromBackToFront, which may lay a full-screen splash ad over the window
 * through the WindowManager and remove it again later.
 */
package com.quasavo.mtestm.activity;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.MTestMApplication;
import com.quasavo.mtestm.MainListener;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.activity.customtest.CustomTestDetailActivity;
import com.quasavo.mtestm.activity.levelexam.LELocalExamDetailActivity;
import com.quasavo.mtestm.common.MTOError;
import com.quasavo.mtestm.common.MTOExam;
import com.quasavo.mtestm.common.MTOGroupHomework;
import com.quasavo.mtestm.common.MTOPrefs;
import com.quasavo.mtestm.common.MTOString;
import com.quasavo.mtestm.listenerinterface.RewardAdListener;
import com.quasavo.mtestm.listenerinterface.SplashAdListener;
import com.quasavo.mtestm.util.LogUtil;
import com.quasavo.mtestm.util.SystemBarTintManager;
import com.quasavo.mtestm.view.AVLoadingDialog;

import eu.inloop.viewmodel.AbstractViewModel;
import eu.inloop.viewmodel.IView;
import eu.inloop.viewmodel.ViewModelHelper;
import eu.inloop.viewmodel.base.ViewModelBaseEmptyActivity;

import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.lang3.ArrayUtils;

public abstract class BaseActivity<I extends IView, A extends AbstractViewModel<I>> extends ViewModelBaseEmptyActivity
        implements IView, SplashAdListener {

    /**
     * Callback for refreshUserInfo. It receives null when the refresh returned 0, and otherwise
     * the error read from the exam manager.
     */
    public interface OnRefreshUserInfoListener {
        void onRefreshUserInfoReturned(MTOError mtoError);
    }

    /**
     * Callback for requestPermission. true means the permission is granted; false covers a denial,
     * a declined explanation dialog or an exhausted attempt limit.
     */
    public interface RequestPermissionCallBack {
        void requestPermissionCompleted(boolean bSuccess);
    }

    /**
     * Owns the view-model lifecycle. The lifecycle overrides below forward to it, so the view
     * model only sees the events this class relays.
     */
    private final ViewModelHelper<I, A> mViewModeHelper = new ViewModelHelper<>();

    /**
     * Resource ids inside the custom action-bar layout. createNavigationBar saves them and
     * setTitle and the bar-button helpers read them; they stay 0 until that call.
     */
    private int mTitleViewResourceId;
    private int mLeftBarButtonResourceId;
    private int mRightBarButtonResourceId;

    /**
     * mWaitDialog is the horizontal progress dialog from startProgressWithMessage, and
     * mWaitDialog2 is the spinner from startIndicatorWithMessage. Each is set back to null when
     * stopIndicator or cancelIndicator dismisses it.
     */
    private ProgressDialog mWaitDialog = null;
    private AVLoadingDialog mWaitDialog2 = null;

    /**
     * State for the first load-more footer, built by loadMoreInit. mLoadMoreFinished is false
     * while a scroll-triggered load is running, and mLoadMoreNoMoreData blocks further
     * scroll-triggered loads.
     */
    private View mLoadMoreFooterView = null;
    private TextView mLoadMoreTextview = null;
    private ProgressBar mLoadMoreProgress = null;
    private boolean mLoadMoreFinished;
    private boolean mLoadMoreNoMoreData;

    /**
     * The same state for a second, independent footer driven by the loadMoreInit2 family, so one
     * screen can page two lists.
     */
    private View mLoadMoreFooterView2 = null;
    private TextView mLoadMoreTextview2 = null;
    private ProgressBar mLoadMoreProgress2 = null;
    private boolean mLoadMoreFinished2;
    private boolean mLoadMoreNoMoreData2;

    /**
     * True between onResume and onPause; onCreate starts it at false.
     */
    public boolean mIsVisible;

    /**
     * The full-screen splash overlay currently added to the WindowManager, or null.
     * onFromBackToFront replaces it and clearAdView removes it.
     */
    private View mAdView;

    ImageView mAdsImageView;
    boolean ADIsClicked = false;
    private TextView skipView;
    /**
     * Seconds left on the house-ad countdown; mDurationRunnable decrements it once per tick.
     */
    private int mSkipCount;
    /**
     * Posts the countdown ticks on the main thread. It is set to null when the countdown stops, so
     * the stop code in enterAdsActivity and closeMTestMAds runs at most once.
     */
    private Handler mDurationTimerHandler = null;
    private Runnable mDurationRunnable;

    /**
     * A subclass that sets this before super.onCreate runs, for example in a field initializer,
     * skips view-model creation in onCreate. Setting it later has no effect on that call.
     */
    protected boolean mDontCallViewModeHelperOnCreate = false;

    /**
     * Applies the saved theme mode before anything reads theme attributes, because getAttrColor
     * resolves colors from getTheme(). SplashActivity keeps whatever theme it already has. Then
     * the view model is created and the status and navigation bars are colored.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.d("BaseActivity TAG", "onCreate");

        mIsVisible = false;
        mAdView = null;

        // 启动页不应用主题模式
        if (!(this instanceof SplashActivity)) {
            // 检测是否开启夜间模式
            String themeMode = MTOPrefs.getThemeMode();
            // Only the exact values "night" and "eyecare" switch themes; any other stored mode
            // leaves the current theme in place.
            if (0 == themeMode.compareTo("night"))
                setTheme(R.style.AppThemeNight);
            if (0 == themeMode.compareTo("eyecare"))
                setTheme(R.style.AppThemeEyeCare);
        }

        // getViewModelClass is abstract, so a subclass must be able to return its view model class
        // here, before the rest of its own onCreate body has run. The intent extras go to the
        // helper with it.
        if (!mDontCallViewModeHelperOnCreate) {
            mViewModeHelper.onCreate(this, savedInstanceState,
                    getViewModelClass(), getIntent().getExtras());
        }


        // The tint manager and window.setStatusBarColor both use navigation_background_color
        // resolved from the theme chosen above, so the status bar follows the night, eye-care or
        // default theme.
        SystemBarTintManager tintManager = new SystemBarTintManager(this);
        tintManager.setStatusBarTintEnabled(true);
        tintManager.setStatusBarTintColor(getAttrColor(R.attr.navigation_background_color));

        // 设置导航栏
        Window window = this.getWindow();
        window.setStatusBarColor(getAttrColor(R.attr.navigation_background_color));

        View view = window.getDecorView();
        WindowInsetsControllerCompat windowInsetsController =
                WindowCompat.getInsetsController(window, view);

        // The stored mode is read again here. Night turns off light navigation-bar icons, while
        // eye-care and the default keep them on. The bar color uses the same attribute in every
        // branch and differs only through the active theme.
        String themeMode = MTOPrefs.getThemeMode();
        if (0 == themeMode.compareTo("night")) {
            windowInsetsController.setAppearanceLightNavigationBars(false);
            window.setNavigationBarColor(getAttrColor(R.attr.bottom_navigation_bg_color));
        } else if (0 == themeMode.compareTo("eyecare")) {
            windowInsetsController.setAppearanceLightNavigationBars(true);
            window.setNavigationBarColor(getAttrColor(R.attr.bottom_navigation_bg_color));
        } else {
            windowInsetsController.setAppearanceLightNavigationBars(true);
            window.setNavigationBarColor(getAttrColor(R.attr.bottom_navigation_bg_color));
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        LogUtil.d("BaseActivity TAG", "onResume");
        // onPause sets this back to false.
        mIsVisible = true;

    }

    @Override
    protected void onPause() {
        super.onPause();
        LogUtil.d("BaseActivity TAG", "onPause");
        mIsVisible = false;
    }

    /**
     * Lets content draw under a transparent status bar. Unlike setTranslucentStatus, it does not
     * add FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS, so the color change needs that flag to be set
     * already.
     */
    public void setTranslucentStatusBar() {
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        getWindow().setStatusBarColor(Color.TRANSPARENT);
    }

    /**
     * Resolves one color attribute against the current theme. With attrs = {colorAttr},
     * ArrayUtils.indexOf returns 0, so index 0 is read. An attribute the theme does not define
     * gives the default 0, which is fully transparent black.
     */
    public int getAttrColor(int colorAttr) {

        // 定义TypedArray并传入要引用的属性的统一定义的数组,
        int[] attrs = {colorAttr};

        // 使用TypedArray来读取主题属性
        TypedArray typedArray = getTheme().obtainStyledAttributes(attrs);

        // 通过属性数组的indexof，获取到当前索引，再使用索引获取到当前color值
        int color = typedArray.getColor(ArrayUtils.indexOf(attrs, colorAttr), 0);

        // The TypedArray is recycled only after the color has been copied into a local, since its
        // values are not valid after recycling.
        typedArray.recycle();

        return color;
    }

    /**
     * Performs the same lookup as getAttrColor but returns the referenced resource id, or 0 when
     * the attribute is unset. The dialog helpers use it to wrap their dialogs in the theme's
     * DialogTheme style.
     */
    public int getAttrResourceId(int resAttr) {
        // 定义TypedArray并传入要引用的属性的统一定义的数组,
        int[] attrs = {resAttr};

        // 使用TypedArray来读取主题属性
        TypedArray typedArray = getTheme().obtainStyledAttributes(attrs);

        // 通过属性数组的indexof，获取到当前索引，再使用索引获取到当前资源ID
        int resourceId = typedArray.getResourceId(ArrayUtils.indexOf(attrs, resAttr), 0);
        typedArray.recycle();
        return resourceId;
    }

    /**
     * Tells the view-model helper which AbstractViewModel subclass to create or reattach in
     * onCreate.
     */
    public abstract Class<A> getViewModelClass();

    /**
     * Binds the subclass's view to the view model, so it belongs after onCreate has created the
     * model.
     */
    public void setModelView(I view) {
        mViewModeHelper.setView(view);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The helper writes its state into outState before the superclass call, so that state is
        // part of the bundle returned on recreation.
        mViewModeHelper.onSaveInstanceState(outState);
        LogUtil.d("BaseActivity TAG", "onSaveInstanceState");
        super.onSaveInstanceState(outState);
    }

    /**
     * Forwards onStart to the view model first. Then, only when the application state marks a
     * return from background to foreground, it re-runs SDK initialization and schedules
     * onFromBackToFront.
     */
    @Override
    public void onStart() {
        super.onStart();
        LogUtil.d("BaseActivity TAG", "onStart");
        mViewModeHelper.onStart();

        if (MTestMApplication.sAppState == MTestMApplication.STATE_BACK_TO_FRONT) {
            // A null sdkInitHelper skips the whole foreground-return path, including any splash
            // ad, but the view model has already received onStart.
            if (Globals.sdkInitHelper == null) {
                LogUtil.d("TAG", "BaseActivity onStart 还没有同意隐私条款");
                return;
            }
            Globals.sdkInitHelper.sdkInit(MTestMApplication.sContext);
            (new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... voids) {
                    // Globals.examManager() is called on a pool thread and its result is
                    // discarded. onFromBackToFront, which calls it again, runs only after this has
                    // finished.
                    Globals.examManager();
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    super.onPostExecute(result);

                    // onPostExecute runs on the main thread, which onFromBackToFront needs because
                    // it adds views through the WindowManager.
                    onFromBackToFront();
                }
            }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        LogUtil.d("BaseActivity TAG", "onStop");
        mViewModeHelper.onStop();

    }

    @Override
    public void onDestroy() {
        LogUtil.d("BaseActivity TAG", "onDestroy");
        mViewModeHelper.onDestroy(this);
        // stopIndicator runs before super.onDestroy, dismissing any wait or progress dialog still
        // open on this window.
        stopIndicator();

        super.onDestroy();
    }

    public A getViewModel() {
        return mViewModeHelper.getViewModel();
    }

    /**
     * Replaces the action bar content with layoutResId and sets title into titleViewResourceId
     * when that view exists. getSupportActionBar is used without a check, so the activity theme
     * must provide an action bar.
     */
    public void createNavigationBar(int layoutResId,
                                    int titleViewResourceId,
                                    int leftBarButtonResourceId,
                                    int rightBarButtonResourceId,
                                    String title) {
        ActionBar actionbar = getSupportActionBar();
        actionbar.setElevation(0);
        actionbar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionbar.setCustomView(layoutResId);

        TextView titleView = (TextView) actionbar.getCustomView().findViewById(titleViewResourceId);
        if (titleView != null)
            titleView.setText(title);

        // These ids are saved for setTitle and the bar-button helpers, which therefore must run
        // after this call.
        mTitleViewResourceId = titleViewResourceId;
        mLeftBarButtonResourceId = leftBarButtonResourceId;
        mRightBarButtonResourceId = rightBarButtonResourceId;

        // The custom view sits directly in a Toolbar. Zeroing the Toolbar's content insets and
        // padding lets the layout span the full bar width.
        Toolbar parent = (Toolbar) actionbar.getCustomView().getParent();
        parent.setContentInsetsAbsolute(0, 0);
        parent.setPadding(0, 0, 0, 0);
    }

    /**
     * Needs createNavigationBar to have run first; a title id that is not found in the bar is
     * ignored.
     */
    public void setTitle(String title) {
        TextView titleView = (TextView) getSupportActionBar().getCustomView().findViewById(mTitleViewResourceId);
        if (titleView != null)
            titleView.setText(title);
    }

    /**
     * Makes the left button visible and attaches the listener. An id that is not present in the
     * bar is ignored.
     */
    public void setNavigationLeftBarButton(View.OnClickListener clickListener) {
        View leftBarButton = (View) getSupportActionBar().getCustomView().findViewById(mLeftBarButtonResourceId);
        if (leftBarButton != null) {
            leftBarButton.setVisibility(View.VISIBLE);
            leftBarButton.setOnClickListener(clickListener);
        }
    }

    /**
     * INVISIBLE rather than GONE keeps the button's space in the bar layout.
     */
    public void invisibleNavigationLeftBarButton() {
        View leftBarButton = (View) getSupportActionBar().getCustomView().findViewById(mLeftBarButtonResourceId);
        if (leftBarButton != null) {
            leftBarButton.setVisibility(View.INVISIBLE);
        }
    }

    public void setNavigationRightBarButton(View.OnClickListener clickListener) {
        View rightBarButton = (View) getSupportActionBar().getCustomView().findViewById(mRightBarButtonResourceId);
        if (rightBarButton != null) {
            rightBarButton.setVisibility(View.VISIBLE);
            rightBarButton.setOnClickListener(clickListener);
        }
    }

    /**
     * Unlike the other bar helpers, these return the raw lookup, which may be null.
     */
    public View getNavigationRightBar() {
        return getSupportActionBar().getCustomView().findViewById(mRightBarButtonResourceId);
    }

    public View getNavigationLeftBar() {
        return getSupportActionBar().getCustomView().findViewById(mLeftBarButtonResourceId);
    }

    public void invisibleNavigationRightBarButton() {
        View rightBarButton = (View) getSupportActionBar().getCustomView().findViewById(mRightBarButtonResourceId);
        if (rightBarButton != null) {
            rightBarButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Installs a bar layout and strips the Toolbar insets, but stores no ids. The bar-button
     * helpers therefore still use whatever ids createNavigationBar last saved.
     */
    public void createCustomNavigationBar(int layoutResId) {
        ActionBar actionbar = getSupportActionBar();
        actionbar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionbar.setCustomView(layoutResId);

        Toolbar parent = (Toolbar) actionbar.getCustomView().getParent();
        parent.setContentInsetsAbsolute(0, 0);
        parent.setPadding(0, 0, 0, 0);
    }

    /**
     * Removes the bar shadow when an action bar exists and returns the bar, which may be null.
     */
    public ActionBar actionBar() {
        ActionBar actionbar = getSupportActionBar();
        if (actionbar != null)
            actionbar.setElevation(0);

        return actionbar;
    }

    /**
     * Shows a modal spinner that neither back presses nor outside taps can dismiss. It stays until
     * stopIndicator or cancelIndicator runs.
     */
    public final void startIndicatorWithMessage(String message) {
        mWaitDialog2 = AVLoadingDialog.createProgrssDialog(this);
        mWaitDialog2.setMessage(message);
        mWaitDialog2.setCanceledOnTouchOutside(false);
        mWaitDialog2.setCancelable(false);
        mWaitDialog2.show();
    }

    public final void startIndicatorWithMessage() {
        startIndicatorWithMessage(getString(R.string.processing));
    }

    /**
     * Dismisses both kinds of dialog and clears the fields, so a second call does nothing.
     * stopIndicator does the same.
     */
    public final void cancelIndicator() {
        if (mWaitDialog != null) {
            mWaitDialog.dismiss();
            mWaitDialog = null;
        }

        if (mWaitDialog2 != null) {
            mWaitDialog2.dismiss();
            mWaitDialog2 = null;
        }
    }

    public final void stopIndicator() {
        if (mWaitDialog != null) {
            mWaitDialog.dismiss();
            mWaitDialog = null;
        }

        if (mWaitDialog2 != null) {
            mWaitDialog2.dismiss();
            mWaitDialog2 = null;
        }
    }

    /**
     * Shows a horizontal progress dialog in the theme's DialogTheme. The max and progress values
     * are set later through setProgressWithMax and setProgressWithProgress.
     */
    public final void startProgressWithMessage(String message) {
        mWaitDialog = new ProgressDialog(new ContextThemeWrapper(this, getAttrResourceId(R.attr.DialogTheme)));
        mWaitDialog.setCancelable(false);
        mWaitDialog.setCanceledOnTouchOutside(false);
        mWaitDialog.setMessage(message);
        mWaitDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // A null number format hides the progress/max count text and leaves the bar and
        // percentage.
        mWaitDialog.setProgressNumberFormat(null);
        mWaitDialog.show();
    }

    /**
     * Clicking the cancel button dismisses the dialog and calls cancelListener, but mWaitDialog
     * keeps its reference until stopIndicator or cancelIndicator clears it.
     */
    public final void startProgressWithMessage(String message, DialogInterface.OnClickListener cancelListener) {
        mWaitDialog = new ProgressDialog(new ContextThemeWrapper(this, getAttrResourceId(R.attr.DialogTheme)));
        mWaitDialog.setCancelable(false);
        mWaitDialog.setCanceledOnTouchOutside(false);
        mWaitDialog.setMessage(message);
        mWaitDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mWaitDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, getString(R.string.cancel), cancelListener);
        mWaitDialog.setProgressNumberFormat(null);
        mWaitDialog.show();
    }


    /**
     * Ignored when no progress dialog is open or when max is 0 or negative.
     */
    public final void setProgressWithMax(int max) {
        if (mWaitDialog == null) return;

        if (max > 0)
            mWaitDialog.setMax(max);
    }

    /**
     * Only positive values are applied, so a progress of 0 never moves the bar back.
     */
    public final void setProgressWithProgress(int progress) {
        if (mWaitDialog == null) return;

        if (progress > 0)
            mWaitDialog.setProgress(progress);
    }



    /**
     * Shows a one-button message dialog whose OK button only closes it. Nothing is shown once the
     * activity is finishing.
     */
    public void alertMessage(String message) {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        };

        if (isFinishing())
            return;

        AlertDialog dlg = new AlertDialog.Builder(new ContextThemeWrapper(this, getAttrResourceId(R.attr.DialogTheme))).create();
        dlg.setMessage(message);
        dlg.setButton(DialogInterface.BUTTON_POSITIVE, this.getString(R.string.Ok), listener);
        dlg.show();
    }

    /**
     * The same dialog, with the caller's listener on the OK button.
     */
    public void alertMessage(String message, DialogInterface.OnClickListener listener) {
        if (isFinishing())
            return;

        AlertDialog dlg = new AlertDialog.Builder(new ContextThemeWrapper(this, getAttrResourceId(R.attr.DialogTheme))).create();
        dlg.setMessage(message);
        dlg.setButton(DialogInterface.BUTTON_POSITIVE, this.getString(R.string.Ok), listener);
        dlg.show();
    }

    /**
     * Login prompt. The positive button opens LoginActivity and the negative button only closes
     * the dialog.
     */
    public void alertNotLoginMessage() {
        AlertDialog dlg = new AlertDialog.Builder(new ContextThemeWrapper(this, getAttrResourceId(R.attr.DialogTheme))).create();
        dlg.setMessage(this.getString(R.string.account_not_login));
        dlg.setButton(DialogInterface.BUTTON_POSITIVE, this.getString(R.string.login), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Intent intent = new Intent();
                intent.setClass(MTestMApplication.sContext, LoginActivity.class);
                startActivity(intent);
            }
        });

        dlg.setButton(DialogInterface.BUTTON_NEGATIVE, this.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });
        dlg.show();
    }

    public void alertUpgradeAppMessage() {
        AlertDialog dlg = new AlertDialog.Builder(new ContextThemeWrapper(this, getAttrResourceId(R.attr.DialogTheme))).create();
        dlg.setMessage(this.getString(R.string.app_need_update));
        dlg.setButton(DialogInterface.BUTTON_POSITIVE, this.getString(R.string.download), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                String appPackageName = getPackageName();
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName));
                    startActivity(intent);
                } catch (ActivityNotFoundException anfe) {
                    toastMessage(getString(R.string.not_found_app_market));
                }
            }
        });

        dlg.setButton(DialogInterface.BUTTON_NEGATIVE, this.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });
        dlg.show();
    }


    /**
     * Explains ID verification and offers to open UserIDVerifyActivity.
     */
    public void alertIDVerifyMessage() {
        AlertDialog dlg = new AlertDialog.Builder(new ContextThemeWrapper(this, getAttrResourceId(R.attr.DialogTheme))).create();
        dlg.setMessage(this.getString(R.string.id_verify_explanation));
        dlg.setButton(DialogInterface.BUTTON_POSITIVE, this.getString(R.string.button_id_verify), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Intent intent = new Intent();
                intent.setClass(BaseActivity.this, UserIDVerifyActivity.class);
                startActivity(intent);
            }
        });

        dlg.setButton(DialogInterface.BUTTON_NEGATIVE, this.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });
        dlg.show();
    }

    /**
     * Mobile-verification prompt; the button opens ChangeMobileActivity with isLink set to 0.
     */
    public void alertMobileVerifyMessage() {
        AlertDialog dlg = new AlertDialog.Builder(new ContextThemeWrapper(this, getAttrResourceId(R.attr.DialogTheme))).create();
        dlg.setMessage(this.getString(R.string.mobile_verify_explanation));
        dlg.setButton(DialogInterface.BUTTON_POSITIVE, this.getString(R.string.button_mobile_verify), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Intent intent = new Intent(BaseActivity.this, ChangeMobileActivity.class);
                intent.putExtra("isLink", 0);
                startActivity(intent);
            }
        });

        dlg.setButton(DialogInterface.BUTTON_NEGATIVE, this.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });
        dlg.show();
    }

    /**
     * Prompt to re-verify an expired mobile number; the button opens VerifyMobileActivity.
     */
    public void alertMobileExpiredMessage() {
        AlertDialog dlg = new AlertDialog.Builder(new ContextThemeWrapper(this, getAttrResourceId(R.attr.DialogTheme))).create();
        dlg.setMessage(this.getString(R.string.mobile_expired_explanation));
        dlg.setButton(DialogInterface.BUTTON_POSITIVE, this.getString(R.string.button_reverify_mobile), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Intent intent = new Intent(BaseActivity.this, VerifyMobileActivity.class);
                startActivity(intent);
            }
        });

        dlg.setButton(DialogInterface.BUTTON_NEGATIVE, this.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });
        dlg.show();
    }

    /**
     * Chooses a dialog from the error's codes, and shows nothing for a null error. An invalid
     * refresh token or a not-authorized response offers login. Bad-request errors with error code
     * 99, 98, 97, or 94/95 for unpaid users get the store, mobile-verify, ID-verify and purchase
     * dialogs. Every other error becomes a plain OK dialog with its localized message; for
     * example, bad request with code 95 for a paid user falls through to the plain dialog.
     */
    public void alertMessage(MTOError mtoError) {
        if (mtoError == null) {
            return;
        }

        AlertDialog dlg = new AlertDialog.Builder(new ContextThemeWrapper(this, getAttrResourceId(R.attr.DialogTheme))).create();
        dlg.setMessage(mtoError.getLocalizedMessage());
        // The dialog built above is shown only in the branches that add buttons to it. The
        // delegating branches open a dialog of their own instead.
        if (mtoError.getRetCode() == MTOError.MTRetCode_Invalid_RefreshToken
                || mtoError.getRetCode() == MTOError.MTRetCode_Http_Not_Authorized) {
            dlg.setButton(DialogInterface.BUTTON_POSITIVE, this.getString(R.string.login), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    Intent intent = new Intent();
                    intent.setClass(MTestMApplication.sContext, LoginActivity.class);
                    startActivity(intent);
                }
            });

            // Cancelling the login prompt also posts the login/logout callback through
            // MainListener, so every subscriber is told the login did not happen.
            dlg.setButton(DialogInterface.BUTTON_NEGATIVE, this.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    //发送登录失败消息到所有订阅此消息的界面
                    MainListener.getInstance().postLoginLogoutCallback();
                }
            });
            dlg.show();
        } else if (mtoError.getRetCode() == MTOError.MTRetCode_Http_Bad_Request
                && mtoError.getErrorCode() == 99) {
            // Error code 99 gets the same store link as alertUpgradeAppMessage.
            dlg.setButton(DialogInterface.BUTTON_POSITIVE, this.getString(R.string.download), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    String appPackageName = getPackageName();
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName));
                        startActivity(intent);
                    } catch (ActivityNotFoundException anfe) {
                        toastMessage(getString(R.string.not_found_app_market));
                    }
                }
            });

            dlg.setButton(DialogInterface.BUTTON_NEGATIVE, this.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {

                }
            });
            dlg.show();
        } else if(mtoError.getRetCode() == MTOError.MTRetCode_Http_Bad_Request
                && mtoError.getErrorCode() == 98) {
            alertMobileVerifyMessage();
        } else if(mtoError.getRetCode() == MTOError.MTRetCode_Http_Bad_Request
                && mtoError.getErrorCode() == 97) {
            alertIDVerifyMessage();
        } else if(mtoError.getRetCode() == MTOError.MTRetCode_Http_Bad_Request
                && (mtoError.getErrorCode() == 94 || mtoError.getErrorCode() == 95)
                && !MTOPrefs.getUserIsPaid() ) {
            // The purchase button opens PayVIPUserActivity with a fixed scene label as the reason.
            dlg.setButton(DialogInterface.BUTTON_POSITIVE, this.getString(R.string.button_purchase_vip), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    purchaseVIP("我的题库");
                }
            });

            dlg.setButton(DialogInterface.BUTTON_NEGATIVE, this.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {

                }
            });
            dlg.show();
        } else {
            alertMessage(mtoError.getLocalizedMessage());
        }
    }

    /**
     * Two-button confirm dialog whose negative button only closes it. Back presses and outside
     * taps are disabled, so the user must choose a button.
     */
    public void alertMessage(String message,
                             String textPositive,
                             String textNegative,
                             DialogInterface.OnClickListener positiveListener) {
        DialogInterface.OnClickListener negativeListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        };

        AlertDialog dlg = new AlertDialog.Builder(new ContextThemeWrapper(this, getAttrResourceId(R.attr.DialogTheme))).create();
        dlg.setMessage(message);
        dlg.setButton(DialogInterface.BUTTON_POSITIVE, textPositive, positiveListener);
        dlg.setButton(DialogInterface.BUTTON_NEGATIVE, textNegative, negativeListener);
        dlg.setCancelable(false);
        dlg.setCanceledOnTouchOutside(false);
        dlg.show();
    }

    public void alertMessage(String title,
                             String message,
                             String textPositive,
                             String textNegative,
                             DialogInterface.OnClickListener positiveListener) {
        DialogInterface.OnClickListener negativeListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        };

        AlertDialog dlg = new AlertDialog.Builder(new ContextThemeWrapper(this, getAttrResourceId(R.attr.DialogTheme))).create();
        dlg.setTitle(title);
        dlg.setMessage(message);

        dlg.setButton(DialogInterface.BUTTON_POSITIVE, textPositive, positiveListener);
        dlg.setButton(DialogInterface.BUTTON_NEGATIVE, textNegative, negativeListener);
        dlg.setCancelable(false);
        dlg.setCanceledOnTouchOutside(false);
        dlg.show();
    }

    /**
     * Variant in which the caller also handles the negative button; requestPermission uses it to
     * report a declined request.
     */
    public void alertMessage(String title,
                             String message,
                             String textPositive,
                             String textNegative,
                             DialogInterface.OnClickListener positiveListener,
                             DialogInterface.OnClickListener negativeListener) {
        AlertDialog dlg = new AlertDialog.Builder(new ContextThemeWrapper(this, getAttrResourceId(R.attr.DialogTheme))).create();
        dlg.setTitle(title);
        dlg.setMessage(message);

        dlg.setButton(DialogInterface.BUTTON_POSITIVE, textPositive, positiveListener);
        dlg.setButton(DialogInterface.BUTTON_NEGATIVE, textNegative, negativeListener);
        dlg.setCancelable(false);
        dlg.setCanceledOnTouchOutside(false);
        dlg.show();
    }

    /**
     * Both toast helpers build the toast from the application context rather than the activity.
     */
    public void toastMessage(final String message) {
        Toast.makeText(this.getApplicationContext(), message, Toast.LENGTH_SHORT).show();
    }

    public void toastLongMessage(final String message) {
        Toast.makeText(this.getApplicationContext(), message, Toast.LENGTH_LONG).show();
    }

    /**
     * A focused view is needed to get the window token. With no focused view, the method returns
     * without hiding the keyboard.
     */
    public void hideKeyboard() {

        if (getCurrentFocus() == null)
            return;

        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Requests the soft keyboard for editText after a 100 ms delay. The request runs on the
     * Timer's own thread, and cancelling the timer inside run ends that thread after this single
     * use.
     */
    public void showKeyboard(final EditText editText) {
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                InputMethodManager inputMethodManager =
                        (InputMethodManager) editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.showSoftInput(editText, 0);
                timer.cancel();
            }
        }, 100);
    }

    /**
     * Hook that both load-more footers call. A subclass overrides it to fetch the next page and
     * must then report through loadMoreShowSuccess or loadMoreShowFail, or their 2 versions;
     * otherwise scroll-triggered loading stays blocked.
     */
    public void onLoadMore() {
    }


    /**
     * Adds a hidden footer to listView and installs a scroll listener that requests the next page.
     * When swipeRefreshLayout is given, the listener enables pull-to-refresh only at the very top.
     * This replaces any scroll listener already on the list, and it must run before the other
     * load-more methods, which use the footer views directly.
     */
    public void loadMoreInit(final ListView listView, final SwipeRefreshLayout swipeRefreshLayout) {
        // Calling this again removes the earlier footer from this list first, so repeated setup
        // does not stack footers.
        if (mLoadMoreFooterView != null)
            listView.removeFooterView(mLoadMoreFooterView);

        mLoadMoreFooterView = LayoutInflater.from(this).inflate(R.layout.listview_footer, null);
        mLoadMoreProgress = mLoadMoreFooterView.findViewById(R.id.progress);
        mLoadMoreTextview = mLoadMoreFooterView.findViewById(R.id.textview_tips);


        // The footer stays hidden until the first loadMoreShowSuccess or loadMoreShowFail.
        mLoadMoreFooterView.setVisibility(View.GONE);
        listView.addFooterView(mLoadMoreFooterView);
        mLoadMoreNoMoreData = false;
        // Starts idle, with finished true and no-more-data false, so the first scroll trigger can
        // load.
        mLoadMoreFinished = true;

        // InfiniteScrollListener is built with 5 and decides when to call loadMore; the override
        // below only gates that call.
        listView.setOnScrollListener(new InfiniteScrollListener(5) {
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                super.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);

                // Without a swipe layout, only the base scroll handling runs.
                if (swipeRefreshLayout == null) return;

                int top = 0;
                if (listView != null) {
                    if (listView.getChildCount() == 0) {
                        top = 0;
                    } else {
                        top = listView.getChildAt(0).getTop();
                    }
                }
                // Pull-to-refresh is enabled only when item 0 is the first visible item and its
                // top edge is not above the list. After scrolling 12 px, top is -12, so refresh
                // turns off.
                swipeRefreshLayout.setEnabled(firstVisibleItem == 0 && top >= 0);


            }

            @Override
            public void loadMore(int lastItemNumber, int totalItemsNumber) {


                // Guards against duplicate requests. A second trigger while the first load is
                // running finds mLoadMoreFinished false and is ignored.
                if (!mLoadMoreNoMoreData && mLoadMoreFinished) {
                    mLoadMoreFinished = false;
                    onLoadMore();
                }
            }
        });
    }

    /**
     * Sets up load-more without pull-to-refresh handling.
     */
    public void loadMoreInit(final ListView listView) {
        loadMoreInit(listView, null);
    }

    /**
     * Ends a load. true keeps scroll loading on and shows the spinner with the load-more text.
     * false sets no-more-data, hides the spinner and shows the end-of-list text, so later scrolls
     * trigger nothing.
     */
    public void loadMoreShowSuccess(boolean isSupportLoadMore) {
        mLoadMoreFinished = true;
        if (isSupportLoadMore) {
            mLoadMoreNoMoreData = false;
            mLoadMoreProgress.setVisibility(View.VISIBLE);
            mLoadMoreFooterView.setVisibility(View.VISIBLE);
            mLoadMoreTextview.setText(BaseActivity.this.getString(R.string.click_to_load_more));
        } else {
            mLoadMoreNoMoreData = true;
            mLoadMoreProgress.setVisibility(View.GONE);
            mLoadMoreFooterView.setVisibility(View.VISIBLE);
            mLoadMoreTextview.setText(BaseActivity.this.getString(R.string.no_more_data));
        }
    }

    /**
     * Replaces the footer text; it needs loadMoreInit to have run first.
     */
    public void loadMoreSetNoMoreText(String text) {
        mLoadMoreTextview.setText(text);
    }

    /**
     * Hides the footer and leaves the load flags unchanged.
     */
    public void hideNoMoreData() {
        mLoadMoreFooterView.setVisibility(View.GONE);
    }

    /**
     * Ends a failed load. No-more-data is set so scrolling does not retry on its own. Instead, the
     * footer gets a click listener that calls onLoadMore directly, outside the scroll guard.
     */
    public void loadMoreShowFail() {
        mLoadMoreFinished = true;
        mLoadMoreNoMoreData = true;
        mLoadMoreProgress.setVisibility(View.GONE);
        mLoadMoreFooterView.setVisibility(View.VISIBLE);
        mLoadMoreTextview.setText(BaseActivity.this.getString(R.string.click_to_load_more));
        mLoadMoreFooterView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onLoadMore();
            }
        });
    }

    /**
     * Copy of loadMoreInit for the second footer, with its own fields. Both copies call the same
     * onLoadMore, so a subclass paging two lists must track which list it is loading. Setting up
     * both on one ListView leaves only the scroll listener installed last.
     */
    public void loadMoreInit2(final ListView listView, final SwipeRefreshLayout swipeRefreshLayout) {
        if (mLoadMoreFooterView2 != null)
            listView.removeFooterView(mLoadMoreFooterView2);

        mLoadMoreFooterView2 = LayoutInflater.from(this).inflate(R.layout.listview_footer, null);
        mLoadMoreProgress2 = mLoadMoreFooterView2.findViewById(R.id.progress);
        mLoadMoreTextview2 = mLoadMoreFooterView2.findViewById(R.id.textview_tips);


        mLoadMoreFooterView2.setVisibility(View.GONE);
        listView.addFooterView(mLoadMoreFooterView2);
        mLoadMoreNoMoreData2 = false;
        mLoadMoreFinished2 = true;

        listView.setOnScrollListener(new InfiniteScrollListener(5) {
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem,
                                 int visibleItemCount, int totalItemCount) {
                super.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);

                if (swipeRefreshLayout == null) return;

                int top = 0;
                if (listView != null) {
                    if (listView.getChildCount() == 0) {
                        top = 0;
                    } else {
                        top = listView.getChildAt(0).getTop();
                    }
                }
                swipeRefreshLayout.setEnabled(firstVisibleItem == 0 && top >= 0);


            }

            @Override
            public void loadMore(int lastItemNumber, int totalItemsNumber) {


                // The same guard as the first footer, using the second footer's flags.
                if (!mLoadMoreNoMoreData2 && mLoadMoreFinished2) {
                    mLoadMoreFinished2 = false;
                    onLoadMore();
                }
            }
        });
    }

    public void loadMoreInit2(final ListView listView) {
        loadMoreInit2(listView, null);
    }

    /**
     * Second-footer version of loadMoreShowSuccess, with the same two outcomes.
     */
    public void loadMoreShowSuccess2(boolean isSupportLoadMore) {
        mLoadMoreFinished2 = true;
        if (isSupportLoadMore) {
            mLoadMoreNoMoreData2 = false;
            mLoadMoreProgress2.setVisibility(View.VISIBLE);
            mLoadMoreFooterView2.setVisibility(View.VISIBLE);
            mLoadMoreTextview2.setText(BaseActivity.this.getString(R.string.click_to_load_more));
        } else {
            mLoadMoreNoMoreData2 = true;
            mLoadMoreProgress2.setVisibility(View.GONE);
            mLoadMoreFooterView2.setVisibility(View.VISIBLE);
            mLoadMoreTextview2.setText(BaseActivity.this.getString(R.string.no_more_data));
        }
    }

    public void hideNoMoreData2() {
        mLoadMoreFooterView2.setVisibility(View.GONE);
    }

    /**
     * Second-footer version of loadMoreShowFail, including the click-to-retry footer.
     */
    public void loadMoreShowFail2() {
        mLoadMoreFinished2 = true;
        mLoadMoreNoMoreData2 = true;
        mLoadMoreProgress2.setVisibility(View.GONE);
        mLoadMoreFooterView2.setVisibility(View.VISIBLE);
        mLoadMoreTextview2.setText(BaseActivity.this.getString(R.string.click_to_load_more));
        mLoadMoreFooterView2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onLoadMore();
            }
        });
    }

    /**
     * Adds or clears FLAG_KEEP_SCREEN_ON on this activity's window, and returns when there is no
     * window.
     */
    public void keepScreenOn(boolean on) {
        if (getWindow() == null) return;

        if (on) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * These two toggle FLAG_FULLSCREEN around the splash overlays. The status bar is hidden when
     * an ad is added and shown again by clearAdView.
     */
    private void hideStatusBar() {
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    private void showStatusBar() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * Decides whether to lay a splash ad over the screen after the app returns to the foreground;
     * this happens only when Globals.isMTestMCN() is true. It picks between a third-party ad from
     * adPresentHelper and a house ad from the exam manager, and the house ad wins when both
     * qualify. The ad view is added to the WindowManager above the whole window rather than into
     * the layout.
     */
    public void onFromBackToFront() {
        LogUtil.d("TAG" , "onFromBackToFront");

        if (Globals.isMTestMCN()) {
            long lastEnterBackground = MTOPrefs.getLastEnterBackground();
            long lastEnterForeground = MTOPrefs.getLastEnterForeground();
            // Short trips to the background show no ad. With the background time at 100000 ms and
            // the foreground time at 110000 ms, the gap is 10 s, which is under 15, so the method
            // returns. When either timestamp is 0, this check is skipped.
            if (lastEnterBackground > 0 && lastEnterForeground > 0) {
                long timeInterval = lastEnterForeground - lastEnterBackground;
                if ((timeInterval / 1000) < 15) {
                    LogUtil.d("TAG", "BaseActivity 后台返回前台少于20秒");
                    return;
                }
            }
            // 免广告时间段内，禁止显示所有广告
            if (Globals.isFreeAdTime()) {
                return;
            }

            // bShowAds is for the third-party splash ad and bShowMTestMAds is for the house ad.
            boolean bShowAds = false;
            boolean bShowMTestMAds = false;
            // With no ad helper the timing checks still run, but the final show step also needs a
            // helper, so no third-party ad is shown in that case.
            if (Globals.adPresentHelper == null
                    || Globals.adPresentHelper.SplashAdEnabled()) {
                Date dtCurrent = new Date(System.currentTimeMillis());
                // Paid users never get a third-party splash ad. For other users at least 60 s must
                // pass since the last one: with the last ad at 10:00:00 and now at 10:00:45 the
                // gap is 45 s, so no ad is shown.
                if (!MTOPrefs.getUserIsPaid()) {
                    if (Globals.isMTestMCN()) {
                        bShowAds = true;
                    }
                    // 距离上次广告至少60秒
                    if ((dtCurrent.getTime() - MTOPrefs.getLastSplashAdTime()) / 1000 >= 60) {
                        bShowAds = true;
                    } else {
                        bShowAds = false;
                        LogUtil.d("TAG", "BaseActivity 距离上次广告少于60秒");
                    }

                    // 第一次安装时，不显示广告
                    if (MTOPrefs.getLastSplashAdTime() == 0) {
                        // A stored time of 0 means no ad has been recorded yet. The time is set to
                        // now and no ad is shown, so the earliest ad comes 60 s later.
                        bShowAds = false;
                        LogUtil.d("TAG", "BaseActivity 第一次不显示广告");
                        MTOPrefs.setLastSplashAdTime(new Date().getTime());
                    }
                }
            }



            //弹出自家广告
            MTOString imageurl = new MTOString();//URL for splash ads
            // localHasAds fills these MTOString holders as out-parameters, and the click handlers
            // below read them later.
            MTOString ads_id = new MTOString();
            MTOString ads_title=new MTOString();//标题
            MTOString ads_url=new MTOString();// URL for the ads
            MTOString app_url=new MTOString();//URL scheme of the app
            MTOString packageName=new MTOString();//包名

            int HasAds = Globals.examManager().localHasAds(ads_id,ads_title,imageurl,ads_url,app_url,packageName);
            // A house ad needs localHasAds to return 1 and a non-empty image URL.
            if(HasAds==1 && imageurl.value.length()>0)
                bShowMTestMAds=true;
            if(bShowMTestMAds) {
                Date dtCurrent = new Date(System.currentTimeMillis());
                // House ads are limited to one per 3600 s, measured from their own timestamp. A
                // zero timestamp again records now and skips this time.
                if ((dtCurrent.getTime() - MTOPrefs.getLastMTestMSplashAdTime()) / 1000 >= 3600) {
                    bShowMTestMAds = true;
                } else {
                    bShowMTestMAds = false;
                }
                //第一次安装时，不显示广告
                    if (MTOPrefs.getLastMTestMSplashAdTime() == 0) {
                        bShowMTestMAds = false;

                        MTOPrefs.setLastMTestMSplashAdTime(new Date().getTime());
                    }
            }
            //自家广告满足条件时，优先显示自家广告，并记录第三方广告时间

            if(bShowMTestMAds) {
                // When the house ad qualifies, the third-party ad is dropped and its timestamp is
                // reset as well, so the third-party 60 s wait starts again.
                bShowAds = false;
                MTOPrefs.setLastSplashAdTime(new Date().getTime());
            }


            //显示第三方开屏广告
            if(bShowAds && Globals.adPresentHelper != null) {
                // Third-party path, reached only when bShowAds is true and an ad helper exists.
                LogUtil.d("TAG", "BaseActivity show SplashAd");
                // An overlay left from an earlier return is emptied and removed first. If it is
                // not attached to this WindowManager, removeViewImmediate throws
                // IllegalArgumentException, which is logged, and mAdView is kept until the
                // assignment below replaces it.
                if (mAdView != null && mAdView.isAttachedToWindow()) {
                    LogUtil.d("TAG", "清除上次mAdView");
                    try {
                        ViewGroup container = mAdView.findViewById(R.id.splash_container);
                        if (container != null) {
                            LogUtil.d("TAG", "清除上次mAdView container.removeAllViews");
                            container.removeAllViews();
                        }
                        getWindowManager().removeViewImmediate(mAdView);
                        LogUtil.d("TAG", "清除上次mAdView removeViewImmediate OK");
                        mAdView = null;
                    } catch (IllegalArgumentException e) {
                        LogUtil.d("TAG", "清除上次mAdView removeViewImmediate Fail");
                        e.printStackTrace();
                    }
                }
                // The timestamp is written before the ad is requested, so the 60 s gap counts from
                // this attempt whether or not an ad appears.
                MTOPrefs.setLastSplashAdTime(new Date().getTime());
                // The layout is chosen by the flavor checks. Both layouts are searched below for
                // splash_container and skip_view.
                if (Globals.isMTestMCN() || Globals.isMTestMEECN()) {
                    mAdView = View.inflate(this, R.layout.activity_splash_ad, null);
                } else {
                    mAdView = View.inflate(this, R.layout.activity_splash_en, null);
                }

                hideStatusBar();
                ViewGroup container = mAdView.findViewById(R.id.splash_container);
                skipView = mAdView.findViewById(R.id.skip_view);
                // Full-size window params at 0,0 with FLAG_FULLSCREEN, so the overlay covers the
                // activity and the status bar area.
                WindowManager.LayoutParams params = new WindowManager.LayoutParams();
                params.x = 0;
                params.y = 0;
                params.width = WindowManager.LayoutParams.MATCH_PARENT;
                params.height = WindowManager.LayoutParams.MATCH_PARENT;
                params.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
                getWindowManager().addView(mAdView, params);
                // This activity is passed as the SplashAdListener, so the helper's onADDismissed
                // or onADFailed removes the overlay through clearAdView.
                Globals.adPresentHelper.PresentSplashAd(this, 1, container, skipView, this);
            }else if(bShowMTestMAds){
                LogUtil.d("TAG", "BaseActivity show MTestMAd");
                // House-ad path. Its timestamp is recorded at display time.
                MTOPrefs.setLastMTestMSplashAdTime(new Date().getTime());

                mAdView = View.inflate(this, R.layout.activity_mtestm_splashad, null);
                mAdsImageView = mAdView.findViewById(R.id.splash_imageview);
                mAdsImageView.setVisibility(View.INVISIBLE);
                skipView = mAdView.findViewById(R.id.skip_view);
                mAdsImageView.setVisibility(View.VISIBLE);
                ImageLoader.getInstance().displayImage(imageurl.value, mAdsImageView);
                // A tap reports the click through localPlayAds(id, true) and opens the target only
                // when the ad URL is non-empty. Otherwise the overlay stays until the user skips
                // or the countdown ends.
                mAdsImageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Globals.examManager().localPlayAds(ads_id.value,true);
                        // 广告URL为空时，不进入广告页面
                        if(ads_url!=null && ads_url.value!=null && ads_url.value.length()>0) {
                            enterAdsActivity(ads_title.value, ads_url.value, app_url.value, packageName.value);
                        }
                    }
                });
                skipView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Skip reports the ad with false, then stops the countdown and removes the
                        // overlay.
                        Globals.examManager().localPlayAds(ads_id.value,false);
                        closeMTestMAds();
                    }
                });

                // Countdown: the first tick runs at once and lowers 6 to 5, then one tick per
                // second shows 4, 3, 2 and 1. The tick that reaches 0, about 5 s after display,
                // reports the ad and closes it.
                mSkipCount = 6;
                mDurationTimerHandler = new Handler();
                mDurationRunnable = new Runnable() {
                    public void run() {
                        --mSkipCount;
                        if (mSkipCount == 0) {
                            Globals.examManager().localPlayAds(ads_id.value,false);
                            closeMTestMAds();
                        } else {
                            String skipText = String.format(Locale.US, getString(R.string.click_to_skip_seconds), mSkipCount);
                            skipView.setText(skipText);
                            // The runnable reposts itself only while the count is above 0, so the
                            // chain ends on its own.
                            mDurationTimerHandler.postDelayed(this, 1000);
                        }
                    }
                };

                // A delay of 0 still runs the first tick on a later main-loop pass, after the
                // addView below has put the overlay on screen.
                mDurationTimerHandler.postDelayed(mDurationRunnable, 1000 * 0);



                hideStatusBar();
                WindowManager.LayoutParams params = new WindowManager.LayoutParams();
                params.x = 0;
                params.y = 0;
                params.width = WindowManager.LayoutParams.MATCH_PARENT;
                params.height = WindowManager.LayoutParams.MATCH_PARENT;
                params.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
                getWindowManager().addView(mAdView, params);

            }
        }
    }
    /**
     * The countdown is stopped first, so its final tick cannot call closeMTestMAds while the ad
     * target is opening. A "motibang:" link opens as a VIEW intent and returns after removing the
     * overlay. Otherwise applink is used only when it is non-empty and packageName is
     * installed; in every other case httplink opens in WebViewForAnyURLActivity.
     */
    void enterAdsActivity(String title , String httplink,String applink,String packageName){
        //启动活动
        if(mDurationTimerHandler!=null){
            mDurationTimerHandler.removeCallbacks(mDurationRunnable);
            mDurationTimerHandler=null;
        }
        if(httplink.startsWith("motibang:")){
            Intent intent = new Intent();
            intent.setData(Uri.parse(httplink));
            intent.setAction("android.intent.action.VIEW");
            startActivity(intent);

            clearAdView();
            return;
        }
        LogUtil.d("TAG" , "BaseActivity httplink=" + httplink);
        LogUtil.d("TAG" , "BaseActivity applink=" + applink);
        LogUtil.d("TAG" , "BaseActivity appPkgName=" + packageName);
        if(applink.length()>0 && Globals.hasInstalledApp(this , packageName)){
            Intent intent = new Intent(
                    "android.intent.action.VIEW",
                    Uri.parse(applink));
            startActivity(intent);
        }else {
            Intent intent = new Intent();
            intent.setClass(this, WebViewForAnyURLActivity.class);
            intent.putExtra("ARG_SOURCE", httplink);
            intent.putExtra("ARG_TITLE", title);
            startActivity(intent);
        }

        // On both remaining paths the overlay is removed only after the target has been started.
        clearAdView();
    }
    /**
     * Shared end for skip and the countdown. Stopping the handler first means no later tick can
     * call this again; then the overlay is removed.
     */
    void closeMTestMAds(){
        if(mDurationTimerHandler!=null){
            mDurationTimerHandler.removeCallbacks(mDurationRunnable);
            mDurationTimerHandler=null;
        }
        clearAdView();
    }
    /**
     * Removes the overlay and restores the status bar. If removal throws because the view is not
     * attached, mAdView keeps its reference, and showStatusBar still runs.
     */
    void clearAdView(){
        try {
            getWindowManager().removeViewImmediate(mAdView);
            mAdView = null;
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

        showStatusBar();
    }
    /**
     * Third-party ad callbacks. Dismissal and failure both remove the overlay.
     */
    @Override
    public void onADDismissed() {
        clearAdView();
    }

    @Override
    public void onADFailed() {
        clearAdView();
    }

    @Override
    public void onADClicked() {
        // Only records the click in ADIsClicked.
        ADIsClicked = true;
    }

    /**
     * Lays content out behind the status bar and makes the bar transparent.
     * FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is added because setStatusBarColor takes effect only with
     * that flag.
     */
    public void setTranslucentStatus() {
        Window window = this.getWindow();
        View decorView = window.getDecorView();
        decorView.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);
    }

    /**
     * Shows the spinner and refreshes user info on a pool thread. Then, on the main thread, it
     * stops the spinner and calls listener, which must not be null because it is called
     * unconditionally.
     */
    public void refreshUserInfo(OnRefreshUserInfoListener listener) {
        this.startIndicatorWithMessage();
        new AsyncTask<Void, Void, Void>() {
            int ret = -1;
            MTOError error = null;

            @Override
            protected Void doInBackground(Void... voids) {
                ret = Globals.examManager().refreshUserInfo();
                // A nonzero return counts as failure, and the manager's error is read on the same
                // worker thread right after the call. On success, error stays null.
                if (ret != 0) {
                    error = Globals.examManager().getError();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                stopIndicator();

                listener.onRefreshUserInfoReturned(error);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    /**
     * Request code that marks the results onRequestPermissionsResult handles itself; other codes
     * go to the superclass.
     */
    private final int REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS = 125;
    /**
     * These fields hold the pending request between requestPermission and its result. There is one
     * slot, so a new request made before the previous result arrives replaces the callback, the
     * title and the denial flag.
     */
    private boolean mShowDeniedMessage;
    private RequestPermissionCallBack mRequestPermissionCallBack;
    private String mPermissionTitle;


    /**
     * Only checks the current grant; the user is not asked anything.
     */
    public boolean hasPermission(String permission) {
        return checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Asks for one runtime permission, showing an explanation dialog first when requestMessage is
     * non-empty. It returns false when the answer is already known and callback has run
     * synchronously: the permission is already granted or the attempt limit is reached. It returns
     * true when a system prompt or the explanation dialog is pending and the answer will come
     * later. requestMessage must not be null.
     */
    public boolean requestPermission(
            String requestMessage,
            final String permission,
            boolean showDeniedMessage,
            int requestMaxCount,
            RequestPermissionCallBack callback) {
        mShowDeniedMessage = showDeniedMessage;
        mPermissionTitle = "";

        // Picks a readable permission name for the explanation and denial texts; an unknown
        // permission leaves it empty.
        if (permission.compareTo(Manifest.permission.READ_EXTERNAL_STORAGE) == 0) {
            mPermissionTitle = getString(R.string.permission_read_external_storage);
        } else if (permission.compareTo(Manifest.permission.WRITE_EXTERNAL_STORAGE) == 0) {
            mPermissionTitle = getString(R.string.permission_write_external_storage);
        } else if (permission.compareTo(Manifest.permission.READ_PHONE_STATE) == 0) {
            mPermissionTitle = getString(R.string.permission_read_phone_state);
        } else if (permission.compareTo(Manifest.permission.RECORD_AUDIO) == 0) {
            mPermissionTitle = getString(R.string.permission_record_audio);
        } else if (permission.compareTo(Manifest.permission.CAMERA) == 0) {
            mPermissionTitle = getString(R.string.permission_camera);
        } else if (permission.compareTo(Manifest.permission.ACCESS_COARSE_LOCATION) == 0) {
            mPermissionTitle = getString(R.string.permission_location);
        }
        // POST_NOTIFICATIONS exists only from API 33, so it is compared only there.
        if (Build.VERSION.SDK_INT >= 33) {
            if (permission.compareTo(Manifest.permission.POST_NOTIFICATIONS) == 0) {
                mPermissionTitle = getString(R.string.permission_post_notifications);

            }
        }

        if (checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
            callback.requestPermissionCompleted(true);
            return false;
        } else {
            // Attempts are counted per permission in MTOPrefs, and a requestMaxCount of 0 or less
            // means no limit. With a limit of 3 and 3 stored attempts, 3 + 1 > 3, so callback gets
            // false and nothing is shown.
            int requestPermissionCount = MTOPrefs.getPermissionRequests(permission);
            if (requestMaxCount > 0) {
                if (requestPermissionCount + 1 > requestMaxCount) {
                    callback.requestPermissionCompleted(false);
                    return false;
                }
            }

            // Stored before either path so that onRequestPermissionsResult can answer later.
            mRequestPermissionCallBack = callback;

            // With an empty message, the explanation is skipped and the system prompt opens
            // directly.
            if (requestMessage.length() == 0) {
                MTOPrefs.setPermissionRequests(permission, requestPermissionCount + 1);
                this.requestPermissions(new String[]{permission},
                        REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS);
                return true;
            }

            // The attempt is counted when the explanation dialog is shown, so declining the dialog
            // still uses up one attempt.
            MTOPrefs.setPermissionRequests(permission, requestPermissionCount + 1);
            String customizeMessage;
            // The message template is chosen by flavor, and both templates take the permission
            // name followed by the caller's reason.
            if (Globals.isMTestMCN())
                customizeMessage = String.format(
                        Locale.US,
                        getString(R.string.motibang_request_permission_message),
                        mPermissionTitle,
                        requestMessage);
            else {
                customizeMessage = String.format(
                        Locale.US,
                        getString(R.string.mtestm_request_permission_message),
                        mPermissionTitle,
                        requestMessage);
            }

            alertMessage(getString(R.string.require_permission_title),
                    customizeMessage,
                    getString(R.string.agree_request_permission),
                    getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            BaseActivity.this.requestPermissions(new String[]{permission},
                                    REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS);
                        }
                    },
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Declining the explanation reports false at once without calling
                            // requestPermissions, so onRequestPermissionsResult does not run for
                            // that request.
                            callback.requestPermissionCompleted(false);
                        }
                    }
            );
        }
        return true;
    }


    /**
     * Overload with no attempt limit, passing a max of 0.
     */
    public boolean requestPermission(String requestMessage, final String permission, boolean showDeniedMessage, RequestPermissionCallBack callback) {
        return requestPermission(requestMessage, permission, showDeniedMessage, 0, callback);
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS:
                // Only the first result is checked, which matches the single permission requested
                // above. A null or empty result array, as Android gives for an interrupted
                // request, counts as a denial.
                if (grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    mRequestPermissionCallBack.requestPermissionCompleted(true);
                } else {
                    // The denial toast appears only if the caller asked for it, and
                    // mPermissionTitle comes from the latest requestPermission call.
                    if (mShowDeniedMessage) {
                        String message = String.format(getString(R.string.permission_denied_message), mPermissionTitle);
                        toastLongMessage(message);
                    }
                    mRequestPermissionCallBack.requestPermissionCompleted(false);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }



    /**
     * Opens PayVIPUserActivity and passes scene as ARG_REASON.
     */
    public void purchaseVIP(String scene) {
        Intent intent = new Intent();
        intent.setClass(BaseActivity.this, PayVIPUserActivity.class);
        intent.putExtra("ARG_REASON", scene);
        startActivity(intent);
    }


    /**
     * Offers two ways to remove ads, buying VIP or watching a reward video, and only when the
     * watch-ad promotion flag in MTOPrefs is on. A completed reward video calls
     * Globals.freeAdStart().
     */
    public void showRemoveAllAdsDialog() {
        if (!MTOPrefs.getWatchAdPromoEnabled())
            return;

        View dialogView = getLayoutInflater().inflate(R.layout.dialog_watch_video_ad, (ViewGroup) findViewById(R.id.dialog));
        View layoutCloseDialog = dialogView.findViewById(R.id.layout_close_dialog);
        TextView tvInfo = dialogView.findViewById(R.id.tv_info);
        Button btnPurchaseVIP = dialogView.findViewById(R.id.btn_purchase_vip);
        Button btnWatchAd = dialogView.findViewById(R.id.btn_watch_ad);

        // The minute count fills the info string and is also searched for as text so that it can
        // be emphasized.
        int minutes = 60;
        String tipText = String.format(Locale.US, getString(R.string.info_watch_video_for_free_ad), minutes);
        String textMinutes = String.format(Locale.US, "%d", minutes);


        tvInfo.setText(tipText);
        // Emphasis spans cover the first "1" character and the minute text. With positions 5 and
        // 12, the spans are [5,6) and [12,14). Both indexes must be above 0; a match at position
        // 0, or no match, leaves the text plain.
        int startIndex = tipText.indexOf("1");
        int endindex = tipText.indexOf(textMinutes);
        if (startIndex > 0 && endindex > 0) {
            int color = MTestMApplication.getInstance().getAttrColor(R.attr.mt_text_dark, Globals.getColor(R.color.mt_text_dark));
            Spannable spannable = new SpannableString(tipText);
            spannable.setSpan(new AbsoluteSizeSpan(Globals.dpToPx(28) * 1), startIndex, startIndex + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannable.setSpan(new ForegroundColorSpan(color), startIndex, startIndex + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannable.setSpan(new AbsoluteSizeSpan(Globals.dpToPx(28) * 1), endindex, endindex + textMinutes.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannable.setSpan(new ForegroundColorSpan(color), endindex, endindex + textMinutes.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            tvInfo.setText(spannable);
        }



        // The dialog is centered and animated with dialog_style, and each of its buttons dismisses
        // it before acting.
        AlertDialog dialog = new AlertDialog.Builder(new ContextThemeWrapper(this, getAttrResourceId(R.attr.DialogTheme))).create();
        Window window = dialog.getWindow();
        window.setGravity(Gravity.CENTER);
        window.setWindowAnimations(R.style.dialog_style);

        dialog.setView(dialogView);
        dialog.show();

        layoutCloseDialog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        btnPurchaseVIP.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                BaseActivity.this.purchaseVIP("去广告");
            }
        });

        btnWatchAd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                toastMessage(getString(R.string.loading_reward_ads));

                // The reward ad is requested with 7 and a listener. Only onADRewardSuccess does
                // anything, calling Globals.freeAdStart().
                Globals.adPresentHelper.PresentRewardAd(BaseActivity.this, 7, new RewardAdListener() {
                    @Override
                    public void onADRewardLoaded() {

                    }

                    @Override
                    public void onADRewardSuccess() {
                        Globals.freeAdStart();
                    }

                    @Override
                    public void onADRewardFailed() {

                    }

                    @Override
                    public void onADRewardClose() {

                    }
                });
            }
        });
    }

    /**
     * Looks up homework for exam's serverId on a pool thread while the spinner shows. With none
     * found, it opens the level-exam or local-exam detail screen by exam.Id(); otherwise the first
     * homework's instance handle opens HomeworkDetailActivity.
     */
    public void gotoHomeworkDetail(MTOExam exam) {
        BaseActivity.this.startIndicatorWithMessage();
        (new AsyncTask<Void, Void, Void>() {
            int ret = -1;
            MTOGroupHomework[] mtoGroupHomeworks = null;
            MTOError error = null;

            @Override
            protected Void doInBackground(Void... voids) {
                mtoGroupHomeworks = Globals.examManager().getMyMTGroupHomeworksByExamId(exam.serverId());
                error = Globals.examManager().getError();
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                BaseActivity.this.stopIndicator();
                // A null result and an empty array are treated alike, so a failed lookup still
                // opens the exam's own detail screen.
                if (mtoGroupHomeworks == null || mtoGroupHomeworks.length == 0) {
                    if (exam.isLevelExam()) {
                        Intent intent = new Intent();
                        intent.setClass(BaseActivity.this, LELocalExamDetailActivity.class);
                        intent.putExtra("ARG_EXAM_ID", exam.Id());
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent();
                        intent.setClass(BaseActivity.this, LocalExamDetailActivity.class);
                        intent.putExtra("ARG_EXAM_ID", exam.Id());
                        startActivity(intent);
                    }
                } else {
                    Intent intent = new Intent();
                    intent.setClass(BaseActivity.this, HomeworkDetailActivity.class);
                    intent.putExtra("ARG_HOMEWORK_HANDLE", mtoGroupHomeworks[0].getInstanceHandle());
                    startActivity(intent);
                }
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    /**
     * Routes an exam id to its detail screen, and does nothing when there is no local exam for the
     * id. Homework goes through gotoHomeworkDetail; custom tests open only if their custom-test
     * record exists; level exams and all other exams open their own detail activities. The lookups
     * here run on the calling thread.
     */
    public void gotoLocalExamDetail(String examId) {
        MTOExam mtoExam = Globals.examManager().localGetExam(examId);
        if (mtoExam == null) {
            return;
        }

        if (mtoExam.isHomework()) {
            gotoHomeworkDetail(mtoExam);
            return;
        } else if (mtoExam.isCustomTest()) {
            // A custom test with no record opens nothing and shows no message.
            if (Globals.examManager().localGetCustomTest(examId) != null) {
                Intent intent = new Intent();
                intent.setClass(BaseActivity.this, CustomTestDetailActivity.class);
                intent.putExtra("ARG_EXAM_ID", examId);
                startActivity(intent);
            }
        } else if (mtoExam.isLevelExam()) {
            Intent intent = new Intent();
            intent.setClass(BaseActivity.this, LELocalExamDetailActivity.class);
            intent.putExtra("ARG_EXAM_ID", examId);
            startActivity(intent);
        } else {
            Intent intent = new Intent();
            intent.setClass(BaseActivity.this, LocalExamDetailActivity.class);
            intent.putExtra("ARG_EXAM_ID", examId);
            startActivity(intent);
        }
    }


}
