/*
 * Shows one group homework and its exam, and lets the user start, redo or delete the homework or
 * open its answer report or exam detail. The activity is the view for HomeworkDetailViewModel: it
 * reads homework, exam and button states from the view model and gets callbacks such as showExam,
 * deleteSuccess and updateExamAnswerSuccess. Starting or redoing builds an MTOExamAnswer, wraps it
 * in MTODoHomeworkASInterface and MTOAnswerSheetManager with the homework's rules, and passes the
 * manager to the answer activity in an intent. For marking status 2 it first asks the view model
 * to update the mark. The willOpenAnswerReport flag then picks which screen the success callback
 * opens.
 */
package com.quasavo.mtestm.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import butterknife.ButterKnife;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.activity.answersheetv2.MTOAnswerReportActivity;
import com.quasavo.mtestm.activity.answersheetv2.MTOHWAnswerQuestionActivity;
import com.quasavo.mtestm.common.MTOAnswerSheetManager;
import com.quasavo.mtestm.common.MTODataConverter;
import com.quasavo.mtestm.common.MTODoHomeworkASInterface;
import com.quasavo.mtestm.common.MTOExam;
import com.quasavo.mtestm.common.MTOExamAnswer;
import com.quasavo.mtestm.common.MTOGroupHomework;
import com.quasavo.mtestm.common.MTOPrefs;
import com.quasavo.mtestm.common.MTOString;
import com.quasavo.mtestm.view.popmenu.PopMenu;
import com.quasavo.mtestm.view.popmenu.PopMenuItem;
import com.quasavo.mtestm.viewinterface.IHomeworkDetailView;
import com.quasavo.mtestm.viewmodel.HomeworkDetailViewModel;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Detail screen for a group homework, bound to HomeworkDetailViewModel through the generic
 * BaseActivity and reporting back through IHomeworkDetailView.
 */
public class HomeworkDetailActivity extends BaseActivity<IHomeworkDetailView, HomeworkDetailViewModel> implements IHomeworkDetailView {
    static final String TAG = "HomeworkDetailActivity";

    /**
     * Result set on each way this screen closes (navigation back, system back, successful delete),
     * so the caller gets the same code every time.
     */
    static final int RESULT_CODE = 2;

    ScrollView mScrollView;

    TextView mTVTitle;
    TextView mTVAuthor;
    TextView mTVStarted;
    TextView mTVEnded;
    TextView mTVRedoMode;
    TextView mTVSeeScoreMode;
    TextView mTVCannotHalfwayQuit;
    TextView mTVMaxSwitchAppTimes;
    TextView mTVOneSwitchDuration;
    TextView mTVHomeworkStatus;
    TextView mTVQuestionsCount;
    TextView mTVDuration;
    TextView mTVFullScore;
    TextView mTVPassScore;
    TextView mTVProgress;
    TextView mTVRedoTimes;
    TextView mTVHomeworkScore;
    View mLayoutCannotHalfwayQuit;
    View mLayoutMaxSwitchAppTimes;
    Button mButtonStart;
    View mLayoutStart;
    View mLayoutHomeworkScore;
    View mLayoutExamDetail;
    TextView mTVDesc;
    View mLayoutDesc;
    View mLayoutInfo;
    TextView mTVExpandDesc;
    TextView mTVExpandInfo;
    /**
     * Original text colours of the start button; showExam restores them first because a disabled
     * start button has its colour changed to the light text attribute.
     */
    private ColorStateList mStartTextColors;

