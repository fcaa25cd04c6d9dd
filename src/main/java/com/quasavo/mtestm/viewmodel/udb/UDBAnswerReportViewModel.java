/*
 * Builds the read-only result report for a finished run over the user's question list. onCreate
 * reads the exam-answer id, mode and first position from the arguments, takes the question list
 * from the shared Globals.udbNoes and loads the stored exam answer. Each time a view binds,
 * reloadData grades every question against its stored answer on a worker thread, producing a
 * result code and score per position plus totals. It copies these into the fields on the main
 * thread and asks the view to show, so the getters return defaults such as unanswered and zero
 * until the first load completes.
 */
package com.quasavo.mtestm.viewmodel.udb;

import android.os.AsyncTask;
import android.os.Bundle;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.MTestMApplication;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.common.MTODataConverter;
import com.quasavo.mtestm.common.MTOExamAnswer;
import com.quasavo.mtestm.common.MTOQuestion;
import com.quasavo.mtestm.common.MTOQuestionAnswer;
import com.quasavo.mtestm.model.QuestionCategory;
import com.quasavo.mtestm.model.UDBQuestionNo;
import com.quasavo.mtestm.viewinterface.udb.IUDBAnswerReportView;
import com.quasavo.mtestm.viewmodel.TakeQuestionViewModel;

import eu.inloop.viewmodel.AbstractViewModel;

import java.util.ArrayList;
import java.util.Date;

public class UDBAnswerReportViewModel extends  AbstractViewModel<IUDBAnswerReportView> {

    public static final String ARG_EXAM_ANSWER_ID = "ARG_EXAM_ANSWER_ID";
    public static final String ARG_ANSWER_MODE_TYPE = "ARG_ANSWER_MODE_TYPE";
    public static final String ARG_QUESTION_NOES = "ARG_QUESTION_NOES";
    public static final String ARG_FIRST_POSITION = "ARG_FIRST_POSITION";

    /**
     * Per-position codes kept in mResults and returned by getResult; Result_Unsupported marks a
     * question that is not graded and so carries a score of 0 and adds nothing to the totals.
     */
    public static final int Result_Unsupported = -2;
    public static final int Result_Wrong = -1;
    public static final int Result_Unanswered = 0;
    public static final int Result_Correct = 1;

    boolean mLoading = false;
    String mExamAnswerId;
    MTOExamAnswer mExamAnswer;
    ArrayList<UDBQuestionNo> mQuestionNoes;
    ArrayList<QuestionCategory> mSections;
    int[] mResults;
    float[] mScores;
    boolean mHasScore;
    float mFullScore;
    float mMyScore;
    int mAnswerModeType;
    int mFirstPosition;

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

