/*
 * Runs a question-answering screen: a ViewPager shows one fragment per answer-sheet page, the
 * prev/next buttons and swipes move between pages, and a toggled grid shows each item's answer
 * state. Pages, answers, options and durations all live in the manager held by the view model.
 * Each move saves the current page, changes the manager's current page, then calls refresh to
 * bring the pager there. didStartAnswer starts a Handler tick loop that updates the timer label,
 * enforces time limits and may call turnIn, which hands in on a background thread and opens the
 * report. Subclasses set fragmentClass.
 */
package com.quasavo.mtestm.activity.answersheetv2;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Scroller;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.MTestMApplication;
import com.quasavo.mtestm.MainListener;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.activity.BaseActivity;
import com.quasavo.mtestm.activity.LockableViewPager;
import com.quasavo.mtestm.adapter.SmartFragmentStatePagerAdapter;
import com.quasavo.mtestm.common.MTOAnswerSheetManager;
import com.quasavo.mtestm.common.MTOBaseASItem;
import com.quasavo.mtestm.common.MTOBaseASItemIndexPath;
import com.quasavo.mtestm.common.MTOBoolean;
import com.quasavo.mtestm.common.MTODataConverter;
import com.quasavo.mtestm.common.MTOInteger;
import com.quasavo.mtestm.common.MTOPrefs;
import com.quasavo.mtestm.common.MTOQuestionSection;
import com.quasavo.mtestm.listenerinterface.AppBackFrontListener;
import com.quasavo.mtestm.listenerinterface.BannerAdListener;
import com.quasavo.mtestm.util.LogUtil;
import com.quasavo.mtestm.view.ButtonProgressView;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.Locale;

/**
 * Implements the view model's callback interface and the app background/foreground listener; the
 * listener is registered near the end of onCreate and removed in onDestroy.
 */
public abstract class MTOAnswerQuestionActivity extends BaseActivity<MTOAnswerQuestionVMInterface, MTOAnswerQuestionVM> implements MTOAnswerQuestionVMInterface, AppBackFrontListener {
    /**
     * Request codes for startActivityForResult; of them, only REQUEST_ANSWER_REPORT is sent (by
     * doAfterHandedIn) and matched (in onActivityResult) in this class.
     */
    public static final int REQUEST_ADD_QUESTION_TO_UDB = 12;
    public static final int REQUEST_ANSWER_REPORT = 22;
    public static final int REQUEST_EDIT_QUESTION_NOTE = 11;
    public static final int REQUEST_EDIT_QUESTION = 13;
    public static final int REQUEST_BATCH_ADD_QUESTION_TO_UDB = 14;
    /**
     * Column count of the answer sheet grid; section header cells span all of these columns
     * through the adapter's SpanSizeLookup.
     */
    private static final int DEFAULT_SPAN_COUNT = 4;
    public static final int REQUEST_CHOOSE_PHOTO = 15;
    public static final int REQUEST_EDIT_SECTION = 16;
    public static final int REQUEST_EDIT_LEVEL = 17;

    Button mNextButton, mPrevButton;
    /**
     * When true the timer label counts down the time left in red; when false it shows elapsed
     * time. initDurationDown sets it once fewer than 600 seconds remain, and tapping the label
     * flips it.
     */
    public boolean durationDown;

    /**
     * Action bar view that saves the current page and toggles the answer sheet;
     * updateAnswerSheetUI decides whether it shows.
     */
    View mAnswerSheetButton;
    /**
     * Swiping is locked before answering starts and during strict practice that is not yet handed
     * in; see updateAnswerSheetUI.
     */
    public LockableViewPager mVPQuestion;

    View mLayoutAnswerSheet, mLayoutAnswerSheetHeader;
    RecyclerView mRVAnswerSheet;
    GridLayoutManager mGridLayoutManager;
    AnswerSheetGridAdapter mAnswerSheetAdapter;
    View mLayoutAnswers, mLayoutUnanswers, mLayoutTakeQuestion, mLayoutCorrects, mLayoutWrongs;
    TextView mTVCorrects, mTVWrongs, mTVAnswers, mTVUnanswers;

    RelativeLayout mMainLayout;
    /**
     * Keyboard state kept by mMainLayoutListener; mKeyboardHeight is measured only once, on the
     * first layout where the keyboard shows, and mStatusBarHeight is the height gap at or below
     * which no keyboard is assumed.
     */
    private boolean mIsShowKeyboard;
    private int mKeyboardHeight;
    private int mStatusBarHeight;

    TextView mTVDuration;
    Button mButtonGradeMe;

    TextView mMoreBarArea;
    /**
     * The runnable and handler exist only while the tick loop runs: createDurationTimer builds
     * them on first use, and stopDurationTimer nulls the handler, which tells
     * durationTimerCallBack not to reschedule.
     */
    public Runnable mDurationRunnable;
    public Handler mDurationTimerHandler = null;
    /**
     * Set when the app goes to the background with a live timer, so onListenerFromBackToFront
     * restarts the loop and clears the flag.
     */
    private boolean mLastDurationTimerIsValidate;

    /**
     * Fragment type that QuestionPagerAdapter instantiates for every page; it must be set before
     * the pager asks for its first page.
     */
    public Class<? extends MTOAnswerQuestionFragment> fragmentClass;

    /**
     * Banner close state; reloadBannerAd reloads only after a close that is at least 60 seconds
     * old.
     */
    private boolean mBannerAdClosed;
    private Date mBannerAdClosedTime;

    public Class<MTOAnswerQuestionVM> getViewModelClass() {
        return MTOAnswerQuestionVM.class;
    }

    /**
     * Shortcut to the view model's answer sheet manager, which holds the current page, items,
     * answers, options and durations used throughout.
     */
    protected MTOAnswerSheetManager asManager() {
        return getViewModel().asManager();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

    }

    /**
     * Debug text built from the manager's current page number.
     */
    public String getStatusString() {
        return "pageNo: " + getViewModel().asManager().getCurPageNo();
    }

