/*
 * Runs an exam question-answering screen in which a ViewPager shows one TakeMEQuestionFragment per
 * page, while navigation, favorites, notes, font size, the answer sheet and hand-in go to a
 * TakeMEQuestionViewModel that holds the exam state and calls back through the ITakeMEQuestionView
 * methods such as refresh, goToPage and the bar-button setters. Many public methods just forward
 * to that view model so page fragments can read and record answers. In Testing and Batch_Testing
 * modes a Handler-driven clock updates the duration label, and it is started or stopped on app
 * foreground and background switches, hand-in, exit and destroy. Local broadcasts let other
 * screens jump to a question, close this screen or hand in the exam. A global-layout listener
 * works out whether the soft keyboard is open and hides the prev and next buttons while it is.
 */
package com.quasavo.mtestm.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import butterknife.ButterKnife;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.MainListener;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.activity.udb.UDBAddQuestionActivity;
import com.quasavo.mtestm.adapter.SmartFragmentStatePagerAdapter;
import com.quasavo.mtestm.common.MTOInteger;
import com.quasavo.mtestm.common.MTOPrefs;
import com.quasavo.mtestm.common.MTOQuestion;
import com.quasavo.mtestm.common.MTOQuestionSection;
import com.quasavo.mtestm.common.MTOString;
import com.quasavo.mtestm.fragment.TakeMEQuestionFragment;
import com.quasavo.mtestm.listenerinterface.AppBackFrontListener;
import com.quasavo.mtestm.model.UDBQuestionProperty;
import com.quasavo.mtestm.questionview.BaseQuestionView;
import com.quasavo.mtestm.view.popmenu.PopMenu;
import com.quasavo.mtestm.view.popmenu.PopMenuItem;
import com.quasavo.mtestm.viewinterface.ITakeMEQuestionView;
import com.quasavo.mtestm.viewmodel.TakeMEQuestionViewModel;
import com.quasavo.mtestm.viewmodel.TakeQuestionViewModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Serves as the view for its view model and as an app background/foreground listener; it is
 * registered with MainListener at the end of onCreate and unregistered in onDestroy.
 */
public class TakeMEQuestionActivity extends BaseActivity<ITakeMEQuestionView, TakeMEQuestionViewModel> implements ITakeMEQuestionView, AppBackFrontListener {
    static final String TAG = "TakeMEQuestionActivity";

    RelativeLayout layoutTakeQuestion;
    LockableViewPager mVPQuestion;
    Button mNextButton, mPrevButton;
    TextView mTVDuration;
    ImageView mFavBarButton, mNoteBarButton;
    TextView mMoreBarArea;
    private PopMenu mPopMenu;
    /**
     * Remembers the last detected keyboard state, so onShowKeyboard and onHideKeyboard run only
     * when the state changes, not on every layout pass.
     */
    private boolean isShowKeyboard;
    /**
     * Request codes that onActivityResult tells apart: a returning note editor refreshes the noted
     * icon, and a returning add-to-UDB screen triggers a refresh only on RESULT_OK.
     */
    public static final int REQUEST_EDIT_QUESTION_NOTE = 11;
    public static final int REQUEST_ADD_QUESTION_TO_UDB = 12;
    /**
     * The receiver's filter registers only Action_Goto_Question, Action_Answer_Report_Exit and
     * Action_TurnIn_Exam.
     */
    public static final String Action_Goto_Question = "action_goto_question";

    public static final String Action_TurnIn_Exam = "action_turn_in_exam";
    public static final String Action_Upload_Homework = "action_upload_homework";

    public static final String Action_Answer_Report_Exit = "action_answer_report_exit";

