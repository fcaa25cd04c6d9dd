/*
 * Runs a question-answering screen: a ViewPager shows one TakeQuestionFragment per page, and
 * almost every action is passed to TakeQuestionViewModel, which owns the current page number, the
 * answers and the exam timer. The action bar holds favorite, note, answer-sheet, a pop-up menu and
 * a duration label, and the bottom bar holds previous and next buttons. Other screens steer this
 * one through local broadcasts (go to question, turn in, leave report, homework uploaded). In
 * timed modes a Handler loop refreshes the duration and is paused and resumed as the app goes to
 * and from the background. A layout listener hides the bottom buttons while the soft keyboard is
 * up.
 */
package com.quasavo.mtestm.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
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
import com.quasavo.mtestm.common.MTOQuestionAnswerMM;
import com.quasavo.mtestm.common.MTOQuestionSection;
import com.quasavo.mtestm.common.MTOString;
import com.quasavo.mtestm.fragment.TakeQuestionFragment;
import com.quasavo.mtestm.listenerinterface.AppBackFrontListener;
import com.quasavo.mtestm.model.GroupHomework;
import com.quasavo.mtestm.model.UDBQuestionProperty;
import com.quasavo.mtestm.questionview.BaseQuestionView;
import com.quasavo.mtestm.util.FileUtil;
import com.quasavo.mtestm.util.ImageUtil;
import com.quasavo.mtestm.view.popmenu.PopMenu;
import com.quasavo.mtestm.view.popmenu.PopMenuItem;
import com.quasavo.mtestm.viewinterface.ITakeQuestionView;
import com.quasavo.mtestm.viewmodel.TakeQuestionViewModel;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the view for TakeQuestionViewModel and as the surface the page fragments call into; most
 * public methods just forward to the view model, and the rest find the fragment for a page through
 * the pager adapter.
 */
public class TakeQuestionActivity extends BaseActivity<ITakeQuestionView, TakeQuestionViewModel> implements ITakeQuestionView, AppBackFrontListener {
    static final String TAG = "TakeQuestionActivity";

    /**
     * Broadcast actions this screen registers for in onCreate; timeToHandedIn also sends
     * Action_TurnIn_Exam to itself, so a turn-in from the timer and one from another screen take
     * the same path through the receiver.
     */
    public static final String Action_Answer_Report_Exit = "action_answer_report_exit";
    public static final String Action_Goto_Question = "action_goto_question";
    public static final String Action_TurnIn_Exam = "action_turn_in_exam";
    public static final String Action_Upload_Homework = "action_upload_homework";
    /**
     * Int extra of Action_Goto_Question; a missing value reads as -1 and is ignored.
     */
    public static final String Arg_Question_No = "arg_question_no";
    public static final String Arg_Exam_Answer_Id = "Arg_Exam_Answer_Id";

    /**
     * Request codes checked in onActivityResult; a third code, 1002, is handled there as an image
     * pick.
     */
    public static final int REQUEST_EDIT_QUESTION_NOTE = 11;
    public static final int REQUEST_ADD_QUESTION_TO_UDB = 12;

    public static int activityActive = 0;
    public static boolean isBackground = false;

    int temp = 0;

    public TakeQuestionActivity() { }

    /**
     * Pager of question pages; its swipe lock is turned off in onCreate, so users can swipe
     * between pages.
     */
    LockableViewPager mVPQuestion;

    // BottomBar button
    Button mPrevButton;
    Button mNextButton;

    ImageView mFavBarButton;
    ImageView mNoteBarButton;
    TextView mMoreBarArea;
    TextView mTVDuration;
    private PopMenu mPopMenu;

    /**
     * Registered with LocalBroadcastManager in onCreate and unregistered in onDestroy.
     */
    BroadcastReceiver mBoardcastReceiver = null;

    /**
     * Non-null only while the duration loop is running; startDurationTimer uses null as its cue to
     * build a new loop, and stopDurationTimer and onDestroy set it back to null.
     */
    private Handler mDurationTimerHandler = null;
    private Runnable mDurationRunnable;