    /**
     * Binds views and customises the action bar, then finishes with a toast if app initialisation
     * never ran. Only after that check are the pager adapter, listeners and answer sheet grid set
     * up, so on the early exit the pager has no adapter, a case refresh allows for.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_take_question);

        mBannerAdClosed = false;
        mBannerAdClosedTime = null;

        mDurationTimerHandler = null;
        mLastDurationTimerIsValidate = false;

        mMainLayout = findViewById(R.id.layout_take_question);
        // Every layout pass runs mMainLayoutListener, which detects the soft keyboard and hides
        // the page buttons while it is up.
        mMainLayout.getViewTreeObserver().addOnGlobalLayoutListener(mMainLayoutListener);

        mVPQuestion = findViewById(R.id.question_pager);
        mPrevButton = findViewById(R.id.prev_button);
        mNextButton = findViewById(R.id.next_button);

        mStatusBarHeight = Globals.getStatusBarHeight(this);

        mLayoutTakeQuestion = findViewById(R.id.layout_take_question);
        mLayoutAnswerSheet = findViewById(R.id.layout_answer_sheet);
        mLayoutAnswerSheetHeader = findViewById(R.id.layout_answer_sheet_header);
        mLayoutCorrects = findViewById(R.id.layout_corrects);
        mLayoutWrongs = findViewById(R.id.layout_wrongs);
        mLayoutAnswers = findViewById(R.id.layout_answers);
        mLayoutUnanswers = findViewById(R.id.layout_unanswers);
        mTVCorrects = findViewById(R.id.tv_corrects);
        mTVWrongs = findViewById(R.id.tv_wrongs);
        mTVAnswers = findViewById(R.id.tv_answers);
        mTVUnanswers = findViewById(R.id.tv_unanswers);
        mButtonGradeMe = findViewById(R.id.button_grade_me);
        mRVAnswerSheet = findViewById(R.id.rv_answer_sheet);
        // The grid gets its own view pool and fixed size; its contents are redrawn through
        // notifyDataSetChanged in showAnswerSheet.
        mRVAnswerSheet.setRecycledViewPool(new RecyclerView.RecycledViewPool());
        mRVAnswerSheet.setHasFixedSize(true);
        mGridLayoutManager = new GridLayoutManager(getApplicationContext(), DEFAULT_SPAN_COUNT);
        mRVAnswerSheet.setLayoutManager(mGridLayoutManager);

        durationDown = false;

        ActionBar actionBar = getSupportActionBar();

        // The action bar shows only the custom view, which holds the back area, the timer label,
        // the answer sheet button and the right-hand area.
        actionBar.setElevation(0);
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.layout.actionbar_answer_question);

        TextView leftTouchArea = (TextView) actionBar.getCustomView().findViewById(R.id.navigation_left_touch_area);
        mTVDuration = (TextView) actionBar.getCustomView().findViewById(R.id.navigation_duration);
        mAnswerSheetButton = actionBar.getCustomView().findViewById(R.id.layout_answer_sheet);
        mMoreBarArea = (TextView) actionBar.getCustomView().findViewById(R.id.navigation_right_touch_area);

        leftTouchArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                exitAcvitity(false);
            }
        });

        // The custom view's parent is the Toolbar; zeroing its content insets and padding removes
        // the default gaps around the custom view.
        Toolbar tb = (Toolbar) actionBar.getCustomView().getParent();
        tb.setContentInsetsAbsolute(0, 0);
        tb.setPadding(0, 0, 0, 0);

        setModelView(this);

        // Without app initialisation the activity finishes before any pager or listener setup.
        if (!Globals.isAppInitCalled()) {
            toastMessage(getString(R.string.loading_library_failed));
            finish();
            return;
        }

        // The adapter takes its page count from the manager and creates one fragmentClass instance
        // per page.
        QuestionPagerAdapter questionPagerAdapter = new QuestionPagerAdapter(getSupportFragmentManager());
        mVPQuestion.setAdapter(questionPagerAdapter);

        mVPQuestion.setPageTransformer(true, new ZoomOutPageTransformer());

        // modify swype speed of viewpager
        try {
            // ViewPager keeps its Scroller in a private field, so reflection swaps in a
            // CustomSpeedScroller whose every scroll lasts 250 ms whatever the distance. If the
            // field cannot be found or set, the trace is printed and the stock scroller stays.
            Field mScroller = ViewPager.class.getDeclaredField("mScroller");
            mScroller.setAccessible(true);
            CustomSpeedScroller scroller = new CustomSpeedScroller(mVPQuestion.getContext(), new LinearInterpolator());
            scroller.setDuration(250);
            mScroller.set(mVPQuestion, scroller);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Only onPageSelected acts; it turns a user swipe into the same goToItem path as a grid
        // tap.
        mVPQuestion.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                LogUtil.d("ASTAG", "position = " + position + "asManager().getCurPageNo() = " + asManager().getCurPageNo());

                // refresh calls setCurrentItem with the manager's page, which fires this callback
                // too; when the position already equals the manager's page the change came from
                // the manager, and returning here keeps goToItem from running again.
                if (position == asManager().getCurPageNo()) {
                    return;
                }

                // The selected page is mapped to an index path and then to an item; if either
                // lookup returns null the swipe leaves the manager where it was.
                MTOBaseASItemIndexPath indexPath = asManager().getItemIndexPathAtNo(position);
                if (indexPath == null) {
                    return;
                }

                MTOBaseASItem item = asManager().getItemAtIndexPath(indexPath);
                if (item == null) {
                    return;
                }

                goToItem(item.index());
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // Unlocked by default; updateAnswerSheetUI may lock it again once the answering state is
        // known.
        mVPQuestion.setSwipeLocked(false);

        // The timer label is shown and tappable only outside view mode; taps switch between
        // countdown and elapsed display.
        if (!asManager().answer().isView()) {
            mTVDuration.setVisibility(View.VISIBLE);
            mTVDuration.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    clickDurationButton();
                }
            });
        }

        mAnswerSheetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickAnswerSheet(true);
            }
        });

        leftTouchArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                exitAcvitity(false);
            }
        });

        mMoreBarArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                moreAction();
            }
        });

        mNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goNextItem();
            }
        });

        mPrevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goLastItem();
            }
        });

        // guide tip on the page buttons, cleared after a few seconds
        if (true) {
            // For the first 4000 ms both buttons show a hint text on a tinted background; the
            // delayed task then blanks the text and background, skipping the update if the
            // activity is already finishing.
            String prevQuestion = getString(R.string.click_here_prev_question);
            mPrevButton.setText(prevQuestion);
            mPrevButton.setBackgroundColor(getAttrColor(R.attr.prac_tint_bg));
            String nextQuestion = getString(R.string.click_here_next_question);
            mNextButton.setText(nextQuestion);
            mNextButton.setBackgroundColor(getAttrColor(R.attr.prac_tint_bg));
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!isFinishing()) {
                        mNextButton.setText("");
                        mNextButton.setBackground(null);
                        mPrevButton.setText("");
                        mPrevButton.setBackground(null);
                    }
                }
            }, 4000);
        }

        // The adapter installs its SpanSizeLookup on the shared GridLayoutManager in its
        // constructor, so section headers take a full row.
        mAnswerSheetAdapter = new AnswerSheetGridAdapter(mGridLayoutManager, DEFAULT_SPAN_COUNT);
        mRVAnswerSheet.setAdapter(mAnswerSheetAdapter);

        // Counter header per mode: view mode hides it, practice hides the answered count and keeps
        // correct, wrong and unanswered, and other modes hide correct and wrong.
        if (asManager().answer().isView()) {
            mLayoutAnswerSheetHeader.setVisibility(View.GONE);
        } else if (asManager().answer().isPractice()) {
            mLayoutAnswers.setVisibility(View.GONE);
        } else {
            mLayoutCorrects.setVisibility(View.GONE);
            mLayoutWrongs.setVisibility(View.GONE);
        }

        // Tapping the unanswered counter jumps to the first unanswered item.
        mLayoutUnanswers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickUnanswers();
            }
        });

        mButtonGradeMe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With unanswered questions left, turnIn runs only from the dialog's OK; with none
                // left it runs at once.
                if (asManager().getUnanswers() > 0) {
                    alertMessage(getString(R.string.grade_me_if_exist_unanswered_questions),
                            getString(R.string.ok), getString(R.string.cancel), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    turnIn();
                                }
                            });
                } else {
                    turnIn();
                }
            }
        });

        // Background/foreground events from here on pause and resume the manager's clock and count
        // app switches.
        MainListener.getInstance().registAppBackFrontListener(this);
    }

    /**
     * Locks swiping and hides the answer sheet button before answering starts, and in strict
     * practice that is not yet handed in; otherwise swiping is free and the view model decides
     * whether the button shows.
     */
    protected void updateAnswerSheetUI() {
        mVPQuestion.setSwipeLocked(false);

        boolean buttonIsHiden = false;
        if (!asManager().isAnswerStarted()) {
            mVPQuestion.setSwipeLocked(true);
            buttonIsHiden = true;
        } else if (asManager().answer() != null && asManager().answer().isPractice() &&
                asManager().option().practiceMode() == MTOAnswerSheetManager.MTBaseASPracticeMode_Strict &&
                !asManager().answer().handedIn()) {
            mVPQuestion.setSwipeLocked(true);
            buttonIsHiden = true;
        } else {
            buttonIsHiden = getViewModel().isAnswerSheetHidden();
        }
        if (buttonIsHiden) {
            mAnswerSheetButton.setVisibility(View.GONE);
        } else {
            mAnswerSheetButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Chooses countdown when fewer than 600 seconds remain on the whole-sheet limit or on the
     * current question's limit; e.g. a 3000 s limit with 2500 s used leaves 500, so durationDown
     * becomes true. It never sets the flag to false, and it does nothing with no answer, in view
     * mode or after hand-in.
     */
    protected void initDurationDown() {
        if (asManager().answer() == null) {
            return;
        }
        if (asManager().answer().isView()) {
            return;
        }
        if (asManager().answer().handedIn()) {
            return;
        }

        // 总限制时间。开始答题后，总秒数小于10分钟，则默认倒数
        if (asManager().option().limitedDuration() > 0) {
            long totalRealDuration = asManager().getRealDuration();
            if ((asManager().option().limitedDuration() - totalRealDuration) < 600) {
                durationDown = true;
            }
        }

        // 单题限制时间。开始答题后，总秒数小于10分钟，则默认倒数
        if (asManager().option().questionLimitedDuration() > 0) {
            long currentQuestionRealDuration = asManager().getCurQuestionAnswerRealDuration();
            if ((asManager().option().questionLimitedDuration() - currentQuestionRealDuration) < 600) {
                durationDown = true;
            }
        }
    }

    /**
     * Toggling works only while answering with at least one limit set. Posting the runnable with
     * no delay redraws the label at once, and that run's createDurationTimer removes the earlier
     * pending tick, so one tick stays queued.
     */
    protected void clickDurationButton() {
        if (asManager().answer().isView() || asManager().answer().handedIn()) {
            return;
        }
        if (asManager().option().limitedDuration() == 0 && asManager().option().questionLimitedDuration() == 0) {
            return;
        }

        durationDown = !durationDown;

        if (mDurationTimerHandler != null) {
            mDurationTimerHandler.postDelayed(mDurationRunnable, 0);
        }
    }

    /**
     * In either branch a banner is requested only when an ad helper exists, the user is not paid
     * and it is not free-ad time. When the user closes it, the remove-ads dialog opens and the
     * close time is stored for reloadBannerAd.
     */
    public void loadBannerAd() {
        if (Globals.isMTestMCN()) {
            boolean shouldShow = Globals.adPresentHelper != null && !MTOPrefs.getUserIsPaid() && !Globals.isFreeAdTime();
            if (shouldShow) {
                mBannerAdClosed = false;
                ViewGroup bannerAdRoot = findViewById(R.id.banner_container);
                Globals.adPresentHelper.PresentBannerAd(MTOAnswerQuestionActivity.this, 4, bannerAdRoot, new BannerAdListener() {
                    @Override
                    public void onBannerADClosed() {
                        showRemoveAllAdsDialog();
                        mBannerAdClosed = true;
                        mBannerAdClosedTime = new Date();
                    }
                });
            }

        } else {
            boolean shouldShow = Globals.adPresentHelper != null && !MTOPrefs.getUserIsPaid() && !Globals.isFreeAdTime();
            if (shouldShow) {
                mBannerAdClosed = false;
                ViewGroup bannerAdRoot = findViewById(R.id.banner_container);
                Globals.adPresentHelper.PresentBannerAd(MTOAnswerQuestionActivity.this, 4, bannerAdRoot, new BannerAdListener() {
                    @Override
                    public void onBannerADClosed() {
                        showRemoveAllAdsDialog();
                        mBannerAdClosed = true;
                        mBannerAdClosedTime = new Date();
                    }
                });
            }
        }
    }

    /**
     * Reloads a closed banner once at least 60 whole seconds have passed since the close; e.g.
     * 59900 ms after closing, 59900/1000 is 59, so it waits. It is called on forward page moves,
     * so the banner returns on the first such move after the minute.
     */
    public void reloadBannerAd() {
        if (Globals.isMTestMCN()) {
            if (!mBannerAdClosed) {
                return;
            }
            if (mBannerAdClosedTime == null) {
                return;
            }
            if ((new Date().getTime() - mBannerAdClosedTime.getTime())/1000 < 60) {
                return;
            }
            loadBannerAd();

        } else {
            if (!mBannerAdClosed) {
                return;
            }
            if (mBannerAdClosedTime == null) {
                return;
            }
            if ((new Date().getTime() - mBannerAdClosedTime.getTime())/1000 < 60) {
                return;
            }
            loadBannerAd();
        }
    }

    /**
     * Schedules the next tick. Without a whole-sheet limit the time left is taken as 5 hours
     * (18000 s), which keeps the 600 s threshold out of reach. A per-question limit replaces both
     * the elapsed value and the time left with the current question's figures.
     */
    protected void createDurationTimer() {
        long totalRealDuration = asManager().getRealDuration();
        long totalLimitedDurationLeft = 5 * 60 * 60;
        if (asManager().option().limitedDuration() > 0) {
            totalLimitedDurationLeft = asManager().option().limitedDuration() - totalRealDuration;
        }

        // a per-question limit takes over both the tick alignment and the countdown threshold
        long currentQuestionRealDuration = totalRealDuration;
        long currentQuestionDurationLeft = totalLimitedDurationLeft;
        if (asManager().option().questionLimitedDuration() > 0) {
            currentQuestionRealDuration = asManager().getCurQuestionAnswerRealDuration();
            currentQuestionDurationLeft = asManager().option().questionLimitedDuration() - currentQuestionRealDuration;
        }

        // When elapsed seconds are a multiple of 5 the next tick is 5 s away; otherwise the delay
        // is (elapsed/5)*5 + 10 - elapsed with integer division. E.g. 12 s elapsed gives 10 + 10 -
        // 12 = 8 s, so the tick lands at 20 s.
        long delaySeconds = 5;
        if ((currentQuestionRealDuration % 5) == 0) {
            delaySeconds = 5;
        } else {
            delaySeconds = (long) (Math.floor(currentQuestionRealDuration / 5) * 5) + 10 - currentQuestionRealDuration;
        }

        // Under 600 s left the ticks come every second; e.g. an 1800 s limit with 1300 s used
        // leaves 500 s and gives a 1 s delay.
        if (currentQuestionDurationLeft < 600) {
            delaySeconds = 1;
        }

        // The handler and runnable are built once per loop and then reused; removing pending
        // callbacks before posting keeps one tick from this method in the queue.
        if (mDurationTimerHandler == null) {
            mDurationTimerHandler = new Handler();
            mDurationRunnable = new Runnable() {
                @Override
                public void run() {
                    durationTimerCallBack();
                }
            };
        }
        mDurationTimerHandler.removeCallbacks(mDurationRunnable);
        mDurationTimerHandler.postDelayed(mDurationRunnable, delaySeconds * 1000);
    }

    /**
     * Removes the pending tick and nulls the handler. A null handler marks the loop as ended, so
     * durationTimerCallBack stops rescheduling; the null check lets turnIn, exit and onDestroy
     * each call this.
     */
    protected void stopDurationTimer() {
        if (mDurationTimerHandler != null) {
            mDurationTimerHandler.removeCallbacks(mDurationRunnable);
            mDurationTimerHandler = null;
        }
    }

    /**
     * One tick: updates the label, lets the manager enforce limits, then reschedules through
     * createDurationTimer unless the loop was stopped. The current item is read before anything
     * else, and its type is used without a null check.
     */
    protected void durationTimerCallBack() {
        MTOBaseASItemIndexPath indexPath = asManager().getCurItemIndexPath();
        MTOBaseASItem item = asManager().getItemAtIndexPath(indexPath);

        // In strict practice that is not yet handed in, the label hides on items that are not
        // questions and shows on questions.
        if (asManager().answer() != null && asManager().answer().isPractice()
                && asManager().option().practiceMode() == MTOAnswerSheetManager.MTBaseASPracticeMode_Strict
                && !asManager().answer().handedIn()) {
            if (item.type() != MTOAnswerSheetManager.MTBaseASItemType_Question) {
                mTVDuration.setVisibility(View.GONE);
            } else {
                mTVDuration.setVisibility(View.VISIBLE);
            }
        }

        if (asManager().isAnswerStarted()) {
            // touchDuration runs before the durations below are read for the label.
            asManager().touchDuration();

            // A per-question limit takes priority, so the label shows that question's time. The
            // remaining value is clamped at 0; e.g. a 60 s limit with 63 s used shows 0. Countdown
            // is drawn in red, elapsed time in the normal text colour.
            if (asManager().option().questionLimitedDuration() > 0) {
                long currentQuestionDuration = asManager().getCurQuestionAnswerRealDuration();
                if (durationDown) {
                    long durationLeft = asManager().option().questionLimitedDuration() - currentQuestionDuration;
                    if (durationLeft < 0) {
                        durationLeft = 0;
                    }
                    String timerString = MTODataConverter.localizedTimerDuration((int) durationLeft);
                    mTVDuration.setText(timerString);

                    mTVDuration.setTextColor(getAttrColor(R.attr.light_red));
                } else {
                    String timerString = MTODataConverter.localizedTimerDuration((int) currentQuestionDuration);
                    mTVDuration.setText(timerString);
                    mTVDuration.setTextColor(getAttrColor(R.attr.prac_text_light));
                }
            } else {
                // Without a per-question limit, countdown also needs a whole-sheet limit; if
                // durationDown is set but no limit exists, elapsed time is shown.
                long totalRealDuration = asManager().getRealDuration();
                if (durationDown && asManager().option().limitedDuration() > 0) {
                    long durationLeft = asManager().option().limitedDuration() - totalRealDuration;
                    if (durationLeft < 0) {
                        durationLeft = 0;
                    }
                    String timerString = MTODataConverter.localizedTimerDuration((int) durationLeft);
                    mTVDuration.setText(timerString);
                    mTVDuration.setTextColor(getAttrColor(R.attr.light_red));
                } else {
                    String timerString = MTODataConverter.localizedTimerDuration((int) totalRealDuration);
                    mTVDuration.setText(timerString);
                    mTVDuration.setTextColor(getAttrColor(R.attr.prac_text_light));
                }
            }

            // checkInTimerBlock fills two out-flags. shouldTurnIn stops the loop and hands in,
            // returning before any rescheduling. eachTimerIsUp, on a question whose answer is not
            // yet seen, copies the fragment's input, marks the answer seen and moves on; being
            // seen lets strict practice pass goNextItem's block.
            MTOBoolean shouldTurnIn = new MTOBoolean();
            MTOBoolean eachTimerIsUp = new MTOBoolean();
            asManager().checkInTimerBlock(shouldTurnIn, eachTimerIsUp);
            if (shouldTurnIn.value) {
                if (mDurationTimerHandler != null) {
                    stopDurationTimer();
                }
                toastLongMessage(getString(R.string.time_to_handed_in));
                turnIn();
                return;
            } else {
                if (eachTimerIsUp.value && item.type() == MTOAnswerSheetManager.MTBaseASItemType_Question && !item.answer().isSeenAnswer()) {
                    fillData(item.index());
                    item.answer().seenAnswer();
                    goNextItem();
                }
            }
        }

        // Reschedules only while the handler exists; turnIn and the early return above end the
        // loop.
        if (mDurationTimerHandler != null) {
            createDurationTimer();
        }
    }

    /**
     * Resumes the clock and, for an active sheet, closes the switch record opened in
     * onListenerFromFrontToBack. With a switch limit, reaching it hands in: with a limit of 3, a
     * count of 3 hands in and a count of 2 shows a warning with 2 and 3. A timer that was live
     * when the app left is then rebuilt and ticked at once; that run removes the delayed tick
     * createDurationTimer queued.
     */
    @Override
    public void onListenerFromBackToFront() {
        asManager().resumeDuration();
        if (!(asManager().answer() == null || asManager().answer().isView() || asManager().answer().handedIn())) {
            asManager().endSwitchApp();
            int switchcount = asManager().getSwitchAppTimes();
            if (asManager().option().maxSwitchAppTimes() > 0 && switchcount > 0) {
                if (switchcount >= asManager().option().maxSwitchAppTimes()) {
                    if (mDurationTimerHandler != null) {
                        stopDurationTimer();
                    }
                    toastLongMessage(String.format(getString(R.string.switched_n_times_start_handin_tip), switchcount));
                    turnIn();
                    return;
                } else {
                    toastMessage(String.format(getString(R.string.switched_n_times_force_handin_tip), switchcount, asManager().option().maxSwitchAppTimes()));
                }
            }
        }
        if (mLastDurationTimerIsValidate) {
            createDurationTimer();
            mDurationTimerHandler.postDelayed(mDurationRunnable, 0);
            mLastDurationTimerIsValidate = false;
        }
    }

    /**
     * Pauses the clock, opens an app-switch record for an active sheet, and stops a running timer,
     * noting that it ran so the return can restart it.
     */
    @Override
    public void onListenerFromFrontToBack() {
        asManager().pauseDuration();
        if (!(asManager().answer() == null || asManager().answer().isView() || asManager().answer().handedIn())) {
            asManager().startSwitchApp();
        }
        if (mDurationTimerHandler != null) {
            mLastDurationTimerIsValidate = true;
            stopDurationTimer();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        LogUtil.d("ASTAG", "AnswerQuestionActivity onStart");
    }

    @Override
    public void onRestart() {
        super.onRestart();

        LogUtil.d("ASTAG", "AnswerQuestionActivity onRestart");
    }

    @Override
    public void onStop() {
        super.onStop();

        LogUtil.d("ASTAG", "AnswerQuestionActivity onStop");
    }

    @Override
    public void onPause() {
        super.onPause();

        LogUtil.d("ASTAG", "AnswerQuestionActivity onPause");
    }

    @Override
    public void onResume() {
        super.onResume();

        LogUtil.d("ASTAG", "AnswerQuestionActivity onResume");
    }

    /**
     * Runs the current page's fragment fillData, then saves the current item if it is a question.
     * Returns the manager's result code, or 0 in view mode, after hand-in, or when the current
     * item is not a question.
     */
    protected int saveCurrentQuestionAnswer() {
        if (asManager().answer().isView() || asManager().answer().handedIn()) {
            return 0;
        }
        fillData(asManager().getCurPageNo());
        MTOBaseASItemIndexPath indexPath1 = asManager().getCurItemIndexPath();
        MTOBaseASItem item1 = asManager().getItemAtIndexPath(indexPath1);
        int ret = 0;
        if (item1 != null && item1.type() == MTOAnswerSheetManager.MTBaseASItemType_Question) {
            MTOBoolean isSaved = new MTOBoolean();
            ret = asManager().saveQuestionAnswer(indexPath1, isSaved);
        }
        return ret;
    }

    /**
     * The action bar passes true so the page is saved first; goNextItem passes false because it
     * has already saved.
     */
    protected void onClickAnswerSheet(boolean needToBeSaved) {
        if (needToBeSaved) {
            saveCurrentQuestionAnswer();
        }
        fillData(asManager().getCurPageNo());
        toggleAnswerSheet();
    }

    /**
     * Shared by swipes, grid taps and the unanswered jump: saves the page being left, moves the
     * manager to the page holding item index, and refresh brings the pager there.
     */
    public void goToItem(int index) {
        saveCurrentQuestionAnswer();
        asManager().gotoPageAtItemIndex(index);
        refresh();
    }

    /**
     * Stops the tick loop and saves the current page, then hands in on the thread-pool executor
     * behind a progress indicator. A non-zero result shows the manager's error and leaves the
     * activity open; 0 stores the hand-in time and continues with doAfterHandedIn.
     */
    public void turnIn() {
        if (mDurationTimerHandler != null) {
            mDurationTimerHandler.postDelayed(mDurationRunnable, 0);
        }
        stopDurationTimer();
        saveCurrentQuestionAnswer();
        // Allows an interstitial; this flag is set before the hand-in result is known.
        MTOPrefs.setCanShowInterstitialWhenAnswer(true);

        startIndicatorWithMessage();
        new AsyncTask<Void, Void, Void>() {
            int ret = 0;

            protected Void doInBackground(Void... args) {
                ret = asManager().handIn();
                return null;
            }

            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                stopIndicator();
                if (ret != 0) {
                    alertMessage(asManager().getError());
                    return;
                }

                MTOPrefs.setLastTurnedInTime(new Date().getTime());
                doAfterHandedIn();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Hook for the right-hand action bar area; empty here.
     */
    public void moreAction() {
    }

    /**
     * Hook run just before finish in exitAcvitity; empty here.
     */
    public void doBeforeFinish() {
    }

    /**
     * Opens the report with the manager as an intent extra; when the report returns RESULT_OK,
     * onActivityResult closes this screen too.
     */
    public void doAfterHandedIn() {

        Intent intent = new Intent();
        intent.setClass(this, MTOAnswerReportActivity.class);
        intent.putExtra("ARG_ASMANAGER", asManager());
        startActivityForResult(intent, REQUEST_ANSWER_REPORT);
    }

    /**
     * Exits through numbered checks; _byPass true skips every check and goes straight to step 5,
     * which is how each dialog's OK re-enters. Each refused call shows one toast or dialog and
     * returns.
     */
    public void exitAcvitity(boolean _byPass) {
        // 1. viewing or already handed in: exit without further checks
        if (!_byPass && (asManager().answer().isView() || asManager().answer().handedIn())) {
            exitAcvitity(true);
            return;
        }

        // 2. quitting halfway is not allowed
        if (!_byPass && asManager().option().cannotHalfwayQuit()) {
            toastMessage(getString(R.string.cannot_quit_halfway));
            return;
        }

        // 3. test mode with unsaved answers: confirm before quitting
        if (!_byPass && asManager().answer().isTest() && asManager().answer().needSave()) {
            alertMessage("", getString(R.string.exit_batch_without_grade_me),
                    getString(R.string.ok), getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            exitAcvitity(true);
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
            return;

        }

        // 4. all turnedin exitAnyway check
        if (!_byPass && !asManager().answer().needSave()) {
            // An answer with nothing to save still asks before leaving; the negative button does
            // nothing.
            alertMessage("", getString(R.string.exit_batch_turnedin_anyway),
                    getString(R.string.ok), getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            exitAcvitity(true);
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
            return;
        }

        // 5. save current question then exitAnswer and close current AnswerQuestionActivity
        saveCurrentQuestionAnswer();
        // The current page is saved before pauseDuration and exitAnswer, so the answer is stored
        // before the manager leaves the answer. The timer stops before the subclass hook and
        // finish.
        asManager().pauseDuration();
        asManager().exitAnswer();
        stopDurationTimer();
        doBeforeFinish();
        finish();
    }

    /**
     * Back runs the same checks as the action bar back area, so it can be refused or turned into a
     * dialog.
     */
    @Override
    public void onBackPressed() {
        exitAcvitity(false);
    }

    /**
     * Ends the tick loop, stops background/foreground callbacks to this activity and destroys the
     * banner.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        LogUtil.d("ASTAG", "MTOAnswerQuestionActivity onDestroy");
        stopDurationTimer();

        MainListener.getInstance().unRegistAppBackFrontListener(this);
        if (Globals.adPresentHelper != null) {
            Globals.adPresentHelper.destroyBannerAd();
        }
    }

    /**
     * Forward navigation with three paths: a refused move in unfinished strict practice, a plain
     * save-and-advance, and, for a practice answer that the save updated, result handling with
     * optional automatic page-down. On the last page the answer sheet opens instead, unless the
     * view model hides it.
     */
    protected void goNextItem() {
        if (!asManager().isAnswerStarted()) return;

        MTOBaseASItemIndexPath curIndexPath = asManager().getCurItemIndexPath();
        MTOBaseASItem curItem = asManager().getItemAtIndexPath(curIndexPath);
        if (curItem == null) return;

        // Copies the fragment's input and stores its scroll offset before saving; refresh later
        // applies that offset to the arriving page.
        fillData(curItem.index());
        saveScrollY(curItem.index());

        // Strict practice refuses to leave a question that is neither answered nor seen.
        if (asManager().answer().isPractice() &&
                asManager().option().practiceMode() == MTOAnswerSheetManager.MTBaseASPracticeMode_Strict &&
                !asManager().answer().handedIn() &&
                curItem.type() == MTOAnswerSheetManager.MTBaseASItemType_Question &&
                !curItem.answer().isAnswered() &&
                !curItem.answer().isSeenAnswer()) {
            LogUtil.d("ASTAG", "严格练习模式，未答题，不能翻页");
            return;
        }

        // Unchanged answer: save, then advance or, on the last page, open the sheet; the banner
        // reload check runs on each forward move.
        if (curItem.answer() != null && !curItem.answer().answerIsChanged()) {
            MTOBoolean isUpdated = new MTOBoolean();
            asManager().saveQuestionAnswer(curIndexPath, isUpdated);

            if (asManager().isCurPageLast()) {
                if (!getViewModel().isAnswerSheetHidden()) {
                    onClickAnswerSheet(false);
                }
                return;
            }

            asManager().gotoNextPage();

            reloadBannerAd();

            refresh();
            return;
        }

        MTOBoolean isUpdated = new MTOBoolean();
        asManager().saveQuestionAnswer(curIndexPath, isUpdated);

        // Tests, and saves that updated nothing, advance the same way without showing any result.
        if (asManager().answer().isTest() || !isUpdated.value) {
            if (asManager().isCurPageLast()) {
                if (!getViewModel().isAnswerSheetHidden()) {
                    onClickAnswerSheet(false);
                }
                return;
            }

            asManager().gotoNextPage();

            reloadBannerAd();

            refresh();

            return;
        }

        // step-1 check whether should exit answer process
        recreateMe();
        MTOBoolean error1 = new MTOBoolean();
        MTOInteger error1WrongCount = new MTOInteger();
        asManager().checkAfterQuestionAnswered(error1, error1WrongCount);
        if (error1.value) {
            if (mDurationTimerHandler != null) {
                stopDurationTimer();
            }
            toastLongMessage(String.format(getString(R.string.answer_wrongs_force_handin_tip), error1WrongCount.value));
            turnIn();
            return;
        }

        // step-2 soundEffect
        float pageDownInterval = MTOPrefs.getPracticeCorrectInterval();
        // The sound plays only if enabled and the question is answered; correctness picks the
        // clip.
        if (MTOPrefs.getSoundEffect() && curItem.answer().isAnswered()) {
            playAudio(curItem.answer().isCorrect());
        }

        // step-3 pagedown or show answer sheet
        if (!curItem.answer().isCorrect()) {
            pageDownInterval = MTOPrefs.getPracticeWrongInterval();
        }
        if (MTOPrefs.getPracticeAutoPageDown()) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The delayed task gives up if the activity is finishing, is not visible, or
                    // has moved to another page since the answer, comparing page index and number
                    // with the captured path.
                    if (isFinishing()) {
                        return;
                    }

                    if (!mIsVisible) {
                        return;
                    }

                    MTOBaseASItemIndexPath curIndexPathOfDelay = asManager().getCurItemIndexPath();
                    if (curIndexPathOfDelay.pageIndex() != curIndexPath.pageIndex() || curIndexPathOfDelay.no() != curIndexPath.no()) {
                        return;
                    }

                    // On the last page, strict practice that is not handed in stops the timer and
                    // hands in; other modes open the answer sheet if it is not hidden.
                    if (asManager().isCurPageLast()) {
                        if (asManager().answer().isPractice() &&
                                asManager().option().practiceMode() == MTOAnswerSheetManager.MTBaseASPracticeMode_Strict &&
                                !asManager().answer().handedIn()) {
                            LogUtil.d("ASTAG", "MTBaseASPracticeMode_Strict 到最后一题, 交卷");
                            stopDurationTimer();
                            turnIn();
                            return;
                        }

                        if (!getViewModel().isAnswerSheetHidden()) {
                            onClickAnswerSheet(false);
                            return;
                        }
                    }

                    asManager().gotoNextPage();

                    reloadBannerAd();

                    refresh();
                }
            }, (long) (pageDownInterval * 1000));
        }

        return;
    }

    /**
     * Backward move: refused entirely in unfinished strict practice. On the first page it stops
     * after the fragment's input and scroll offset are captured; otherwise it saves the current
     * item and steps back one page.
     */
    protected void goLastItem() {
        if (!asManager().isAnswerStarted()) return;

        MTOBaseASItemIndexPath indexPath = asManager().getCurItemIndexPath();
        MTOBaseASItem item = asManager().getItemAtIndexPath(indexPath);

        if (asManager().answer() != null && asManager().answer().isPractice() &&
                asManager().option().practiceMode() == MTOAnswerSheetManager.MTBaseASPracticeMode_Strict &&
                !asManager().answer().handedIn()) {
            LogUtil.d("ASTAG", "严格练习模式，未答题，不能向前翻页");
            return;
        }

        fillData(item.index());
        saveScrollY(item.index());

        if (asManager().isCurPageFirst()) {
            return;
        }

        if (item.answer() != null && item.answer().answerIsChanged()) {
            MTOBoolean isUpdated = new MTOBoolean();
            asManager().saveQuestionAnswer(indexPath, isUpdated);
        } else {
            MTOBoolean isUpdated = new MTOBoolean();
            asManager().saveQuestionAnswer(indexPath, isUpdated);
        }
        asManager().gotoPrevPage();
        refresh();
    }

    /**
     * Resyncs the pager with the manager: notifyDataSetChanged makes getItemPosition rebuild the
     * fragment for the manager's current page, setCurrentItem animates there, and the stored
     * scroll offset is applied to that page's fragment if one is registered. Does nothing when the
     * adapter was never set.
     */
    public void refresh() {
        if (mVPQuestion.getAdapter() == null) {
            return;
        }

        mVPQuestion.getAdapter().notifyDataSetChanged();
        mVPQuestion.setCurrentItem(asManager().getCurPageNo(), true);
        mVPQuestion.destroyDrawingCache();

        setScrollY(asManager().getCurPageNo());
    }

    /**
     * Start sequence: show the current page, run goNextItem, set the swipe lock, choose countdown,
     * and start the tick loop. createDurationTimer must come before the post because it creates
     * the handler, and the zero-delay post draws the label without waiting for the first delay.
     */
    public void didStartAnswer() {
        refresh();
        goNextItem();
        updateAnswerSheetUI();
        initDurationDown();
        createDurationTimer();
        mDurationTimerHandler.postDelayed(mDurationRunnable, 0);
    }

    /**
     * Forwards to the fragment registered for pageNo; if no fragment is held for that number,
     * nothing happens.
     */
    public void fillData(int pageNo) {
        QuestionPagerAdapter pagerAdapter = ((QuestionPagerAdapter) mVPQuestion.getAdapter());
        MTOAnswerQuestionFragment currentFragment = (MTOAnswerQuestionFragment) pagerAdapter.getRegisteredFragment(pageNo);
        if (currentFragment != null) {
            currentFragment.fillData();
        }
    }

    /**
     * Recreates the fragment registered for pageNo, if one is held.
     */
    public void recreateMe(int pageNo) {
        QuestionPagerAdapter pagerAdapter = ((QuestionPagerAdapter) mVPQuestion.getAdapter());
        MTOAnswerQuestionFragment currentFragment = (MTOAnswerQuestionFragment) pagerAdapter.getRegisteredFragment(pageNo);
        if (currentFragment != null) {
            currentFragment.recreateMe();
        }
    }

    public void recreateMe() {
        recreateMe(asManager().getCurPageNo());
    }

    /**
     * The view model keeps a single scroll offset, not one per page: saveScrollY stores the
     * leaving page's offset and setScrollY applies it to the arriving page.
     */
    public void saveScrollY(int pageNo) {
        QuestionPagerAdapter pagerAdapter = ((QuestionPagerAdapter) mVPQuestion.getAdapter());
        MTOAnswerQuestionFragment currentFragment = (MTOAnswerQuestionFragment) pagerAdapter.getRegisteredFragment(pageNo);
        if (currentFragment != null) {
            getViewModel().setLastScrollY(currentFragment.getScrollY());
        }
    }

    public void setScrollY(int pageNo) {
        QuestionPagerAdapter pagerAdapter = ((QuestionPagerAdapter) mVPQuestion.getAdapter());
        MTOAnswerQuestionFragment currentFragment = (MTOAnswerQuestionFragment) pagerAdapter.getRegisteredFragment(pageNo);
        if (currentFragment != null) {
            currentFragment.setScrollY(getViewModel().getLastScrollY());
        }
    }

    /**
     * The page buttons hide while the soft keyboard is up and reappear when it closes.
     */
    private void onShowKeyboard() {
        mPrevButton.setVisibility(View.GONE);
        mNextButton.setVisibility(View.GONE);
    }

    private void onHideKeyboard() {
        mPrevButton.setVisibility(View.VISIBLE);
        mNextButton.setVisibility(View.VISIBLE);
    }

    /**
     * The gap between the display height and the visible frame height counts as keyboard when it
     * exceeds the status bar height. E.g. a 2000 px display, 1080 px frame and 80 px status bar
     * give 920 px, so the keyboard is shown and mKeyboardHeight becomes 840. Only changes of state
     * call the show or hide handlers.
     */
    private ViewTreeObserver.OnGlobalLayoutListener mMainLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        public void onGlobalLayout() {
            Rect r = new Rect();
            mMainLayout.getWindowVisibleDisplayFrame(r);
            int totalHeight = getWindowManager().getDefaultDisplay().getHeight();
            int keypadHeight = totalHeight - (r.bottom - r.top);

            if (mKeyboardHeight == 0 && keypadHeight > mStatusBarHeight) {
                mKeyboardHeight = keypadHeight - mStatusBarHeight;
            }

            if (mIsShowKeyboard) { // 键盘已显示
                if (keypadHeight <= mStatusBarHeight) { // 隐藏键盘
                    mIsShowKeyboard = false;
                    onHideKeyboard();

                }
            } else { // 键盘已隐藏
                if (keypadHeight > mStatusBarHeight) { // 显示键盘
                    mIsShowKeyboard = true;
                    onShowKeyboard();
                }
            }

        }
    };

    /**
     * Plays the right or wrong clip on a thread-pool thread with the application context; a null
     * from MediaPlayer.create is skipped, and the player releases itself when playback completes.
     */
    void playAudio(boolean isRight) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... args) {
                MediaPlayer player;
                if (isRight) {
                    player = MediaPlayer.create(MTestMApplication.sContext, R.raw.answer_right);
                } else {
                    player = MediaPlayer.create(MTestMApplication.sContext, R.raw.answer_error);
                }
                if (player != null) {
                    player.setLooping(false);
                    player.setVolume(100, 100);
                    player.start();
                    player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer player) {
                            player.release();
                        }
                    });
                }
                return null;
            }

            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The report returning RESULT_OK closes this screen as well; other results and request codes
     * only reach the base class.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_ANSWER_REPORT && resultCode == RESULT_OK) {
            finish();
        }
    }

    /* Toggle to show answer sheet */
    public void toggleAnswerSheet() {
        // Swaps the answer sheet and the question layout; showAnswerSheet refreshes counters and
        // grid only when the sheet opens.
        if (mLayoutAnswerSheet.getVisibility() == View.GONE) {
            mLayoutAnswerSheet.setVisibility(View.VISIBLE);
            mLayoutTakeQuestion.setVisibility(View.GONE);
            showAnswerSheet();
        } else {
            mLayoutAnswerSheet.setVisibility(View.GONE);
            mLayoutTakeQuestion.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Does nothing with no unanswered items. Otherwise it toggles the sheet and jumps to the first
     * unanswered item the manager reports; if the manager reports none, nothing changes.
     */
    public void onClickUnanswers() {
        if (asManager().getUnanswers() == 0) {
            return;
        }

        MTOInteger firstUnansweredItemIndex = new MTOInteger();
        if (asManager().getFirstUnansweredItemIndex(firstUnansweredItemIndex)) {
            toggleAnswerSheet();
            goToItem(firstUnansweredItemIndex.value);
        }
    }

    /**
     * Fills the answer sheet counters and scrolls the grid to the current item.
     */
    public void showAnswerSheet() {
        // Counts are derived: answered is total minus unanswered, and wrong is answered minus
        // correct; e.g. 20 questions, 5 unanswered and 12 correct give 15 answered and 3 wrong.
        // Locale.US keeps the digits ASCII.
        int answers = asManager().totalQuestions() - asManager().getUnanswers();
        int corrects = asManager().getCorrects();
        int unansweres = asManager().getUnanswers();

        if (asManager().answer().isView()) {

        } else if (asManager().answer().isPractice()) {
            mTVCorrects.setText(String.format(Locale.US, "%d", corrects));
            mTVWrongs.setText(String.format(Locale.US, "%d", answers - corrects));
            mTVUnanswers.setText(String.format(Locale.US, "%d", unansweres));
        } else {
            mTVAnswers.setText(String.format(Locale.US, "%d", answers));
            mTVUnanswers.setText(String.format(Locale.US, "%d", unansweres));
        }

        // Records whether item 0 is a level entry before notifying the grid, because the adapter
        // then shifts every position by one and drops that entry from its count.
        MTOBaseASItem firstItem = asManager().getItemAtIndex(0);
        boolean firstItemIsLevel = false;
        if (firstItem != null && firstItem.type() == MTOAnswerSheetManager.MTBaseASItemType_Level) {
            firstItemIsLevel = true;
        }
        getViewModel().setFirstItemIsLevel(firstItemIsLevel);

        MTOBaseASItemIndexPath curIndexPath1 = asManager().getCurItemIndexPath();
        MTOBaseASItem item1 = asManager().getItemAtIndexPath(curIndexPath1);
        if (item1 != null) {
            int itemIndex = item1.index();
            // GridLayoutManager extends LinearLayoutManager, so the cast holds; the grid scrolls
            // to put the position equal to the current item's index at the top.
            LinearLayoutManager layoutManager = (LinearLayoutManager) mRVAnswerSheet.getLayoutManager();
            layoutManager.scrollToPositionWithOffset(itemIndex, 0);
        }

        mAnswerSheetAdapter.notifyDataSetChanged();
    }

    /**
     * One page per manager page, each a fresh fragmentClass instance told its page number.
     */
    public class QuestionPagerAdapter extends SmartFragmentStatePagerAdapter {

        public QuestionPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return getViewModel().asManager().getPageCount();
        }

        @Override
        public Fragment getItem(int position) {
            try {
                // Reflection needs a public no-argument constructor on fragmentClass; on any
                // failure the trace is printed and null is returned to the pager.
                MTOAnswerQuestionFragment fragment = fragmentClass.newInstance();
                fragment.setPageNo(position);
                return fragment;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return "Page " + position;
        }

        /**
         * Called for each held fragment on notifyDataSetChanged. The fragment whose page is the
         * manager's current page is told to fillData and willDisappear and reported as
         * POSITION_NONE, so the pager destroys and re-creates it; other fragments stay.
         */
        @Override
        public int getItemPosition(Object object) {
            MTOAnswerQuestionFragment fragment = (MTOAnswerQuestionFragment) object;

            if (getViewModel().asManager.getCurPageNo() == fragment.getPageNo()) {
                fragment.fillData();
                fragment.willDisappear();
                return POSITION_NONE;
            }

            return POSITION_UNCHANGED;
        }
    }

    /**
     * Scroller whose scrolls all last mDuration ms, 1000 unless setDuration changes it (onCreate
     * sets 250), whatever duration the pager asks for.
     */
    public class CustomSpeedScroller extends Scroller {

        private int mDuration = 1000;

        public CustomSpeedScroller(Context context) {
            super(context);
        }

        public CustomSpeedScroller(Context context, Interpolator interpolator) {
            super(context, interpolator);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            // Ignore received duration, use fixed one instead
            super.startScroll(startX, startY, dx, dy, mDuration);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy) {
            // Ignore received duration, use fixed one instead
            super.startScroll(startX, startY, dx, dy, mDuration);
        }

        public void setDuration(int time) {
            mDuration = time;
        }
    }

    /**
     * With MIN_SCALE at 1, scaleFactor is always 1, so both margins and translations are 0, the
     * scale stays 1 and the alpha expression yields 1. Pages within one width of the centre are
     * drawn fully, and pages further out get alpha 0.
     */
    public class ZoomOutPageTransformer implements ViewPager.PageTransformer {
        private static final float MIN_SCALE = 1f;
        private static final float MIN_ALPHA = 0.70f;

        public void transformPage(View view, float position) {
            int pageWidth = view.getWidth();
            int pageHeight = view.getHeight();

            if (position < -1) { // [-Infinity,-1)
                // This page is way off-screen to the left.
                view.setAlpha(0);
            } else if (position <= 1) { // [-1,1]
                // Modify the default slide transition to shrink the page as well
                float scaleFactor = Math.max(MIN_SCALE, 1 - Math.abs(position));
                float vertMargin = pageHeight * (1 - scaleFactor) / 2;
                float horzMargin = pageWidth * (1 - scaleFactor) / 2;
                if (position < 0) {
                    view.setTranslationX(horzMargin - vertMargin / 2);
                } else {
                    view.setTranslationX(-horzMargin + vertMargin / 2);
                }

                // Scale the page down (between MIN_SCALE and 1)
                view.setScaleX(scaleFactor);
                view.setScaleY(scaleFactor);

                // Fade the page relative to its size.
                view.setAlpha(MIN_SCALE < 1 ? MIN_ALPHA +
                        (scaleFactor - MIN_SCALE) /
                                (1 - MIN_SCALE) * (1 - MIN_ALPHA) : 1);
            } else { // (1,+Infinity]
                // This page is way off-screen to the right.
                view.setAlpha(0);
            }
        }
    }

    /**
     * Grid of answer sheet items whose positions skip a leading level item. E.g. items Level,
     * Section A, Q1, Q2 give 3 positions: 0 maps to Section A, a header spanning all 4 columns,
     * and 1 and 2 map to the single cells Q1 and Q2.
     */
    protected class AnswerSheetGridAdapter extends RecyclerView.Adapter<AnswerSheetGridAdapter.Holder> {
        private final int mDefaultSpanCount;

        public AnswerSheetGridAdapter(GridLayoutManager gridLayoutManager, int defaultSpanCount) {
            super();
            mDefaultSpanCount = defaultSpanCount;
            gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    return (isHeaderType(position)) ? mDefaultSpanCount : 1; //Header Size
                }
            });
        }

        /**
         * Header test shared by the span lookup, the view type and binding, so all three agree; a
         * position with no item counts as a grid cell.
         */
        private boolean isHeaderType(int position) {
            int realIndex = position;
            if (getViewModel().firstItemIsLevel()) {
                realIndex += 1;
            }

            MTOBaseASItem item = asManager().getItemAtIndex(realIndex);
            if (item != null && item.type() == MTOAnswerSheetManager.MTBaseASItemType_Section) {
                return true;
            }

            return false;
        }

        /**
         * View type 0 inflates the header layout and any other type the grid cell layout, matching
         * getItemViewType.
         */
        @Override
        public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = null;
            if (viewType == 0) {
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.grid_header_view_answer_sheet, parent, false);
            } else {
                v = LayoutInflater.from(parent.getContext()).inflate(R.layout.griditem_answer_sheet, parent, false);
            }
            return new Holder(v);
        }

        @Override
        public void onBindViewHolder(Holder holder, int rawIndex) {
            if (isHeaderType(rawIndex)) {
                bindHeaderItem(holder, rawIndex);
            } else {
                bindGridItem(holder, rawIndex);
            }
        }

        /**
         * Labels the cell with the answer's number plus one, so number 0 shows as 1, and colours
         * it by mode; items that are not questions are left unbound.
         */
        private void bindGridItem(Holder holder, int rawIndex) {
            View view = holder.itemView;
            ButtonProgressView progressView = view.findViewById(R.id.button_progress);

            int realIndex = rawIndex;
            if (getViewModel().firstItemIsLevel()) {
                realIndex += 1;
            }

            MTOBaseASItem item = asManager().getItemAtIndex(realIndex);
            if (item == null || item.type() != MTOAnswerSheetManager.MTBaseASItemType_Question) {
                return;
            }

            int questionNo = item.answer().no();
            progressView.setText(String.format(Locale.US, "%d", questionNo + 1));

            float percent = item.answer().answerProgress();
            // Practice: any progress above 0 fills the cell in the correct colour when right or
            // shows the wrong colour when not, both with white text; no progress leaves an empty
            // cell with dark text.
            if (asManager().answer().isPractice()) {
                progressView.setSupport(true);
                progressView.setStrokeWidth(Globals.dpToPx(1));
                progressView.setStrokeColor(getAttrColor(R.attr.prac_content_stroke));
                progressView.setWrongColor(getAttrColor(R.attr.prac_answer_wrong));
                progressView.setCorrectColor(getAttrColor(R.attr.prac_answer_correct));

                if (percent > 0) {
                    if (item.answer().isCorrect()) {
                        progressView.setStrokeWidth(0);
                        progressView.setCorrectPercent(1);
                        progressView.setTextColor(getAttrColor(R.attr.white));
                    } else {
                        progressView.setStrokeWidth(0);
                        progressView.setCorrectPercent(0);
                        progressView.setTextColor(getAttrColor(R.attr.white));
                    }
                } else {
                    progressView.setCorrectPercent(0);
                    progressView.setWrongColor(getAttrColor(R.attr.mt_bg2));
                    progressView.setTextColor(getAttrColor(R.attr.mt_text_dark));
                }
            } else {
                progressView.setSupport(true);
                progressView.setStrokeWidth(Globals.dpToPx(1));
                progressView.setStrokeColor(getAttrColor(R.attr.prac_content_stroke));
                progressView.setWrongColor(getAttrColor(R.attr.mt_bg2));
                progressView.setCorrectColor(getAttrColor(R.attr.prac_answer_answered));

                // Other modes show completion: 100 or more fills the cell, 80 to under 100 draws a
                // partial fill with white text, 0 to under 80 a partial fill with dark text, and
                // negative values an empty cell with light text; e.g. 85 gives a 0.85 fill and
                // white text.
                if (percent >= 100) {
                    progressView.setStrokeWidth(0);
                    progressView.setCorrectPercent(1);
                    progressView.setTextColor(getAttrColor(R.attr.white));
                } else if (percent >= 80) {
                    progressView.setTextColor(getAttrColor(R.attr.white));
                    progressView.setCorrectPercent(percent / 100f);
                } else if (percent >= 0) {
                    progressView.setTextColor(getAttrColor(R.attr.mt_text_dark));
                    progressView.setCorrectPercent(percent / 100f);
                } else {
                    progressView.setCorrectPercent(0f);
                    progressView.setTextColor(getAttrColor(R.attr.mt_text_light));
                }
            }

            progressView.postInvalidate();

            // A tap closes the sheet and jumps to the item's index after the level shift, captured
            // for the listener.
            final int theRealIndex = realIndex;
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleAnswerSheet();
                    goToItem(theRealIndex);
                }
            });
        }

        /**
         * Shows the title of the section found for the shifted index; with no title view or no
         * section, the recycled text stays as it was.
         */
        private void bindHeaderItem(Holder holder, int rawIndex) {
            int realIndex = rawIndex;
            if (getViewModel().firstItemIsLevel()) {
                realIndex += 1;
            }

            View view = holder.itemView;
            TextView textView = view.findViewById(R.id.title);
            if (textView != null) {
                MTOQuestionSection section = asManager().getQuestionSectionWithItemIndex(realIndex);
                if (section != null) {
                    textView.setText(section.sectionTitle());
                }
            }
        }

        @Override
        public int getItemViewType(int position) {
            return (isHeaderType(position)) ? 0 : 1;
        }

        /**
         * One fewer than the manager's item count when a leading level item is skipped.
         */
        @Override
        public int getItemCount() {
            int count = asManager().getItemsCount();
            if (getViewModel().firstItemIsLevel()) {
                count -= 1;
            }
            return count;
        }

        class Holder extends RecyclerView.ViewHolder {
            public Holder(View itemView) {
                super(itemView);
            }
        }

    }
}
