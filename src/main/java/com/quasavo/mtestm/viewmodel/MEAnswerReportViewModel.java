/*
 * Builds the result summary for a finished exam answer. onCreate loads the exam and its answer
 * from the local exam manager, using ids from the arguments, and takes the question list from
 * Globals.noes. Each view bind calls reloadData, which walks every question on a background
 * thread, records a result code and score for each one, and totals the achieved and full scores.
 * It then calls show on the view from onPostExecute, and the view reads counts, score strings and
 * per-position results through the getters. The mLoading flag stops a second bind from starting an
 * overlapping reload.
 */
package com.quasavo.mtestm.viewmodel;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.common.MTODataConverter;
import com.quasavo.mtestm.common.MTOExam;
import com.quasavo.mtestm.common.MTOExamAnswer;
import com.quasavo.mtestm.common.MTOExamManager;
import com.quasavo.mtestm.common.MTOQuestion;
import com.quasavo.mtestm.common.MTOQuestionAnswer;
import com.quasavo.mtestm.model.ExamQuestionNo;
import com.quasavo.mtestm.model.QuestionCategory;
import com.quasavo.mtestm.viewinterface.IAnswerReportView;

import eu.inloop.viewmodel.AbstractViewModel;

import java.util.ArrayList;
import java.util.Date;

public class MEAnswerReportViewModel extends AbstractViewModel<IAnswerReportView> {

    /**
     * Result codes stored per question in mResults and returned by getResult; Unsupported marks
     * questions of a type that is not scored.
     */
    public final static int Result_Unanswered = 0;
    public final static int Result_Correct = 1;
    public final static int Result_Wrong = -1;
    public final static int Result_Unsupported = -2;

    MTOExam mExam;
    String mExamId;
    String mExamAnswerId;
    MTOExamAnswer mExamAnswer;
    ArrayList<ExamQuestionNo> mQuestionNoes;
    ArrayList<QuestionCategory> mSections;

    /**
     * Sums over the scored questions, built by reloadData; when any scored question is worth zero,
     * they are replaced by 0 and the exam answer's stored score.
     */
    float mMyScore;
    float mFullScore;

    /**
     * Becomes false when at least one scored question carries a score of 0, so per-question points
     * are not used for the totals.
     */
    boolean mHasScore;
    boolean mLoading = false;

    /**
     * Parallel arrays indexed by position in mQuestionNoes and filled by reloadData; they stay
     * null until the first load with questions.
     */
    int[] mResults;
    float[] mScores;

    int mAnswerModeType;

