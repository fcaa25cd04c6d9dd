/*
 * Lets the user build a custom practice or test from several exams. A list shows the chosen exams,
 * and each row opens a question-selection screen. The activity forwards user actions to
 * MultiExamsDetailViewModel and gets results back through IMultiExamsDetailView callbacks such as
 * showExams and genRandomNoesSuccess. Results from child screens are routed by request code in
 * onActivityResult to add an exam, update one, or finish. In set-score mode the practice button
 * sets scores, the test button is hidden and leaving skips the save. A swipe-left guide overlay is
 * shown shortly after start and is rebuilt after a configuration change.
 */
package com.quasavo.mtestm.activity.multiexams;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.ButterKnife;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.activity.BaseActivity;
import com.quasavo.mtestm.activity.ChooseFolderActivity;
import com.quasavo.mtestm.activity.ChooseQuestionActivity;
import com.quasavo.mtestm.activity.ModifyExamScoreActivity;
import com.quasavo.mtestm.activity.PayVIPUserActivity;
import com.quasavo.mtestm.activity.answersheetv2.MTOMEAnswerQuestionActivity;
import com.quasavo.mtestm.adapter.multiexams.MultiExamAdapter;
import com.quasavo.mtestm.common.MTOAnswerSheetManager;
import com.quasavo.mtestm.common.MTOExamAnswer;
import com.quasavo.mtestm.common.MTOExamQuestionNo;
import com.quasavo.mtestm.common.MTOMultiExamASInterface;
import com.quasavo.mtestm.common.MTOPrefs;
import com.quasavo.mtestm.listenerinterface.RewardAdListener;
import com.quasavo.mtestm.model.MultiExamItemModel;
import com.quasavo.mtestm.util.LogUtil;
import com.quasavo.mtestm.view.SwipeLeftGuideView;
import com.quasavo.mtestm.viewinterface.IMultiExamsDetailView;
import com.quasavo.mtestm.viewmodel.multiexams.MultiExamsDetailViewModel;

import java.util.ArrayList;

/**
 * Choose questions
 *
 */
