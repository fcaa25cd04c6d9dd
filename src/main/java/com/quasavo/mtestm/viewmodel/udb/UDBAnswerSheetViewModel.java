/*
 * Drives the answer sheet during a run over the user's question list and turns the run in.
 * onCreate takes the mode, exam-answer id and first position from the arguments or saved state and
 * uses the shared Globals.udbNoes as the question list. Each bind runs reloadData on the serial
 * executor, which fills per-question progress and correctness arrays and the answered, correct and
 * ungraded counts; showView then passes those tallies to the view's title. turnIn copies the
 * counts, the elapsed time and a percentage score into the exam answer and saves it on a worker
 * thread, so it depends on a completed reload, before which every count is zero.
 */
package com.quasavo.mtestm.viewmodel.udb;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.MTestMApplication;
import com.quasavo.mtestm.common.MTOExamAnswer;
import com.quasavo.mtestm.common.MTOExamManager;
import com.quasavo.mtestm.common.MTOQuestion;
import com.quasavo.mtestm.common.MTOQuestionAnswer;
import com.quasavo.mtestm.model.UDBQuestionNo;
import com.quasavo.mtestm.viewinterface.udb.IUDBAnswerSheetView;
import com.quasavo.mtestm.viewmodel.TakeQuestionViewModel;

import eu.inloop.viewmodel.AbstractViewModel;

import java.util.ArrayList;
import java.util.Date;

public class UDBAnswerSheetViewModel extends  AbstractViewModel<IUDBAnswerSheetView> {

    public static final String ARG_EXAM_ANSWER_ID = "ARG_EXAM_ANSWER_ID";
    public static final String ARG_ANSWER_MODE_TYPE = "ARG_ANSWER_MODE_TYPE";
    public static final String ARG_QUESTION_NOES = "ARG_QUESTION_NOES";
    public static final String ARG_FIRST_POSITION = "ARG_FIRST_POSITION";

    String mExamAnswerId;
    MTOExamAnswer mExamAnswer;
    ArrayList<UDBQuestionNo> mQuestionNoes;
    float[] mProgresses;
    boolean[] mCorrected;
    int mAnswerModeType;
    int mFirstPosition;

    /**
     * Tallies written by reloadData and read by showView and turnIn; the unanswered count is
     * always derived as questionsCount minus answered minus unsupported.
     */
    int mAnswerUnsupported;
    int mAnswered;
    int mAnswerCorreted;
    boolean mExistingUnanswered;

    @Override
    public void onCreate(Bundle arguments, Bundle savedInstanceState) {
        super.onCreate(arguments, savedInstanceState);

        mQuestionNoes = null;
        mFirstPosition = 0;
        if (arguments != null) {
            mAnswerModeType = arguments.getInt(ARG_ANSWER_MODE_TYPE);
            mExamAnswerId = arguments.getString(ARG_EXAM_ANSWER_ID);
            mQuestionNoes = Globals.udbNoes;
            mFirstPosition = arguments.getInt(ARG_FIRST_POSITION);
        }

        // Saved state overrides both the mode and the id; after a turn-in, the saved id is the one
        // read back from the saved answer.
        if (savedInstanceState != null) {
            mAnswerModeType = savedInstanceState.getInt("answer_mode_type");
            mExamAnswerId = savedInstanceState.getString("answer_answer_id");
        }
        MTOExamManager em = Globals.examManager();
        // With no id, mExamAnswer stays null and turnIn repeats the lookup.
        if (mExamAnswerId != null) {
            mExamAnswer = em.localGetExamAnswer(mExamAnswerId);
        }
    }

    public String examAnswerId() {
        return mExamAnswerId;
    }

    public int getFirstPosition() {
        return  mFirstPosition;
    }

    public int getAnswerModeType() {
        return mAnswerModeType;
    }

    /**
     * Questions are exposed only in the batch practicing and batch testing modes, where the list
     * must be non-null; positions past the end return null.
     */
    public UDBQuestionNo getQuestionNo(int position) {
        if (mAnswerModeType != TakeQuestionViewModel.MTOQuestionAnswerModeType_Batch_Practicing
                && mAnswerModeType != TakeQuestionViewModel.MTOQuestionAnswerModeType_Batch_Testing)
            return null;

        if (position >= mQuestionNoes.size())
            return null;

        return mQuestionNoes.get(position);
    }