    int mFirstPosition;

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
            mAnswerModeType = arguments.getInt(ARG_ANSWER_MODE_TYPE);
            mExamId = arguments.getString(ARG_EXAM_ID);
            mExamAnswerId = arguments.getString(ARG_EXAM_ANSWER_ID);
            // The question list comes from Globals.noes rather than the bundle, so it must be set
            // before this view model is created.
            mQuestionNoes = Globals.noes;
            mFirstPosition = arguments.getInt(ARG_FIRST_POSITION);
        }
        MTOExamManager examMan = Globals.examManager();
        mExam = examMan.localGetExam(mExamId);
        // With null arguments both ids stay null and are passed to the lookups as null.
        mExamAnswer = examMan.localGetExamAnswer(mExamAnswerId);

        if (savedInstanceState != null) {
            // Saved state restores only the mode type; the ids are read from the arguments again.
            mAnswerModeType = savedInstanceState.getInt("answer_mode_type");
        }
    }

    public int getFirstPosition() {
        return mFirstPosition;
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

    public String examId() {
        return mExamId;
    }

    public String examAnswerId() {
        return mExamAnswerId;
    }

    public ArrayList<ExamQuestionNo> questionNoes() {
        return mQuestionNoes;
    }

    public int answerModeType() {
        return mAnswerModeType;
    }

    public String examTitle() {
        return mExam.title();
    }

    public Date handedIn() {
        return mExamAnswer.ended();
    }

    public String duration() {
        Log.e("sdf", MTODataConverter.localizedDuration(mExamAnswer.duration()));
        return MTODataConverter.localizedDuration(mExamAnswer.duration());
    }

    public String score() {
        // The second argument tells localizedScore whether per-question points were unavailable.
        return MTODataConverter.localizedScore(mMyScore, !mHasScore);
    }

    public boolean hasScore() {
        return mHasScore;
    }

    public int questionsCount() {
        if (mQuestionNoes == null) return 0;

        return mQuestionNoes.size();
    }

    public int getResult(int position) {
        // Before the first reload finishes, or when there are no questions, every position reports
        // Unanswered.
        if (mResults == null) return Result_Unanswered;

        if (position < 0 || position >= mResults.length) return Result_Unanswered;

        return mResults[position];
    }

    public float getScore(int position) {
        if (mScores == null) return 0.0f;

        if (position < 0 || position >= mScores.length) return 0.0f;

        return mScores[position];
    }

    public String fullScore() {
        // mFullScore is 0 before loading or after reloadData found zero-point questions; in both
        // cases "100%" is shown, matching mMyScore taken from the exam answer's own score.
        if (mFullScore == 0.0f) return "100%";

        return MTODataConverter.localizedScore(mFullScore, false);
    }

    void reloadData() {
        // Guards against overlapping reloads; the flag is cleared only in onPostExecute.
        if (mLoading) return;
        mLoading = true;
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                mSections = null;

                // With an empty list, mResults and mScores keep their previous contents, and
                // mLoading is still cleared in onPostExecute.
                if ( mQuestionNoes == null || mQuestionNoes.size() == 0) return null;

                mResults = new int[mQuestionNoes.size()];
                mScores = new float[mQuestionNoes.size()];
                mFullScore = 0.0f;
                mMyScore = 0.0f;
                mHasScore = true;
                for (int i = 0; i < mQuestionNoes.size(); i++) {
                    MTOQuestion question = Globals.examManager().localGetExamQuestion(mQuestionNoes.get(i).examId(), mQuestionNoes.get(i).questionNo());
                    // Answers are looked up by position i in the exam answer, while questions are
                    // looked up by exam id and question number, so the list order must match the
                    // answer indices.
                    MTOQuestionAnswer questionAnswer = Globals.examManager().localGetExamQuestionAnswer(mExamAnswerId, i);
                    float score = 0.0f;
                    int result = Result_Unanswered;
                    // question types 0 and 7 are not scored
                    if (question.type() == MTOQuestion.MTQuestionType_ShortAnswer ||
                            question.type() == MTOQuestion.MTQuestionType_Essay) {
                        result = Result_Unsupported;
                    } else {
                        // For example, three scored questions worth 2, 3 and 5 give mFullScore 10;
                        // answering the first two correctly, scoring 2 and 3, gives mMyScore 5,
                        // and the unanswered one keeps score 0 and result Unanswered.
                        mFullScore += question.getScore();
                        if (question.getScore() == 0.0f) mHasScore = false;
                        if (questionAnswer != null && questionAnswer.isAnswered()) {
                            score = questionAnswer.getScore();
                            mMyScore += score;
                            // A wrong answer still adds whatever score the answer itself holds.
                            if (questionAnswer != null && questionAnswer.isCorrect()) {
                                result = Result_Correct;
                            } else {
                                result = Result_Wrong;
                            }
                        }
                    }
                    mResults[i] = result;
                    mScores[i] = score;
                }

                // For example, if one question is worth 0, full becomes 0, so fullScore() shows
                // "100%", and mMyScore becomes mExamAnswer.score().
                if (!mHasScore) {
                    mFullScore = 0.0f;
                    mMyScore = mExamAnswer.score();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // Runs on the main thread; clearing the flag here lets a later bind reload.
                mLoading = false;
                showView();
            }
        };

        // Uses the thread pool so the task runs alongside other AsyncTasks instead of queuing on
        // the serial default executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    @Override
    public void onBindView(IAnswerReportView view) {
        super.onBindView(view);
        // Every bind reruns the whole calculation.
        reloadData();
    }

    void showView() {
        // The view may have been detached by the time the background work finishes.
        if (getView() == null) return;

        getView().show();
    }

    public int gridGetQuestionNo(int position) {
        // Maps a grid position to a question index when section header cells are interleaved; each
        // section passed subtracts one for its header. With mSections null, which reloadData sets,
        // positions map one to one.
        if (mSections == null) return position;
        int no = position;
        for (QuestionCategory aSection : mSections) {
            --no;
            if (no < (aSection.startQuestionNo + aSection.questionCount)) break;
        }
        return no;
    }

    public int gridSectionNo(int position) {
        // Returns the index of the section whose header occupies this position, or -1 for question
        // cells and when there are no sections.
        if (mSections == null) return -1;

        int no = position;
        int secNo = 0;
        for (QuestionCategory aSection : mSections) {
            if (no == aSection.startQuestionNo) return secNo;
                ++secNo;
                --no;
                if (no < (aSection.startQuestionNo + aSection.questionCount)) break;
            }
            return -1;
        }

    public int gridTotalCount() {
        // Only the batch testing and batch turned-in modes show a grid; other modes get zero
        // cells.
        if (mAnswerModeType == TakeQuestionViewModel.MTOQuestionAnswerModeType_Batch_Testing
                || mAnswerModeType == TakeQuestionViewModel.MTOQuestionAnswerModeType_Batch_TurnedIn) {
            if (mQuestionNoes == null) return 0;
            return mQuestionNoes.size();
        }
        return 0;
    }

    public String sectionTitle(int index) {
        // index must lie within mSections when sections are present.
        if (mSections == null) return "";
        return mSections.get(index).title;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The key must match the one read back in onCreate.
        outState.putInt("answer_mode_type", mAnswerModeType);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
