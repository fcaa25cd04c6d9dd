/*
 * Backs the answer sheet shown while taking an exam. onCreate reads the exam id, answer id and
 * mode from the arguments or saved state, takes the question list from Globals.noes, and loads the
 * exam and, when an id exists, its answer. Each view bind runs reloadData on a background thread;
 * it counts answered, correct and unsupported questions, records per-question progress and
 * correctness, and then pushes the counts to the view title. turnIn uses those counters to fill in
 * the exam answer, saves it in the background, and then tells the view it is finished, so it
 * depends on a completed reload.
 */
package com.quasavo.mtestm.viewmodel;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.MTestMApplication;
import com.quasavo.mtestm.common.MTOExam;
import com.quasavo.mtestm.common.MTOExamAnswer;
import com.quasavo.mtestm.common.MTOExamManager;
import com.quasavo.mtestm.common.MTOPrefs;
import com.quasavo.mtestm.common.MTOQuestion;
import com.quasavo.mtestm.common.MTOQuestionAnswer;
import com.quasavo.mtestm.model.ExamQuestionNo;
import com.quasavo.mtestm.viewinterface.IMEAnswerSheetView;

import eu.inloop.viewmodel.AbstractViewModel;

import java.util.ArrayList;
import java.util.Date;

public class MEAnswerSheetViewModel extends AbstractViewModel<IMEAnswerSheetView> {

    MTOExam mExam;
    String mExamId;
    String mExamAnswerId;
    int mAnswerModeType;

    MTOExamAnswer mExamAnswer;

    /**
     * Answered and correct counts cover scorable types only; unsupported counts the questions of
     * the two excluded types.
     */
    int mAnswered;
    int mAnswerCorreted;
    int mAnswerUnsupported;

    /**
     * Per position, the answer's progress value, or -1 for unsupported types.
     */
    float[] mProgresses;
    boolean[] mCorrected;
    /**
     * True while any scorable question remains unanswered.
     */
    boolean mExistingUnanswered;

    int mFirstPosition;
    ArrayList<ExamQuestionNo> mQuestionNoes;

    public static final String ARG_ANSWER_MODE_TYPE = "ARG_ANSWER_MODE_TYPE";
    public static final String ARG_EXAM_ID = "ARG_EXAM_ID";
    public static final String ARG_EXAM_ANSWER_ID = "ARG_EXAM_ANSWER_ID";
    public static final String ARG_QUESTION_NOES = "ARG_QUESTION_NOES";
    public static final String ARG_FIRST_POSITION = "ARG_FIRST_POSITION";

    @Override
    public void onCreate(Bundle arguments, Bundle savedInstanceState) {
        super.onCreate(arguments, savedInstanceState);
        mQuestionNoes = null;
        mFirstPosition = 0;

        if (arguments != null) {
            mExamId = arguments.getString(ARG_EXAM_ID);
            mAnswerModeType = arguments.getInt(ARG_ANSWER_MODE_TYPE);
            mExamAnswerId = arguments.getString(ARG_EXAM_ANSWER_ID);
            mQuestionNoes = Globals.noes;
            mFirstPosition = arguments.getInt(ARG_FIRST_POSITION);
        }

        if (savedInstanceState != null) {
            // Saved state overrides the arguments, keeping the answer id that turnIn assigns
            // across recreation.
            mAnswerModeType = savedInstanceState.getInt("answer_mode_type");
            mExamId = savedInstanceState.getString("exam_id");
            mExamAnswerId = savedInstanceState.getString("answer_answer_id");
        }

        MTOExamManager examMan = Globals.examManager();
        mExam = examMan.localGetExam(mExamId);

        // The answer may not exist yet; turnIn loads it lazily.
        if (mExamAnswerId != null) {
            mExamAnswer = examMan.localGetExamAnswer(mExamAnswerId);
        }
    }

    public String examAnswerId() {
        return mExamAnswerId;
    }
    public int getFirstPosition() {
        return mFirstPosition;
    }

    public int getAnswerModeType() {return mAnswerModeType;}

    public ExamQuestionNo getQuestionNo(int index) {
        // Returns null outside the batch practicing and testing modes and for positions past the
        // end of the list.
        if (mAnswerModeType != TakeQuestionViewModel.MTOQuestionAnswerModeType_Batch_Practicing
                && mAnswerModeType != TakeQuestionViewModel.MTOQuestionAnswerModeType_Batch_Testing) return null;
        if (index >= mQuestionNoes.size()) return null;
        return mQuestionNoes.get(index);
    }