public class MultiExamsDetailActivity extends BaseActivity<IMultiExamsDetailView, MultiExamsDetailViewModel> implements IMultiExamsDetailView,
        SwipeRefreshLayout.OnRefreshListener, MultiExamAdapter.MultiExamAdapterCallBack {

    final String TAG = this.getClass().getSimpleName();

    /**
     * Request codes tell onActivityResult which child screen returned. REQUEST_PAY is sent by
     * purchaseVIP but has no branch in onActivityResult below.
     */
    static final int REQUEST_CHOOSE_QUESTION = 1001;
    static final int REQUEST_CHOOSE_EXAM = 1002;
    static final int REQUEST_SET_EXAM_SCORE = 1003;
    static final int REQUEST_PAY = 1004;

    Bundle bundle;
    int mAnswerModeType;
    /**
     * Records which button started question generation. genRandomNoesSuccess arrives later as a
     * callback and reads this flag to build either a test or a practice answer.
     */
    boolean mClickedTestBtn;
    ListView mMainView;
    SwipeRefreshLayout mSwipeRefreshLayout;
    private MultiExamAdapter mAdapterExam;
    private SwipeLeftGuideView mGuideView;

    private Object analysticsInstance = null;

    @Override
    public Class<MultiExamsDetailViewModel> getViewModelClass() {
        return MultiExamsDetailViewModel.class;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multiexams_detail);

        ButterKnife.bind(this);

        bundle = getIntent().getExtras();

        mMainView = (ListView) findViewById(R.id.list_view_main);
        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        Button practiceButton = (Button) findViewById(R.id.btn_practice);
        Button testButton = (Button) findViewById(R.id.btn_test);

        createActionBar();

        // When no analytics helper is set, analysticsInstance stays null.
        if (Globals.analyticsHelper!=null) {
            analysticsInstance = Globals.analyticsHelper.getInstance(this);
        }

        // The adapter gets this activity as its callback, so taps and deletes on rows come back to
        // onMultiExamClick and onMultiExamDelete.
        mAdapterExam = new MultiExamAdapter(this, this);
        mMainView.setAdapter(mAdapterExam);

        mSwipeRefreshLayout.setOnRefreshListener(this);
        mMainView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // This is the top edge of the first visible row, or 0 when the list has no
                // children, so an empty list still allows pull-to-refresh.
                int topRowVerticalPosition = (mMainView == null || mMainView.getChildCount() == 0) ? 0 : mMainView.getChildAt(0).getTop();
                // Refresh is enabled only when the list is scrolled fully to the top, so a
                // downward drag in a scrolled list scrolls instead of refreshing. For example,
                // firstVisibleItem 0 with a top of -20 means the first row is partly hidden, and
                // refresh is disabled.
                mSwipeRefreshLayout.setEnabled((firstVisibleItem == 0) && (topRowVerticalPosition >= 0));
            }
        });
        practiceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mClickedTestBtn = false;
                // Practice skips the reward-ad check in set-score mode. Otherwise it needs the
                // no-reward-ad privilege, and without it the user is asked to watch an ad or buy
                // VIP.
                if (getViewModel().isSetScore() || getViewModel().hasNoRewardAdPreviledge()) {
                    getViewModel().genRandomNoes();
                } else {
                    askNoRewardPrevilidge();
                }
            }
        });
        testButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mClickedTestBtn = true;
                // Test always needs the privilege; the button is hidden in set-score mode anyway.
                if (getViewModel().hasNoRewardAdPreviledge()) {
                    getViewModel().genRandomNoes();
                } else {
                    askNoRewardPrevilidge();
                }
            }
        });

        // The view callbacks below use mAdapterExam and mSwipeRefreshLayout, and both are already
        // assigned here.
        setModelView(this);

        if (getViewModel().isSetScore()) {
            practiceButton.setText(getString(R.string.set_scores));
            testButton.setVisibility(View.GONE);
        }
    }

    /**
     * Offers three choices: play a reward video, buy VIP, or cancel. Cancel does nothing, and
     * generation does not start.
     */
    public void askNoRewardPrevilidge() {
        String message_reward_ads = getString(R.string.messsage_reward_ads);
        DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {}
        };
        DialogInterface.OnClickListener purchaseListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                purchaseVIP("组卷");
            }
        };
        DialogInterface.OnClickListener playVideoListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                toastMessage(getString(R.string.loading_reward_ads));
                // saveRewardTime runs only on a successful reward. On close, the privilege is
                // checked again, so questions are generated only if hasNoRewardAdPreviledge is
                // true at that moment; closing the ad early generates nothing.
                Globals.adPresentHelper.PresentRewardAd(MultiExamsDetailActivity.this, 4, new RewardAdListener() {
                    @Override
                    public void onADRewardLoaded() {}
                    @Override
                    public void onADRewardSuccess() {
                        getViewModel().saveRewardTime();
                    }
                    @Override
                    public void onADRewardClose() {
                        if (getViewModel().hasNoRewardAdPreviledge()) {
                            getViewModel().genRandomNoes();
                        }
                    }
                    @Override
                    public void onADRewardFailed() {
                        // A failed ad load only shows an alert, and the user has to tap the button
                        // again.
                        alertMessage(getString(R.string.message_load_reward_ads_fail));
                    }
                });
            }
        };
        // The dialog is themed from the DialogTheme attribute of the current theme.
        AlertDialog alertDialog = new AlertDialog.Builder(new ContextThemeWrapper(this, getAttrResourceId(R.attr.DialogTheme))).create();
        alertDialog.setMessage(message_reward_ads);
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.button_play_video), playVideoListener);
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.button_purchase_vip), purchaseListener);
        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.cancel), cancelListener);
        alertDialog.show();
    }

    @Override
    public void purchaseVIP(String reason) {
        Intent intent = new Intent();
        intent.setClass(MultiExamsDetailActivity.this, PayVIPUserActivity.class);
        intent.putExtra("ARG_REASON", reason);
        startActivityForResult(intent, REQUEST_PAY);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Runs 500 ms after start and returns if the activity is finishing. The view model then
        // decides whether to call back into showGuideView.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (isFinishing()) {
                    return;
                }
                MultiExamsDetailActivity.this.getViewModel().showGuideView();
            }
        }, 500);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloads on every resume, so changes made in child screens, such as a new question
        // selection, appear in the list.
        getViewModel().reloadData();
    }

    @Override
    public void onRefresh() {
        getViewModel().onRefresh();
    }

    @Override
    public void onMultiExamClick(int position) {
        // 点击考试
        MultiExamItemModel multiExamItem = getViewModel().getExam(position);
        // When there is no exam at this position, the click opens nothing.
        if (multiExamItem == null) {
            return;
        }
        Intent intent = new Intent();
        intent.setClass(MultiExamsDetailActivity.this, ChooseQuestionActivity.class);
        // Passes the exam id and its stored container setting to ChooseQuestionActivity. The
        // chosen mode, count and setting come back under REQUEST_CHOOSE_QUESTION.
        intent.putExtra("ARG_EXAMID", multiExamItem.examId());
        intent.putExtra("ARG_NEED_COUNT_ARRAY", true);
        intent.putExtra("ARG_INCLUDE_UNMASTERED_ONLY", true);
        intent.putExtra("ARG_INCLUDE_WRONGS_ONLY", true);
        intent.putExtra("ARG_INCLUDE_FAVORITES_ONLY", true);
        intent.putExtra("ARG_CONTAINER_SETTING", multiExamItem.containerSetting());
        startActivityForResult(intent, REQUEST_CHOOSE_QUESTION);
    }

    @Override
    public void onMultiExamDelete(int position) {
        getViewModel().deleteExam(position);
    }

    @Override
    public void onBackPressed() {
        // The exam list is saved on leaving, except in set-score mode; the left navigation button
        // follows the same rule.
        if (!getViewModel().isSetScore()) {
            this.getViewModel().save();
        }
        super.onBackPressed();
    }

    public void createActionBar() {
        createNavigationBar(R.layout.actionbar_multi_exam_detail, R.id.navigation_titleview, R.id.navigation_left_touch_area, R.id.navigation_right_touch_area, getString(R.string.choose_question));
        setNavigationLeftBarButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!MultiExamsDetailActivity.this.getViewModel().isSetScore()) {
                    MultiExamsDetailActivity.this.getViewModel().save();
                }
                finish();
            }
        });
        // The right button opens the folder chooser to add an exam. Public exams are offered only
        // in set-score mode, and the picked id returns under REQUEST_CHOOSE_EXAM.
        setNavigationRightBarButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(MultiExamsDetailActivity.this, ChooseFolderActivity.class);
                intent.putExtra("ARG_CHOOSE_FOLDER_ONLY", false);
                intent.putExtra("ARG_MYEXAMS_ONLY", false);
                if (MultiExamsDetailActivity.this.getViewModel().isSetScore()) {
                    intent.putExtra("ARG_MYEXAMS_AND_PUBLIC", true);
                } else {
                    intent.putExtra("ARG_MYEXAMS_AND_PUBLIC", false);
                }
                startActivityForResult(intent, REQUEST_CHOOSE_EXAM);
            }
        });
    }

    @Override
    public void showExams(ArrayList<MultiExamItemModel> examItemList, int maxCount, int count) {
        // Stops the refresh spinner before replacing the rows. maxCount and count are not used
        // here.
        mSwipeRefreshLayout.setRefreshing(false);
        mAdapterExam.setItems(examItemList);
    }

    @Override
    public void genRandomNoesSuccess(ArrayList<MTOExamQuestionNo> noes, String examId) {
        // In set-score mode, the exam and group ids go to the score screen. If that screen returns
        // RESULT_OK, this activity also finishes with RESULT_OK.
        if (getViewModel().isSetScore()) {
            Intent intent = new Intent();
            intent.setClass(MultiExamsDetailActivity.this, ModifyExamScoreActivity.class);
            intent.putExtra("ARG_EXAM_ID", examId);
            intent.putExtra("ARG_GROUP_ID", getViewModel().groupId());
            startActivityForResult(intent, REQUEST_SET_EXAM_SCORE);
        } else {
            // 可以直接开始做
            Globals.examManager().localDeleteBatchPracticeExamAnswers();
            MTOExamAnswer practiceExamAnswer = new MTOExamAnswer();
            practiceExamAnswer.setExamId("-1");
            practiceExamAnswer.setIsTest(false);
            practiceExamAnswer.setIsView(false);
            practiceExamAnswer.setNeedSave(false);
            practiceExamAnswer.setIsPartQuestions(true);
            practiceExamAnswer.setBatchType(MTOExamAnswer.MTExamAnswerBatchType_None);
            practiceExamAnswer.setFullScore(0);
            practiceExamAnswer.setTitle(getString(R.string.action_custom_practice));
            // Test mode changes only the test flag and the title; every other field stays as in
            // practice.
            if (mClickedTestBtn) {
                practiceExamAnswer.setIsTest(true);
                practiceExamAnswer.setTitle(getString(R.string.action_custom_test));
            }

            // Wraps the exam manager, the new answer and the generated question numbers. Choice
            // randomization and the consecutive-correct count for auto-added wrongs come from
            // preferences.
            MTOMultiExamASInterface examASI = new MTOMultiExamASInterface(Globals.examManager(), practiceExamAnswer, noes);
            examASI.option().setParamRandomedChoiceOptions(MTOPrefs.getPracticeChoiceRandomization());
            examASI.option().setAutoAddWrongs(true);
            examASI.option().setARWContTimes((short) MTOPrefs.getARWContCorrectTimes());
            MTOAnswerSheetManager asManager = new MTOAnswerSheetManager(examASI);
            asManager.option().setCanGiveHint(false);
            // When the show-answer preference is "m", the correct answer is hidden, but only for a
            // practice answer.
            if (practiceExamAnswer.isPractice() && MTOPrefs.getPracticeShowAnswerIfWrong().equalsIgnoreCase("m")) {
                asManager.option().setIsCorrectAnswerHidden(true);
            }
            asManager.setWeakReference(true);

            Intent intent = new Intent();
            intent.setClass(MultiExamsDetailActivity.this, MTOMEAnswerQuestionActivity.class);
            intent.putExtra("ARG_ASMANAGER", asManager);
            intent.putExtra("ARG_ASMANAGER_IS_WEAK_REFERENCE", false);
            startActivity(intent);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // With RESULT_OK, each branch reads extras from data without a null check. A null exam id
        // from the chooser adds nothing.
        if (REQUEST_CHOOSE_EXAM == requestCode) {
            if (resultCode == RESULT_OK) {
                Bundle bundle = data.getExtras();
                final String examId = (String) bundle.getSerializable("ARG_EXAMID");
                if (examId == null) {
                    return;
                }
                getViewModel().addExam(examId);
            }
        } else if (REQUEST_CHOOSE_QUESTION == requestCode) {
            // 提交     考试id   选择模式     抽选个数
            // 返回     考试id   选择模式     抽选个数
            if (resultCode == RESULT_OK) {
                Bundle bundle = data.getExtras();
                final String examId = (String) bundle.getSerializable("ARG_EXAMID");
                // Mode and count are cast to Integer and unboxed to int, so the chooser has to
                // return both keys whenever it returns RESULT_OK.
                final int chooseMode = (Integer) bundle.getSerializable("ARG_CHOOSE_MODE");
                final int chosenCount = (Integer) bundle.getSerializable("ARG_CHOSEN_COUNT");
                final String containerSetting = (String) bundle.getSerializable("ARG_CONTAINER_SETTING");
                // The view model updates the row for examId, and the list refreshes through
                // reloadData in onResume.
                getViewModel().updateMultiExamItem(examId, chooseMode, chosenCount, containerSetting);
            }
        } else if (REQUEST_SET_EXAM_SCORE == requestCode) {
            if (resultCode==RESULT_OK) {
                setResult(RESULT_OK);
                finish();
            }
        }
    }

    @Override
    public void showGuideView() {
        // Opens the first row's swipe state, then measures a fresh row view with unspecified specs
        // (0, 0) to get its natural height.
        mAdapterExam.openItem(0);
        View view = mAdapterExam.getView(0, null, mMainView);
        view.measure(0, 0);
        int itemHeight = view.getMeasuredHeight();
        int itemWidth = mMainView.getWidth();

        int[] location = new int[2];
        mMainView.getLocationOnScreen(location);

        int statusBarHeight = Globals.getStatusBarHeight(this);
        int x = location[0];
        // Converts the list's screen position to a top below the status bar. For example, a list
        // at screen y 300 with a 72-pixel status bar gives a rect from 228 to 228 plus itemHeight,
        // spanning the list width.
        int y = location[1] - statusBarHeight;

        Rect rect = new Rect(0, y, itemWidth, y + itemHeight);

        LogUtil.d("TAG", "showGuideView rect.x=" + rect.left + " y=" + rect.top);

        mGuideView = new SwipeLeftGuideView(this, rect);
        mGuideView.setOnSwipeLeftGuideViewListener(new SwipeLeftGuideView.OnSwipeLeftGuideViewListener() {
            @Override
            public void onSwipeLeftGuideViewClosed(boolean isAllClosed) {
                mAdapterExam.closeItem(0);
                // The guide is marked finished only when isAllClosed is true; otherwise it can be
                // shown again later.
                if (isAllClosed) {
                    getViewModel().multiExamsDetailGuideShowFinished();
                }
                // Clearing the field tells dismissGuideView and onConfigurationChanged that no
                // guide is showing.
                mGuideView = null;
            }
        }).show(mMainView);
    }

    public void dismissGuideView() {
        // Does nothing when no guide is showing; otherwise it hides the overlay and closes the
        // first row.
        if (mGuideView != null) {
            mGuideView.dismiss();
            mAdapterExam.closeItem(0);
            mGuideView = null;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The guide's rect depends on the list's size and position, so after a rotation the
        // overlay is removed and rebuilt. The 500 ms delay lets the list take its new layout
        // before showGuideView reads its width and location.
        if (mGuideView != null) {
            dismissGuideView();

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    MultiExamsDetailActivity.this.showGuideView();
                }
            }, 500);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