        // Looked up on every create, including re-creation, because the id comes only from the
        // arguments; the mode is the only value restored from saved state.
        mExamAnswer = Globals.examManager().localGetExamAnswer(mExamAnswerId);
        // A saved mode takes precedence over the value in the arguments.
        if (savedInstanceState != null) {
            mAnswerModeType = savedInstanceState.getInt("answer_mode_type");
        }
    }

    public int getFirstPosition() {
        return  mFirstPosition;
    }

    public int getAnswerModeType() {
        return mAnswerModeType;
    }
    public int corrects() {
        return mExamAnswer.corrects();
    }

    public int wrongs() {
        return mExamAnswer.wrongs();
    }

    public int unanswers() {
        return mExamAnswer.unanswers();
    }

    public String examAnswerId() {
        return mExamAnswerId;
    }

    public ArrayList<UDBQuestionNo> questionNoes() {
        return mQuestionNoes;
    }

    public int answerModeType() {
        return mAnswerModeType;
    }

    public String examTitle() {
        return MTestMApplication.sContext.getString(R.string.my_question_db);
    }

    public Date handedIn() {
        return  mExamAnswer.ended();
    }

    public String duration() {
        return  MTODataConverter.localizedDuration(mExamAnswer.duration());
    }

    /**
     * The flag is passed inverted, so the converter knows when per-question scoring was disabled;
     * in that case mMyScore holds the exam answer's stored score rather than a sum of answer
     * scores.
     */
    public String score() {
        return MTODataConverter.localizedScore(mMyScore, !mHasScore);
    }

    public boolean hasScore() {
        return mHasScore;
    }

    public int questionsCount() {
        if (mQuestionNoes == null) {
            return 0;
        }
        return mQuestionNoes.size();
    }

    public int getResult(int position) {
        // Calls made before the first load finishes, or with out-of-range positions, report
        // unanswered instead of throwing.
        if (mResults == null || position < 0 || position >= mResults.length) {
            return Result_Unanswered;
        }
        return mResults[position];
    }

    public float getScore(int position) {
        if (mScores == null || position < 0 || position >= mScores.length) {
            return 0;
        }
        return mScores[position];
    }

    public String fullScore() {
        // The full score is zero before loading, for an empty list, or when any graded question is
        // worth zero; in those cases the maximum is shown as 100%.
        if (mFullScore == 0) {
            return "100%";
        }

        return MTODataConverter.localizedScore(mFullScore, false);
    }

    void reloadData() {
        // Results are computed on a worker thread and copied to the fields on the main thread
        // in onPostExecute.
        new AsyncTask<Void, Void, Void>() {
            // Task-local copies keep the worker from writing the fields the view reads; they are
            // published together in onPostExecute on the main thread.
            int[] results;
            float[] scores;
            float fullScore;
            float myScore;
            boolean hasScore;

            @Override
            protected Void doInBackground(Void... params) {
                mSections = null;
                // For a missing or empty list, results stays null, so onPostExecute keeps the
                // earlier fields but still shows the view.
                if (mQuestionNoes == null || mQuestionNoes.size() == 0) {
                    return null;
                }

                int[] resultsTmp = new int[mQuestionNoes.size()];
                float[] scoresTmp = new float[mQuestionNoes.size()];
                fullScore = 0;
                myScore = 0;
                hasScore = true;
                for (int i = 0; i < mQuestionNoes.size(); i++) {
                    // Question i of the list is paired with answer i of the exam answer purely by
                    // position, so the list order must match the order used when answering.
                    MTOQuestion question = Globals.examManager().udbLocalGetQuestion(mQuestionNoes.get(i).questionId(), mQuestionNoes.get(i).questionNo(), i);
                    MTOQuestionAnswer questionAnswer = Globals.examManager().localGetExamQuestionAnswer(mExamAnswerId, i);
                    int result = Result_Unsupported;
                    float score = 0;
                    // question types 0 and 7 are not graded
                    if (question.type() != MTOQuestion.MTQuestionType_ShortAnswer && question.type() != MTOQuestion.MTQuestionType_Essay) {
                        fullScore += question.getScore();
                        // One zero-score graded question disables per-question scoring for the
                        // whole report. For example, scores 2, 3 and 0 give a full score of 5,
                        // which is then reset to 0 below.
                        if (question.getScore() == 0) {
                            hasScore = false;
                        }
                        // A graded question with no stored answer, or one not marked answered, is
                        // unanswered: it adds nothing to myScore, but its points still count
                        // toward fullScore.
                        if (questionAnswer != null && questionAnswer.isAnswered()) {
                            score = questionAnswer.getScore();
                            myScore += score;
                            if (questionAnswer.isCorrect()) {
                                result = Result_Correct;
                            }else {
                                result = Result_Wrong;
                            }
                        }else {
                            result = Result_Unanswered;
                        }
                    }
                    resultsTmp[i] = result;
                    scoresTmp[i] = score;
                }

                // Summed answer scores are discarded here; for example, answered points of 2 and 3
                // would give myScore 5, but it is replaced with the exam answer's stored score.
                if (!hasScore) {
                    fullScore = 0;
                    myScore = mExamAnswer.score();
                }
                scores = scoresTmp;
                results = resultsTmp;
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // Fields change only after a run that actually graded questions.
                if (results != null) {
                    mResults = results;
                    mScores = scores;
                    mFullScore = fullScore;
                    mMyScore = myScore;
                    mHasScore = hasScore;
                }
                showView();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onBindView(IUDBAnswerReportView view) {
        super.onBindView(view);
        reloadData();
    }

    void showView() {
        if (getView() == null) {
            return;
        }

        getView().show();
    }

    /**
     * Each section passed takes away one header slot. With sections (start 0, 3 questions) and
     * (start 3, 2 questions), grid position 5 drops to 4, fails 4 < 3, drops to 3 and stops
     * because 3 < 5, giving question 3.
     */
    public int gridGetQuestionNo(int gridPosition) {
        if (mSections == null) {
            return gridPosition;
        }
        for (QuestionCategory sec : mSections) {
            gridPosition--;
            if (gridPosition < (sec.startQuestionNo+sec.questionCount)) {
                break;
            }
        }
        return gridPosition;
    }

    /**
     * A position is a header when, after one slot is taken away for each earlier header, it equals
     * that section's start. In the example above, position 4 becomes 3 at the second section and
     * returns index 1, while position 2 returns -1, meaning a question cell.
     */
    public int gridSectionNo(int gridPosition) {
        if (mSections == null) {
            return -1;
        }
        int index = 0;
        for (QuestionCategory sec : mSections) {
            if (gridPosition == sec.startQuestionNo) {
                return index;
            }
            gridPosition--;
            index++;
            if (gridPosition < (sec.startQuestionNo+sec.questionCount)) {
                break;
            }
        }
        return -1;
    }

    /**
     * Only the batch testing and batch turned-in modes have grid cells; any other mode gives 0. No
     * header cells are added to the count.
     */
    public int gridTotalCount() {
        int count = 0;

        if (mAnswerModeType == TakeQuestionViewModel.MTOQuestionAnswerModeType_Batch_Testing
                || mAnswerModeType == TakeQuestionViewModel.MTOQuestionAnswerModeType_Batch_TurnedIn) {
            if (mQuestionNoes == null)
                return 0;
            count = mQuestionNoes.size();
        }
        return count;
    }

    /**
     * The index is used without a range check, so it must come from gridSectionNo.
     */
    public String sectionTitle(int section) {
        if (mSections == null)
            return "";
        return  mSections.get(section).title;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only the mode is saved; the id and the question list are read again from the arguments
        // and Globals when the object is re-created.
        outState.putInt("answer_mode_type", mAnswerModeType);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
