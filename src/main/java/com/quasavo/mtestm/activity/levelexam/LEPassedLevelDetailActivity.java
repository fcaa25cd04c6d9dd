/*
 * Shows the report for one finished level attempt: counts of correct, wrong and unanswered
 * questions, the hand-in time, the user's avatar and name, the exam and level titles, and whether
 * the level was passed. onCreate looks up every view and then hands the activity to its view
 * model. show() fills the views entirely from view-model getters. The take-again row calls
 * takeExam, which builds an answer-sheet manager from the view model's exam, level and level
 * answer and starts the answering screen for a result. If that screen returns OK with an
 * "Action_Take_Again" extra, takeExam runs again with the same data.
 */
package com.quasavo.mtestm.activity.levelexam;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.activity.BaseActivity;
import com.quasavo.mtestm.activity.answersheetv2.MTOLEAnswerQuestionActivity;
import com.quasavo.mtestm.common.MTOAnswerSheetManager;
import com.quasavo.mtestm.common.MTODataConverter;
import com.quasavo.mtestm.common.MTOExam;
import com.quasavo.mtestm.common.MTOExamAnswer;
import com.quasavo.mtestm.common.MTOExamLevel;
import com.quasavo.mtestm.common.MTOExamLevelAnswer;
import com.quasavo.mtestm.common.MTOLevelExamASInterface;
import com.quasavo.mtestm.common.MTOPrefs;
import com.quasavo.mtestm.view.CircleImageView;
import com.quasavo.mtestm.viewinterface.levelexam.ILEPassedLevelDetailView;
import com.quasavo.mtestm.viewmodel.levelexam.LEPassedLevelDetailVM;

import java.io.File;
import java.util.Locale;

public class LEPassedLevelDetailActivity extends BaseActivity<ILEPassedLevelDetailView, LEPassedLevelDetailVM> implements ILEPassedLevelDetailView {

    /**
     * Request code that onActivityResult uses to recognise results from the answering screen
     * started in takeExam.
     */
    public static final int REQUEST_ANSWER_QUESTION = 11;

    /**
     * Result counters and labels, all assigned in onCreate and written only by show().
     */
    TextView mTVCorrects;
    TextView mTVWrongs;
    TextView mTVUnanswers;
    TextView mTVExamTitle;
    TextView mTVLevelTitle;
    CircleImageView mIVThumbnail;
    TextView mTVUsername;
    TextView mTVSuccess;
    TextView mTVHandedIn;
    TextView mTVDuration;
    TextView mTVTakeAgain;

    View mLayoutTakeAgain;
    View mLayoutDuration;