    /**
     * A configuration change rebuilds the current page's content through its fragment instead of
     * leaving the old layout in place.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The view model, not the pager, is the source of the current page number.
        int index = this.getViewModel().getCurrentPageNo();

        reloadData(index);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate 创建Activity");
        setContentView(R.layout.activity_take_question);

        ButterKnife.bind(this);

        mVPQuestion = findViewById(R.id.question_pager);

        mPrevButton = findViewById(R.id.prev_button);
        mNextButton = findViewById(R.id.next_button);

        statusBarHeight = Globals.getStatusBarHeight(TakeQuestionActivity.this);
        layoutTakeQuestion = (RelativeLayout) findViewById(R.id.layout_take_question);
        // Keyboard detection needs the status bar height read above before the first layout pass
        // runs the listener.
        layoutTakeQuestion.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);

        // Get the support ActionBar and show the custom title view
        ActionBar ab = getSupportActionBar();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            //set toolbar's elevation to zero here
            ab.setElevation(0);
        }
        ab.setDisplayOptions(ab.DISPLAY_SHOW_CUSTOM);
        ab.setCustomView(R.layout.actionbar_take_question);

        TextView mLeftTouchArea = ab.getCustomView().findViewById(R.id.navigation_left_touch_area);

        mTVDuration = ab.getCustomView().findViewById(R.id.navigation_duration);
        // answer sheet button group
        View mGroupAnswerSheetIconLayout = ab.getCustomView().findViewById(R.id.layout_answer_sheet);

        mMoreBarArea = ab.getCustomView().findViewById(R.id.navigation_right_touch_area);
        mFavBarButton = ab.getCustomView().findViewById(R.id.navigation_favorite_imageview);
        mFavBarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles the favorite on the current fragment's question, which may be null when
                // no fragment is registered for the current page.
                getViewModel().toggleFavorited(getQuestion());
            }
        });
        mNoteBarButton = ab.getCustomView().findViewById(R.id.navigation_note_imageview);
        mNoteBarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a loaded question there is no number to pass, so the note editor is not
                // opened; its result comes back under REQUEST_EDIT_QUESTION_NOTE.
                if (getQuestion() == null) return;
                Intent intent = new Intent();
                intent.setClass(TakeQuestionActivity.this, EditQuestionNoteActivity.class);
                intent.putExtra("ARG_EXAM_ID", getViewModel().getExamId());
                intent.putExtra("ARG_QUESTION_NO", getQuestion().no());

                startActivityForResult(intent, REQUEST_EDIT_QUESTION_NOTE);
            }
        });

        mMoreBarArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new menu is built on every tap, so the third item follows the view model's
                // wrong-practice state at that moment.
                mPopMenu = new PopMenu(TakeQuestionActivity.this);
                List<PopMenuItem> itemList = new ArrayList<PopMenuItem>();
                itemList.add(new PopMenuItem(R.mipmap.icn_increase_text, getString(R.string.increase_text)));
                itemList.add(new PopMenuItem(R.mipmap.icn_decrease_text, getString(R.string.decrease_text)));

                // Width in pixels: 180dp by default, or 260dp when the clear-wrong item is added
                // and Globals.isMTestMCN() is false.
                int x = Globals.dpToPx(180);
                if (getViewModel().isWrongPractice()) {
                    itemList.add(new PopMenuItem(R.mipmap.icn_clear_wrong_questions, getString(R.string.clear_wrong_questions)));

                    if (!Globals.isMTestMCN()) {
                        x = Globals.dpToPx(260);
                    }
                }
                // Height grows by 44dp per item plus 20dp of padding: 2 items give 108dp and 3
                // items give 152dp.
                int h = Globals.dpToPx(itemList.size() * 44 + 20);

                mPopMenu.setHeight(h).
                        setWidth(x).
                        showIcon(true).
                        dimBackground(true).
                        needAnimationStyle(true).
                        setAnimationStyle(R.style.POPMENU_ANIM_STYLE).
                        addMenuList(itemList).
                        setOnMenuItemClickListener(new PopMenu.OnMenuItemClickListener() {
                            @Override
                            public void onMenuItemClick(int position) {
                                // Positions follow the order items were added: 0 larger text, 1
                                // smaller text, 2 clear wrong questions (only present in wrong
                                // practice).
                                if (position == 0) {
                                    if (getViewModel().canIncreaseExamFontSizeRatio()) {
                                        getViewModel().increaseExamFontSizeRatio();
                                        // The font ratio changes only while the view model allows
                                        // it; refresh then rebuilds the current page so the new
                                        // size shows.
                                        refresh();
                                    }
                                } else if (position == 1) {
                                    if (getViewModel().canDecreaseExamFontSizeRatio()) {
                                        getViewModel().decreaseExamFontSizeRatio();
                                        refresh();
                                    }
                                } else if (position == 2) {
                                    String msg = getString(R.string.want_to_clear_wrong_questions);
                                    alertMessage(msg, getString(R.string.yes), getString(R.string.no), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Clearing happens only after a yes in the dialog; the
                                            // view model reports success through
                                            // clearWrongQuestionsSuccess, which closes this
                                            // screen.
                                            getViewModel().clearWrongQuestions();
                                        }
                                    });
                                }
                            }
                        }).showAsDropDown(mMoreBarArea, -x + Globals.dpToPx(45), 0);
            }
        });

        // show the answer sheet icon for these answer modes
        if (this.getViewModel().answerModeType() == TakeQuestionViewModel.MTOQuestionAnswerModeType_Testing
                || this.getViewModel().answerModeType() == TakeQuestionViewModel.MTOQuestionAnswerModeType_Practicing
                || this.getViewModel().answerModeType() == TakeQuestionViewModel.MTOQuestionAnswerModeType_Batch_Practicing
                || this.getViewModel().answerModeType() == TakeQuestionViewModel.MTOQuestionAnswerModeType_Batch_Testing // 定時測驗
                || this.getViewModel().answerModeType() == TakeQuestionViewModel.MTOQuestionAnswerModeType_Viewing
        ) {
            // Modes not listed here or at the turned-in check leave the answer-sheet group as the
            // layout set it.
            mGroupAnswerSheetIconLayout.setVisibility(View.VISIBLE);
        }

        if (this.getViewModel().answerModeType() == TakeQuestionViewModel.MTOQuestionAnswerModeType_Batch_TurnedIn
                || this.getViewModel().answerModeType() == TakeQuestionViewModel.MTOQuestionAnswerModeType_TurnedIn
        ) {
            mGroupAnswerSheetIconLayout.setVisibility(View.INVISIBLE);
        }

        if (this.getViewModel().answerModeType() == TakeQuestionViewModel.MTOQuestionAnswerModeType_Testing
                || this.getViewModel().answerModeType() == TakeQuestionViewModel.MTOQuestionAnswerModeType_Batch_Testing // 定時測驗
        ) {
            // The duration label is shown only in the two testing modes, which are also the only
            // modes where startDurationTimer and stopDurationTimer act; tapping it asks the view
            // model to step the duration down.
            mTVDuration.setVisibility(View.VISIBLE);
            mTVDuration.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getViewModel().durationDown();
                }
            });
        }

        // Does nothing outside the testing modes, so it is safe to call for every mode here.
        startDurationTimer();

        mGroupAnswerSheetIconLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getViewModel().answerModeType() == TakeQuestionViewModel.MTOQuestionAnswerModeType_Testing
                        || getViewModel().answerModeType() == TakeQuestionViewModel.MTOQuestionAnswerModeType_Practicing
                        || getViewModel().answerModeType() == TakeQuestionViewModel.MTOQuestionAnswerModeType_Batch_Practicing
                        || getViewModel().answerModeType() == TakeQuestionViewModel.MTOQuestionAnswerModeType_Batch_Testing // 定時測驗
                ) {
                    // The current answer is saved first so the answer sheet opened next reflects
                    // the question on screen.
                    getViewModel().save(getQuestion());

                    Intent intent = new Intent();
                    intent.setClass(TakeQuestionActivity.this, AnswerSheetActivity.class);
                    intent.putExtra("ARG_EXAM_ID", getViewModel().getExamId());
                    intent.putExtra("ARG_ANSWER_MODE_TYPE", getViewModel().getAnswerModeType());
                    intent.putExtra("ARG_EXAM_ANSWER_ID", getViewModel().getAnswerId());
                    intent.putExtra("ARG_QUESTION_NOES", getViewModel().getQuestionNoes());

                    GroupHomework homework = getViewModel().getHomework();
                    if (homework != null) {
                        intent.putExtra("ARG_HOMEWORK", homework);
                    }

                    intent.putExtra("ARG_FIRST_POSITION", getViewModel().getCurrentPageNo());

                    startActivity(intent);
                } else if (getViewModel().answerModeType() == TakeQuestionViewModel.MTOQuestionAnswerModeType_Viewing) {
                    Intent intent = new Intent();
                    intent.setClass(TakeQuestionActivity.this, AnswerSheetActivity.class);
                    intent.putExtra("ARG_ANSWER_MODE_TYPE", getViewModel().getAnswerModeType());
                    intent.putExtra("ARG_EXAM_ID", getViewModel().getExamId());
                    intent.putExtra("ARG_FIRST_POSITION", getViewModel().getCurrentPageNo());

                    startActivity(intent);
                } else {
                    // Every other mode, such as the turned-in modes, goes to the answer report
                    // instead of the sheet.
                    Intent intent = new Intent();
                    intent.setClass(TakeQuestionActivity.this, AnswerReportActivity.class);
                    intent.putExtra("ARG_ANSWER_MODE_TYPE", getViewModel().getAnswerModeType());
                    intent.putExtra("ARG_EXAM_ID", getViewModel().getExamId());
                    intent.putExtra("ARG_EXAM_ANSWER_ID", getViewModel().getAnswerId());
                    GroupHomework homework = getViewModel().getHomework();
                    if (homework != null) {
                        intent.putExtra("ARG_HOMEWORK", homework);
                    }

                    intent.putExtra("ARG_QUESTION_NOES", getViewModel().getQuestionNoes());
                    intent.putExtra("ARG_FIRST_POSITION", getViewModel().getCurrentPageNo());
                    startActivity(intent);
                }
            }
        });

        mLeftTouchArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same path as the system back key; in batch testing it first asks for
                // confirmation.
                TakeQuestionActivity.this.exitAcvitity(false);
            }
        });

        mNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MTOQuestion question = getQuestion();
                // When no fragment is loaded for the current page, 0 stands in for the question
                // number and a null question is passed on.
                int tappedQNo = question == null ? 0 : question.no();

                getViewModel().goNext(tappedQNo, question);
            }
        });

        mPrevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getViewModel().goPrev(getQuestion());
            }
        });

        // The prev/next hint texts are shown on the first ten creations of this screen, counted in
        // preferences; after that the buttons keep their default look.
        int prevAndNextTitleAppearedTimes = MTOPrefs.getPrevAndNextTitleAppearedTimes();
        if (prevAndNextTitleAppearedTimes < 10) {
            mNextButton.setText(getString(R.string.click_here_next_question));
            mPrevButton.setText(getString(R.string.click_here_prev_question));

            MTOPrefs.setPrevAndNextTitleAppearedTimes(prevAndNextTitleAppearedTimes + 1);

            Handler handler = new Handler();
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    // After 4 seconds the buttons turn transparent but stay visible, so they still
                    // act as tap areas over the page.
                    mNextButton.setBackgroundColor(Color.TRANSPARENT);
                    mNextButton.setTextColor(Color.TRANSPARENT);
                    mPrevButton.setBackgroundColor(Color.TRANSPARENT);
                    mPrevButton.setTextColor(Color.TRANSPARENT);
                }
            };
            handler.postDelayed(r, 4000);
        }

        Toolbar parent =(Toolbar)ab.getCustomView().getParent();
        // Clears the toolbar's default insets so the custom action-bar view spans its full width.
        parent.setContentInsetsAbsolute(0,0);
        parent.setPadding(0,0,0,0);

        QuestionPagerAdapter pagerAdapter = new QuestionPagerAdapter(getSupportFragmentManager());
        mVPQuestion.setAdapter(pagerAdapter);

        mVPQuestion.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // getQuestion() is evaluated before the view model sees the new position, so it
                // reads the fragment at whatever page the view model still holds as current.
                getViewModel().goToPageForPageScroll(position, getQuestion());
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        mVPQuestion.setSwipeLocked(false);

        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Action_Answer_Report_Exit);
        intentFilter.addAction(Action_Goto_Question);
        intentFilter.addAction(Action_TurnIn_Exam);
        intentFilter.addAction(TakeQuestionActivity.Action_Upload_Homework);

        mBoardcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                System.out.println("-----------------Turn in to vc ------------" + intent.getAction());
                if (intent.getAction() == Action_Goto_Question) {
                    // The question number is mapped to a page through the view model before the
                    // pager moves, since question numbers and page positions are not used
                    // interchangeably here.
                    int no = intent.getIntExtra(Arg_Question_No, -1);
                    if (no >= 0) {
                        if (mVPQuestion != null) {
                            int i = getViewModel().getPageNoWithQuestionNo(no);
                            mVPQuestion.setCurrentItem(i, true);
                        }
                    }
                } else if (intent.getAction() == Action_Answer_Report_Exit) {
                    finish();
                } else if (intent.getAction() == Action_TurnIn_Exam) {
                    // Stopping the timer first keeps the duration loop from ticking after the
                    // answer has been turned in.
                    stopDurationTimer();

                    String answerId = intent.getStringExtra(Arg_Exam_Answer_Id);
                    getViewModel().changeToTurnedIn(answerId);

                    MTOPrefs.setCanShowInterstitialWhenAnswer(true);

                    Intent reportIntent = new Intent();
                    GroupHomework homework = getViewModel().getHomework();
                    // Homework whose results are shown only after it ends, and which has not
                    // ended, closes the screen without a report; every other case opens
                    // AnswerReportActivity for the turned-in answer.
                    if (homework != null && !homework.isEnded() && homework.seeResultAfterEnd()) {
                        finish();
                    } else {
                        reportIntent.setClass(TakeQuestionActivity.this, AnswerReportActivity.class);
                        reportIntent.putExtra("ARG_ANSWER_MODE_TYPE", getViewModel().getAnswerModeType());
                        reportIntent.putExtra("ARG_EXAM_ID", getViewModel().getExamId());
                        if (homework != null) {
                            reportIntent.putExtra("ARG_HOMEWORK", homework);
                        }

                        reportIntent.putExtra("ARG_EXAM_ANSWER_ID", getViewModel().getAnswerId());
                        reportIntent.putExtra("ARG_QUESTION_NOES", getViewModel().getQuestionNoes());
                        reportIntent.putExtra("ARG_FIRST_POSITION", getViewModel().getCurrentPageNo());

                        startActivity(reportIntent);
                    }
                } else if (intent.getAction() == Action_Upload_Homework) {
                    GroupHomework homework = getViewModel().getHomework();
                    // Marks the homework object held by the view model as handed in.
                    homework.setIsHandedIn(true);
                }
            }
        };

        broadcastManager.registerReceiver(mBoardcastReceiver, intentFilter);

        // The pager opens at the page the view model starts on, and only then is this activity
        // attached as the model's view.
        mVPQuestion.setCurrentItem(getViewModel().getCurrentPageNo(), true);
        this.setModelView(this);

        // These question types hide favorite, note and the answer sheet; this runs after the mode
        // checks above, so it overrides them, and setFavBarButtonEnabled and
        // setNoteBarButtonEnabled keep the same rule later.
        if (this.getViewModel().getQuestionType() == TakeQuestionViewModel.MTOQuestionType_Answer ||
                this.getViewModel().getQuestionType() == TakeQuestionViewModel.MTOQuestionType_MarkAnswer ||
                this.getViewModel().getQuestionType() == TakeQuestionViewModel.MTOQuestionType_Homework ||
                this.getViewModel().getQuestionType() == TakeQuestionViewModel.MTOQuestionType_UploadHomework ||
                this.getViewModel().getQuestionType() == TakeQuestionViewModel.MTOQuestionType_ModifyScore) {
            mFavBarButton.setVisibility(View.INVISIBLE);
            mNoteBarButton.setVisibility(View.INVISIBLE);
            mGroupAnswerSheetIconLayout.setVisibility(View.INVISIBLE);
        }

        // The user-answer pause begins here; onStart, which runs next, ends it for Normal question
        // types.
        getViewModel().startUserAnswerPause();

        // Paired with unRegistAppBackFrontListener in onDestroy; the callbacks below stop and
        // restart the duration loop.
        MainListener.getInstance().registAppBackFrontListener(this);
    }

    @Override
    public void clearWrongQuestionsSuccess() {
        // Called by the view model after clearWrongQuestions succeeds.
        finish();
    }

    @Override
    public void onListenerFromBackToFront() {
        Log.d(TAG, "程序从后台唤醒");
        startDurationTimer();
    }

    @Override
    public void onListenerFromFrontToBack() {
        Log.d(TAG, "程序进入后台");
        stopDurationTimer();
    }

    /**
     * In the two testing modes, ends the answer pause and, when no loop is running, starts a
     * Handler loop that asks the view model to advance the exam duration and reschedules itself
     * while updateExamDuration returns true; once it returns false the loop ends. Calling it while
     * a loop runs only ends the pause and does not start a second loop.
     */
    public void startDurationTimer() {
        if (this.getViewModel().answerModeType() == TakeQuestionViewModel.MTOQuestionAnswerModeType_Testing
                || this.getViewModel().answerModeType() == TakeQuestionViewModel.MTOQuestionAnswerModeType_Batch_Testing // 定時測驗
        ) {
            this.getViewModel().endAnswerPause();
            // 啟動updateTimer
            if (mDurationTimerHandler == null) {
                mDurationTimerHandler = new Handler();

                mDurationRunnable = new Runnable() {
                    @Override
                    public void run() {
                        if (getViewModel().updateExamDuration()) {
                            int delayed;

                            long duration = getViewModel().getExamDuration();
                            Log.d(TAG, "duration:" + duration);
                            // Ticks are aligned to multiples of 5 and are 5 to 9 seconds apart: at
                            // duration 13, floor(13/5)=2 gives 10+10-13=7, so the next tick lands
                            // at 20; at duration 15 the delay is 5.
                            if (duration % 5 != 0) {
                                delayed = (int) (10 + 5 * Math.floor(duration / 5) - duration);
                            } else {
                                delayed = 5;
                            }
                            Log.d(TAG, "delayed:" + delayed);

                            mDurationTimerHandler.postDelayed(this, delayed * 1000);
                        }
                    }
                };
                // The first tick runs right away so the label is filled without waiting a full
                // interval.
                mDurationTimerHandler.postDelayed(mDurationRunnable, 0);
            }
        }
    }

