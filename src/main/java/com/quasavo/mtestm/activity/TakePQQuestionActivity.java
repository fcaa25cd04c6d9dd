/*
 * Runs a question-taking screen: a pager of question pages, each a TakePQQuestionFragment, with an
 * action bar for favorites, notes, answer sheet and text size. The activity is the view for a
 * PQTakeQuestionViewModel. Page moves from the prev/next buttons, swipes and the goto-question
 * local broadcast are passed to the view model, which calls back through goToPage, refresh,
 * reloadData and fillData. The view model also holds the current page number, the page count and
 * the answer state. Most public methods pass straight through to the view model. A layout listener
 * detects the soft keyboard and hides the bottom buttons while it is up.
 */
package com.quasavo.mtestm.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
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
import com.quasavo.mtestm.common.MTOQuestion;
import com.quasavo.mtestm.common.MTOQuestionSection;
import com.quasavo.mtestm.common.MTOString;
import com.quasavo.mtestm.fragment.TakePQQuestionFragment;
import com.quasavo.mtestm.listenerinterface.AppBackFrontListener;
import com.quasavo.mtestm.model.UDBQuestionProperty;
import com.quasavo.mtestm.questionview.BaseQuestionView;
import com.quasavo.mtestm.view.popmenu.PopMenu;
import com.quasavo.mtestm.view.popmenu.PopMenuItem;
import com.quasavo.mtestm.viewinterface.IPQTakeQuestionView;
import com.quasavo.mtestm.viewmodel.PQTakeQuestionViewModel;

import java.util.ArrayList;
import java.util.List;

public class TakePQQuestionActivity extends BaseActivity<IPQTakeQuestionView, PQTakeQuestionViewModel> implements IPQTakeQuestionView, AppBackFrontListener {

    /**
     * Tag for the Log.d calls in the back-to-front and front-to-back callbacks.
     */
    static final String TAG = "TakePQQuestionActivity";
    int temp = 0;

    /*widget*/
    LockableViewPager mVPQuestion;
    /**
     * The prev/next buttons are wired in onCreate, turned fully transparent 2000 ms later while
     * staying clickable, and hidden while the soft keyboard is up.
     */
    Button mPrevButton;
    Button mNextButton;
    /**
     * Sits in the action bar's custom view; setFavBarButtonEnabled and setFavBarButtonFavorited
     * set its visibility and icon.
     */
    ImageView mFavBarButton;
    ImageView mNoteBarButton;
    /**
     * Anchor for the text-size pop menu; a new PopMenu is built on each tap.
     */
    TextView mMoreBarArea;
    TextView mTVDuration;

    /*popmenu*/
    private PopMenu mPopMenu;
    /**
     * Set each time the pop menu is built, in the order items are added (0 for increase, 1 for
     * decrease), so onMenuItemClick can match the position it gets back.
     */
    int mIndexIncTextSize;
    int mIndexDecTextSize;
    int mIndexEditQuestion;
    int mIndexDeleteQuestion;

    /**
     * Root layout whose visible window frame the global layout listener measures to detect the
     * keyboard.
     */
    RelativeLayout layoutTakeQuestion;
    /**
     * The result code is never checked: onActivityResult refreshes for either request code,
     * including when the user cancels.
     */
    public static final int REQUEST_EDIT_QUESTION_NOTE = 1001;
    public static final int REQUEST_ADD_QUESTION_TO_UDB = 1002;

    public static final String Action_Answer_Report_Exit = "action_answer_report_exit";
    /**
     * A local broadcast with this action and an int Arg_Question_No extra moves the pager to that
     * page with animation.
     */
    public static final String Action_Goto_Question = "action_goto_question";
    /**
     * Included in the receiver's filter, but onReceive only prints the action for it and takes no
     * other step.
     */
    public static final String Action_TurnIn_Exam = "action_turn_in_exam";

    /**
     * Zero-based page index. A missing extra reads as -1 and is ignored.
     */
    public static final String Arg_Question_No = "arg_question_no";
    public static final String Arg_Exam_Answer_Id = "Arg_Exam_Answer_Id";