    /**
     * Extra read by the Action_Goto_Question handler as the target page index; the hand-in handler
     * reads the exam answer id through a literal that equals Arg_Exam_Answer_Id.
     */
    public static final String Arg_Question_No = "arg_question_no";
    public static final String Arg_Exam_Answer_Id = "Arg_Exam_Answer_Id";
    int temp = 0;
    /**
     * Kept in a field so onDestroy can unregister the same instance from LocalBroadcastManager.
     */
    BroadcastReceiver mBoardcastReceiver = null;
    private Runnable mDurationRunnable;
    /**
     * A null handler means the clock is not running: startDurationTimer creates it only when null,
     * and stopDurationTimer and onDestroy set it back to null.
     */
    private Handler mDurationTimerHandler = null;
    /**
     * Threshold for keyboard detection; a gap between screen height and visible height no larger
     * than this counts as no keyboard.
     */
    private int statusBarHeight;
    /**
     * Stays 0 until the first time a keyboard is seen, and is then set once.
     */
    private int keyboardHeight;
    public static int activityActive;
    public static boolean isBackground;
    /**
     * Runs on every layout pass of the root layout and compares the visible window frame with the
     * full display height to decide whether the soft keyboard covers part of the window.
     */
    private ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            Rect r = new Rect();
            //获取当前界面可视部分
            layoutTakeQuestion.getWindowVisibleDisplayFrame(r);
            //获取屏幕的高度
            int screenHeight = getWindowManager().getDefaultDisplay().getHeight();
            //屏幕高度与可视区域高度之差，键盘弹出时大于状态栏高度
            int heightDifference = screenHeight - (r.bottom - r.top);
            //首次检测到键盘时记录键盘高度
            if (keyboardHeight == 0 && heightDifference > statusBarHeight) {
                // Continuing the example, with statusBarHeight 60 the stored keyboard height is
                // 920 - 60 = 860.
                keyboardHeight = heightDifference - statusBarHeight;
            }
            // Only a change of state flips the flag, so repeated layout passes with the keyboard
            // still open do not hide the buttons again.
            if (isShowKeyboard) {
                if (heightDifference <= statusBarHeight) {
                    isShowKeyboard = false;
                    //隐藏键盘
                    onHideKeyboard();
                }
            } else {
                if (heightDifference > statusBarHeight) {
                    //显示键盘
                    isShowKeyboard = true;
                    onShowKeyboard();
                }
            }
        }
    };
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // After a configuration change only the fragment for the current page is reloaded;
        // reloadData does nothing if that fragment is not registered with the adapter.
        reloadData(getViewModel().getCurrentPageNo());
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_take_question);
        ButterKnife.bind(this);
        // The pager and buttons are looked up by id after ButterKnife.bind, so these fields do not
        // depend on binding annotations.
        mVPQuestion = (LockableViewPager)findViewById(R.id.question_pager);
        mPrevButton = (Button)findViewById(R.id.prev_button);
        mNextButton = (Button)findViewById(R.id.next_button);
        // Read before the layout listener is attached, because the listener compares every height
        // difference against this value.
        statusBarHeight = Globals.getStatusBarHeight(this);
        layoutTakeQuestion = ((RelativeLayout)findViewById(R.id.layout_take_question));
        // Keyboard detection starts here and stays active for the life of the activity.
        layoutTakeQuestion.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);

        ActionBar actionBar = getSupportActionBar();

        // setElevation on the action bar is only called on API level 21 and above.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ) {
            actionBar.setElevation( 0 );
        }
        // Shows only the custom view, so every bar control below comes from
        // actionbar_take_question.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.layout.actionbar_take_question);
        TextView leftTouchArea = (TextView)actionBar.getCustomView().findViewById(R.id.navigation_left_touch_area);
        mTVDuration = (TextView)actionBar.getCustomView().findViewById(R.id.navigation_duration);
        ImageView answerSheetIcon = (ImageView)actionBar.getCustomView().findViewById(R.id.navigation_answersheet_imageview);
        mMoreBarArea = (TextView)actionBar.getCustomView().findViewById(R.id.navigation_right_touch_area);
        mFavBarButton = (ImageView)actionBar.getCustomView().findViewById(R.id.navigation_favorite_imageview);
        mFavBarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Uses the question of the view model's current page; getQuestion returns null
                // when that page's fragment is not registered.
                getViewModel().toggleFavorited(getQuestion());
            }
        });
        mNoteBarButton = (ImageView)actionBar.getCustomView().findViewById(R.id.navigation_note_imageview);
        mNoteBarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(TakeMEQuestionActivity.this, EditQuestionNoteActivity.class);
                intent.putExtra("ARG_EXAM_ID", getViewModel().getExamId());
                intent.putExtra("ARG_QUESTION_NO", getQuestion().no());
                // The result comes back to onActivityResult, which refreshes the noted state for
                // the current question.
                startActivityForResult(intent, REQUEST_EDIT_QUESTION_NOTE);
            }
        });
        mMoreBarArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new PopMenu is built on every tap, so the menu always lists the two font-size
                // items.
                mPopMenu = new PopMenu( TakeMEQuestionActivity.this);
                List<PopMenuItem> menuItems = new ArrayList<>();
                menuItems.add(new PopMenuItem(R.mipmap.icn_increase_text, getString(R.string.increase_text)));
                menuItems.add(new PopMenuItem(R.mipmap.icn_decrease_text, getString(R.string.decrease_text)));
                // Height is 44 dp per item plus 20 dp; with 2 items that is 2 * 44 + 20 = 108 dp,
                // converted to pixels next.
                int height = menuItems.size() * 44 + 20;
                height = Globals.dpToPx(height);
                int width = Globals.dpToPx(180);
                mPopMenu.setHeight(height).setWidth( width )
                        .showIcon(true)
                        .dimBackground(true)
                        .needAnimationStyle(true)
                        .setAnimationStyle(R.style.POPMENU_ANIM_STYLE)
                        .addMenuList(menuItems)
                        .setOnMenuItemClickListener(new PopMenu.OnMenuItemClickListener() {
                            @Override
                            public void onMenuItemClick(int position ) {
                                // Item 0 enlarges and item 1 shrinks the exam font ratio, and each
                                // acts only when the view model says the limit is not yet reached;
                                // refresh then redraws the pages at the new size.
                                if ( position == 0 ) {
                                    if ( getViewModel().canIncreaseExamFontSizeRatio() ) {
                                        getViewModel().increaseExamFontSizeRatio();
                                        refresh();
                                    }
                                } else if ( position == 1 ) {
                                    if ( getViewModel().canDecreaseExamFontSizeRatio() ) {
                                        getViewModel().decreaseExamFontSizeRatio();
                                        refresh();
                                    }
                                }
                            }
                        } ).showAsDropDown( mMoreBarArea ,-width + Globals.dpToPx( 45 ) , 0 );
            }
        });
        // The answer-sheet icon is hidden with INVISIBLE in Batch_TurnedIn mode, which keeps its
        // space in the bar.
        answerSheetIcon.setVisibility( View.VISIBLE);
        if(getViewModel().answerModeType() == TakeQuestionViewModel.MTOQuestionAnswerModeType_Batch_TurnedIn){
            answerSheetIcon.setVisibility( View.INVISIBLE);
        }
        answerSheetIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The current page's answer is saved before leaving, so the report or sheet screen
                // opens with it already recorded.
                getViewModel().save(getViewModel().getCurrentPageNo(), getQuestion());
                if(getViewModel().answerModeType() == TakeQuestionViewModel.MTOQuestionAnswerModeType_Batch_TurnedIn){
                    Intent intent = new Intent();
                    intent.setClass(TakeMEQuestionActivity.this, MEAnswerReportActivity.class);
                    intent.putExtra("ARG_ANSWER_MODE_TYPE", getViewModel().getAnswerModeType());
                    intent.putExtra("ARG_EXAM_ID", getViewModel().getExamId());
                    intent.putExtra("ARG_EXAM_ANSWER_ID", getViewModel().getAnswerId());
                    // The list of question numbers is handed over through the static Globals.noes,
                    // not an extra, so it must be set before startActivity.
                    Globals.noes = getViewModel().getQuestionNoesAL();
                    intent.putExtra("ARG_FIRST_POSITION", getViewModel().getCurrentPageNo());
                    startActivity(intent);
                }else{
                    Intent intent = new Intent();
                    intent.setClass(TakeMEQuestionActivity.this, MEAnswerSheetActivity.class);
                    intent.putExtra("ARG_EXAM_ID", getViewModel().getExamId());
                    intent.putExtra("ARG_ANSWER_MODE_TYPE", getViewModel().getAnswerModeType());
                    intent.putExtra("ARG_EXAM_ANSWER_ID", getViewModel().getAnswerId());
                    Globals.noes = getViewModel().getQuestionNoesAL();
                    intent.putExtra("ARG_FIRST_POSITION", getViewModel().getCurrentPageNo());
                    startActivity(intent);
                }
            }
        });
        // The duration label is shown and tappable only in the two timed modes; tapping it calls
        // durationDown on the view model.
        if(getViewModel().answerModeType() == TakeQuestionViewModel.MTOQuestionAnswerModeType_Testing
                || getViewModel().answerModeType() == TakeQuestionViewModel.MTOQuestionAnswerModeType_Batch_Testing){
            mTVDuration.setVisibility(View.VISIBLE);
            mTVDuration.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getViewModel().durationDown();
                }
            });
        }
        // Safe to call in any mode because startDurationTimer checks the mode itself and does
        // nothing outside the timed modes.
        startDurationTimer();
        leftTouchArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitAcvitity(false);
            }
        });
        // Next and prev pass the current page number and its question to the view model, which
        // decides the move and calls back through goToPage or refresh.
        mNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MTOQuestion question = getQuestion();
                int pageNo = getViewModel().getCurrentPageNo();
                getViewModel().goNext(pageNo, question);
            }
        });
        mPrevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getViewModel().goPrev(getViewModel().getCurrentPageNo(), getQuestion());
            }
        });
        // Two seconds after creation the prev and next buttons become fully transparent; their
        // click listeners stay, so they still work as invisible tap areas.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                mNextButton.setBackgroundColor(Color.TRANSPARENT);
                mNextButton.setTextColor(Color.TRANSPARENT);
                mPrevButton.setBackgroundColor(Color.TRANSPARENT);
                mPrevButton.setTextColor(Color.TRANSPARENT);
            }
        }, 2000);
        // The custom bar view's parent is cast to Toolbar and its insets and padding are cleared
        // so the custom view can span the full width.
        Toolbar toolbar = (Toolbar)actionBar.getCustomView().getParent();
        toolbar.setContentInsetsAbsolute(0, 0);
        toolbar.setPadding(0, 0, 0, 0);
        QuestionPagerAdapter pagerAdapter = new QuestionPagerAdapter( getSupportFragmentManager());
        mVPQuestion.setAdapter(pagerAdapter);
        mVPQuestion.addOnPageChangeListener( new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }
            @Override
            public void onPageSelected( int position ) {
                // getQuestion() is evaluated before the call and reads the view model's current
                // page number, so it gives the question of the page the view model counts as
                // current at that moment.
                getViewModel().goToPageForPageScroll(position, getQuestion());
            }

            @Override
            public void onPageScrollStateChanged( int state ) {
            }
        } );
        // Passes false to setSwipeLocked.
        mVPQuestion.setSwipeLocked(!true);
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction(Action_Goto_Question);
        filter.addAction(Action_Answer_Report_Exit);
        filter.addAction(Action_TurnIn_Exam);
        mBoardcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                System.out.println("-----------------Turn in to vc ------------" + intent.getAction());
                if(intent.getAction() == Action_Goto_Question){
                    // A missing extra gives -1, and any negative index is ignored.
                    int position = intent.getIntExtra(Arg_Question_No, -1);
                    if(position >= 0 && mVPQuestion != null){
                        mVPQuestion.setCurrentItem(position, true);
                    }
                }else if(intent.getAction() == Action_Answer_Report_Exit){
                    TakeMEQuestionActivity.this.finish();
                }else if(intent.getAction() == Action_TurnIn_Exam){
                    // The clock is stopped before the answer is switched to turned-in and the
                    // report screen is opened with the same extras the answer-sheet icon sends.
                    stopDurationTimer();
                    // This literal equals the Arg_Exam_Answer_Id constant.
                    String examAnswerId = intent.getStringExtra("Arg_Exam_Answer_Id" );
                    getViewModel().changeToTurnedIn( examAnswerId );
                    MTOPrefs.setCanShowInterstitialWhenAnswer(true);
                    Intent reportIntent = new Intent();
                    reportIntent.setClass(TakeMEQuestionActivity.this, MEAnswerReportActivity.class);
                    reportIntent.putExtra("ARG_ANSWER_MODE_TYPE", getViewModel().getAnswerModeType());
                    reportIntent.putExtra("ARG_EXAM_ID", getViewModel().getExamId());
                    reportIntent.putExtra("ARG_EXAM_ANSWER_ID", getViewModel().getAnswerId());
                    Globals.noes = getViewModel().getQuestionNoesAL();
                    reportIntent.putExtra("ARG_FIRST_POSITION", getViewModel().getCurrentPageNo());
                    startActivity(reportIntent);
                }
            }
        };
        lbm.registerReceiver(mBoardcastReceiver, filter);
        // Opens the pager at the page the view model holds as current.
        mVPQuestion.setCurrentItem(getViewModel().getCurrentPageNo(), true);
        // Registers this activity as the view model's view; by now the pager has its adapter, and
        // refresh returns early while there is none.
        setModelView(this);
        // Because onStart always follows onCreate, the user-answer pause started here is ended
        // right away by endUserAnswerPause in onStart.
        getViewModel().startUserAnswerPause();
        MainListener.getInstance().registAppBackFrontListener(this);
    }

    @Override
    public void showDuration(String duration, boolean isRed) {
        mTVDuration.setText(duration);
        if (isRed) {
            mTVDuration.setTextColor(getAttrColor(R.attr.red_light ));
        } else {
            mTVDuration.setTextColor(getResources().getColor(R.color.gray));
        }
    }

    /**
     * Ends the answer pause on each call, but schedules a new runnable only when no handler
     * exists, so repeated calls such as foreground events never post two clocks.
     */
    public void startDurationTimer() {
        if(getViewModel().answerModeType() == TakeQuestionViewModel.MTOQuestionAnswerModeType_Testing
                || getViewModel().answerModeType() == TakeQuestionViewModel.MTOQuestionAnswerModeType_Batch_Testing){
            getViewModel().endAnswerPause();
            if (mDurationTimerHandler == null) {
                mDurationTimerHandler = new Handler();
                mDurationRunnable = new Runnable() {
                    public void run() {
                        // The runnable reschedules itself only while updateExamDuration returns
                        // true; once it returns false the clock stops posting.
                        if (getViewModel().updateExamDuration()) {
                            long duration = getViewModel().getExamDuration();
                            long nextDuration = 5;
                            if(duration % nextDuration != 0){
                                // Integer division is used here: for a duration of 12, 12 / 5 = 2,
                                // so the next delay is 2 * 5 + 10 - 12 = 8; a duration of 15 is a
                                // multiple of 5 and waits the default 5.
                                nextDuration = (long)Math.floor(duration / nextDuration) * 5 + 10 - duration;
                            }
                            // nextDuration is multiplied by 1000 because postDelayed takes
                            // milliseconds.
                            mDurationTimerHandler.postDelayed(this, nextDuration * 1000);
                        }
                    }
                };
                // The first tick runs at once so the label is filled without waiting a full
                // interval.
                mDurationTimerHandler.postDelayed(mDurationRunnable, 0);
            }
        }
    }

    /**
     * In the timed modes this clears the posted runnable, drops the handler so the next start
     * builds a new one, and starts the answer pause.
     */
    public void stopDurationTimer() {
        if(getViewModel().answerModeType() == TakeQuestionViewModel.MTOQuestionAnswerModeType_Testing
                || getViewModel().answerModeType() == TakeQuestionViewModel.MTOQuestionAnswerModeType_Batch_Testing){
            if (mDurationTimerHandler != null) {
                mDurationTimerHandler.postDelayed(mDurationRunnable, 0);
                mDurationTimerHandler.removeCallbacks(mDurationRunnable);
                mDurationTimerHandler = null;
            }
            getViewModel().startAnswerPause();
        }
    }

    @Override
    public void onListenerFromBackToFront() {
        Log.d( TAG, "程序从后台唤醒" );
        // Coming back to the foreground restarts the clock, and going to the background stops it,
        // so background time is handled by the answer pause.
        startDurationTimer();
    }

    @Override
    public void onListenerFromFrontToBack() {
        Log.d( TAG, "程序进入后台" );
        stopDurationTimer();
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStart ends and onStop starts the rank pause and user-answer pause, so both cover the
        // time this screen is not visible.
        getViewModel().endExamRankPause();
        getViewModel().endUserAnswerPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        getViewModel().startExamRankPause();
        getViewModel().startUserAnswerPause();
    }

    @Override
    public void goToAnswerSheet() {
        getViewModel().save(getViewModel().getCurrentPageNo(), getQuestion());
        Intent intent = new Intent();
        intent.setClass(TakeMEQuestionActivity.this, MEAnswerSheetActivity.class);
        intent.putExtra("ARG_EXAM_ID", getViewModel().getExamId());
        intent.putExtra("ARG_ANSWER_MODE_TYPE", getViewModel().getAnswerModeType());
        intent.putExtra("ARG_EXAM_ANSWER_ID", getViewModel().getAnswerId());
        Globals.noes = getViewModel().getQuestionNoesAL();
        intent.putExtra("ARG_FIRST_POSITION", getViewModel().getCurrentPageNo());
        startActivity(intent);
    }

    /**
     * Without force in Batch_Testing mode this only shows a confirmation; OK calls it again with
     * force true and Cancel does nothing.
     */
    private void exitAcvitity(boolean force) {
        if (!force && getViewModel().answerModeType() == TakeQuestionViewModel.MTOQuestionAnswerModeType_Batch_Testing) {
            alertMessage("", getString(R.string.exit_batch_test_anyway),
                    getString(R.string.ok), getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            exitAcvitity(true);
                        }
                    },
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
            return;
        }
        // The clock is stopped before exit gets the current page and question, then the activity
        // finishes.
        stopDurationTimer();
        getViewModel().exit(getViewModel().getCurrentPageNo(), getQuestion());
        finish();
    }
    @Override
    public void onBackPressed() {
        exitAcvitity(false);
    }
    /**
     * Removes pending clock callbacks directly rather than through stopDurationTimer, so no answer
     * pause is started here.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if(mBoardcastReceiver != null){
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mBoardcastReceiver);
        }
        MainListener.getInstance().unRegistAppBackFrontListener(this);
        if (mDurationTimerHandler != null) {
            mDurationTimerHandler.removeCallbacks(mDurationRunnable);
            mDurationTimerHandler = null;
        }
    }

    public void clearWrongQuestionsSuccess() {
        finish();
    }

    /**
     * Page count comes from the view model and each position gets a fresh TakeMEQuestionFragment;
     * SmartFragmentStatePagerAdapter supplies the registered-fragment lookup used below.
     */
    public class QuestionPagerAdapter extends SmartFragmentStatePagerAdapter {
        public QuestionPagerAdapter( FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return getViewModel().getPagesCount();
        }

        @Override
        public Fragment getItem(int position) {
            return TakeMEQuestionFragment.newInstance(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return "Page " + position;
        }

        /**
         * Returning POSITION_NONE for the current page makes notifyDataSetChanged destroy and
         * rebuild that fragment; every other page gets willDisappear and keeps its fragment.
         */
        @Override
        public int getItemPosition(Object object) {
            TakeMEQuestionFragment fragment = (TakeMEQuestionFragment) object;
            if( getViewModel().getCurrentPageNo() == fragment.getPageNo() ) {
                return POSITION_NONE;
            }

            fragment.willDisappear();
            return POSITION_UNCHANGED;
        }
    }
    /**
     * Scrolls to the view model's current page, rebuilds its fragment through getItemPosition,
     * then asks the view model to refresh the view for that page's question.
     */
    @Override
    public void refresh() {
        if(mVPQuestion.getAdapter() == null)
            return;
        // With 0 pages and current page 0 the check 0 >= 0 holds, so nothing is touched.
        if(getViewModel().getCurrentPageNo() >= getViewModel().getPagesCount())
            return;
        mVPQuestion.setCurrentItem(getViewModel().getCurrentPageNo(), true);
        mVPQuestion.destroyDrawingCache();
        mVPQuestion.getAdapter().notifyDataSetChanged();
        MTOQuestion question = getViewModel().getQuestion(getViewModel().getCurrentPageNo());
        getViewModel().refreshView(question);
    }

    @Override
    public Class<TakeMEQuestionViewModel> getViewModelClass() {
        return TakeMEQuestionViewModel.class;
    }


    @Override
    public void reloadData(int index) {
        // Works only on fragments the adapter currently has registered; pages not created yet are
        // skipped.
        TakeMEQuestionFragment fragment = (TakeMEQuestionFragment)((QuestionPagerAdapter)mVPQuestion.getAdapter()).getRegisteredFragment(index);
        if(fragment == null)
            return;
        fragment.reloadData();
    }
    @Override
    public void fillData(int index) {
        TakeMEQuestionFragment fragment = (TakeMEQuestionFragment)((QuestionPagerAdapter)mVPQuestion.getAdapter()).getRegisteredFragment(index);
        if(fragment != null){
            fragment.fillData();
        }
    }
    @Override
    public void goToPage(int pageNo) {
        mVPQuestion.setCurrentItem(pageNo, true);
        refresh();
    }

    @Override
    public void setFavBarButtonEnabled( boolean enabled ) {
        if( enabled ) {
            mFavBarButton.setVisibility(View.VISIBLE);
        } else {
            mFavBarButton.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void setFavBarButtonFavorited( boolean favorited ) {
        if( favorited ) {
            mFavBarButton.setImageResource( getAttrResourceId(R.attr.icn_test_favor_active ));
        } else {
            mFavBarButton.setImageResource( getAttrResourceId( R.attr.icn_test_favor_inactive) );
        }
    }

    @Override
    public void setNoteBarButtonEnabled( boolean enabled ) {
        if( enabled ) {
            mNoteBarButton.setVisibility(View.VISIBLE);
        } else {
            mNoteBarButton.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void setNoteBarButtonNoted( boolean noted ) {
        if( noted ) {
            mNoteBarButton.setImageResource( getAttrResourceId( R.attr.icn_test_noted_active)  );
        } else {
            mNoteBarButton.setImageResource( getAttrResourceId( R.attr.icn_test_noted_inactive) );
        }
    }

    /**
     * Returns the question held by the current page's fragment, or null if that fragment is not
     * registered; the pgno overload below asks the view model instead.
     */
    public MTOQuestion getQuestion() {
        TakeMEQuestionFragment fragment = (TakeMEQuestionFragment)((QuestionPagerAdapter)mVPQuestion.getAdapter()).getRegisteredFragment(getViewModel().getCurrentPageNo());
        if(fragment == null)
            return null;
        return fragment.getQuestion();
    }

    /**
     * The methods from here on forward their arguments unchanged to the view model and return its
     * result.
     */
    public MTOQuestionSection getSection( int qno ) {
        return getViewModel().getSection( qno );
    }

    public MTOQuestion getQuestion( int pgno ) {
        return getViewModel().getQuestion( pgno );
    }

    public String getAttachedFilePath( String filename ) {
        return getViewModel().getAttachedFilePath( filename );
    }
    //根据qno获取附件路径
    public String getAttachedFilePath( int qno, String filename ) {
        return getViewModel().getAttachedFilePath( qno, filename );
    }

    public String getAnswerMMFilePath(String filename ) {
        return "";
    }

    /**
     * Maps a question id to its index as the view model reports it.
     */
    public int getQuestionIndex( int id ) {
        return getViewModel().getQuestionIndex( id );
    }

    public int getQuestionsCount() {
        return  getViewModel().getQuestionsCount();
    }

    //合并QP Anser Desc
    public float getMainDescHeight( int qno, String descId ) {
        return  getViewModel().getMainDescHeight(qno, descId);
    }
    //合并QP Anser Desc
    public void setMainDescHeight( int qno, String descId, float height ) {
        getViewModel().setMainDescHeight(qno,descId,height);
    }

    public boolean canSeeCorrectAnswer( int qno ) {
        return getViewModel().canSeeCorrectAnswer(qno);
    }

    public boolean canSeeResult( int qno ) {
        return getViewModel().canSeeResult(qno);
    }

    /**
     * aidx is an option index; the view model decides whether that option is marked for question
     * qno.
     */
    public boolean isChoiceAnswered( int qno, MTOQuestion question, int aidx ) {
        return getViewModel().isChoiceAnswered(qno,question,aidx);
    }

    public boolean getCanAnswer( int qno ) {
        return getViewModel().getCanAnswer(qno);
    }

    public void canAnswer( int qno ) {
        getViewModel().canAnswer(qno);
    }

    public boolean isAnswered( int qno, MTOQuestion question ) {
        return getViewModel().isAnswered(qno,question);
    }

    public boolean isCorrect( int qno, MTOQuestion question ) {
        return getViewModel().isCorrect(qno,question);
    }

    public boolean isCorrect( int qno, MTOQuestion question, int aidx ) {
        return getViewModel().isCorrect(qno,question,aidx);
    }

    public String answerResult( int qno, MTOQuestion question, int aidx ) {
        return getViewModel().answerResult(qno,question,aidx);
    }

    public String answerResult( int qno, MTOQuestion question ) {
        return getViewModel().answerResult(qno,question);
    }

    public String stringOfOptionNo( int aidx ) {
        return getViewModel().stringOfOptionNo(aidx);
    }

    public String getAnswerId() {
        return getViewModel().getAnswerId();
    }

    public int answerModeType() {
        return getViewModel().answerModeType();
    }

    public int[] getChoiceAnswers( int qno, MTOQuestion question ) {
        return getViewModel().getChoiceAnswers(qno,question);
    }

    /**
     * Choice, fill-in, true-false and matching answers are written through the mark methods and
     * read back through the matching get methods.
     */
    public void markChoiceAnswers( int qno, MTOQuestion question, int[] vals ) {
        getViewModel().markChoiceAnswers(qno,question,vals);
    }

    public String[] getFillInBlankAnswers( int qno, MTOQuestion question ) {
        return getViewModel().getFillInBlankAnswers(qno,question);
    }

    //判断填空
    public String[] getTrueFalseAnswers( int qno, MTOQuestion question ) {
        return getViewModel().getTrueFalseAnswers(qno,question);
    }

    public void markFillInBlankAnswers( int qno, MTOQuestion question, String[] vals ) {
        getViewModel().markFillInBlankAnswers(qno,question,vals);
    }

    //判断填空
    public void markTrueFalseAnswers( int qno, MTOQuestion question, String[] vals ) {
        getViewModel().markTrueFalseAnswers(qno,question,vals);
    }

    public int[] getMatchingAnswers( int qno, MTOQuestion question ) {
        return getViewModel().getMatchingAnswers(qno,question);
    }

    public void markMatchingAnswers( int qno, MTOQuestion question, int[] vals ) {
        getViewModel().markMatchingAnswers(qno,question,vals);
    }

    /**
     * seeShortAnswer is passed through with the answer text.
     */
    public void markShortAnswer( int qno, MTOQuestion question, String val, boolean seeShortAnswer ) {
        getViewModel().markShortAnswer(qno,question,val,seeShortAnswer);
    }

    public String scoreMessage( int qno, MTOQuestion question ) {
        return getViewModel().scoreMessage(qno,question);
    }

    /**
     * Lets a page report an answer event for its question so the view model can react.
     */
    public void onAnswerEvent( int qno, MTOQuestion question ) {
        getViewModel().onAnswerEvent(qno,question);
    }

    public void seeAnswer( int qno, MTOQuestion question ) {
        getViewModel().seeAnswer(qno,question);
    }

    public double getFontSizeRatio() {
        return  getViewModel().getFontSizeRatio();
    }

    public void removeFromWrongs( MTOQuestion question ) {
        getViewModel().removeFromWrongs(question);
    }

    public void addToWrongs( MTOQuestion question ) {
        getViewModel().addToWrongs(question);
    }

    public boolean isWrongQuestion( MTOQuestion question ) {
        return getViewModel().isWrongQuestion(question);
    }

    public String questionExamTitle() {
        return getViewModel().examTitle();
    }

    /**
     * The question number sent comes from the current page's question; the result is handled as
     * REQUEST_ADD_QUESTION_TO_UDB in onActivityResult.
     */
    public void questionAddToUDB( int qno ) {
        Intent intent = new Intent();
        intent.setClass(TakeMEQuestionActivity.this , UDBAddQuestionActivity.class );
        intent.putExtra( "ARG_UDB_ADD_MODE", 0 );
        intent.putExtra( "ARG_EXAM_ID", getViewModel().getExamId() );
        intent.putExtra( "ARG_QUESTION_NO", getQuestion().no() );
        startActivityForResult(intent, REQUEST_ADD_QUESTION_TO_UDB);
    }

    public boolean questionIsUDBQuestion(int qno) {
        return getViewModel().questionIsUDBQuestion(qno );
    }

    //Get question noted
    public void getQuestionNoted(int qno , MTOInteger noted , MTOString note) {
        getViewModel().getQuestionNoted(qno,noted,note);
    }

    /**
     * 显示键盘
     */
    private void onShowKeyboard() {
        // While the keyboard is open both buttons are GONE, so they take no space.
        mPrevButton.setVisibility(View.GONE);
        mNextButton.setVisibility(View.GONE);
        Log.e("TAG", "弹出");
    }

    /**
     * 隐藏键盘
     */
    private void onHideKeyboard() {
        mPrevButton.setVisibility(View.VISIBLE);
        mNextButton.setVisibility(View.VISIBLE);
        Log.e("TAG", "收回");
    }

    /**
     * Hides the keyboard, then moves forward the same way as the next button.
     */
    public void nextQuestion() {
        hideKeyboard();
        MTOQuestion question = getQuestion();
        int pageNo = getViewModel().getCurrentPageNo();
        getViewModel().goNext(pageNo, question);
    }

    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
        super.onActivityResult(requestCode, resultCode, data);
        // A returning note editor refreshes the noted state whatever its result code, while the
        // add-to-UDB screen refreshes only on RESULT_OK.
        if( requestCode == REQUEST_EDIT_QUESTION_NOTE ) {
            getViewModel().refreshNoted( getQuestion() );
        } else if( requestCode == REQUEST_ADD_QUESTION_TO_UDB ) {
            if( resultCode == RESULT_OK ) {
                refresh();
            }
        }
    }

    public boolean getQuestionMastered(int qno) {
        return false;
    }

    public boolean isWrongPractice() {
        return false;
    }

    public UDBQuestionProperty getQuestionUDBProperties(int qno) {
        return null;
    }

    public void getQuestionUDBOriginExam(String categoryId, BaseQuestionView.OnGetQuestionUDBOriginExamListener onGetQuestionUDBOriginExamListener) {

    }

    public void updateQuestionMastered(int qno, boolean mastered, BaseQuestionView.OnUpdateQuestionMasteredListener onGetQuestionMasteredListener) {

    }
}