    /**
     * In the testing modes, cancels the pending tick, drops the handler so the next
     * startDurationTimer builds a new loop, and starts the answer pause so away time can be kept
     * apart.
     */
    public void stopDurationTimer() {
        if (this.getViewModel().answerModeType() == TakeQuestionViewModel.MTOQuestionAnswerModeType_Testing
                || this.getViewModel().answerModeType() == TakeQuestionViewModel.MTOQuestionAnswerModeType_Batch_Testing // 定時測驗
        ) {
            if (mDurationTimerHandler != null) {
                mDurationTimerHandler.postDelayed(mDurationRunnable, 0);
                mDurationTimerHandler.removeCallbacks(mDurationRunnable);
                mDurationTimerHandler = null;
            }

            this.getViewModel().startAnswerPause();
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Only Normal question types track the rank and answer pauses; leaving the screen in
        // onStop starts both pauses and returning here ends them.
        if (this.getViewModel().getQuestionType() == TakeQuestionViewModel.MTOQuestionType_Normal) {
            this.getViewModel().endExamRankPause();
            this.getViewModel().endUserAnswerPause();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if (this.getViewModel().getQuestionType() == TakeQuestionViewModel.MTOQuestionType_Normal) {
            this.getViewModel().startExamRankPause();
            this.getViewModel().startUserAnswerPause();
        }
    }

    /**
     * Opens the answer sheet in the four answering modes after saving the current question; other
     * modes do nothing. Unlike the toolbar tap, no first position is passed.
     */
    @Override
    public void goToAnswerSheet() {
        if (this.getViewModel().answerModeType() == TakeQuestionViewModel.MTOQuestionAnswerModeType_Testing
                || this.getViewModel().answerModeType() == TakeQuestionViewModel.MTOQuestionAnswerModeType_Practicing
                || this.getViewModel().answerModeType() == TakeQuestionViewModel.MTOQuestionAnswerModeType_Batch_Practicing
                || this.getViewModel().answerModeType() == TakeQuestionViewModel.MTOQuestionAnswerModeType_Batch_Testing // 定時測驗
        ) {
            this.getViewModel().save(this.getQuestion());

            Intent intent = new Intent();
            intent.setClass(TakeQuestionActivity.this, AnswerSheetActivity.class);
            intent.putExtra("ARG_EXAM_ID", this.getViewModel().getExamId());
            intent.putExtra("ARG_ANSWER_MODE_TYPE", this.getViewModel().getAnswerModeType());
            intent.putExtra("ARG_EXAM_ANSWER_ID", getViewModel().getAnswerId());
            intent.putExtra("ARG_QUESTION_NOES", this.getViewModel().getQuestionNoes());

            GroupHomework homework = this.getViewModel().getHomework();
            if (homework != null) {
                intent.putExtra("ARG_HOMEWORK", homework);
            }

            startActivity(intent);
        }
    }

    @Override
    public void timeToHandedIn() {
        // Shown when the view model reports time is up; tapping the dialog button turns the answer
        // in and broadcasts Action_TurnIn_Exam, which this screen's receiver handles by opening
        // the report or closing.
        String message = getString(R.string.time_to_handed_in);
        alertMessage(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                getViewModel().turnIn();

                Intent intent = new Intent(Action_TurnIn_Exam);
                intent.putExtra(Arg_Exam_Answer_Id, getViewModel().getAnswerId());
                LocalBroadcastManager.getInstance(TakeQuestionActivity.this).sendBroadcast(intent);
            }
        });
    }