    /**
     * Kept as a field so onDestroy can unregister the same receiver instance that onCreate
     * registered.
     */
    BroadcastReceiver mBoardcastReceiver = null;

    /**
     * Threshold for keyboard detection: a height difference up to this value is treated as just
     * the status bar.
     */
    private int statusBarHeight;//状态栏的高度
    /**
     * Zero means not yet measured. It is set once, on the first layout where the difference
     * exceeds the status bar height.
     */
    private int keyboardHeight;
    /**
     * Last known keyboard state, so onShowKeyboard and onHideKeyboard fire only on a change and
     * not on every layout pass.
     */
    private boolean isShowKeyboard;

    /*时间毫秒数*/
    private Handler mDurationTimerHandler = null;
    private Runnable mDurationRunnable;

    /**
     * Reloads only the fragment of the view model's current page so it can lay out again for the
     * new configuration. reloadData returns quietly if that page has no registered fragment.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        reloadData(getViewModel().getCurrentPageNo());
    }
    /**
     * Order matters here: views and the keyboard listener come first, then the action bar custom
     * view and its listeners, then the adapter, then the broadcast receiver. After that the pager
     * is positioned, the activity registers as the view model's view, and the back/front listener
     * is added.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.activity_take_question);
        ButterKnife.bind(this);

        mVPQuestion = (LockableViewPager) findViewById(R.id.question_pager);
        mPrevButton = (Button) findViewById(R.id.prev_button);
        mNextButton = (Button) findViewById(R.id.next_button);

        // Read before the layout listener is attached, because every callback of that listener
        // compares against this value.
        statusBarHeight = Globals.getStatusBarHeight(this);

        layoutTakeQuestion = (RelativeLayout) findViewById(R.id.layout_take_question);

        // The listener runs on every global layout of the tree, so its body keeps to cheap
        // measurement and state checks.
        layoutTakeQuestion.getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);


        ActionBar actionBar = this.getSupportActionBar();

        // setElevation on the action bar needs API 21. Setting it to zero removes the shadow under
        // the bar.
        if (Build.VERSION.SDK_INT >= 21) {
            actionBar.setElevation(0);
        }

        // With DISPLAY_SHOW_CUSTOM as the only option, title and home are not shown, so the
        // inflated layout supplies the whole bar.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        actionBar.setCustomView(R.layout.actionbar_take_question);

        final TextView tvLeftTouchArea = (TextView) actionBar.getCustomView().findViewById(R.id.navigation_left_touch_area);
        mTVDuration = (TextView) actionBar.getCustomView().findViewById(R.id.navigation_duration);
        ImageView answersheetImageView = (ImageView) actionBar.getCustomView().findViewById(R.id.navigation_answersheet_imageview);
        mMoreBarArea = (TextView)actionBar.getCustomView().findViewById(R.id.navigation_right_touch_area);

        mFavBarButton = (ImageView) actionBar.getCustomView().findViewById(R.id.navigation_favorite_imageview);
        mFavBarButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                getViewModel().toggleFavorited();
            }
        });

        mNoteBarButton = (ImageView)actionBar.getCustomView().findViewById(R.id.navigation_note_imageview);
        mNoteBarButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                goToEditQuestionNote();
            }
        });

        /* 右侧箭头*/
        mMoreBarArea.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mPopMenu = new PopMenu(TakePQQuestionActivity.this);

                List<PopMenuItem> menuItems = new ArrayList<PopMenuItem>();

                // Each index is taken from the counter in the same order its item is added below.
                // A new item must get its index at the matching point, or clicks will map to the
                // wrong action.
                int index = 0;
                mIndexIncTextSize = index++;
                mIndexDecTextSize = index++;

                menuItems.add(new PopMenuItem(R.mipmap.icn_increase_text, getString(R.string.increase_text)));
                menuItems.add(new PopMenuItem(R.mipmap.icn_decrease_text, getString(R.string.decrease_text)));

