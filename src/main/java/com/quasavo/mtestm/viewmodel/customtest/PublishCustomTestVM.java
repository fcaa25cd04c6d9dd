/*
 * Prepares and publishes a custom test built from question containers whose ids arrive in the
 * arguments. onCreate loads the containers, takes the title and description from the first
 * container's source, and sums question counts and scores over all containers to set a default
 * pass score. The bound view reads and edits these settings through the getter and setter pairs,
 * then calls saveCustomTest, which validates them and runs the generation on a pool thread. Back
 * on the main thread the busy flag is cleared, the view shows success or the error, and listeners
 * receive the new exam id.
 */
package com.quasavo.mtestm.viewmodel.customtest;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.MTestMApplication;
import com.quasavo.mtestm.MainListener;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.common.MTOCustomTest;
import com.quasavo.mtestm.common.MTOError;
import com.quasavo.mtestm.common.MTOExam;
import com.quasavo.mtestm.common.MTOExamGeneralQuestionContainer;
import com.quasavo.mtestm.common.MTOString;
import com.quasavo.mtestm.viewinterface.customtest.IPublishCustomTestView;

import eu.inloop.viewmodel.AbstractViewModel;

public class PublishCustomTestVM extends AbstractViewModel<IPublishCustomTestView> {
    /**
     * Argument key for a long array of container ids; a missing or empty array makes onCreate
     * close the view and return early, leaving mContainers null.
     */
    public static final String ARG_CONTAINERS = "ARG_CONTAINERS";

    /**
     * Containers in argument order; index 0 decides the source (fromUDB) and the default title for
     * the whole test.
     */
    MTOExamGeneralQuestionContainer[] mContainers;

    String mTitle;
    String mDesc;
    int mDuration;
    int mTotalQuestionsCount;
    float mTotalScore;
    boolean mRandomQuestions;
    boolean mGenerateVolumnB;
    int mPassScore;
    int mAnswerMode;
    String mExamId;

    /**
     * Set while a save runs in the background, so repeated save requests start only one
     * generation; cleared in onPostExecute.
     */
    boolean mUpdating;

    @Override
    public void onCreate(Bundle arguments, Bundle savedInstanceState) {
        super.onCreate(arguments, savedInstanceState);

        Context c = MTestMApplication.sContext;
        long[] containerIds = arguments.getLongArray(ARG_CONTAINERS);

        mUpdating = false;
        mGenerateVolumnB = false;
        mRandomQuestions = false;
        mAnswerMode = MTOCustomTest.MTCustomTestAnswerMode_Test;

        if (savedInstanceState != null) {
            mTitle = savedInstanceState.getString("title");
            mDuration = savedInstanceState.getInt("duration");
            mRandomQuestions = savedInstanceState.getBoolean("random_questions");
            mDesc = savedInstanceState.getString("desc");
            mGenerateVolumnB = savedInstanceState.getBoolean("generate_volumnb");
            mPassScore = savedInstanceState.getInt("pass_score");
        }

        if (containerIds == null || containerIds.length == 0) {
            if (getView() != null) {
                getView().finish();
            }
            return;
        }

        mContainers = new MTOExamGeneralQuestionContainer[containerIds.length];
        for (int i = 0; i < containerIds.length; i++) {
            mContainers[i] = new MTOExamGeneralQuestionContainer(containerIds[i]);
            mContainers[i].setWeakReference(true);
        }
        if (containerIds.length == 0) {
            if (getView() != null) {
                getView().finish();
            }
            return;
        }

        // UDB containers have no source exam, so the title falls back to the localized untitled
        // string and the description to empty; otherwise both come from the first container's
        // exam, and if that exam is missing the view is closed.
        if (mContainers[0].fromUDB()) {
            mTitle = MTestMApplication.sContext.getString(R.string.untitled);
            mDesc = "";
        }
        else {
            MTOExam exam = Globals.examManager().localGetExam(mContainers[0].examId());
            if (exam == null) {
                if (getView() != null) {
                    getView().finish();
                }
                return;
            }
            mTitle = exam.title();
            mDesc = exam.desc();
        }
        // Duration defaults to 60; saveCustomTest accepts 1 to 180 and passes the value multiplied
        // by 60.
        mDuration = 60;
        // Totals add up the randomly chosen questions of every container, e.g. containers with 20
        // questions worth 40 and 10 questions worth 10 give 30 questions and 50 points.
        mTotalScore = mContainers[0].randomChosenQuestionsTotalScore();
        mTotalQuestionsCount = mContainers[0].randomChosenQuestionsCount();
        for (int i = 1; i < mContainers.length; ++i) {
            mTotalScore += mContainers[i].randomChosenQuestionsTotalScore();
            mTotalQuestionsCount += mContainers[i].randomChosenQuestionsCount();
        }
        // The default pass mark is 60 percent truncated to an int, e.g. a total of 50 gives 30 and
        // a total of 7.5 gives 4 (4.5 truncated).
        mPassScore = (int) (mTotalScore * 0.6);
    }

    @Override
    public void onBindView(IPublishCustomTestView view) {
        super.onBindView(view);
        showView();
    }

    public void reloadData() {
        showView();
    }

    void showView() {
        if (getView() == null) return;
        getView().showView();
    }

    public String examTitle() {
        return mTitle;
    }

    public void setExamTitle(String title) {
        mTitle = title;
    }

    public int totalQuestionsCount() {
        return mTotalQuestionsCount;
    }

    public float totalScore() {
        return mTotalScore;
    }

    public int duration() {
        return mDuration;
    }

    public void setDuration(int duration) {
        mDuration = duration;
    }

    public boolean randomQuestions() {
        return mRandomQuestions;
    }