    /**
     * Shared between gotoExamAnswerReport, gotoExamDetail and updateExamAnswerSuccess: true means
     * the mark update that is pending should end by opening the answer report, false means the
     * exam detail.
     */
    boolean willOpenAnswerReport;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_homework_detail);
        ButterKnife.bind(this);

        willOpenAnswerReport = false;

        mScrollView = findViewById(R.id.scrollview_exam_detail);

        mTVTitle = findViewById(R.id.tv_title);
        mTVHomeworkStatus = findViewById(R.id.tv_hwstatus);
        mTVQuestionsCount = findViewById(R.id.tv_questions_count);
        mTVDuration = findViewById(R.id.tv_duration);
        mTVFullScore = findViewById(R.id.tv_full_score);
        mTVPassScore = findViewById(R.id.tv_pass_score);
        mTVProgress = findViewById(R.id.tv_progress);
        mTVRedoTimes = findViewById(R.id.tv_redo_times);

        mLayoutStart = findViewById(R.id.layout_start);
        mButtonStart = findViewById(R.id.button_start);
        // Read before showExam can change the colour, so the saved value is the layout's own.
        mStartTextColors = mButtonStart.getTextColors();
        mLayoutHomeworkScore = findViewById(R.id.layout_homework_score);
        mTVHomeworkScore = findViewById(R.id.tv_homework_score);
        mLayoutExamDetail = findViewById(R.id.layout_exam_detail);

        mLayoutDesc = findViewById(R.id.layout_desc);
        mTVDesc = findViewById(R.id.tv_desc);
        mTVExpandDesc = findViewById(R.id.tv_expand_desc);

        mLayoutInfo = findViewById(R.id.layout_info);
        mTVExpandInfo = findViewById(R.id.tv_expand_info);
        mTVAuthor = findViewById(R.id.tv_author);
        mTVStarted = findViewById(R.id.tv_started);
        mTVEnded = findViewById(R.id.tv_ended);
        mTVRedoMode = findViewById(R.id.tv_redo_mode);
        mTVSeeScoreMode = findViewById(R.id.tv_see_score_mode);
        mTVCannotHalfwayQuit = findViewById(R.id.tv_cannot_halfway_quit);
        mTVMaxSwitchAppTimes = findViewById(R.id.tv_max_switch_app_times);
        mTVOneSwitchDuration = findViewById(R.id.tv_one_switch_duration);
        mLayoutCannotHalfwayQuit = findViewById(R.id.layout_cannot_halfway_quit);
        mLayoutMaxSwitchAppTimes = findViewById(R.id.layout_max_switch_app_times);

        createNavigationBar(R.layout.actionbar_local_exam_detail, R.id.navigation_titleview, R.id.navigation_left_touch_area, R.id.navigation_right_touch_area, getString(R.string.detail));
        setNavigationLeftBarButton(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Leaving through the navigation bar reports the same result as the back key.
                setResult(RESULT_CODE);
                finish();
            }
        });

        View mMoreBarArea = getNavigationRightBar();
        setNavigationRightBarButton(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A new menu is built on every tap; it holds a single delete item.
                mPopMenu = new PopMenu(HomeworkDetailActivity.this);
                List<PopMenuItem> mPopMenuItems = new ArrayList<>();
                mPopMenuItems.add(new PopMenuItem(R.mipmap.icn_delete, getString(R.string.delete)));
                int width = Globals.dpToPx(180.d);
                // Height is 20 dp padding plus 44 dp per item, so one item gives 64 dp before
                // converting to pixels.
                int height = Globals.dpToPx(20 + 44 * mPopMenuItems.size());
                // The x offset is minus the 180 dp width plus 45 dp, so the menu opens about 135
                // dp to the left of the right bar area and ends near its right edge.
                mPopMenu.setHeight(height).setWidth(width).showIcon(true).dimBackground(true).needAnimationStyle(true).setAnimationStyle(R.style.POPMENU_ANIM_STYLE).addMenuList(mPopMenuItems).setOnMenuItemClickListener(new PopMenu.OnMenuItemClickListener() {
                    @Override
                    public void onMenuItemClick(int index) {
                        // Index 0 is the only item added above, the delete entry.
                        if (index == 0) {
                            deleteHomework();
                        }
                    }
                }).showAsDropDown(mMoreBarArea, -1 * width + Globals.dpToPx(45.d), 0);
            }
        });

        // Registers this activity as the view that the view model reports to; the listeners below
        // call into that view model.
        setModelView(this);

        mTVAuthor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setClass(HomeworkDetailActivity.this, UserHomeActivity.class);
                // Opens the author's user home page, using the author id of the homework the view
                // model holds.
                intent.putExtra("ARG_USER_ID", getViewModel().getHomework().authorId());
                startActivity(intent);
            }
        });

        mTVExpandInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getViewModel().expandInfo();
            }
        });

        mTVExpandDesc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getViewModel().expandDesc();
            }
        });

        mButtonStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Redo is checked before start, which matches showExam: when redo is enabled the
                // button reads redo and is always enabled.
                if (getViewModel().getRedoEnabled()) {
                    onRedoClicked();
                } else if (getViewModel().getStartEnabled()) {
                    doHomework();
                }
            }
        });

        mLayoutHomeworkScore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoExamAnswerReport();
            }
        });

        mLayoutExamDetail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoExamDetail();
            }
        });
        // Keeps the page at its top after the views are set up.
        mScrollView.smoothScrollTo(0, 0);
    }

    /**
     * Opens the answer sheet for a first attempt, or to continue one. It returns without action if
     * homework or exam is missing, the homework has not started, has ended, or is handed in and
     * not being redone.
     */
    void doHomework() {
        MTOGroupHomework homework = getViewModel().getHomework();
        MTOExam exam = getViewModel().getExam();
        if (homework == null || exam == null) {
            return;
        }

        // Read before the checks because a local redo in progress is what lets an already
        // handed-in homework be opened again.
        boolean isRedoing = Globals.examManager().localIsMTGroupHomeworkRedoing(homework.Id());
        if (!homework.isStarted()) {
            return;
        }
        if (homework.isEnded()) {
            return;
        }
        // Example: handed in and isRedoing false returns here; handed in with a redo started by
        // redoHomework goes on.
        if (homework.isHandedIn() && !isRedoing) {
            return;
        }
        // A homework handed in only locally is not reopened; the view model is asked to update it
        // instead. A failed upload comes back through reUploadHomework.
        if (homework.localIsHandedIn()) {
            getViewModel().updateHomework();
            return;
        }
        // An earlier redo (handedNo > 0) also counts as a redo, even when the local redo flag is
        // not set.
        if (isRedoing || homework.handedNo() > 0) {
            homework.setIsRedoing(true);
        }

        // An answer the exam manager returns for this exam is reused, so a sheet in progress
        // continues. Only when none is found is a new test answer made with the exam's full score
        // and title.
        MTOExamAnswer examAnswer = Globals.examManager().localExamIsHandedIn(exam.Id(), true);
        if (examAnswer == null) {
            examAnswer = new MTOExamAnswer();
            examAnswer.setExamId(getViewModel().getExamId());
            examAnswer.setIsTest(true);
            examAnswer.setIsView(false);
            examAnswer.setNeedSave(true);
            examAnswer.setBatchType(0);
            examAnswer.setFullScore(exam.maximumScore());
            examAnswer.setTitle(exam.titleAndVersion());
        }
        MTODoHomeworkASInterface asinterface = new MTODoHomeworkASInterface(Globals.examManager(), examAnswer, homework);
        asinterface.option().setParamRandomedChoiceOptions(true);
        asinterface.option().setAutoAddWrongs(true);
        // The preference value is narrowed to short for the option; values outside the short range
        // would wrap.
        asinterface.option().setARWContTimes((short) MTOPrefs.getARWContCorrectTimes());

        MTOAnswerSheetManager asmanager = new MTOAnswerSheetManager(asinterface);
        asmanager.option().setLimitedDuration(exam.duration());
        asmanager.option().setMaxSwitchAppTimes(homework.maxSwitchAppTimes());
        asmanager.option().setOneSwitchDuration(homework.oneSwitchDuration());
        asmanager.option().setCannotHalfwayQuit(homework.cannotHalfwayQuit());
        asmanager.option().setIsCorrectAnswerHidden(homework.hideCorrectAnswer());
        // Hints are off for a first attempt. For a redo, shown by the local flag or a hand-in
        // count above zero, the homework's redo hint setting decides.
        asmanager.option().setCanGiveHint(false);
        if (isRedoing || homework.handedNo() > 0) {
            asmanager.option().setCanGiveHint(homework.redoCanGiveHint());
        }
        asmanager.option().setAllowAnswerMM(true);
        asmanager.setWeakReference(true);

        Intent intent = new Intent();
        intent.setClass(this, MTOHWAnswerQuestionActivity.class);
        // The configured manager travels in the intent extra to MTOHWAnswerQuestionActivity, which
        // runs the sheet.
        intent.putExtra("ARG_ASMANAGER", asmanager);
        intent.putExtra("ARG_ASMANAGER_IS_WEAK_REFERENCE", false);
        startActivity(intent);
    }

    /**
     * Asks for confirmation first; only the positive button starts the redo.
     */
    void onRedoClicked() {
        alertMessage("", getString(R.string.redo_confirm_info), getString(R.string.yes), getString(R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                redoHomework();
            }
        });
    }

    /**
     * Starts a redo from scratch: it trims the stored local answers, marks the homework as
     * redoing, and opens the answer sheet with a new answer.
     */
    void redoHomework() {
        MTOGroupHomework homework = getViewModel().getHomework();
        MTOExam exam = getViewModel().getExam();
        if (homework == null || exam == null) {
            return;
        }
        MTOExamAnswer[] localExamAnswers = Globals.examManager().localGetExamAnswers(exam.Id());
        // Index 0 is kept and every later local answer is deleted; for example, with three stored
        // answers those at indexes 1 and 2 are removed.
        for (int i = 1; localExamAnswers != null && i < localExamAnswers.length; i++) {
            Globals.examManager().localDeleteExamAnswer(localExamAnswers[i].Id());
        }
        // The in-memory flag and the exam manager's local redo record are both set. A later
        // doHomework then sees localIsMTGroupHomeworkRedoing as true and lets the handed-in
        // homework be opened.
        homework.setIsRedoing(true);
        Globals.examManager().localMTRedoGroupHomeworkStart(homework.Id());

        // A new answer is always made here, unlike doHomework, which reuses one the exam manager
        // returns.
        MTOExamAnswer examAnswer = new MTOExamAnswer();
        examAnswer.setExamId(getViewModel().getExamId());
        examAnswer.setIsTest(true);
        examAnswer.setIsView(false);
        examAnswer.setNeedSave(true);
        examAnswer.setBatchType(0);
        examAnswer.setFullScore(exam.maximumScore());
        examAnswer.setTitle(exam.titleAndVersion());
        MTODoHomeworkASInterface asinterface = new MTODoHomeworkASInterface(Globals.examManager(), examAnswer, homework);
        asinterface.option().setParamRandomedChoiceOptions(true);
        asinterface.option().setAutoAddWrongs(true);
        asinterface.option().setARWContTimes((short) MTOPrefs.getARWContCorrectTimes());

        MTOAnswerSheetManager manager = new MTOAnswerSheetManager(asinterface);
        manager.option().setLimitedDuration(exam.duration());
        manager.option().setMaxSwitchAppTimes(homework.maxSwitchAppTimes());
        manager.option().setOneSwitchDuration(homework.oneSwitchDuration());
        manager.option().setCannotHalfwayQuit(homework.cannotHalfwayQuit());
        manager.option().setIsCorrectAnswerHidden(homework.hideCorrectAnswer());
        // Every redo uses the homework's redo hint setting directly, without the first-attempt
        // check in doHomework.
        manager.option().setCanGiveHint(homework.redoCanGiveHint());
        manager.option().setAllowAnswerMM(true);
        manager.setWeakReference(true);

        Intent intent = new Intent();
        intent.setClass(this, MTOHWAnswerQuestionActivity.class);
        intent.putExtra("ARG_ASMANAGER", manager);
        intent.putExtra("ARG_ASMANAGER_IS_WEAK_REFERENCE", false);
        startActivity(intent);
    }

    /**
     * Entry point for the score row. It needs a started, handed-in homework and respects the rule
     * that results show only after the deadline.
     */
    void gotoExamAnswerReport() {
        MTOGroupHomework homework = getViewModel().getHomework();
        if (!homework.isStarted()) {
            return;
        }
        if (!homework.isHandedIn()) {
            return;
        }
        // Example: with seeResultAfterEnd set and the homework not yet ended, the user gets the
        // deadline message and nothing opens.
        if (!homework.isEnded() && homework.seeResultAfterEnd()) {
            alertMessage(getString(R.string.see_answer_report_after_deadline));
            return;
        }

        // mark status 2: answer still waiting to be marked
        if (homework.markStatus() == 2) {
            // The flag is set before the view model call so that updateExamAnswerSuccess knows to
            // open the report once the mark is updated.
            willOpenAnswerReport = true;
            MTOString answerId = new MTOString();
            int result = Globals.examManager().localGetMarkingAnswerId(getViewModel().getExamId(), answerId);
            // Only a result of 1 defers opening to the view model's mark update; any other result
            // falls through and opens the report from the local answers as they are.
            if (result == 1) {
                getViewModel().updateExamAnswerMark(answerId.value);
                return;
            }
        }

        openExamAnswerReport();
    }

    /**
     * Opens the report for the latest local answer. The manager is loaded, paged and started here
     * before handing over, unlike the answer sheet paths.
     */
    void openExamAnswerReport() {
        MTOExamAnswer[] examAnswers = Globals.examManager().localGetExamAnswers(getViewModel().getExamId());
        if (examAnswers == null || examAnswers.length == 0) {
            return;
        }
        // The last element of the array is used as the answer to report.
        MTOExamAnswer examAnswer = examAnswers[examAnswers.length - 1];
        // Only a test answer is shown; any other answer type ends without opening anything.
        if(!examAnswer.isTest()) {
            return;
        }
        MTOGroupHomework homework = getViewModel().getHomework();
        MTOExam exam = getViewModel().getExam();
        if (homework == null || exam == null) {
            return;
        }
        // The report uses the plain exam title, while new answers in doHomework and redoHomework
        // use the title with version.
        examAnswer.setTitle(exam.title());
        examAnswer.setFullScore(exam.maximumScore());
        MTODoHomeworkASInterface asinterface = new MTODoHomeworkASInterface(Globals.examManager(), examAnswer, homework);
        asinterface.option().setParamRandomedChoiceOptions(true);
        asinterface.option().setAutoAddWrongs(true);
        asinterface.option().setARWContTimes((short) MTOPrefs.getARWContCorrectTimes());

        MTOAnswerSheetManager asmanager = new MTOAnswerSheetManager(asinterface);
        asmanager.option().setLimitedDuration(exam.duration());
        asmanager.option().setMaxSwitchAppTimes(homework.maxSwitchAppTimes());
        asmanager.option().setOneSwitchDuration(homework.oneSwitchDuration());
        asmanager.option().setCannotHalfwayQuit(homework.cannotHalfwayQuit());
        // The homework's hide-correct-answer setting is applied only while the homework is still
        // running; after it ends the setting is not taken from the homework.
        if (!homework.isEnded()) {
            asmanager.option().setIsCorrectAnswerHidden(homework.hideCorrectAnswer());
        }
        asmanager.option().setCanGiveHint(homework.redoCanGiveHint());
        asmanager.option().setAllowAnswerMM(true);

        // Each step runs only if the one before returned 0. The first non-zero code skips the rest
        // and shows the manager's error text instead of opening the report.
        int ret = asmanager.loadStruct();
        if (ret == 0) {
            ret = asmanager.initPages();
        }
        if (ret == 0) {
            ret = asmanager.startAnswer();
        }
        if (ret != 0) {
            alertMessage(asmanager.getError());
            return;
        }

        // Set only after a successful load, just before the manager is passed in the intent.
        asmanager.setWeakReference(true);

        Intent intent = new Intent();
        intent.setClass(this, MTOAnswerReportActivity.class);
        intent.putExtra("ARG_ASMANAGER", asmanager);
        intent.putExtra("ARG_ASMANAGER_IS_WEAK_REFERENCE", false);
        startActivity(intent);
    }

    /**
     * Entry point for the exam detail row, which is only available once the homework has started
     * and ended.
     */
    void gotoExamDetail() {
        MTOGroupHomework homework = getViewModel().getHomework();

        if (!homework.isStarted()) {
            return;
        }
        if (!homework.isEnded()) {
            return;
        }

        if(homework.markStatus() == 2) {
            // Cleared so that a pending mark update ends in openExamDetail rather than the answer
            // report.
            willOpenAnswerReport = false;
            MTOString answerId = new MTOString();
            int result = Globals.examManager().localGetMarkingAnswerId(getViewModel().getExamId(), answerId);
            if (result == 1) {
                getViewModel().updateExamAnswerMark(answerId.value);
                return;
            }
        }

        openExamDetail();
    }

    /**
     * Opens the local exam detail screen for this homework's exam id.
     */
    void openExamDetail() {
        Intent intent = new Intent();
        intent.setClass(this, LocalExamDetailActivity.class);
        intent.putExtra("ARG_EXAM_ID", getViewModel().getExamId());
        startActivity(intent);
    }

    /**
     * Ending the download from the view model closes this screen without setting a result.
     */
    @Override
    public void cancelDownload() {
        finish();
    }

    @Override
    public void onBackPressed() {
        // The back key reports RESULT_CODE, the same as the navigation bar's left button.
        setResult(RESULT_CODE);
        finish();
    }

    private PopMenu mPopMenu;//菜单

    @Override
    public Class<HomeworkDetailViewModel> getViewModelClass() {
        return HomeworkDetailViewModel.class;
    }

    /**
     * Fills every field from the exam and homework. A null exam leaves the screen as it was, while
     * the homework is read without a check.
     */
    @Override
    public void showExam(MTOExam exam, MTOGroupHomework homework) {
        if (exam == null) {
            return;
        }
        mTVTitle.setText(exam.title());
        mTVAuthor.setText(homework.authorName());
        // Start and end times are shown to the minute in the device's default locale.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        mTVStarted.setText(simpleDateFormat.format(homework.started()));
        mTVEnded.setText(simpleDateFormat.format(homework.ended()));
        // Three redo modes: allowed, allowed only when failed, and any other value shown as not
        // allowed.
        if (homework.redoMode() == MTOGroupHomework.MTGroupHomeworkRedoMode_Yes) {
            mTVRedoMode.setText(getString(R.string.redo_allowed));
        } else if (homework.redoMode() == MTOGroupHomework.MTGroupHomeworkRedoMode_Unpassed) {
            mTVRedoMode.setText(getString(R.string.redo_when_failed));
        } else {
            mTVRedoMode.setText(getString(R.string.redo_not_allowed));
        }

        if (homework.seeResultAfterEnd()) {
            mTVSeeScoreMode.setText(getString(R.string.see_result_after_homework_end));
        } else {
            mTVSeeScoreMode.setText(getString(R.string.see_result_after_answer));
        }

        mTVHomeworkStatus.setText(getViewModel().getHomeworkStatus());

        if (homework.cannotHalfwayQuit()) {
            mLayoutCannotHalfwayQuit.setVisibility(View.VISIBLE);
            mTVCannotHalfwayQuit.setText(getString(R.string.yes));
        } else {
            mLayoutCannotHalfwayQuit.setVisibility(View.GONE);
        }

        // A limit of 0 hides both switch-app rows; any other value shows the allowed times and the
        // seconds per switch.
        if (homework.maxSwitchAppTimes() == 0) {
            mLayoutMaxSwitchAppTimes.setVisibility(View.GONE);
        } else {
            mLayoutMaxSwitchAppTimes.setVisibility(View.VISIBLE);
            mTVMaxSwitchAppTimes.setText(String.format(getString(R.string.n_times), homework.maxSwitchAppTimes()));
            mTVOneSwitchDuration.setText(String.format(getString(R.string.n_secs), homework.oneSwitchDuration()));
        }
        mTVQuestionsCount.setText(String.format(Locale.US, "%d", exam.questionsCount()));
        mTVDuration.setText(MTODataConverter.localizedDuration(exam.duration()));
        mTVFullScore.setText(exam.realMaximumScore());
        // The pass score is rounded to a whole number, for example 59.6 shows as 60.
        mTVPassScore.setText(String.format(Locale.US, "%.0f", homework.passScore()));
        // Progress keeps one decimal and a percent sign, for example 45.67 shows as 45.7%.
        mTVProgress.setText(String.format(Locale.US, "%.1f%%", getViewModel().getProgress()));
        // The redo count shown is the homework's hand-in number.
        mTVRedoTimes.setText(String.format(Locale.US, "%d", homework.handedNo()));
        mTVHomeworkScore.setText(String.format(Locale.US, "%.2f", homework.score()));
        // Resets the colour each call, because an earlier call with the button disabled may have
        // set the light colour.
        mButtonStart.setTextColor(mStartTextColors);
        if (getViewModel().getRedoEnabled()) {
            mButtonStart.setEnabled(true);
            mButtonStart.setText(getString(R.string.redo_homework));
        } else {
            // Outside redo the button follows the start state, and a disabled button gets the
            // light text colour so it looks inactive.
            mButtonStart.setEnabled(getViewModel().getStartEnabled());
            if (!mButtonStart.isEnabled()) {
                mButtonStart.setTextColor(getAttrColor(R.attr.mt_text_light));
            }
            mButtonStart.setText(getString(R.string.do_homework_now));
        }
        mTVDesc.setText(exam.desc());
        // The score row appears once the homework is handed in or ended; the exam detail row below
        // appears only when it has ended.
        if (homework.isEnded() || homework.isHandedIn()) {
            mLayoutHomeworkScore.setVisibility(View.VISIBLE);
        } else {
            mLayoutHomeworkScore.setVisibility(View.GONE);
        }
        if (homework.isEnded()) {
            mLayoutExamDetail.setVisibility(View.VISIBLE);
        } else {
            mLayoutExamDetail.setVisibility(View.GONE);
        }
    }

    @Override
    public void expandInfo(boolean expand) {
        if (expand) {
            mTVExpandInfo.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.icn_papers_item_collapse, 0, 0, 0);
            mLayoutInfo.setVisibility(View.VISIBLE);
        } else {
            mTVExpandInfo.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.icn_papers_item_expand, 0, 0, 0);
            mLayoutInfo.setVisibility(View.GONE);
        }
    }

    @Override
    public void expandDesc(boolean expand) {
        if (expand) {
            mTVExpandDesc.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.icn_papers_item_collapse, 0, 0, 0);
            mLayoutDesc.setVisibility(View.VISIBLE);
        } else {
            mTVExpandDesc.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.icn_papers_item_expand, 0, 0, 0);
            mLayoutDesc.setVisibility(View.GONE);

        }
    }

    @Override
    public void onResume() {
        super.onResume();
        getViewModel().reloadData();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    //点击删除按钮
    public void deleteHomework() {
        // Shows a custom centred confirm dialog. Cancel only dismisses it; OK asks the view model
        // to delete, and the screen closes later in deleteSuccess.
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_exit_group, null);
        TextView title = dialogView.findViewById(R.id.tv_title);
        TextView tvCancel = dialogView.findViewById(R.id.tv_cancel);
        TextView tvOk = dialogView.findViewById(R.id.tv_ok);
        title.setText(getString(R.string.want_to_delete_homework)); //提示语
        // The builder is wrapped in the theme resolved from the DialogTheme attribute so the
        // dialog matches the app's current theme.
        AlertDialog.Builder alert = new AlertDialog.Builder(new ContextThemeWrapper(this, getAttrResourceId(R.attr.DialogTheme)));
        final AlertDialog dialog = alert.create();
        Window window = dialog.getWindow();
        window.setGravity(Gravity.CENTER);
        window.setWindowAnimations(R.style.dialog_style);
        dialog.setView(dialogView);
        tvCancel.setOnClickListener(new View.OnClickListener() {//取消操作
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });//设置对话框点击确定按钮
        tvOk.setOnClickListener(new View.OnClickListener() {//确定删除操作
            @Override
            public void onClick(View v) {
                // Deletion is left to the view model; this dialog closes at once whether or not
                // the delete succeeds.
                getViewModel().deleteHomework();
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    @Override
    public void deleteSuccess() {//删除成功操作
        // The caller gets RESULT_CODE here as well, so it can react to the removed homework.
        setResult(RESULT_CODE);
        finish();
    }

    @Override
    public void reUploadHomework(String url) {
        alertMessage(String.format(getString(R.string.failed_upload_scores), url), getString(R.string.retry), getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                getViewModel().updateHomework();
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void updateExamAnswerSuccess() {
        if(willOpenAnswerReport) {
            openExamAnswerReport();
        } else {
            openExamDetail();
        }
    }
}
