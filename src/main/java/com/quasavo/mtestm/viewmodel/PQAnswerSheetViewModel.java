/*
 * Backs an answer sheet view: it takes an answer mode, an exam answer id and a starting position
 * from arguments or saved state, and loads the matching exam answer from the exam manager. Binding
 * a view runs reloadData on a background thread, which sizes per-question progress and correctness
 * arrays to the manager's question count and resets the answered, corrected and unsupported
 * counters. showView then hands those counts to the view's title. The getters return 0 or false
 * until that first reload has set the arrays.
 */
package com.quasavo.mtestm.viewmodel;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.MTestMApplication;
import com.quasavo.mtestm.common.MTOExamAnswer;
import com.quasavo.mtestm.common.MTOExamManager;
import com.quasavo.mtestm.viewinterface.IPQAnswerSheetView;

import eu.inloop.viewmodel.AbstractViewModel;

public class PQAnswerSheetViewModel extends AbstractViewModel<IPQAnswerSheetView> {

    public static final String ARG_ANSWER_MODE_TYPE = "ARG_ANSWER_MODE_TYPE";
    public static final String ARG_EXAM_ANSWER_ID  = "ARG_EXAM_ANSWER_ID";
    public static final String ARG_FIRST_POSITION  = "ARG_FIRST_POSITION";
    public static final String ARG_QUESTION_NOES = "ARG_QUESTION_NOES";

    MTOExamAnswer mExamAnswer;
    int mAnswerModeType;
    String mExamAnswerId;
    int mFirstPosition;

    /**
     * Counters passed to the view's title; answered and unsupported are both subtracted from the
     * question count to give the unanswered figure.
     */
    int mAnswerUnsupported;
    int mAnswered;
    int mAnswerCorreted;

    /**
     * Per-question arrays indexed by position in the subexam; both stay null until the first
     * reload finishes its background step, and the getters below treat null as empty.
     */
    float[] mProgresses;
    boolean[] mCorrected;

    boolean mExistingUnanswered;

    @Override
    public void onCreate(Bundle arguments, Bundle savedInstanceState) {
        super.onCreate(arguments, savedInstanceState);

        // Set first so that a missing arguments bundle leaves the sheet starting at position 0.
        mFirstPosition = 0;
        if (arguments != null) {
            mAnswerModeType = arguments.getInt(ARG_ANSWER_MODE_TYPE);
            mExamAnswerId = arguments.getString(ARG_EXAM_ANSWER_ID);
            mFirstPosition = arguments.getInt(ARG_FIRST_POSITION);
        }

        // Saved state wins over arguments for mode and id; the first position is not saved, so it
        // comes only from the arguments.
        if (savedInstanceState != null) {
            mAnswerModeType = savedInstanceState.getInt("answer_mode_type");
            mExamAnswerId = savedInstanceState.getString("answer_answer_id");
        }

        MTOExamManager mgr = Globals.examManager();
        // Without an id the exam answer stays null.
        if (mExamAnswerId != null) {
            mExamAnswer = mgr.localGetExamAnswer(mExamAnswerId);
        }
    }

    public String examAnswerId() {
        return mExamAnswerId;
    }

    public int getFirstPosition() {
        return mFirstPosition;
    }

    public int getAnswerModeType() {
        return mAnswerModeType;
    }

    void reloadData() {
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... voids) {
                mAnswerUnsupported = 0;
                mAnswered = 0;
                mAnswerCorreted = 0;

                // Both arrays are sized to the question count the manager reports, with every
                // entry zero or false, while the three counters stay 0.
                int mQuestionsCount = Globals.examManager().pqManagerQuestionsCount();
                mProgresses = new float[mQuestionsCount];
                mCorrected = new boolean[mQuestionsCount];
                for (int ii = 0; ii < mQuestionsCount; ++ii) {
                    mCorrected[ii] = false;
                    mProgresses[ii] = 0;
                }

                mExistingUnanswered = true;
                // questionsCount() reads the array just assigned. With all counters 0 this is
                // count - 0 - 0, so the flag turns false only when there are no questions; for 5
                // questions it stays true.
                if (questionsCount() - mAnswered - mAnswerUnsupported == 0) {
                    mExistingUnanswered = false;
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // Runs on the main thread after the background step has set the arrays, so
                // showView can read mProgresses.length.
                showView();
            }
        };
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public int questionsCount() {
        if (mProgresses == null)
            return 0;

        return mProgresses.length;
    }

    public float getProgress(int positionInSubexam) {
        if (mProgresses == null)
            return 0;

        // Out-of-range positions give 0 instead of throwing: with 3 questions, position 3 or -1
        // returns 0.
        if (positionInSubexam >= 0 && positionInSubexam < mProgresses.length)
            return mProgresses[positionInSubexam];
        return 0;
    }

    public boolean answerIsCorrect(int positionInSubexam) {
        if (mCorrected == null)
            return false;

        if (positionInSubexam >= 0 && positionInSubexam < mCorrected.length)
            return mCorrected[positionInSubexam];
        return false;
    }

    @Override
    public void onBindView(IPQAnswerSheetView view) {
        super.onBindView(view);

        Log.d("TAG", "onBindView");
        // Each bind starts a fresh reload, so the title is redrawn whenever a view attaches.
        reloadData();

        Log.d("TAG", "onBindView End");
    }

    void showView() {
        // The view may have detached while the task ran; then nothing is drawn.
        if (getView() == null)
            return;

        Context context = MTestMApplication.sContext;
        // The third value is the unanswered count: for 10 questions, 4 answered and 1 unsupported,
        // it shows 5.
        getView().showTitle(mAnswered, mAnswerCorreted, mProgresses.length - mAnswered - mAnswerUnsupported);
    }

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