                // Height is 20 dp of padding plus 44 dp per item, so two items give 20 + 88 = 108
                // dp. The width is fixed at 180 dp.
                int height = Globals.dpToPx(20 + 44 * menuItems.size());
                int width = Globals.dpToPx(180);

                mPopMenu.setHeight(height)
                        .setWidth(width)
                        .showIcon(true)
                        .dimBackground(true)
                        .needAnimationStyle(true)
                        .setAnimationStyle(R.style.POPMENU_ANIM_STYLE)
                        .addMenuList(menuItems)
                        .setOnMenuItemClickListener(new PopMenu.OnMenuItemClickListener() {
                            @Override
                            public void onMenuItemClick(int which) {
                                // Each change is applied only if the view model allows it, and
                                // refresh then redraws the current page at the new size. At the
                                // limit the tap does nothing.
                                if(which == mIndexIncTextSize) {
                                    if(getViewModel().canIncreaseExamFontSizeRatio()) {
                                        getViewModel().increaseExamFontSizeRatio();
                                        refresh();
                                    }
                                }
                                else if(which == mIndexDecTextSize) {
                                    if(getViewModel().canDecreaseExamFontSizeRatio()){
                                        getViewModel().decreaseExamFontSizeRatio();
                                        refresh();
                                    }
                                }
                            }
                        })
                        .showAsDropDown(TakePQQuestionActivity.this.mMoreBarArea, -width + Globals.dpToPx(45), 0);
            }
        });

        /* 右侧答题卡*/
        answersheetImageView.setVisibility(View.VISIBLE);
        // Builds the same intent as goToAnswerSheet: mode type, answer id only when non-null, and
        // the current page as first position. A change to the extras must be made in both places.
        answersheetImageView.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(TakePQQuestionActivity.this, PQAnswerSheetActivity.class);
                intent.putExtra("ARG_ANSWER_MODE_TYPE", getViewModel().getAnswerModeType());
                String answerId = getViewModel().getAnswerId();
                if(answerId != null) {
                    intent.putExtra("ARG_EXAM_ANSWER_ID", answerId);
                }
                intent.putExtra("ARG_FIRST_POSITION", getViewModel().getCurrentPageNo());
                TakePQQuestionActivity.this.startActivity(intent);
            }
        });

        /* 左侧箭头*/
        tvLeftTouchArea.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // The left arrow and the back button both go through exitAcvitity, which gives the
                // view model the current page and question before finish().
                exitAcvitity(false);
            }
        });

        /* 下一题按钮*/
        mNextButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {

                // getQuestion() can return null when the current page has no registered fragment.
                // The null is passed on to goNext as it is.
                MTOQuestion question = getQuestion();
                int pageNo = getViewModel().getCurrentPageNo();
                getViewModel().goNext(pageNo, question);
            }
        });

        /* 上一题按钮*/
        mPrevButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                getViewModel().goPrev(getViewModel().getCurrentPageNo(), getQuestion());
            }
        });

        // Make the prev/next buttons transparent after a short delay
        Handler handler = new Handler();
        // Posted on a Handler made in onCreate on the main thread. After 2 s both buttons become
        // invisible tap areas over the page but still handle clicks.
        Runnable runnable = new Runnable(){
            public void run() {
                mNextButton.setBackgroundColor(Color.TRANSPARENT);
                mNextButton.setTextColor(Color.TRANSPARENT);
                mPrevButton.setBackgroundColor(Color.TRANSPARENT);
                mPrevButton.setTextColor(Color.TRANSPARENT);
            }
        };
        handler.postDelayed(runnable, 2000);


        // The cast expects the custom view's parent to be a Toolbar. Clearing its content insets
        // and padding lets the custom layout span the full bar width.
        Toolbar parent = (Toolbar) actionBar.getCustomView().getParent();
        parent.setContentInsetsAbsolute(0, 0);
        parent.setPadding(0, 0, 0, 0);

        // The adapter reads the page count from the view model on every call, so it must be set
        // after the view model is available.
        QuestionPagerAdapter adapter = new QuestionPagerAdapter(getSupportFragmentManager());

        mVPQuestion.setAdapter(adapter);
        mVPQuestion.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

                // getQuestion() runs before goToPageForPageScroll, so it reads the fragment at the
                // page number the view model held before this call, not necessarily the new
                // position.
                getViewModel().goToPageForPageScroll(position, getQuestion());

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

        });

        // Leaves swiping enabled, so pages can change by gesture as well as by the buttons.
        mVPQuestion.setSwipeLocked(false);
        /*设置广播*/
        LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);

        IntentFilter intentFilter = new IntentFilter(Action_Goto_Question);
        intentFilter.addAction(Action_TurnIn_Exam);

        mBoardcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                // Prints the action of every broadcast that matches the filter, including the
                // turn-in action.
                System.out.println("-----------------Turn in to vc ------------" + intent.getAction());

                if (Action_Goto_Question.equals(intent.getAction())) {
                    int questionNo = intent.getIntExtra(Arg_Question_No, -1);
                    // Negative numbers, including the -1 default for a missing extra, are dropped.
                    // There is no upper-bound check against the page count here.
                    if (questionNo >= 0 && mVPQuestion != null) {
                        mVPQuestion.setCurrentItem(questionNo, true);
                    }
                }
            }
        };
        // Registered with LocalBroadcastManager, so only broadcasts sent through that manager
        // inside this app process reach it.
        broadcastManager.registerReceiver(mBoardcastReceiver, intentFilter);

        // Positions the pager on the view model's page before the activity registers itself as the
        // view model's view with setModelView.
        mVPQuestion.setCurrentItem(getViewModel().getCurrentPageNo(), true);
        this.setModelView(this);
        // onStart follows onCreate, so the user-answer pause started here is ended there straight
        // away. Later, onStop and onStart pair the pauses each time the screen hides and shows
        // again.
        getViewModel().startUserAnswerPause();


        //1.ATTENTION: APP BACK TO FRONT
        MainListener.getInstance().registAppBackFrontListener(this);
    }

    @Override
    public void onListenerFromBackToFront() {
        Log.d(TAG, "程序从后台唤醒");
    }

    @Override
    public void onListenerFromFrontToBack() {
        Log.d(TAG, "程序进入后台");

    }
        /**
         * onStop starts both the exam-rank and user-answer pauses, and onStart ends them. The
         * pauses therefore cover exactly the time the activity is not visible.
         */
        @Override
    public void onStart() {
        super.onStart();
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
     * Same intent as the action-bar answer-sheet tap. The answer id extra is added only when the
     * view model has one.
     */
    @Override
    public void goToAnswerSheet() {
        Intent intent = new Intent();
        intent.setClass(TakePQQuestionActivity.this, PQAnswerSheetActivity.class);
        intent.putExtra("ARG_ANSWER_MODE_TYPE", getViewModel().getAnswerModeType());
        String answerId = getViewModel().getAnswerId();
        if(answerId != null) {
            intent.putExtra("ARG_EXAM_ANSWER_ID", answerId);
        }
        intent.putExtra("ARG_FIRST_POSITION", getViewModel().getCurrentPageNo());
        TakePQQuestionActivity.this.startActivity(intent);
    }

    /**
     * Started for a result so that returning from the note editor triggers refresh(), which
     * rebuilds the current page and the note icon state.
     */
    @Override
    public void goToEditQuestionNote() {
        Intent intent = new Intent();
        intent.setClass(TakePQQuestionActivity.this, PQEditQuestionNoteActivity.class);
        intent.putExtra("ARG_PQ_INDEX", getViewModel().getCurrentPageNo());
        TakePQQuestionActivity.this.startActivityForResult(intent, REQUEST_EDIT_QUESTION_NOTE);
    }
    /**
     * Asks the view model to exit with the current page and its question, if any, before the
     * activity finishes. The flag argument is not read.
     */
    private void exitAcvitity(boolean show_note) {
        getViewModel().exit(getViewModel().getCurrentPageNo(), getQuestion());
        finish();
    }

    @Override
    public void onBackPressed() {
        this.exitAcvitity(false);
    }

    /**
     * Unregisters the receiver only if one was created, and removes the back/front listener added
     * in onCreate.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if(mBoardcastReceiver != null) {
            LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
            broadcastManager.unregisterReceiver(mBoardcastReceiver);
        }
        MainListener.getInstance().unRegistAppBackFrontListener(this);
    }

    /**
     * Returns early when no adapter is set, or when the current page is at or past the count. For
     * example, with 0 pages and page 0 it does nothing. Otherwise notifyDataSetChanged calls
     * getItemPosition for each live fragment, so only the current page is rebuilt, and then the
     * view model refreshes its view state.
     */
    @Override
    public void refresh() {
        if(mVPQuestion.getAdapter() == null) return;

        if(getViewModel().getCurrentPageNo() >= getViewModel().getPagesCount()) return;

        mVPQuestion.setCurrentItem(getViewModel().getCurrentPageNo(), true);
        mVPQuestion.destroyDrawingCache();
        mVPQuestion.getAdapter().notifyDataSetChanged();

        getViewModel().refreshView();
    }

    @Override
    public Class<PQTakeQuestionViewModel> getViewModelClass() {
        return PQTakeQuestionViewModel.class;
    }

    /**
     * Fragment pager adapter whose getRegisteredFragment is used by reloadData, fillData and
     * getQuestion to reach a live page fragment by position. Each of those callers treats null as
     * no fragment.
     */
    public class QuestionPagerAdapter extends SmartFragmentStatePagerAdapter {

        public QuestionPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }
        // Returns total number of pages
        @Override
        public int getCount() {
            return getViewModel().getPagesCount();
        }
        // Returns the fragment to display for that page
        @Override
        public Fragment getItem(int position) {
            // Each page fragment is created with only its page number. The page count comes from
            // the view model.
            return TakePQQuestionFragment.newInstance(position);
        }

        // Returns the page title for the top indicator
        @Override
        public CharSequence getPageTitle(int position) {
            // Zero-based, so position 3 gives "Page 3".
            return "Page " + position;
        }

        /**
         * On notifyDataSetChanged, the fragment on the current page returns POSITION_NONE and is
         * destroyed and recreated. Every other live fragment gets willDisappear() and is kept. For
         * example, with current page 4 and pages 3 to 5 alive, page 4 is rebuilt while 3 and 5
         * keep their fragments.
         */
        @Override
        public int getItemPosition(Object object) {
            TakePQQuestionFragment fragment = (TakePQQuestionFragment)object;

            if(getViewModel().getCurrentPageNo() == fragment.getPageNo()) return POSITION_NONE;

            fragment.willDisappear();

            return POSITION_UNCHANGED;
        }
    }

    /**
     * reloadData and fillData both look up the fragment at index and do nothing when none is
     * registered. They differ only in which fragment method they call.
     */
    @Override
    public void reloadData(int index) {
        TakePQQuestionFragment fragment = (TakePQQuestionFragment)
                ((QuestionPagerAdapter)mVPQuestion.getAdapter()).getRegisteredFragment(index);
        if(fragment == null) return;
        fragment.reloadData();
    }

    @Override
    public void fillData(int index) {
        TakePQQuestionFragment fragment = (TakePQQuestionFragment)
                ((QuestionPagerAdapter)mVPQuestion.getAdapter()).getRegisteredFragment(index);
        if(fragment == null) return;
        fragment.fillData();
    }

    /**
     * refresh() moves the pager again, to the view model's current page. The final position is
     * therefore the view model's page, which may differ from index.
     */
    @Override
    public void goToPage(int index) {
        mVPQuestion.setCurrentItem(index, true);
        this.refresh();
    }
    /**
     * GONE takes the favorite icon out of the layout, so neighbouring bar items shift. The note
     * button below uses INVISIBLE and keeps its space.
     */
    @Override
    public void setFavBarButtonEnabled(boolean favEnabled) {
        if(favEnabled) {
            mFavBarButton.setVisibility(View.VISIBLE);
        }
        else {
            mFavBarButton.setVisibility(View.GONE);
        }
    }

    /**
     * Icons are resolved from theme attributes through getAttrResourceId, so the drawable follows
     * the active theme.
     */
    @Override
    public void setFavBarButtonFavorited(boolean favorited) {
        if(favorited) {
            mFavBarButton.setImageResource(getAttrResourceId(R.attr.icn_test_favor_active));
        }
        else {
            mFavBarButton.setImageResource(getAttrResourceId(R.attr.icn_test_favor_inactive));
        }
    }

    @Override
    public void setNoteBarButtonEnabled(boolean noteEnabled) {
        if(noteEnabled) {
            mNoteBarButton.setVisibility(View.VISIBLE);
        }
        else {
            mNoteBarButton.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void setNoteBarButtonNoted(boolean noted) {
        if(noted) {
            mNoteBarButton.setImageResource(getAttrResourceId(R.attr.icn_test_noted_active));
        }
        else {
            mNoteBarButton.setImageResource(getAttrResourceId(R.attr.icn_test_noted_inactive));
        }
    }

    public String getAnswerMMFilePath(String filePath) {
        return "";
    }

    /**
     * Returns the question held by the live fragment at the view model's current page, or null
     * when that page has no registered fragment.
     */
    public MTOQuestion getQuestion() {
        TakePQQuestionFragment fragment = (TakePQQuestionFragment) (
                (QuestionPagerAdapter) mVPQuestion.getAdapter()
        ).getRegisteredFragment(getViewModel().getCurrentPageNo());

        if (fragment != null) {
            return fragment.getQuestion();
        }

        return null;
    }
    /**
     * Unlike getQuestion(), this asks the view model by index and does not depend on a live
     * fragment.
     */
    public MTOQuestion getQuestion(int index) {
        return getViewModel().getQuestion(index);
    }

    public String getAttachedFilePath(String filePath) {
        return getViewModel().getAttachedFilePath(filePath);
    }

    public boolean getQuestionMastered(int index) {
        return false;
    }

    public String getAttachedFilePath(int group, String filePath) {
        return getViewModel().getAttachedFilePath(group, filePath);
    }

    public  int getQuestionIndex(int questionId){

        return getViewModel().getQuestionIndex(questionId);
    }

    public int getQuestionsCount() {
        return getViewModel().getQuestionsCount();
    }

    public float getMainDescHeight(int index,String descId) {
        return getViewModel().getMainDescHeight(index, descId);
    }

    public  void setMainDescHeight(int index,String descId,float height){
        getViewModel().setMainDescHeight(index, descId, height);
    }

    /**
     * Every method from here down to isWrongQuestion that has a body forwards its arguments to the
     * same-named view model method, and returns that method's result where there is one.
     */
    public boolean canSeeCorrectAnswer(int questionIndex) {
        return getViewModel().canSeeCorrectAnswer(questionIndex);
    }

    public boolean canSeeResult(int questionIndex) {
        return getViewModel().canSeeResult(questionIndex);
    }

    public boolean isChoiceAnswered(int questionIndex, MTOQuestion question, int i) {
        return getViewModel().isChoiceAnswered(questionIndex, question, i);
    }

    public boolean getCanAnswer(int questionIndex) {
        return getViewModel().getCanAnswer(questionIndex);
    }

    public void canAnswer(int questionIndex) {
        getViewModel().canAnswer(questionIndex);
    }

    public boolean isAnswered(int questionIndex, MTOQuestion question) {
        return getViewModel().isAnswered(questionIndex, question);
    }

    public boolean isCorrect(int questionIndex, MTOQuestion question) {
        return getViewModel().isCorrect(questionIndex, question);
    }

    public boolean isCorrect(int toggleIndex, MTOQuestion question, int i) {
        return getViewModel().isCorrect(toggleIndex, question, i);
    }

    public String answerResult(int questionIndex, MTOQuestion question, int i) {
        return getViewModel().answerResult(questionIndex, question, i);
    }

    public String answerResult(int questionIndex, MTOQuestion question) {
        return getViewModel().answerResult(questionIndex, question);
    }

    public void onAnswerEvent(int index, MTOQuestion question) {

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

    public int[] getChoiceAnswers(int questionIndex, MTOQuestion question) {
        return getViewModel().getChoiceAnswers(questionIndex, question);
    }

    /**
     * The answers array is handed over as given. Any checking or storage is up to the view model.
     */
    public void markChoiceAnswers(int questionIndex, MTOQuestion question, int[] answers) {
        getViewModel().markChoiceAnswers(questionIndex, question, answers);
    }

    public String[] getFillInBlankAnswers(int questionIndex, MTOQuestion question) {
        return getViewModel().getFillInBlankAnswers(questionIndex, question);
    }

    public String[] getTrueFalseAnswers(int questionIndex, MTOQuestion question) {
        return getViewModel().getTrueFalseAnswers(questionIndex, question);
    }

    public void markFillInBlankAnswers(int questionIndex, MTOQuestion question, String[] answers) {
        getViewModel().markFillInBlankAnswers(questionIndex, question, answers);
    }

    public void markTrueFalseAnswers(int questionIndex, MTOQuestion question, String[] answers) {
        getViewModel().markTrueFalseAnswers(questionIndex, question, answers);
    }

    public int[] getMatchingAnswers(int questionIndex, MTOQuestion question) {
        return getViewModel().getMatchingAnswers(questionIndex, question);
    }

    public void markMatchingAnswers(int questionIndex, MTOQuestion question, int[] answers) {
        getViewModel().markMatchingAnswers(questionIndex, question, answers);
    }

    public String scoreMessage(int questionIndex, MTOQuestion question) {
        return getViewModel().scoreMessage(questionIndex, question);
    }

    public void markShortAnswer(int questionIndex, MTOQuestion question, String answerRemark, boolean correct) {
        getViewModel().markShortAnswer(questionIndex, question, answerRemark, correct);
    }

    public void seeAnswer(int questionIndex, MTOQuestion question) {
        getViewModel().seeAnswer(questionIndex, question);
    }

    public void updateQuestionMastered(int questionIndex, boolean mastered, BaseQuestionView.OnUpdateQuestionMasteredListener listener) {

    }

    public void getQuestionUDBOriginExam(String examId, BaseQuestionView.OnGetQuestionUDBOriginExamListener listener) {

    }

    public double getFontSizeRatio() {
        return getViewModel().getFontSizeRatio();
    }

    public void removeFromWrongs(MTOQuestion question) {
        getViewModel().removeFromWrongs(question);
    }

    public void addToWrongs(MTOQuestion question) {
        getViewModel().addToWrongs(question);
    }

    public boolean isWrongQuestion(MTOQuestion question) {
        return getViewModel().isWrongQuestion(question);
    }

    public boolean isWrongPractice() {
        return false;
    }

    public UDBQuestionProperty getQuestionUDBProperties(int index) {
        return null;
    }

    public boolean questionIsUDBQuestion(int index) {
        return getViewModel().questionIsUDBQuestion(index);
    }


    public void getQuestionNoted(int index, MTOInteger noteId, MTOString noteContent) {
        getViewModel().getQuestionNoted(index, noteId, noteContent);
    }

    public String questionExamTitle() {
        return getViewModel().examTitle();
    }

    /**
     * Opens the add screen in mode 2 with the view model's current page as ARG_PQINDEX. The
     * request code makes the result trigger refresh().
     */
    public void questionAddToUDB(int questionIndex) {
        Intent intent = new Intent();
        intent.setClass(this, UDBAddQuestionActivity.class);
        intent.putExtra("ARG_UDB_ADD_MODE", 2);
        intent.putExtra("ARG_PQINDEX", getViewModel().getCurrentPageNo());
        TakePQQuestionActivity.this.startActivityForResult(intent, REQUEST_ADD_QUESTION_TO_UDB);
    }

    /**
     * Tells the view model about the click before opening the exam detail screen for that id.
     */
    public void questionViewOnClickExam(String examId) {
        getViewModel().clickedExam(examId);
        Intent intent = new Intent();
        intent.setClass(this, ServerExamDetailActivity.class);
        intent.putExtra("ARG_SERVER_ID", examId);
        this.startActivity(intent);
    }

    /**
     * Opens the user's home screen, with the id passed in ARG_USER_ID.
     */
    public void questionViewOnClickUser(String userId) {
        Intent intent = new Intent();
        intent.setClass(this, UserHomeActivity.class);
        intent.putExtra("ARG_USER_ID", userId);
        this.startActivity(intent);
    }

    /**
     * Keyboard height is the screen height minus the visible frame height. With a 1920 px screen
     * and a 72 px status bar, the hidden-keyboard frame is 1848 px high, giving a difference of
     * 72, which counts as no keyboard. A keyboard of 800 px leaves 1048 px, a difference of 872,
     * which counts as shown and records keyboardHeight = 800.
     */
    private ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            Rect r = new Rect();
            //获取当前界面可视部分
            TakePQQuestionActivity.this.layoutTakeQuestion.getWindowVisibleDisplayFrame(r);
            //获取屏幕的高度
            int screenHeight = TakePQQuestionActivity.this.getWindowManager().getDefaultDisplay().getHeight();
            //此处就是用来获取键盘的高度的， 在键盘没有弹出的时候 此高度为0 键盘弹出的时候为一个正数
            int heightDifference = screenHeight - (r.bottom - r.top);

            // Recorded only once. Later keyboards of other heights do not update it.
            if (keyboardHeight == 0 && heightDifference > statusBarHeight) {
                keyboardHeight = heightDifference - statusBarHeight;
            }

            // Only a change in state calls a handler: shown to hidden when the difference drops to
            // the status bar height or below, and hidden to shown when it rises above it.
            if (isShowKeyboard) {
                // 如果软键盘是弹出的状态，并且heightDifference小于等于statusBarHeight
                // 说明这时候软键盘已经收起
                if (heightDifference <= statusBarHeight) {
                    isShowKeyboard = false;
                    onHideKeyboard();
                }
            } else {
                //如果不是弹出的状态，并且heightDifference大于statusBarHeight
                // 说明这时候软键盘已经弹出
                if (heightDifference > statusBarHeight) {
                    isShowKeyboard = true;
                    onShowKeyboard();
                }
            }
        }
    };

    /**
     * Removes the bottom buttons while the keyboard is up, so they don't sit on top of or push
     * against the input area.
     */
    private void onShowKeyboard() {
        //隐藏底部按钮
        mPrevButton.setVisibility(View.GONE);
        mNextButton.setVisibility(View.GONE);
        Log.e("TAG", "弹出");
    }

    private void onHideKeyboard() {
        //显示底部按钮
        mPrevButton.setVisibility(View.VISIBLE);
        mNextButton.setVisibility(View.VISIBLE);
        Log.e("TAG", "收回");

    }

    /**
     * Hides the keyboard first, then runs the same steps as the next button with the current
     * question and page.
     */
    public void nextQuestion() {
        this.hideKeyboard();

        MTOQuestion question = getQuestion();
        int pageNo = getViewModel().getCurrentPageNo();
        getViewModel().goNext(pageNo, question);
    }

    /**
     * Both requests lead to refresh(), so notes and added-question state are redrawn on return.
     */
    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_EDIT_QUESTION_NOTE) {
            refresh();
        }
        else if(requestCode == REQUEST_ADD_QUESTION_TO_UDB){
            refresh();
        }
    }

    public MTOQuestionSection getSection(int index) {
        return null;
    }

}
