/*
 * Runs the screen where the user answers UDB questions page by page: a view pager makes one
 * fragment per page, while the view model holds the questions, answers, current page number and
 * exam timing. The activity sends user actions to the view model and draws what the view model
 * reports back through the IUDBTakeQuestionView callbacks. The prev/next buttons, swipes and local
 * broadcasts all change pages through the view model, which then calls goToPage or refresh here.
 * In batch-testing mode a handler loop updates the exam duration. That loop is stopped when the
 * app goes to the background, when the exam is turned in, when the user exits and when the
 * activity is destroyed, and it is restarted when the app returns to the front. The answer sheet
 * and answer report screens get the question-number list through the static Globals.udbNoes and
 * get the page and answer id as intent extras.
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
import com.quasavo.mtestm.activity.editexam.EditUDBQuestionActivity;
import com.quasavo.mtestm.activity.udb.UDBAnswerReportActivity;
import com.quasavo.mtestm.activity.udb.UDBAnswerSheetActivity;
import com.quasavo.mtestm.activity.udb.UDBEditQuestionNoteActivity;
import com.quasavo.mtestm.adapter.SmartFragmentStatePagerAdapter;
import com.quasavo.mtestm.common.MTOInteger;
import com.quasavo.mtestm.common.MTOPrefs;
import com.quasavo.mtestm.common.MTOQuestion;
import com.quasavo.mtestm.common.MTOQuestionSection;
import com.quasavo.mtestm.common.MTOString;
import com.quasavo.mtestm.fragment.TakeUDBQuestionFragment;
import com.quasavo.mtestm.listenerinterface.AppBackFrontListener;
import com.quasavo.mtestm.model.UDBQuestionNo;
import com.quasavo.mtestm.model.UDBQuestionProperty;
import com.quasavo.mtestm.questionview.BaseQuestionView;
import com.quasavo.mtestm.view.popmenu.PopMenu;
import com.quasavo.mtestm.view.popmenu.PopMenuItem;
import com.quasavo.mtestm.viewinterface.udb.IUDBTakeQuestionView;
import com.quasavo.mtestm.viewmodel.TakeQuestionViewModel;
import com.quasavo.mtestm.viewmodel.udb.UDBTakeQuestionViewModel;

import java.util.ArrayList;
import java.util.List;

public class TakeUDBQuestionActivity extends BaseActivity<IUDBTakeQuestionView, UDBTakeQuestionViewModel> implements IUDBTakeQuestionView, AppBackFrontListener {

    /**
     * Request code for the question editor; onActivityResult matches it to reload the edited
     * question and rebuild the pager.
     */
    static final int REQUEST_EDIT_QUESTION = 1002;

    /**
     * Local broadcast actions. Only Action_TurnIn_Exam and Action_Goto_Question are registered by
     * the receiver in onCreate.
     */
    public static final String Action_TurnIn_Exam = "action_turn_in_exam";
    public static final String Action_Goto_Question = "action_goto_question";
    public static final String Action_Upload_Homework = "action_upload_homework";
    public static final String Action_Answer_Report_Exit = "action_answer_report_exit";

    static final String TAG = "TakeUDBQuestionActivity";//输出日志时用

    /**
     * Request code for the note editor, told apart from REQUEST_EDIT_QUESTION in onActivityResult;
     * the two Arg_ keys name the extras the broadcast receiver reads.
     */
    public static final int REQUEST_EDIT_QUESTION_NOTE = 1001;
    public static final String Arg_Question_No = "arg_question_no";
    public static final String Arg_Exam_Answer_Id = "Arg_Exam_Answer_Id";

    /**
     * Updated only by globalLayoutListener. isShowKeyboard toggles on each change of keyboard
     * state, and keyboardHeight is set once, the first time the keyboard is detected while it is
     * still zero.
     */
    private boolean isShowKeyboard;//是否已开启输入法
    private int keyboardHeight;//输入法的高度
    private int statusBarHeight;//状态栏高度
    RelativeLayout layoutTakeQuestion;
    public static boolean isBackground = false;//类静态变量
    public static int activityActive = 0;

    Button mPrevButton;
    Button mNextButton;
    LockableViewPager mVPQuestion;

    private PopMenu mPopMenu;

    TextView mMoreBarArea;
    ImageView mFavBarButton;
    ImageView mNoteBarButton;
    TextView mTVDuration;

    /**
     * Registered with LocalBroadcastManager in onCreate and unregistered in onDestroy, so it only
     * gets broadcasts from inside this app while the activity exists.
     */
    BroadcastReceiver mBoardcastReceiver = null;

    private Handler mDurationTimerHandler = null;
    private Runnable mDurationRunnable;
    /**
     * Menu positions for each popup action, rebuilt each time the more menu opens and read by its
     * click listener. A value of -1 matches no position, because menu positions start at 0.
     */
    int mIndexIncTextSize;
    int mIndexDecTextSize;
    int mIndexEditQuestion;
    int mIndexDeleteQuestion;

    int temp=0;

    /**
     * Only called when the activity handles configuration changes itself instead of being
     * recreated, so the pager stays alive and only the current page's fragment is reloaded with
     * the new configuration.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        reloadData(getViewModel().getCurrentPageNo());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_take_question);

        ButterKnife.bind(this);

        mVPQuestion = (LockableViewPager) findViewById(R.id.question_pager);
        mPrevButton = (Button) findViewById(R.id.prev_button);
        mNextButton = (Button) findViewById(R.id.next_button);

        //软件盘弹起后所占高度阀值
        statusBarHeight=Globals.getStatusBarHeight(this);
        // Watches this root layout's global layout passes to tell when the soft keyboard opens or
        // closes, by comparing the visible window frame with the display height.
        layoutTakeQuestion = (RelativeLayout) findViewById(R.id.layout_take_question);
        layoutTakeQuestion.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);

         // Elevation is zero on API 21 and up so no shadow shows under the custom action bar;
         // lower APIs have no setElevation.
         ActionBar actionBar = getSupportActionBar();
         if (Build.VERSION.SDK_INT >= 21) {
             int elevation = 0;
             actionBar.setElevation(elevation);
         }

         // Only the custom view is shown, so the title and home icon are hidden and the bar holds
         // just the inflated actionbar_take_question layout.
         actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
         actionBar.setCustomView(R.layout.actionbar_take_question);

        TextView leftTouchArea = (TextView) actionBar.getCustomView().findViewById(R.id.navigation_left_touch_area);
        mTVDuration = (TextView) actionBar.getCustomView().findViewById(R.id.navigation_duration);
        ImageView answerSheetButton = (ImageView) actionBar.getCustomView().findViewById(R.id.navigation_answersheet_imageview);

        mMoreBarArea = (TextView) actionBar.getCustomView().findViewById(R.id.navigation_right_touch_area);
        mFavBarButton = (ImageView) actionBar.getCustomView().findViewById(R.id.navigation_favorite_imageview);
        mFavBarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // getQuestion may return null when the current page's fragment isn't registered
                // yet; the view model gets that value as it is.
                getViewModel().toggleFavorited(getQuestion());
            }
        });

        mNoteBarButton = (ImageView) actionBar.getCustomView().findViewById(R.id.navigation_note_imageview);
        mNoteBarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent();
                intent.setClass(TakeUDBQuestionActivity.this, UDBEditQuestionNoteActivity.class);
                // When the view model has no current question number, the tap does nothing and no
                // note editor opens.
                UDBQuestionNo uqNo = getViewModel().getCurrentQuestionNo();
                if (uqNo != null) {
                    intent.putExtra("ARG_QUESTION_ID", uqNo.questionId());
                    intent.putExtra("ARG_QUESTION_NO", uqNo.questionNo());
                    startActivityForResult(intent, REQUEST_EDIT_QUESTION_NOTE);
                }
            }
        });

        mMoreBarArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A new PopMenu is built on each tap, so its items always follow the current
                // answer mode.
                mPopMenu = new PopMenu(TakeUDBQuestionActivity.this);
                List<PopMenuItem> itemList = new ArrayList<>();
                mIndexIncTextSize = 0;
                mIndexDecTextSize = 1;

                // Outside viewing mode the edit and delete indexes stay -1 and the list holds only
                // the two text-size items at 0 and 1. In viewing mode edit and delete come first
                // and push text size to 2 and 3.
                mIndexEditQuestion = -1;
                mIndexDeleteQuestion = -1;
                if (getViewModel().answerModeType() == TakeQuestionViewModel.MTOQuestionAnswerModeType_Viewing) {
                    itemList.add(new PopMenuItem(R.mipmap.icn_detailmore_edit, getString(R.string.edit_question)));
                    itemList.add(new PopMenuItem(R.mipmap.icn_delete, getString(R.string.delete_question)));

                    mIndexEditQuestion = 0;
                    mIndexDeleteQuestion = 1;
                    mIndexIncTextSize = 2;
                    mIndexDecTextSize = 3;
                }
                itemList.add(new PopMenuItem(R.mipmap.icn_increase_text, getString(R.string.increase_text)));
                itemList.add(new PopMenuItem(R.mipmap.icn_decrease_text, getString(R.string.decrease_text)));

                // Height is 44 dp per item plus 20 dp of padding: 2 items give 108 dp and 4 items
                // give 196 dp, converted to pixels.
                int heightPx = Globals.dpToPx(itemList.size() * 44 + 20);
                int widthPx = Globals.dpToPx(180);

                // The x offset of minus the width plus 45 dp moves the 180 dp menu left of the
                // anchor, so its right edge sits 45 dp past the anchor's left edge.
                mPopMenu.setHeight(heightPx)
                        .setWidth(widthPx)
                        .showIcon(true)
                        .dimBackground(true)
                        .needAnimationStyle(true)
                        .setAnimationStyle(R.style.POPMENU_ANIM_STYLE)
                        .addMenuList(itemList)
                        .setOnMenuItemClickListener(new PopMenu.OnMenuItemClickListener() {
                            @Override
                            public void onMenuItemClick(int position) {

                                if (position == mIndexEditQuestion) {
                                    Intent intent = new Intent();
                                    intent.setClass(TakeUDBQuestionActivity.this, EditUDBQuestionActivity.class);
                                    intent.putExtra("ARG_EDIT_QUESTION_HANDLE", getViewModel().getEditQuestionHandle());
                                    // The position passed to the editor is always 0; the question
                                    // itself is picked by the edit handle from the view model.
                                    intent.putExtra("ARG_QUESTION_POSITION", 0);

                                    startActivityForResult(intent, REQUEST_EDIT_QUESTION);
                                } else if (position == mIndexDeleteQuestion) {
                                    String message, strYes, strNo;

                                    message = getString(R.string.confirm_delete_question);
                                    strYes = getString(R.string.yes);
                                    strNo = getString(R.string.no);

                                    // Only the Yes button has a listener; choosing No just closes
                                    // the dialog. The view model reports back through
                                    // onDeleteQuestionSuccess.
                                    DialogInterface.OnClickListener clickYes = new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            getViewModel().deleteQuestion();
                                        }
                                    };
                                    alertMessage(message, strYes, strNo, clickYes);
                                } else if (position == mIndexIncTextSize) {
                                    // Each step is checked against the view model's limit first;
                                    // refresh rebuilds the current page so the new font ratio
                                    // takes effect.
                                    if (getViewModel().canIncreaseExamFontSizeRatio()) {
                                        getViewModel().increaseExamFontSizeRatio();
                                        refresh();
                                    }
                                } else if (position == mIndexDecTextSize) {
                                    if (getViewModel().canDecreaseExamFontSizeRatio()) {
                                        getViewModel().decreaseExamFontSizeRatio();
                                        refresh();
                                    }
                                }
                            }
                        })
                        .showAsDropDown(mMoreBarArea, widthPx * -1 + Globals.dpToPx(45), 0);

            }
        });

        // Visibility is set only here. If a turn-in broadcast later switches the mode, the button
        // stays visible and its click goes to the report branch.
        answerSheetButton.setVisibility(View.VISIBLE);
        if(getViewModel().answerModeType() == TakeQuestionViewModel.MTOQuestionAnswerModeType_Batch_TurnedIn) {
            answerSheetButton.setVisibility(View.INVISIBLE);
        }
        answerSheetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // The current page's answer is handed to the view model before either screen
                // opens, so the sheet or report sees it.
                getViewModel().save(getViewModel().getCurrentPageNo(), getQuestion());
                if(getViewModel().answerModeType() == TakeQuestionViewModel.MTOQuestionAnswerModeType_Batch_TurnedIn) {
                    Intent intent = new Intent();
                    intent.setClass(TakeUDBQuestionActivity.this, UDBAnswerReportActivity.class);
                    intent.putExtra("ARG_ANSWER_MODE_TYPE", getViewModel().getAnswerModeType());
                    String answerId = getViewModel().getAnswerId();
                    if (answerId != null) {
                        intent.putExtra("ARG_EXAM_ANSWER_ID", answerId);
                    }
                    // The question-number list goes through a static field rather than the intent;
                    // the opened activity must read Globals.udbNoes.
                    Globals.udbNoes = getViewModel().getQuestionNoesAL();

                    intent.putExtra("ARG_FIRST_POSITION", getViewModel().getCurrentPageNo());

                    startActivity(intent);
                } else {
                    Intent intent = new Intent();
                    intent.setClass(TakeUDBQuestionActivity.this, UDBAnswerSheetActivity.class);
                    intent.putExtra("ARG_ANSWER_MODE_TYPE", getViewModel().getAnswerModeType());
                    String answerId = getViewModel().getAnswerId();
                    if (answerId != null) {
                        intent.putExtra("ARG_EXAM_ANSWER_ID", answerId);
                    }

                    Globals.udbNoes = getViewModel().getQuestionNoesAL();

                    intent.putExtra("ARG_FIRST_POSITION", getViewModel().getCurrentPageNo());

                    startActivity(intent);
                }
            }
        });
        // The duration label is shown and tappable only in batch-testing mode; in other modes it
        // keeps its layout default.
        if (getViewModel().answerModeType() == TakeQuestionViewModel.MTOQuestionAnswerModeType_Batch_Testing) {
            mTVDuration.setVisibility(View.VISIBLE);
            mTVDuration.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getViewModel().durationDown();
                }
            });
        }

        // Starts the timer in batch-testing mode and does nothing in other modes.
        startDurationTimer();

        leftTouchArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passing false lets a batch test ask for confirmation before leaving.
                exitAcvitity(false);
            }
        });

        mNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MTOQuestion question = getQuestion();
                int position = getViewModel().getCurrentPageNo();
                getViewModel().goNext(position, question);
            }
        });

        mPrevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getViewModel().goPrev(getViewModel().getCurrentPageNo(), getQuestion());
            }
        });

        // 2s 后把上下题按钮设为透明
        Handler h = new Handler();
        // After 2000 ms the buttons are given transparent colours but stay VISIBLE, so they still
        // take taps over the question area.
        int delay = 2000;
        h.postDelayed(new Runnable() {
            @Override
            public void run() {
                mNextButton.setBackgroundColor(Color.TRANSPARENT);
                mNextButton.setTextColor(Color.TRANSPARENT);
                mPrevButton.setBackgroundColor(Color.TRANSPARENT);
                mPrevButton.setTextColor(Color.TRANSPARENT);
            }
        }, delay);

        // This cast assumes the custom view's parent is a Toolbar. Zeroing its insets and padding
        // lets the custom view use the full bar width.
        Toolbar parent = (Toolbar) actionBar.getCustomView().getParent();
        parent.setContentInsetsAbsolute(0, 0);
        parent.setPadding(0, 0, 0, 0);

        // The adapter's page count comes from the view model live, so the view model must have its
        // pages before this point.
        QuestionPagerAdapter questionPagerAdapter = new QuestionPagerAdapter(getSupportFragmentManager());
        mVPQuestion.setAdapter(questionPagerAdapter);
        mVPQuestion.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // getQuestion is evaluated before the new position reaches the view model, so it
                // reads the fragment for whatever page number the view model held until now.
                getViewModel().goToPageForPageScroll(position, getQuestion());
            }

        });

        // Swiping is left enabled, so pages change both by gesture and by the buttons.
        mVPQuestion.setSwipeLocked(false);

        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Action_Goto_Question);
        intentFilter.addAction(Action_TurnIn_Exam);

        mBoardcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                System.out.println("-----------------Turn in to vc ------------" + intent.getAction());
                if (Action_Goto_Question.equals(intent.getAction())) {
                    // The default of -1 makes an intent without a question number do nothing; a
                    // valid number is used directly as the pager index.
                    int questionNo = intent.getIntExtra(Arg_Question_No, -1);
                    if (questionNo >= 0) {
                        if(mVPQuestion!=null) {
                            mVPQuestion.setCurrentItem(questionNo, true);
                        }
                    }
                } else if (Action_TurnIn_Exam.equals(intent.getAction())) {
                    // Turning in stops the exam clock and moves the view model to turned-in mode
                    // with the broadcast's answer id. The report is then opened with the mode,
                    // answer id and page the view model reports after that change.
                    stopDurationTimer();
                    String answerId = intent.getStringExtra(Arg_Exam_Answer_Id);
                    getViewModel().changeToTurnedIn(answerId);

                    // Sets a preference flag that the report flow can read.
                    MTOPrefs.setCanShowInterstitialWhenAnswer(true);
                    Intent answerReportIntent = new Intent();
                    answerReportIntent.setClass(TakeUDBQuestionActivity.this, UDBAnswerReportActivity.class);
                    answerReportIntent.putExtra("ARG_ANSWER_MODE_TYPE", getViewModel().getAnswerModeType());
                    //取得ExamAnswerId
                    String answerIdInReport = getViewModel().getAnswerId();
                    if (answerIdInReport != null) {
                        answerReportIntent.putExtra("ARG_EXAM_ANSWER_ID", answerIdInReport);
                    }

                    Globals.udbNoes = getViewModel().getQuestionNoesAL();

                    answerReportIntent.putExtra("ARG_FIRST_POSITION", getViewModel().getCurrentPageNo());

                    startActivity(answerReportIntent);
                }
            }
        };
        localBroadcastManager.registerReceiver(mBoardcastReceiver, intentFilter);

        // Opens the pager on the view model's stored page instead of page 0.
        mVPQuestion.setCurrentItem(getViewModel().getCurrentPageNo(), true);

        setModelView(this);//接口  ViewModel 连接 View
        // This pause is ended again by onStart, which runs right after onCreate, and started again
        // by onStop.
        getViewModel().startUserAnswerPause();

        // Registers for app foreground and background events, which drive startDurationTimer and
        // stopDurationTimer below; unregistered in onDestroy.
        MainListener.getInstance().registAppBackFrontListener(this);

    }

    public void clearWrongQuestionsSuccess() {
        finish();
    }

    @Override
    public void onDeleteQuestionSuccess() {
        // When the last page has been deleted, the activity exits with alerted set to true, which
        // skips the batch-test confirmation dialog.
        if (getViewModel().getPagesCount() == 0) {
            exitAcvitity(true);
        } else {
            // notifyDataSetChanged makes getItemPosition return POSITION_NONE for the current
            // page, so its fragment is rebuilt with whatever question now fills that slot.
            mVPQuestion.destroyDrawingCache();
            mVPQuestion.getAdapter().notifyDataSetChanged();
            getViewModel().goToPage(getViewModel().getCurrentPageNo());
        }
    }

    @Override
    public void showDuration(String s, boolean last5Minutes) {
        mTVDuration.setText(s);

        // The view model decides when the last five minutes have started; the text switches to the
        // theme's red_light colour then and to gray otherwise.
        if (last5Minutes) {
            mTVDuration.setTextColor(getAttrColor(R.attr.red_light));
        } else {
            mTVDuration.setTextColor(getResources().getColor(R.color.gray));
        }
    }

    public void startDurationTimer() {
        // The timer runs only in batch-testing mode. endAnswerPause is called on every call, even
        // if a loop is already running.
        if (getViewModel().answerModeType() == TakeQuestionViewModel.MTOQuestionAnswerModeType_Batch_Testing) {

            getViewModel().endAnswerPause();

            // A non-null handler means a loop is already scheduled, so repeated calls, such as
            // several returns from the background, never start a second loop.
            if (mDurationTimerHandler == null) {

                mDurationTimerHandler = new Handler();
                mDurationRunnable = new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // The loop reschedules itself only while updateExamDuration returns true.
                        // Once it returns false, the handler stays set but nothing is posted
                        // again.
                        boolean running = getViewModel().updateExamDuration();
                        if (running) {
                            long duration = getViewModel().getExamDuration();
                            // The delay is in seconds and is multiplied by 1000 below. A duration
                            // already on a multiple of 5 waits 5 seconds.
                            long timerInterval = 5;// 5s refresh for exam duration
                            if (duration % timerInterval != 0) {
                                // The division is between longs, so Math.floor changes nothing.
                                // For a duration of 12: 12 / 5 = 2, then 2 * 5 + 10 - 12 = 8, and
                                // the next run comes at 20.
                                timerInterval = (long)(Math.floor(duration / timerInterval)*timerInterval) + timerInterval*2 - duration;
                            }
                            mDurationTimerHandler.postDelayed(this,timerInterval * 1000);
                        }
                    }
                };

                // A delay of 0 posts the first update at once, so the duration shows without
                // waiting a full interval.
                mDurationTimerHandler.postDelayed(mDurationRunnable, 0);//开始跑自执行程序
            }
        }
    }

    public void stopDurationTimer() {
        if (getViewModel().answerModeType() == TakeQuestionViewModel.MTOQuestionAnswerModeType_Batch_Testing) {
            // Removes the scheduled update and clears the handler, so a later startDurationTimer
            // builds a new loop.
            if (mDurationTimerHandler != null) {
                mDurationTimerHandler.postDelayed(mDurationRunnable, 0);
                mDurationTimerHandler.removeCallbacks(mDurationRunnable);
                mDurationTimerHandler = null;
            }

            // Starts the answer pause that startDurationTimer ends, so the two must stay paired in
            // batch-testing mode.
            getViewModel().startAnswerPause();
        }
    }

    private void exitAcvitity(boolean alerted) {
        // The view model's exit gets the current page and question before finish. Only a batch
        // test that has not been confirmed goes to the dialog, and choosing OK calls this method
        // again with true.
        if (alerted || getViewModel().answerModeType() != TakeQuestionViewModel.MTOQuestionAnswerModeType_Batch_Testing) {
            stopDurationTimer();
            getViewModel().exit(getViewModel().getCurrentPageNo(), getQuestion());
            finish();
        } else {
            alertMessage("", getString(R.string.exit_batch_test_anyway), getString(R.string.ok), getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            exitAcvitity(true);
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
        }
    }

    @Override
    public void onBackPressed() {
        this.exitAcvitity(false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Tears down what onCreate and the timer set up, so no broadcast or scheduled update
        // reaches the destroyed activity.
        if(mBoardcastReceiver!=null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(mBoardcastReceiver);
        }
        MainListener.getInstance().unRegistAppBackFrontListener(this);
        if (mDurationTimerHandler != null) {
            mDurationTimerHandler.removeCallbacks(mDurationRunnable);
            mDurationTimerHandler = null;
        }
    }

    @Override
    public void refresh() {
        // The view model may call back before onCreate has set the adapter; this guard makes such
        // calls do nothing.
        if(mVPQuestion.getAdapter() == null) {
            return;
        }

        // A page number at or past the count, for example right after the last page is deleted, is
        // ignored rather than passed to the pager.
        if(getViewModel().getCurrentPageNo() >= getViewModel().getPagesCount())
            return;

        // Selects the page before notifying the adapter, so getItemPosition rebuilds the fragment
        // for that page.
        mVPQuestion.setCurrentItem(getViewModel().getCurrentPageNo(), true);
        mVPQuestion.destroyDrawingCache();
        mVPQuestion.getAdapter().notifyDataSetChanged();
        MTOQuestion question = getViewModel().getQuestion(getViewModel().getCurrentPageNo());
        getViewModel().refreshView(question);
    }

    @Override
    public Class<UDBTakeQuestionViewModel> getViewModelClass() {
        return UDBTakeQuestionViewModel.class;
    }

    /**
     * An inner class, so getCount and getItemPosition read the activity's view model each time the
     * pager asks.
     */
    public class QuestionPagerAdapter extends SmartFragmentStatePagerAdapter {

        public QuestionPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public int getCount() {
            // Zero pages gives an empty pager; onDeleteQuestionSuccess exits before that can show.
            return getViewModel().getPagesCount();
        }

        @Override
        public Fragment getItem(int position) {
            return TakeUDBQuestionFragment.newInstance(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Page titles count from 0, so the first page is titled Page 0.
            return "Page " + position;
        }

        @Override
        public int getItemPosition(Object object) {
            // Every object this adapter hands out comes from getItem, so each is a
            // TakeUDBQuestionFragment.
            TakeUDBQuestionFragment fragment = (TakeUDBQuestionFragment) object;

            // POSITION_NONE makes the pager destroy and rebuild the fragment for the current page.
            // Any other page keeps its fragment and is only told willDisappear.
            if(getViewModel().getCurrentPageNo() == fragment.getPageNo()) {
                return POSITION_NONE;
            } else {
                fragment.willDisappear();
                return POSITION_UNCHANGED;
            }
        }
    }

    @Override
    public void reloadData(int position) {
        // getRegisteredFragment returns null for a position whose fragment isn't held by the
        // adapter, and then nothing is reloaded.
        TakeUDBQuestionFragment takeQuestionViewFragment = (TakeUDBQuestionFragment) ((QuestionPagerAdapter) mVPQuestion.getAdapter()).getRegisteredFragment(position);
        if(takeQuestionViewFragment==null) return;

        takeQuestionViewFragment.reloadData();
    }

    @Override
    public void fillData(int position) {
        TakeUDBQuestionFragment takeQuestionViewFragment = (TakeUDBQuestionFragment) ((QuestionPagerAdapter) mVPQuestion.getAdapter()).getRegisteredFragment(position);
        if(takeQuestionViewFragment != null)
            takeQuestionViewFragment.fillData();
    }

    @Override
    public void goToPage(int position) {
        // Moves the pager, then refresh selects the same page again, rebuilds its fragment and
        // asks the view model to refresh the view.
        mVPQuestion.setCurrentItem(position, true);
        refresh();
    }

    @Override
    public void setFavBarButtonEnabled(boolean enable) {
        // A disabled favourite button is GONE and frees its space in the bar; a disabled note
        // button below is only INVISIBLE and keeps its slot.
        if (enable) {
            mFavBarButton.setVisibility(View.VISIBLE);
        } else {
            mFavBarButton.setVisibility(View.GONE);
        }
    }

    @Override
    public void setFavBarButtonFavorited(boolean favorited) {
        if (favorited) {
            mFavBarButton.setImageResource(getAttrResourceId(R.attr.icn_test_favor_active));
        } else {
            mFavBarButton.setImageResource(getAttrResourceId(R.attr.icn_test_favor_inactive));
        }
    }

    @Override
    public void setNoteBarButtonEnabled(boolean enable) {
        if (enable) {
            mNoteBarButton.setVisibility(View.VISIBLE);
        } else {
            mNoteBarButton.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void setNoteBarButtonNoted(boolean noted) {
        if (noted) {
            mNoteBarButton.setImageResource(getAttrResourceId(R.attr.icn_test_noted_active));
        } else {
            mNoteBarButton.setImageResource(getAttrResourceId(R.attr.icn_test_noted_inactive));
        }
    }

    /**
     * Returns the question held by the fragment on the view model's current page, or null if that
     * fragment doesn't exist.
     */
    public MTOQuestion getQuestion() {
        TakeUDBQuestionFragment takeQuestionViewFragment = (TakeUDBQuestionFragment) ((QuestionPagerAdapter) mVPQuestion.getAdapter()).getRegisteredFragment(getViewModel().getCurrentPageNo());
        if (takeQuestionViewFragment == null) {
            return null;
        }
        return takeQuestionViewFragment.getQuestion();
    }

    /**
     * The public methods from here on mostly forward their arguments unchanged to the view model
     * and return its result, so answer and question state lives there rather than here.
     */
    public MTOQuestionSection getSection(int questionNo) {
        return getViewModel().getSection(questionNo);
    }

    public MTOQuestion getQuestion(int questionNo) {
        return getViewModel().getQuestion(questionNo);
    }

    public String getAttachedFilePath(String fileName) {
        return getViewModel().getAttachedFilePath(fileName);
    }

    public String getAnswerMMFilePath(String fileName) {
        return "";
    }

    public String getAttachedFilePath(int questionNo, String fileName) {
        return getViewModel().getAttachedFilePath(questionNo, fileName);
    }

    public int getQuestionIndex(int questionNo) {
        return getViewModel().getQuestionIndex(questionNo);
    }

    public int getQuestionsCount() {
        return getViewModel().getQuestionsCount();
    }

    public float getMainDescHeight(int questionNo, String descId) {
        return getViewModel().getMainDescHeight(questionNo, descId);
    }

    public void setMainDescHeight(int questionNo, String descId, float height) {
        getViewModel().setMainDescHeight(questionNo, descId, height);
    }

    public boolean canSeeCorrectAnswer(int questionNo) {
        return getViewModel().canSeeCorrectAnswer(questionNo);
    }

    public boolean canSeeResult(int questionNo) {
        return getViewModel().canSeeResult(questionNo);
    }

    public boolean isChoiceAnswered(int questionNo, MTOQuestion question, int index) {
        return getViewModel().isChoiceAnswered(questionNo, question, index);
    }

    public boolean getCanAnswer(int questionNo) {
        return getViewModel().getCanAnswer(questionNo);
    }

    public void canAnswer(int questionNo) {
        getViewModel().canAnswer(questionNo);
    }

    public boolean isAnswered(int questionNo, MTOQuestion question) {
        return getViewModel().isAnswered(questionNo, question);
    }

    public boolean isCorrect(int questionNo, MTOQuestion question) {
        return getViewModel().isCorrect(questionNo, question);
    }

    public boolean isCorrect(int questionNo, MTOQuestion question, int key) {
        return getViewModel().isCorrect(questionNo, question,key);
    }

    public String answerResult(int questionNo, MTOQuestion question, int index) {
        return getViewModel().answerResult(questionNo, question, index);
    }

    public String answerResult(int questionNo, MTOQuestion question) {
        return getViewModel().answerResult(questionNo, question);
    }

    public String stringOfOptionNo(int optionNo) {
        return getViewModel().stringOfOptionNo(optionNo);
    }

    public String getAnswerId() {
        return getViewModel().getAnswerId();
    }

    public int answerModeType() {
        return getViewModel().answerModeType();
    }

    /**
     * The brackets after the parameter list are Java's older form of declaring an int[] return
     * type.
     */
    public int getChoiceAnswers(int questionNo, MTOQuestion question)[] {
        return getViewModel().getChoiceAnswers(questionNo, question);
    }

    public void markChoiceAnswers(int question_no, MTOQuestion question, int indexes[]) {
        getViewModel().markChoiceAnswers(question_no, question, indexes);
    }

    public String[] getFillInBlankAnswers(int question_no, MTOQuestion question) {
        return getViewModel().getFillInBlankAnswers(question_no, question);
    }

    public String[] getTrueFalseAnswers(int question_no, MTOQuestion question) {
        return getViewModel().getTrueFalseAnswers(question_no, question);
    }

    public void markFillInBlankAnswers(int question_no, MTOQuestion question, String answer[]) {
        getViewModel().markFillInBlankAnswers(question_no, question, answer);
    }

    public void markTrueFalseAnswers(int question_no, MTOQuestion question, String answer[]) {
        getViewModel().markTrueFalseAnswers(question_no, question, answer);
    }

    public int[] getMatchingAnswers(int question_no, MTOQuestion question) {
        return getViewModel().getMatchingAnswers(question_no, question);
    }

    public void markMatchingAnswers(int question_no, MTOQuestion question, int answers[]) {
        getViewModel().markMatchingAnswers(question_no, question, answers);
    }

    public void markShortAnswer(int question_no, MTOQuestion question, String answer, boolean mark) {
        getViewModel().markShortAnswer(question_no, question, answer, mark);
    }

    public String scoreMessage(int question_no, MTOQuestion question) {
        return getViewModel().scoreMessage(question_no, question);
    }

    public void onAnswerEvent(int question_no, MTOQuestion question) {
        getViewModel().onAnswerEvent(question_no, question);
    }

    public void seeAnswer(int question_no, MTOQuestion question) {
        getViewModel().seeAnswer(question_no, question);
    }

    public double getFontSizeRatio() {
        return getViewModel().getFontSizeRatio();
    }

    // mark wrong interface
    public void removeFromWrongs(MTOQuestion question) {
        getViewModel().removeFromWrongs(question);
    }

    public void addToWrongs(MTOQuestion question) {
        getViewModel().addToWrongs(question);
    }

    public boolean isWrongQuestion(MTOQuestion question) {
        return getViewModel().isWrongQuestion(question);
    }

    public String questionExamTitle() {
        return getViewModel().examTitle();
    }

    public boolean getQuestionMastered(int questionId) {
        return getViewModel().getQuestionMastered(questionId);
    }

    public void updateQuestionMastered(int questionId, boolean mastered, BaseQuestionView.OnUpdateQuestionMasteredListener onUpdateQuestionMasteredListener) {
        getViewModel().updateQuestionMastered(questionId, mastered, onUpdateQuestionMasteredListener);
    }

    public UDBQuestionProperty getQuestionUDBProperties(int idx) {
        return this.getViewModel().getQuestionUDBProperties(idx);
    }

    public void getQuestionUDBOriginExam(String questionId, BaseQuestionView.OnGetQuestionUDBOriginExamListener onGetQuestionUDBOriginExamListener) {
        this.getViewModel().getQuestionUDBOriginExam(questionId, onGetQuestionUDBOriginExamListener);
    }

    public void getQuestionNoted(int questionId, MTOInteger noted, MTOString note) {
        getViewModel().getQuestionNoted(questionId, noted, note);
    }

    public void questionAddToUDB(int questionId){
    }

    /**
     * Opens the exam detail screen for the given server exam id.
     */
    public void questionViewOnClickExam(String examId){

        Intent intent = new Intent();
        intent.setClass(this, ServerExamDetailActivity.class);
        intent.putExtra("ARG_SERVER_ID", examId);
        startActivity(intent);
    }

    /**
     * Opens a user's home screen for the given server id.
     */
    public void questionViewOnClickUser(String serverId) {
        Intent intent = new Intent();
        intent.setClass(this, UserHomeActivity.class);
        intent.putExtra("ARG_USER_ID", serverId);
        startActivity(intent);
    }

    /**
     * Always false in this activity.
     */
    public boolean isWrongPractice(){
        return false;
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStart ends and onStop starts the rank and answer pauses, so they apply only while the
        // activity is not visible.
        getViewModel().endExamRankPause();
        getViewModel().endUserAnswerPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        getViewModel().startExamRankPause();
        getViewModel().startUserAnswerPause();
    }

    /**
     * 每个页面的布局发生变化时，会调用此方法
     */
    private ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {//onGlobalLayout方法可能会调用多次
            // 屏幕高度与可见区域高度之差
            Rect r = new Rect();
            // The visible frame leaves out the soft keyboard. The part of the display it doesn't
            // cover is the status bar plus any keyboard.
            layoutTakeQuestion.getWindowVisibleDisplayFrame(r);
            int height = getWindowManager().getDefaultDisplay().getHeight();
            // With a 1920 px display, a 60 px status bar and a visible frame of 1000 px, the
            // difference is 920, so the keyboard counts as shown and keyboardHeight is set to 860.
            int heightDifference = height-(r.bottom - r.top);
            // Recorded only while still zero, so the first keyboard height seen is kept.
            if (keyboardHeight == 0 && heightDifference > statusBarHeight) {
                keyboardHeight = heightDifference-statusBarHeight ;
            }

            //更换键盘状态
            if (isShowKeyboard) {
                // A difference no larger than the status bar height, such as 60 against 60, means
                // the keyboard has closed.
                if (heightDifference <= statusBarHeight) {
                    isShowKeyboard = false;
                    onHideKeyboard();
                }
            } else if (heightDifference > statusBarHeight) {
                // Each transition calls its handler once, even though onGlobalLayout can fire many
                // times while the keyboard stays in the same state.
                isShowKeyboard = true;
                onShowKeyboard();
            }
        }
    };

    /**
     * Hiding the prev and next buttons while the keyboard is open stops them from sitting over or
     * under it.
     */
    private void onShowKeyboard() {
        //若软键盘弹出，上下题按钮隐藏
        mPrevButton.setVisibility(View.GONE);
        mNextButton.setVisibility(View.GONE);
        Log.e("TAG", "弹出");
    }
    /**
     * Both buttons come back as VISIBLE. If the 2-second handler has already run, they stay
     * transparent.
     */
    private void onHideKeyboard() {
        //若软键盘收回，上下题按钮显示
        mPrevButton.setVisibility(View.VISIBLE);
        mNextButton.setVisibility(View.VISIBLE);
        Log.e("TAG", "收回");
    }

    @Override
    public void onListenerFromBackToFront() {
        Log.d(TAG, "程序从后台唤醒");
        // The timer restarts only in batch-testing mode and never runs twice, because
        // startDurationTimer checks the handler first.
        startDurationTimer();
    }

    @Override
    public void onListenerFromFrontToBack() {
        Log.d(TAG, "程序进入后台");
        stopDurationTimer();
    }

    @Override
    public void goToAnswerSheet() {

        // Saves the current page's answer before opening the sheet, in the same way as the answer
        // sheet button's non-report branch.
        getViewModel().save(getViewModel().getCurrentPageNo(), getQuestion());

        Intent intent = new Intent();
        intent.setClass(this, UDBAnswerSheetActivity.class);
        intent.putExtra("ARG_ANSWER_MODE_TYPE", getViewModel().getAnswerModeType());
        String answerId = getViewModel().getAnswerId();
        if (answerId != null) {
            intent.putExtra("ARG_EXAM_ANSWER_ID", answerId);
        }

        Globals.udbNoes = getViewModel().getQuestionNoesAL();

        intent.putExtra("ARG_FIRST_POSITION", getViewModel().getCurrentPageNo());

        startActivity(intent);
    }

    /**
     * Does the same as the next button, but calls hideKeyboard before moving on.
     */
    public void nextQuestion() {

        hideKeyboard();

        MTOQuestion question = getQuestion();
        int position = getViewModel().getCurrentPageNo();
        this.getViewModel().goNext(position, question);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The noted state is refreshed whatever the result code, including when the note editor
        // was cancelled.
        if (requestCode == REQUEST_EDIT_QUESTION_NOTE) {
            getViewModel().refreshNoted(getQuestion());
        } else if (requestCode == REQUEST_EDIT_QUESTION) {
            // Without result data, nothing is reloaded and the pager stays as it was.
            if (data == null) {
                return;
            }
            Bundle bd = data.getExtras();
            // getInt returns 0 when the editor sent no ARG_QUESTION_ID extra.
            int questionId = bd.getInt("ARG_QUESTION_ID");
            getViewModel().questionUpdated(questionId);
            // Rebuilds the current page's fragment through getItemPosition, then goes back to the
            // same page so the updated question shows.
            mVPQuestion.destroyDrawingCache();
            mVPQuestion.getAdapter().notifyDataSetChanged();
            getViewModel().goToPage(getViewModel().getCurrentPageNo());
        }
    }


}