    private LayoutInflater mInflater;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_le_answer_report);
        ButterKnife.bind(this);

        mTVCorrects = (TextView)findViewById(R.id.value_corrects);
        mTVWrongs = (TextView)findViewById(R.id.value_wrongs);
        mTVUnanswers = (TextView)findViewById(R.id.value_unanswers);
        mTVExamTitle = (TextView) findViewById(R.id.tv_exam_title);
        mTVLevelTitle = (TextView)findViewById(R.id.tv_level_title);
        mIVThumbnail = (CircleImageView)findViewById(R.id.iv_thumbnail);
        mTVUsername = (TextView)findViewById(R.id.tv_username);
        mTVSuccess = (TextView)findViewById(R.id.tv_success);
        mTVHandedIn = (TextView)findViewById(R.id.tv_handed_in);
        mTVTakeAgain = (TextView)findViewById(R.id.tv_takeagain);
        mTVDuration = (TextView)findViewById(R.id.tv_duration);
        mLayoutTakeAgain = findViewById(R.id.layout_takeagain);
        mLayoutDuration = findViewById(R.id.layout_duration);

        // Passing 0 as the right touch area leaves the bar with only the back control and the
        // report title.
        createNavigationBar(R.layout.actionbar_back_title, R.id.navigation_titleview,
                R.id.navigation_left_touch_area, 0, getString(R.string.answer_report));

        setNavigationLeftBarButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitActivity();
            }
        });

        mLayoutTakeAgain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                takeExam();
            }
        });

        mInflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // This comes after every findViewById above, because show() writes to those fields and
        // would fail on any that were still null.
        setModelView(this);
    }

    /**
     * Starts a new attempt at the same level. Answer-record flags, answer-sheet options and time
     * limits are all derived from the level, and the manager goes to MTOLEAnswerQuestionActivity
     * as an intent extra.
     */
    void takeExam() {
        MTOExam exam = getViewModel().getExam();
        MTOExamLevel level = getViewModel().getExamLevel();
        MTOExamLevelAnswer levelAnswer = getViewModel().getLevelAnswer();

        // If the view model lacks the exam, the level or the previous answer, the tap does nothing
        // and shows no message.
        if (exam == null || level == null || levelAnswer == null) {
            return;
        }

        // A fresh answer record for the whole question set, with no batch type and a full score of
        // 0. It is marked to be saved and titled with the exam's title and version.
        MTOExamAnswer ea = new MTOExamAnswer();
        ea.setExamId(exam.Id());
        ea.setIsTest(true);
        ea.setIsView(false);
        ea.setNeedSave(true);
        ea.setIsPartQuestions(false);
        ea.setBatchType(MTOExamAnswer.MTExamAnswerBatchType_None);
        ea.setFullScore(0.0);
        ea.setTitle(exam.titleAndVersion());
        ea.setIsTest(true);
        // Answer mode 1 switches the record from a test to practice, matching the practice
        // settings applied further down.
        if (level.answerMode() == 1) {
            ea.setIsTest(false);
        }

        // Choice options are shuffled and wrong answers are added automatically. The
        // continuous-correct count comes from preferences and is narrowed to a short.
        MTOLevelExamASInterface asinterface = new MTOLevelExamASInterface(Globals.examManager(), ea, level);
        asinterface.option().setParamRandomedChoiceOptions(true);
        asinterface.option().setAutoAddWrongs(true);
        asinterface.option().setARWContTimes((short)MTOPrefs.getARWContCorrectTimes());

        MTOAnswerSheetManager asManager = new MTOAnswerSheetManager(asinterface);
        // A level duration of 0 counts as unset and becomes 5 * 3600 = 18000, five hours by the
        // existing comment's reading.
        asManager.option().setLimitedDuration(level.levelDuration());
        if (asManager.option().limitedDuration() == 0) {
            // no level duration: default to 5 hours
            asManager.option().setLimitedDuration(5 * 3600);
        }
        // Only practice levels get a per-question limit, which defaults to 3600 when the level
        // gives 0. They also get a wrong-answer limit one above the rule's maximum, so a rule of 2
        // wrongs becomes a limit of 3.
        if (level.answerMode() == 1) {
            asManager.option().setQuestionLimitedDuration(level.questionDuration());
            if (asManager.option().questionLimitedDuration() == 0) {
                asManager.option().setQuestionLimitedDuration(3600);
            }

            asManager.option().setPracticeMode(1);
            asManager.option().setPracticeLimitedWrongs(level.getRuleMaxWrongs() + 1);
        }
        // Hints are turned off for both tests and practice.
        asManager.option().setCanGiveHint(false);

        asManager.setWeakReference(true);
        Intent go_answer_intent = new Intent();
        go_answer_intent.setClass(this, MTOLEAnswerQuestionActivity.class);
        go_answer_intent.putExtra("ARG_ASMANAGER", asManager);
        go_answer_intent.putExtra("ARG_ASMANAGER_IS_WEAK_REFERENCE", false);
        // The result comes back to onActivityResult under REQUEST_ANSWER_QUESTION.
        startActivityForResult(go_answer_intent, REQUEST_ANSWER_QUESTION);
    }

    @Override
    public void onBackPressed() {
        exitActivity();
    }

    /**
     * Both the navigation back button and the system back key end up here, so the screen closes
     * the same way either way.
     */
    private void exitActivity() {
        finish();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    // IView interface
    @Override
    public void show() {
        // Locale.US keeps the counts in ASCII digits whatever the device locale.
        mTVCorrects.setText(String.format(Locale.US, "%d", getViewModel().corrects()));
        mTVWrongs.setText(String.format(Locale.US, "%d", getViewModel().wrongs()));
        mTVUnanswers.setText(String.format(Locale.US, "%d", getViewModel().unanswers()));
        mTVHandedIn.setText(MTODataConverter.localizedDateTimeShortFrom(getViewModel().handedIn()));

        // get thumbnail
        String accountThumbail = getViewModel().accountThumbnail();
        // A null path keeps the default avatar. Any other value is treated as a local file path,
        // with the default set just before it.
        if (accountThumbail == null) {
            mIVThumbnail.setImageResource(R.mipmap.icn_share_avatar_default);
        } else {
            mIVThumbnail.setImageResource(R.mipmap.icn_share_avatar_default);
            mIVThumbnail.setImageURI(Uri.fromFile(new File(accountThumbail)));
        }

        mTVUsername.setText(getViewModel().accountName());
        mTVExamTitle.setText(getViewModel().examTitle());
        mTVLevelTitle.setText(getViewModel().levelTitle());

        // This reads getLevelAnswer() without a null check, so the view model must already hold
        // the level answer when show() runs.
        if (getViewModel().getLevelAnswer().success()) {
            mTVSuccess.setText(getString(R.string.take_exam_level_success));
            mTVSuccess.setTextColor(getAttrColor(R.attr.green_light));
        } else {
            mTVSuccess.setText(getString(R.string.take_exam_level_fail));
            mTVSuccess.setTextColor(getAttrColor(R.attr.light_red));
        }

        // The take-again row is always shown. The duration row is always hidden, though its text
        // is still kept up to date.
        mLayoutTakeAgain.setVisibility(View.VISIBLE);
        mLayoutDuration.setVisibility(View.GONE);
        mTVDuration.setText(getViewModel().duration());
    }

    @Override
    public Class<LEPassedLevelDetailVM> getViewModelClass() {
        return LEPassedLevelDetailVM.class;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only RESULT_OK replies are handled. The presence of the "Action_Take_Again" key starts a
        // new attempt straight away, and its value is never read.
        if (requestCode == REQUEST_ANSWER_QUESTION && resultCode == RESULT_OK) {
            if (data.getExtras().containsKey("Action_Take_Again")) {
                this.takeExam();
            }
        }
    }

}