    public void setRandomQuestions(boolean random) {
        mRandomQuestions = random;
    }

    public String examDesc() {
        return mDesc;
    }

    public void setExamDesc(String desc) {
        mDesc = desc;
    }

    public boolean generateVolumnB() {
        return mGenerateVolumnB;
    }

    public void setGenerateVolumnB(boolean gen) {
        mGenerateVolumnB = gen;
    }

    public int passScore() {
        return mPassScore;
    }

    public void setPassScore(int score) {
        mPassScore = score;
    }

    public int answerMode() {
        return  mAnswerMode;
    }

    public void setAnswerMode(int mode) {
        mAnswerMode = mode;
    }

    /**
     * Validates in order title, pass score, duration lower bound, then upper bound, shows the
     * first failing message and stops; the save starts only when all four pass.
     */
    public void saveCustomTest() {
        if (TextUtils.isEmpty(mTitle)) {
            if (getView() != null) {
                getView().alertMessage(MTestMApplication.sContext.getString(R.string.title_cannot_be_empty));
            }
            return;
        }

        // Because mPassScore is an int, the 0.5 bound rejects zero and negatives; the score must
        // also not exceed the total, so with a total of 50 the accepted range is 1 to 50.
        if (mPassScore <= 0.5 || mPassScore > mTotalScore) {
            if (getView() != null) {
                getView().alertMessage(MTestMApplication.sContext.getString(R.string.invalid_passing_grade));
            }
            return;
        }

        if (mDuration < 1) {
            if (getView() != null) {
                getView().alertMessage(MTestMApplication.sContext.getString(R.string.invalid_duration));
            }
            return;
        }

        if (mDuration > 180) {
            if (getView() != null) {
                getView().alertMessage(MTestMApplication.sContext.getString(R.string.custom_test_duration_limit_tip));
            }
            return;
        }

        // Returns silently when a save is already running; the flag is set before the indicator
        // appears and before the task starts.
        if (mUpdating) return;
        mUpdating = true;
        if (getView() != null) {
            getView().startIndicatorWithMessage();
        }

        // Results stay in the task's own fields: ret holds the manager's return code, error holds
        // its error on failure, and the two MTOString holders receive the generated exam ids for
        // volume A and volume B.
        new AsyncTask<Void, Void, Void>() {
            int ret;
            MTOError error = null;
            MTOString newExamIdA = new MTOString();
            MTOString newExamIdB = new MTOString();

            @Override
            protected Void doInBackground(Void... params) {
                Context c = MTestMApplication.sContext;
                // UDB tests pass only the first container to the manager, while exam-based tests
                // pass the whole array; each branch uses the A/B variant when a second volume is
                // requested.
                if (mContainers[0].fromUDB()) {
                    if (mGenerateVolumnB) {
                        // Each volume title formats the user's title into a localized template;
                        // the single-volume calls use the title unchanged.
                        String titleA = String.format(MTestMApplication.sContext.getString(R.string.title_volumn_a), mTitle);
                        String titleB = String.format(MTestMApplication.sContext.getString(R.string.title_volumn_b), mTitle);

                        ret = Globals.examManager().localGenCustomTestABFromUDB(mContainers[0], titleA, titleB, mDesc, mDuration*60, mPassScore, mRandomQuestions, mAnswerMode, newExamIdA, newExamIdB);
                    }
                    else {
                        ret = Globals.examManager().localGenCustomTestFromUDB(mContainers[0],
                                mTitle, mDesc,
                                mDuration*60,
                                mPassScore,
                                mRandomQuestions, mAnswerMode, newExamIdA);
                    }
                }
                else {
                    if (mGenerateVolumnB) {
                        String titleA = String.format(MTestMApplication.sContext.getString(R.string.title_volumn_a), mTitle);
                        String titleB = String.format(MTestMApplication.sContext.getString(R.string.title_volumn_b), mTitle);

                        ret = Globals.examManager().localGenCustomTestAB(mContainers,
                                titleA, titleB, mDesc,
                                mDuration * 60,
                                mPassScore,
                                mRandomQuestions,
                                mAnswerMode,
                                newExamIdA, newExamIdB);
                    }
                    else {
                        ret = Globals.examManager().localGenCustomTest(mContainers,
                                mTitle, mDesc,
                                mDuration * 60,
                                mPassScore,
                                mRandomQuestions,
                                mAnswerMode,
                                newExamIdA);
                    }
                }

                // A non-zero code means failure; the manager's error is read here, on the
                // background thread, right after the failing call.
                if (ret != 0) {
                    error = Globals.examManager().getError();
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                // Runs on the main thread; clearing the flag first lets the user retry after an
                // error, and the view may be gone by now, hence the null checks.
                mUpdating = false;
                if (getView() != null) {
                    getView().stopIndicator();
                }

                if (ret == 0) {
                    if (getView() != null) {
                        getView().onSaveSuccess(MTestMApplication.sContext.getString(R.string.saved_success));
                    }
                    // Only volume A's id is posted, even when a volume B was also generated.
                    MainListener.getInstance().postCustomTestUpdatedCallback(newExamIdA.value);
                }
                else {
                    if (getView() != null) {
                        getView().alertMessage(error);
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Saves the editable settings under the keys that onCreate reads back, plus the exam id and
     * the busy flag.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        bundle.putString("exam_id", mExamId);
        bundle.putBoolean("updating", mUpdating);
        bundle.putString("title", mTitle);
        bundle.putInt("duration", mDuration);
        bundle.putBoolean("random_questions", mRandomQuestions);
        bundle.putString("desc", mDesc);
        bundle.putBoolean("generate_volumnb", mGenerateVolumnB);
        bundle.putInt("pass_score", mPassScore);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