    void reloadData() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                mAnswerUnsupported = 0;
                mAnswered = 0;
                mAnswerCorreted = 0;
                if (mQuestionNoes == null || mQuestionNoes.size() == 0) {
                    return null;
                }
                // Both arrays are replaced on each run, and questionsCount reads mProgresses, so
                // the count stays 0 until a run sees a non-empty list.
                mProgresses = new float[mQuestionNoes.size()];
                mCorrected = new boolean[mQuestionNoes.size()];
                for (int i = 0; i < mQuestionNoes.size(); i++) {
                    float progress = 0;
                    mCorrected[i] = false;
                    // In viewing mode nothing is looked up, so every entry keeps progress 0 and is
                    // not corrected, and all counts stay 0.
                    if (mAnswerModeType != TakeQuestionViewModel.MTOQuestionAnswerModeType_Viewing) {
                        MTOQuestion question = Globals.examManager().udbLocalGetQuestion(mQuestionNoes.get(i).questionId(), mQuestionNoes.get(i).questionNo(), i);
                        MTOQuestionAnswer questionAnswer = Globals.examManager().localGetExamQuestionAnswer(mExamAnswerId, i);
                        // question types 0 and 7 are not graded
                        if (question.type() == MTOQuestion.MTQuestionType_ShortAnswer || question.type() == MTOQuestion.MTQuestionType_Essay) {
                            // Progress -1 flags an ungraded question to the view; such a question
                            // counts neither as answered nor as unanswered.
                            progress = -1;
                            mAnswerUnsupported++;
                        } else {
                            if (questionAnswer != null && questionAnswer.isAnswered()) {
                                if (questionAnswer.isCorrect()) {
                                    mCorrected[i] = true;
                                    mAnswerCorreted++;
                                }
                                mAnswered++;
                            }

                            // Progress is read even when the answer is not marked answered, so
                            // partial progress still appears.
                            if (questionAnswer != null) {
                                progress = questionAnswer.answerProgress();
                            }
                        }
                    }
                    mProgresses[i] = progress;
                }
                // For example, 10 questions with 7 answered and 2 ungraded leave 1 unanswered, so
                // the flag stays true; an early return for an empty list leaves the flag
                // unchanged.
                mExistingUnanswered = true;
                if (questionsCount() - mAnswered - mAnswerUnsupported == 0) {
                    mExistingUnanswered = false;
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                showView();
            }
        }.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    public void turnIn() {
        if (mExamAnswer == null) {
            mExamAnswer = Globals.examManager().localGetExamAnswer(mExamAnswerId);
        }

        mExamAnswer.setHandedIn(true);
        mExamAnswer.setEnded(new Date());
        mExamAnswer.setHandedIn(true);
        mExamAnswer.setEnded(new Date());
        // Wrong answers are answered minus correct, so 7 answered with 5 correct gives 2 wrong;
        // the unanswered count leaves out ungraded questions.
        mExamAnswer.setCorrects(mAnswerCorreted);
        mExamAnswer.setWrongs(mAnswered - mAnswerCorreted);
        mExamAnswer.setUnanswers(questionsCount() - mAnswered - mAnswerUnsupported);
        // Elapsed time since started(), in milliseconds, is cut down to whole seconds and then
        // cast to int.
        long duration = new Date().getTime() - mExamAnswer.started().getTime();
        duration /= 1000;

        mExamAnswer.setDuration((int)duration);
        if (questionsCount() == 0) {
            mExamAnswer.setScore(0);
        } else {
            // The percentage is taken over all questions, ungraded ones included, so 5 correct of
            // 10 gives 50.0; it is computed as a double and then narrowed to float.
            mExamAnswer.setScore((float) (mAnswerCorreted * 100.0 / questionsCount()));
        }

        if (getView() != null) {
            getView().startIndicatorWithMessage();
        }
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                MTOExamManager em = Globals.examManager();
                em.udbLocalSaveAnswer(mExamAnswer, mQuestionNoes);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // The id is read again after saving and then kept through onSaveInstanceState for
                // re-creation.
                mExamAnswerId = mExamAnswer.Id();

                if (getView() != null) {
                    getView().stopIndicator();
                    getView().turnInFinished();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public int questionsCount() {
        if (mProgresses == null) {
            return 0;
        }
        return mProgresses.length;
    }

    public float getProgress(int position) {
        if (mProgresses == null) {
            return 0;
        }
        if (position < 0 || position >= mProgresses.length) {
            return 0;
        }
        return mProgresses[position];
    }

    public boolean answerIsCorrect(int position) {
        if (mCorrected == null)
            return false;
        if (position < 0 || position >= mCorrected.length)
            return false;
        return mCorrected[position];
    }

    @Override
    public void onBindView(IUDBAnswerSheetView view) {
        super.onBindView(view);
        Log.d("TAG", "onBindView");
        reloadData();
        Log.d("TAG", "onBindView End");
    }

    /**
     * The title gets the answered, correct and unanswered counts, with ungraded questions left out
     * of the unanswered figure.
     */
    void showView() {
        if (getView() == null) {
            return;
        }

        Context context = MTestMApplication.sContext;
        getView().showTitle(mAnswered, mAnswerCorreted, questionsCount() - mAnswered - mAnswerUnsupported);
    }

    /**
     * False until a reload runs, then true whenever at least one graded question is still
     * unanswered.
     */
    public boolean existingUnanswered() {
        return mExistingUnanswered;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt("answer_mode_type", mAnswerModeType);
        outState.putString("answer_answer_id", mExamAnswerId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