    /**
     * With force false in batch testing, a confirmation dialog is shown and OK re-enters with
     * force true; cancel leaves the screen open. Otherwise the timer is stopped, the view model is
     * told to exit with the current question, and the screen finishes.
     */
    private void exitAcvitity(boolean force) {
        if (!force && this.getViewModel().answerModeType() == TakeQuestionViewModel.MTOQuestionAnswerModeType_Batch_Testing) {
            String msg = getString(R.string.exit_batch_test_anyway);

            alertMessage("", msg, getString(R.string.ok), getString(R.string.cancel),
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
        } else {
            stopDurationTimer();

            this.getViewModel().exit(getQuestion());

            if (this.getViewModel().getQuestionType() == TakeQuestionViewModel.MTOQuestionType_ModifyScore &&
                    this.getViewModel().updateSetScore()) {
                // In ModifyScore type, the result code 2001 is set only when updateSetScore
                // returns true; otherwise no result is set.
                setResult(2001);
            }

            finish();
        }
    }

    @Override
    public void onBackPressed() {
        exitAcvitity(false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Removes any pending tick so the loop cannot run against a destroyed activity.
        if (mDurationTimerHandler != null) {
            mDurationTimerHandler.removeCallbacks(mDurationRunnable);
            mDurationTimerHandler = null;
        }

        if (mBoardcastReceiver != null) {
            LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
            broadcastManager.unregisterReceiver(mBoardcastReceiver);
        }

        MainListener.getInstance().unRegistAppBackFrontListener(this);
    }

    @Override
    public void showDuration(String duration, boolean isExpired) {
        mTVDuration.setText(duration);

        if (isExpired) {
            mTVDuration.setTextColor(getAttrColor(R.attr.red_light));
        } else {
            mTVDuration.setTextColor(getResources().getColor(R.color.gray));
        }
    }

    /**
     * Moves the pager to the view model's current page and rebuilds that page:
     * notifyDataSetChanged makes getItemPosition return POSITION_NONE for the current fragment, so
     * it is recreated. Nothing happens when the adapter is not set or the current page is at or
     * beyond the page count.
     */
    @Override
    public void refresh() {
        if (this.mVPQuestion.getAdapter() == null) {
            return;
        }

        if (this.getViewModel().getCurrentPageNo() >= this.getViewModel().getPagesCount()) {
            return;
        }

        this.mVPQuestion.setCurrentItem(this.getViewModel().getCurrentPageNo(), true);
        {
            mVPQuestion.destroyDrawingCache();

            mVPQuestion.getAdapter().notifyDataSetChanged();
        }

        MTOQuestion question = this.getViewModel().getQuestion(this.getViewModel().getCurrentPageNo());
        // Lets the view model update the bar buttons and similar state for the question now shown.
        this.getViewModel().refreshView(question);
    }

    @Override
    public Class<TakeQuestionViewModel> getViewModelClass() {
        return TakeQuestionViewModel.class;
    }

    /**
     * Asks the fragment already created for pageNo to reload; when no fragment is registered for
     * that page nothing happens, as the page builds its content when created.
     */
    @Override
    public void reloadData(int pageNo) {
        SmartFragmentStatePagerAdapter adapterViewPager = (QuestionPagerAdapter) mVPQuestion.getAdapter();
        TakeQuestionFragment fragment = (TakeQuestionFragment) adapterViewPager.getRegisteredFragment(pageNo);
        if (fragment == null) {
            return;
        }

        fragment.reloadData();
    }

    /**
     * Same lookup as reloadData but calls fillData; a page without a registered fragment is
     * skipped.
     */
    @Override
    public void fillData(int pageNo) {
        SmartFragmentStatePagerAdapter adapterViewPager = (QuestionPagerAdapter) mVPQuestion.getAdapter();
        TakeQuestionFragment fragment = (TakeQuestionFragment) adapterViewPager.getRegisteredFragment(pageNo);
        if (fragment != null) {
            fragment.fillData();
        }
    }

    /**
     * Hands a saved image path to the page's fragment; used by the image-pick result with the
     * current page.
     */
    public void choosedImageFile(int pageNo, String filePath) {
        SmartFragmentStatePagerAdapter adapterViewPager = (QuestionPagerAdapter) mVPQuestion.getAdapter();
        TakeQuestionFragment fragment = (TakeQuestionFragment) adapterViewPager.getRegisteredFragment(pageNo);
        if (fragment == null) {
            return;
        }

        fragment.choosedImageFile(filePath);
    }

    /**
     * Moves the pager, then refresh rebuilds the current page from the view model.
     */
    @Override
    public void goToPage(int pageNo) {
        mVPQuestion.setCurrentItem(pageNo, true);

        refresh();
    }

    /**
     * The question types that hide the bar buttons in onCreate keep the favorite button hidden
     * whatever isEnabled is; other types follow the flag.
     */
    @Override
    public void setFavBarButtonEnabled(boolean isEnabled) {
        if (this.getViewModel().getQuestionType() == TakeQuestionViewModel.MTOQuestionType_Answer
                || this.getViewModel().getQuestionType() == TakeQuestionViewModel.MTOQuestionType_MarkAnswer
                || this.getViewModel().getQuestionType() == TakeQuestionViewModel.MTOQuestionType_Homework
                || this.getViewModel().getQuestionType() == TakeQuestionViewModel.MTOQuestionType_UploadHomework
                || this.getViewModel().getQuestionType() == TakeQuestionViewModel.MTOQuestionType_ModifyScore) {
            mFavBarButton.setVisibility(View.INVISIBLE);
        } else {
            if (isEnabled) {
                mFavBarButton.setVisibility(View.VISIBLE);
            } else {
                mFavBarButton.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public void setFavBarButtonFavorited(boolean isFavorited) {
        // Icons come from theme attributes, so the active and inactive images follow the current
        // theme.
        if (isFavorited) {
            mFavBarButton.setImageResource(getAttrResourceId(R.attr.icn_test_favor_active));
        } else {
            mFavBarButton.setImageResource(getAttrResourceId(R.attr.icn_test_favor_inactive));
        }
    }

    /**
     * Same question-type rule as setFavBarButtonEnabled, applied to the note button.
     */
    @Override
    public void setNoteBarButtonEnabled(boolean isEnabled) {
        if (this.getViewModel().getQuestionType() == TakeQuestionViewModel.MTOQuestionType_Answer
                || this.getViewModel().getQuestionType() == TakeQuestionViewModel.MTOQuestionType_MarkAnswer
                || this.getViewModel().getQuestionType() == TakeQuestionViewModel.MTOQuestionType_Homework
                || this.getViewModel().getQuestionType() == TakeQuestionViewModel.MTOQuestionType_UploadHomework
                || this.getViewModel().getQuestionType() == TakeQuestionViewModel.MTOQuestionType_ModifyScore) {
            mNoteBarButton.setVisibility(View.INVISIBLE);
        } else {
            if (isEnabled) {
                mNoteBarButton.setVisibility(View.VISIBLE);
            } else {
                mNoteBarButton.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public void setNoteBarButtonNoted(boolean isNoted) {
        if (isNoted) {
            mNoteBarButton.setImageResource(getAttrResourceId(R.attr.icn_test_noted_active));
        } else {
            mNoteBarButton.setImageResource(getAttrResourceId(R.attr.icn_test_noted_inactive));
        }
    }

    /**
     * Returns the question held by the fragment at the view model's current page, or null when
     * that fragment is not registered or has no question yet; callers such as the note button and
     * the Next button check for null.
     */
    public MTOQuestion getQuestion() {
        QuestionPagerAdapter adapterViewPager = (QuestionPagerAdapter) mVPQuestion.getAdapter();
        Log.d(TAG, "getQuestion getCurrentPageNo=" + getViewModel().getCurrentPageNo());
        TakeQuestionFragment fragment = (TakeQuestionFragment) adapterViewPager.getRegisteredFragment(getViewModel().getCurrentPageNo());
        if (fragment == null) {
            Log.d(TAG, "getQuestion fragment=null");
            return null;
        } else {
            if (fragment.getQuestion() == null) {
                Log.d(TAG, "getQuestion getQuestion()=null");
            }

            return fragment.getQuestion();
        }
    }

    public MTOQuestionSection getSection(int sectionIndex) {
        return this.getViewModel().getSection(sectionIndex);
    }

    public MTOQuestion getQuestion(int pageNo) {
        return this.getViewModel().getQuestion(pageNo);
    }

    public MTOQuestionAnswerMM getQuestionAnswerMM(int page) {
        return this.getViewModel().getQuestionAnswerMM(page);
    }

    public String getAttachedFilePath(String filePath) {
        return this.getViewModel().getAttachedFilePath(filePath);
    }

    public String getAnswerMMFilePath(String fileName) {
        return this.getViewModel().getAnswerMMFilePath(fileName);
    }

    /**
     * pageNo is not used; the path is resolved the same way as the one-argument version.
     */
    public String getAttachedFilePath(int pageNo, String filePath) {
        return this.getViewModel().getAttachedFilePath(filePath);
    }

    public int getQuestionIndex(int index) {
        return this.getViewModel().getQuestionIndex(index);
    }

    public int getQuestionsCount() {
        return this.getViewModel().getQuestionsCount();
    }

    /**
     * pageNo is not used by either height method; heights are stored and read by descId alone
     * through the view model.
     */
    public float getMainDescHeight(int pageNo, String descId) {
        return this.getViewModel().getMainDescHeight(descId);
    }

    public void setMainDescHeight(int pageNo, String descId, float height) {
        this.getViewModel().setMainDescHeight(descId, height);
    }

    public boolean canSeeCorrectAnswer(int currentPageNo) {
        return this.getViewModel().canSeeCorrectAnswer(currentPageNo);
    }

    public boolean canSeeResult(int currentPageNo) {
        return this.getViewModel().canSeeResult(currentPageNo);
    }

    public boolean isChoiceAnswered(int currentPageNo, MTOQuestion question, int optionNo) {
        return this.getViewModel().isChoiceAnswered(currentPageNo, question, optionNo);
    }

    public boolean getCanAnswer(int currentPageNo) {
        return this.getViewModel().getCanAnswer(currentPageNo);
    }

    /**
     * Forwards to the view model and returns nothing; getCanAnswer is the method that reads the
     * state.
     */
    public void canAnswer(int currentPageNo) {
        this.getViewModel().canAnswer(currentPageNo);
    }

    public boolean isAnswered(int currentPageNo, MTOQuestion question) {
        return this.getViewModel().isAnswered(currentPageNo, question);
    }

    public boolean isCorrect(int currentPageNo, MTOQuestion question) {
        return this.getViewModel().isCorrect(currentPageNo, question);
    }

    public boolean isCorrect(int currentPageNo, MTOQuestion question, int optionNo) {
        return this.getViewModel().isCorrect(currentPageNo, question, optionNo);
    }

    public String answerResult(int currentPageNo, MTOQuestion question, int optionNo) {
        return this.getViewModel().answerResult(currentPageNo, question, optionNo);
    }

    public String answerResult(int currentPageNo, MTOQuestion question) {
        return this.getViewModel().answerResult(currentPageNo, question);
    }

    public String stringOfOptionNo(int optionNo) {
        return this.getViewModel().stringOfOptionNo(optionNo);
    }

    public String getAnswerId() {
        return this.getViewModel().getAnswerId();
    }

    public int answerModeType() {
        return this.getViewModel().answerModeType();
    }

    /**
     * The get and mark pairs below read and store one page's answer for each question kind
     * (choice, fill-in-blank, true/false, matching, short answer) through the view model.
     */
    public int[] getChoiceAnswers(int pageNo, MTOQuestion question) {
        return this.getViewModel().getChoiceAnswers(pageNo, question);
    }

    public void markChoiceAnswers(int pageNo, MTOQuestion question, int[] optionNos) {
        this.getViewModel().markChoiceAnswers(pageNo, question, optionNos);
    }

    public String[] getFillInBlankAnswers(int pageNo, MTOQuestion question) {
        return this.getViewModel().getFillInBlankAnswers(pageNo, question);
    }

    public String[] getTrueFalseAnswers(int pageNo, MTOQuestion question) {
        return this.getViewModel().getTrueFalseAnswers(pageNo, question);
    }

    public void markFillInBlankAnswers(int pageNo, MTOQuestion question, String answers[]) {
        this.getViewModel().markFillInBlankAnswers(pageNo, question, answers);
    }

    public void markTrueFalseAnswers(int pageNo, MTOQuestion question, String optionNos[]) {
        this.getViewModel().markTrueFalseAnswers(pageNo, question, optionNos);
    }

    public int[] getMatchingAnswers(int pageNo, MTOQuestion question) {
        return this.getViewModel().getMatchingAnswers(pageNo, question);
    }

    public void markMatchingAnswers(int pageNo, MTOQuestion question, int optionNos[]) {
        this.getViewModel().markMatchingAnswers(pageNo, question, optionNos);
    }

    public void markShortAnswer(int pageNo, MTOQuestion question, String answer, boolean correct) {
        this.getViewModel().markShortAnswer(pageNo, question, answer, correct);
    }

    public String scoreMessage(int pageNo, MTOQuestion question) {
        return this.getViewModel().scoreMessage(pageNo, question);
    }

    public void onAnswerEvent(int pageNo, MTOQuestion question) {
        this.getViewModel().onAnswerEvent(pageNo, question);
    }

    public void seeAnswer(int pageNo, MTOQuestion question) {
        this.getViewModel().seeAnswer(pageNo, question);
    }

    public double getFontSizeRatio() {
        return this.getViewModel().getFontSizeRatio();
    }

    public boolean isWrongPractice() {
        return this.getViewModel().isWrongPractice();
    }

    public void removeFromWrongs(MTOQuestion question) {
        this.getViewModel().removeFromWrongs(question);
    }

    public void addToWrongs(MTOQuestion question) {
        this.getViewModel().addToWrongs(question);
    }

    public boolean isWrongQuestion(MTOQuestion question) {
        return this.getViewModel().isWrongQuestion(question);
    }

    /**
     * Both save methods take a path in and fill mtoPath through the view model; the audio method
     * also names its first argument imagePath.
     */
    public void saveExamAnswerImageFile(String imagePath, int optionNo, MTOString mtoPath) {
        this.getViewModel().saveExamAnswerImageFile(imagePath, optionNo, mtoPath);
    }

    public void saveExamAnswerAudioFile(String imagePath, int optionNo, MTOString mtoPath) {
        this.getViewModel().saveExamAnswerAudioFile(imagePath, optionNo, mtoPath);
    }

    public String questionExamTitle() {
        return this.getViewModel().examTitle();
    }

    /**
     * Opens the add-to-question-bank screen for the current question in add mode 0; its OK result
     * is handled by refreshing the page. position is not used.
     */
    public void questionAddToUDB(int position) {
        Intent intent = new Intent();
        intent.setClass(TakeQuestionActivity.this, UDBAddQuestionActivity.class);
        intent.putExtra("ARG_UDB_ADD_MODE", 0);
        intent.putExtra("ARG_EXAM_ID", this.getViewModel().getExamId());
        intent.putExtra("ARG_QUESTION_NO", getQuestion().no());

        startActivityForResult(intent, REQUEST_ADD_QUESTION_TO_UDB);
    }

    /**
     * Results come back in the ret and noteText holder objects instead of a return value.
     */
    public void getQuestionNoted(int pageNo, MTOInteger ret, MTOString noteText) {
        this.getViewModel().getQuestionNoted(pageNo, ret, noteText);
    }

    public boolean questionIsUDBQuestion(int pageNo) {
        return this.getViewModel().questionIsUDBQuestion(pageNo);
    }

    // 通过比较屏幕高度与窗口可视区域高度的差值，监听软键盘的弹出和收起

    RelativeLayout layoutTakeQuestion; //最底层视图
    /**
     * Set once, from the first layout pass that finds the visible frame shorter than the screen by
     * more than the status bar; it is not updated after that.
     */
    private int keyboardHeight; //键盘高度
    /**
     * Tracks the last reported keyboard state so the show and hide handlers run only on a change,
     * not on every layout pass.
     */
    private boolean isShowKeyboard;  //是否显示键盘
    private int statusBarHeight; //手机状态栏高度

    private ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            Rect r = new Rect();
            layoutTakeQuestion.getWindowVisibleDisplayFrame(r); //获取当前窗口可视区域大小
            int screenHeight = getWindowManager().getDefaultDisplay().getHeight(); //整个屏幕高度
            int rectHeight = r.bottom - r.top;//获取计算后屏幕高度（表面上获取的是可视区域高度）
            int differ = screenHeight - rectHeight; //屏幕差值，可能是包含虚拟键盘也可能是统计状态栏
            // Example: screen 2000px, visible frame 1200px, status bar 60px gives differ 800, so
            // the keyboard height is stored as 740 and the keyboard counts as shown; a later
            // visible frame of 1940px gives differ 60, which counts as hidden.
            if (keyboardHeight == 0 && differ > statusBarHeight) {
                keyboardHeight = differ - statusBarHeight; //获得键盘高度
            }
            if (isShowKeyboard) {
                //判断根布局的变化差值如果小于等于status 则说明当前键盘是隐藏的
                if (differ <= statusBarHeight) {
                    isShowKeyboard = false;
                    onHideKeyboard();
                }
            } else {
                //大于statusBarHeight的时候更新并标记为键盘显示
                if (differ > statusBarHeight) {
                    isShowKeyboard = true;
                    onShowKeyboard();
                }
            }
        }
    };

    /**
     * The prev/next buttons are removed from layout while the keyboard is up and restored when it
     * hides.
     */
    private void onShowKeyboard() {
        mPrevButton.setVisibility(View.GONE);
        mNextButton.setVisibility(View.GONE);
        Log.e("TAG","弹出");
    }

    private void onHideKeyboard() {
        mPrevButton.setVisibility(View.VISIBLE);
        mNextButton.setVisibility(View.VISIBLE);
        Log.e("TAG","收回");
    }

    /**
     * Same as tapping Next, but hides the keyboard first so the bottom buttons come back when
     * moving on.
     */
    public void nextQuestion() {
        hideKeyboard();

        MTOQuestion question = getQuestion();
        int tappedQNo = question == null ? 0 : question.no();
        getViewModel().goNext(tappedQNo, question);
    }

    /**
     * Builds pages on demand from the view model's page count, one fragment per position, and uses
     * getItemPosition to make notifyDataSetChanged rebuild only the current page.
     */
    public class QuestionPagerAdapter extends SmartFragmentStatePagerAdapter {
        public QuestionPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        // Returns total number of pages
        @Override
        public int getCount() {
            return TakeQuestionActivity.this.getViewModel().getPagesCount();
        }

        // Returns the fragment to display for that page
        @Override
        public Fragment getItem(int position) {
            Log.d(TAG, "getItem position=" + position);
            // Only the position is passed; the fragment reads its question back through this
            // activity's getQuestion(int) and related methods.
            return TakeQuestionFragment.newInstance(position);
        }

        // Returns the page title for the top indicator
        @Override
        public CharSequence getPageTitle(int position) {
            return "Page " + position;
        }

        @Override
        public int getItemPosition(Object object) {
            TakeQuestionFragment f = (TakeQuestionFragment) object;
            Log.d(TAG, "getItemPosition fragment.getPageNo()=" + f.getPageNo());
            // The current page's fragment gets POSITION_NONE so the pager destroys and recreates
            // it on notifyDataSetChanged; every other fragment is told it will disappear and keeps
            // its slot.
            if (TakeQuestionActivity.this.getViewModel().getCurrentPageNo() == f.getPageNo()) {
                return POSITION_NONE;
            } else {
                f.willDisappear();
            }

            return POSITION_UNCHANGED;
        }
    }

    /**
     * Returns false for every page.
     */
    public boolean getQuestionMastered(int currentPageNo) {
        return false;
    }

    /**
     * Does nothing, and the listener is not called.
     */
    public void updateQuestionMastered(int currentPageNo, boolean mastered, BaseQuestionView.OnUpdateQuestionMasteredListener listener) {
    }

    /**
     * Returns null for every page.
     */
    public UDBQuestionProperty getQuestionUDBProperties(int currentPageNo) {
        return null;
    }

    /**
     * Does nothing, and the listener is not called.
     */
    public void getQuestionUDBOriginExam(String examKey, BaseQuestionView.OnGetQuestionUDBOriginExamListener listener) {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_EDIT_QUESTION_NOTE) {
            // No data means the note screen returned without a result, so nothing is refreshed.
            if (data == null)
                return;  //没有返回结果

            Bundle backBundle = data.getExtras();
            // The question number is read only when the note screen put it in the extras; the view
            // model then refreshes that question's note state.
            if (backBundle.get("ARG_QUESTION_NO") != null) {
                int qno = backBundle.getInt("ARG_QUESTION_NO");

                this.getViewModel().refreshNoted(qno);
            }
        } else if (requestCode == REQUEST_ADD_QUESTION_TO_UDB) {
            // The current page is rebuilt only when a question was actually added.
            if (resultCode == RESULT_OK) {
                refresh();
            }
        } else if (requestCode == 1002 && resultCode == RESULT_OK) {
            if (data == null) return;

            // The progress indicator stays up until onPostExecute, which runs on the main thread
            // after the background work ends, even on failure.
            startIndicatorWithMessage();

            new AsyncTask<Void, Integer, Void>() {
                File imgFile = null;
                int ret = 0;

                @Override
                protected Void doInBackground(Void... params) {
                    try {
                        // The bitmap is decoded from the picked content; a null decode ends the
                        // work with no file, so nothing is passed on.
                        Uri uri = data.getData();

                        Bitmap photo;
                        try (InputStream is = getContentResolver().openInputStream(data.getData())) {
                            photo = BitmapFactory.decodeStream(is);
                        }
                        if (photo == null) return null;

                        // Orientation is read from a second stream of the same content because the
                        // first stream was used up by decoding; a degree above 0 rotates the
                        // bitmap before compressing.
                        int degree = ImageUtil.readPictureDegree(getContentResolver().openInputStream(data.getData()));
                        Bitmap tuneBitmap = photo;
                        if (degree > 0) {
                            tuneBitmap = ImageUtil.rotateImage(photo, degree);
                        }

                        Bitmap compressedBitmap = ImageUtil.compressImage(tuneBitmap, 700 * 1024);
                        {
                            File file = new File(Globals.getCacheRootPath());
                            // Every pick is written to the same cache file name, so a new pick
                            // overwrites the last one before it is handed to the fragment.
                            imgFile = new File(file, "answerimg.jpg");

                            FileUtil.saveBitmap(compressedBitmap, imgFile);

                            Log.d(TAG, "file size=" + imgFile.length());
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Any failure clears the file so onPostExecute passes no path to the
                        // fragment.
                        imgFile = null;
                    }

                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    super.onPostExecute(result);

                    TakeQuestionActivity.this.stopIndicator();

                    if (imgFile != null) {
                        // The file goes to the page that is current when the work finishes,
                        // through choosedImageFile, which skips a page without a registered
                        // fragment.
                        choosedImageFile(getViewModel().getCurrentPageNo(), imgFile.getAbsolutePath());
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }
}