    void reloadData() {
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                mAnswerUnsupported = 0;
                mAnswered = 0;
                mAnswerCorreted = 0;

                // On an empty list, the arrays from an earlier load remain as they were.
                if (mQuestionNoes == null || mQuestionNoes.size() == 0) return null;

                mProgresses = new float[mQuestionNoes.size()];
                mCorrected = new boolean[mQuestionNoes.size()];
                for (int i = 0; i < mQuestionNoes.size(); i++) {
                    MTOQuestion question = Globals.examManager().localGetExamQuestion(mQuestionNoes.get(i).examId(), mQuestionNoes.get(i).questionNo());
                    mCorrected[i] = false;
                    MTOQuestionAnswer answer = Globals.examManager().localGetExamQuestionAnswer(mExamAnswerId, i);
                    int progress = 0;
                    // question types 0 and 7 cannot be answered
                    if (question.type() != MTOQuestion.MTQuestionType_ShortAnswer && question.type() != MTOQuestion.MTQuestionType_Essay) {
                        if ((answer != null) && (answer.isAnswered())) {
                            if (answer.isCorrect()) {
                                mCorrected[i] = true;
                                ++mAnswerCorreted;
                            }
                            ++mAnswered;
                        }
                        // Progress is read even when the answer is not complete, so partial
                        // progress is shown.
                        if (answer != null) progress = answer.answerProgress();
                    } else {
                        // -1 marks types the sheet does not grade, keeping them distinct from zero
                        // progress.
                        progress = -1;
                        ++mAnswerUnsupported;
                    }
                    mProgresses[i] = progress;
                }
                mExistingUnanswered = true;
                // questionsCount() is mProgresses.length, which was just assigned; for example, 10
                // questions with 6 answered and 2 unsupported leave 2 missed, so the flag stays
                // true.
                int missed = questionsCount() - mAnswered - mAnswerUnsupported;
                if (missed == 0) mExistingUnanswered = false;
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                showView();
            }
        };

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    public void turnIn() {
        // Fetched here when onCreate had no answer id.
        if (mExamAnswer == null) {
            mExamAnswer = Globals.examManager().localGetExamAnswer(mExamAnswerId);
        }
        mExamAnswer.setHandedIn(true);
        mExamAnswer.setEnded(new Date());
        mExamAnswer.setCorrects(mAnswerCorreted);
        // For example, 6 answered with 4 correct records 2 wrongs.
        mExamAnswer.setWrongs(mAnswered - mAnswerCorreted);
        mExamAnswer.setUnanswers(questionsCount() - mAnswered - mAnswerUnsupported);
        // Elapsed seconds since the answer started, capped at mExam.duration(); for example,
        // starting 1500 seconds ago against a duration of 1200 records 1200.
        long duration = (new Date().getTime() - mExamAnswer.started().getTime()) / 1000; //second
        if (duration > mExam.duration()) duration = mExam.duration();
        mExamAnswer.setDuration((int) duration);
        if (questionsCount() == 0) {
            // This guard avoids dividing by zero when no reload has filled mProgresses.
            mExamAnswer.setScore(0);
        } else {
            // Percentage of all questions, with unsupported ones counted in the denominator; for
            // example, 4 correct out of 10 gives 40.0.
            mExamAnswer.setScore((float) (mAnswerCorreted * 100.0 / questionsCount()));
        }

        if(getView() != null) {
            // The indicator is shown before the background save and stopped in onPostExecute.
            getView().startIndicatorWithMessage();
        }

        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                // The save runs off the main thread and passes along the preference value from
                // MTOPrefs.
                Globals.examManager().localSaveExamAnswer(mExamAnswer, MTOPrefs.getARWContCorrectTimes());
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // The id is read after saving, so a newly stored answer's id is kept and then
                // written out by onSaveInstanceState.
                mExamAnswerId = mExamAnswer.Id();
                if(getView() != null) {
                    getView().stopIndicator();

                    getView().turnInFinished();
                }

            }
        };

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    public int questionsCount() {
        // The count comes from the arrays built by reloadData, so it is 0 until the first reload
        // completes, even when mQuestionNoes is not empty.
        if (mProgresses == null) return 0;
        return mProgresses.length;
    }

    public float getProgress(int index) {
        if (mProgresses == null) return 0.0f;

        if (index < 0 || index >= mProgresses.length) return 0.0f;

        return mProgresses[index];
    }

    public boolean answerIsCorrect(int index) {
        if (mCorrected == null) return false;

        if (index < 0 || index >= mCorrected.length) return false;

        return mCorrected[index];
    }

    @Override
    public void onBindView(IMEAnswerSheetView view) {
        super.onBindView(view);
        Log.d("TAG", "onBindView");
        // Each bind recomputes, and unlike the report view model there is no guard against
        // overlapping reloads.
        reloadData();
        Log.d("TAG", "onBindView End");
    }

    void showView() {
        if(getView() == null) {
            return;
        }
        Context context =  MTestMApplication.sContext;

        // The third value is the unanswered count, computed with the same formula turnIn uses.
        getView().showTitle(mAnswered, mAnswerCorreted, questionsCount() - mAnswered - mAnswerUnsupported);
    }

    public boolean existingUnanswered() {
        return mExistingUnanswered;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("answer_mode_type", mAnswerModeType);
        outState.putString("exam_id", mExamId);
        // These keys must match the ones read back in onCreate.
        outState.putString("answer_answer_id",mExamAnswerId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
