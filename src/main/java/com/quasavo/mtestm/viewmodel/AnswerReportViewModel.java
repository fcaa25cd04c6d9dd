/*
 * Builds the data behind an answer report screen for one exam answer: per-question results and
 * scores, the full score and, outside batch modes, section headers for a grid. onCreate reads the
 * exam, the answer and an optional homework from intent arguments and loads the exam and answer
 * locally. Each onBindView starts reloadData on a serial background task, whose completion calls
 * show on the view and then updateHomework. updateHomework saves and uploads the homework answer
 * in the background and reports success or a retryable error to the view. Grid methods map adapter
 * positions, which include one header row per section, to question indexes and section numbers.
 */
package com.quasavo.mtestm.viewmodel;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.MTestMApplication;
import com.quasavo.mtestm.MainListener;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.common.MTODataConverter;
import com.quasavo.mtestm.common.MTOError;
import com.quasavo.mtestm.common.MTOExam;
import com.quasavo.mtestm.common.MTOExamAnswer;
import com.quasavo.mtestm.common.MTOExamManager;
import com.quasavo.mtestm.common.MTOInteger;
import com.quasavo.mtestm.common.MTOQuesionMarkingOption;
import com.quasavo.mtestm.common.MTOQuestion;
import com.quasavo.mtestm.common.MTOQuestionAnswer;
import com.quasavo.mtestm.common.MTOQuestionSection;
import com.quasavo.mtestm.model.GroupHomework;
import com.quasavo.mtestm.model.QuestionCategory;
import com.quasavo.mtestm.viewinterface.IAnswerReportView;

import eu.inloop.viewmodel.AbstractViewModel;

import java.util.ArrayList;
import java.util.Date;

public class AnswerReportViewModel extends AbstractViewModel<IAnswerReportView> {
    public static final String ARG_ANSWER_MODE_TYPE = "ARG_ANSWER_MODE_TYPE";

    public static final String ARG_EXAM_ID = "ARG_EXAM_ID";
    public static final String ARG_EXAM_ANSWER_ID = "ARG_EXAM_ANSWER_ID";
    public static final String ARG_HOMEWORK = "ARG_HOMEWORK";
    public static final String ARG_QUESTION_NOES = "ARG_QUESTION_NOES";
    public static final String ARG_FIRST_POSITION = "ARG_FIRST_POSITION";

    String mExamId;
    String mExamAnswerId;
    int mAnswerModeType;
    GroupHomework mHomework;
    /**
     * Question numbers covered in batch modes; there mResults and mScores are indexed by position
     * in this array, and a null or empty array yields no rows.
     */
    int[] mQuestionNoes;

    MTOExam mExam;
    MTOExamAnswer mExamAnswer;
    /**
     * Per-question result codes and scores, written on the background thread in reloadData and
     * read by the grid after onPostExecute; they stay null until the first load finishes.
     */
    int[] mResults;
    float[] mScores;
    /**
     * Sum of scorable question scores in batch modes, or the exam maximum otherwise; zero makes
     * fullScore show a percentage instead of a number.
     */
    float mFullScore;

    /**
     * Result codes stored in mResults; Result_Marking replaces the result of short-answer and
     * essay questions when the homework mark status is 1.
     */
    public static final int Result_Unsupported = -2;
    public static final int Result_Wrong = -1;
    public static final int Result_Unanswered = 0;
    public static final int Result_Correct = 1;
    public static final int Result_Marking = 2;

    int mFirstPosition;
    public int getFirstPosition() {
        return mFirstPosition;
    }

    public int getAnswerModeType() {
        return mAnswerModeType;
    }
    public GroupHomework getHomework() {
        return mHomework;
    }

    /**
     * Section headers with cumulative start indexes; null in batch modes, which makes the grid
     * methods treat positions as plain question indexes.
     */
    ArrayList<QuestionCategory> mSections;

    @Override
    public void onCreate(Bundle intentArgs, Bundle savedInstanceState) {
        super.onCreate(intentArgs, savedInstanceState);

        mQuestionNoes = null;
        mFirstPosition = 0;
        mFullScore = 0;
        // Without intent arguments the fields keep their defaults, so both ids stay null for the
        // lookups below.
        if (intentArgs != null) {
            mAnswerModeType = intentArgs.getInt(ARG_ANSWER_MODE_TYPE);
            mExamId = intentArgs.getString(ARG_EXAM_ID);
            mExamAnswerId = intentArgs.getString(ARG_EXAM_ANSWER_ID);
            mHomework = (GroupHomework) intentArgs.getSerializable(ARG_HOMEWORK);
            mQuestionNoes = intentArgs.getIntArray(ARG_QUESTION_NOES);
            mFirstPosition = intentArgs.getInt(ARG_FIRST_POSITION);
        }
        MTOExamManager examManager = Globals.examManager();
        mExam = examManager.localGetExam(mExamId);
        mExamAnswer = examManager.localGetExamAnswer(mExamAnswerId);

        // A saved state takes precedence over the intent argument for the answer mode, so a
        // restored screen keeps the mode it was saved with.
        if (savedInstanceState != null) {
            mAnswerModeType = savedInstanceState.getInt("answer_mode_type");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public String examId() {
        return mExamId;
    }

    public String examAnswerId() {
        return mExamAnswerId;
    }

    public int[] questionNoes() {
        return mQuestionNoes;
    }

    public int answerModeType() {
        return mAnswerModeType;
    }

    /**
     * These counts come straight from the stored exam answer, not from mResults.
     */
    public int corrects() {
        return mExamAnswer.corrects();
    }
    public int wrongs() {
        return mExamAnswer.wrongs();
    }
    public int unanswers() {
        return mExamAnswer.unanswers();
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
        return MTODataConverter.localizedScore(mExamAnswer.score(), mExam.maximumScore() == 0);
    }

    public String fullScore() {
        // When no full score is known, the report shows 100% instead of a numeric total.
        if(mFullScore == 0) {
            return "100%";
        }
        return MTODataConverter.localizedScore(mFullScore, false);
    }

    public int questionsCount() {
        // answer modes 5 and 6 only cover the given question numbers
        if(mAnswerModeType == TakeQuestionViewModel.MTOQuestionAnswerModeType_Batch_Testing
                || mAnswerModeType == TakeQuestionViewModel.MTOQuestionAnswerModeType_Batch_TurnedIn) {
            if(mQuestionNoes == null) {
                return 0;
            }
            return mQuestionNoes.length;
        }
        return mExam.questionsCount();
    }

    public int getResult(int pos) {
        // Before reloadData finishes, or for an out-of-range position, callers get Unanswered
        // rather than an exception.
        if(mResults == null) {
            return Result_Unanswered;
        }
        if(pos < 0 || pos >= mResults.length) {
            return Result_Unanswered;
        }
        return mResults[pos];
    }

    public float getScore(int pos) {
        // Same guard as getResult: a score of zero when data is not loaded yet or pos is out of
        // range.
        if(mScores == null) {
            return 0;
        }
        if(pos < 0 || pos >= mScores.length) {
            return 0;
        }
        return mScores[pos];
    }

    public boolean hasScore() {
        if(mAnswerModeType == TakeQuestionViewModel.MTOQuestionAnswerModeType_Batch_Testing
                || mAnswerModeType == TakeQuestionViewModel.MTOQuestionAnswerModeType_Batch_TurnedIn) {
            return mExam.maximumScore() > 0;
        }
        return mExam.maximumScore() > 0;
    }

    void reloadData() {
        // Runs on the serial executor, so reloads from repeated binds run one after another
        // instead of writing the arrays at the same time.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // Reset before either branch so that a reload does not add to the previous total.
                mFullScore = 0;
                if(mAnswerModeType == TakeQuestionViewModel.MTOQuestionAnswerModeType_Batch_Testing
                        || mAnswerModeType == TakeQuestionViewModel.MTOQuestionAnswerModeType_Batch_TurnedIn) {
                    mSections = null;
                    // With no question numbers the arrays are not rebuilt and the report shows no
                    // rows.
                    if(mQuestionNoes == null || mQuestionNoes.length == 0) {
                        return null;
                    }
                    mResults = new int[mQuestionNoes.length];
                    mScores = new float[mQuestionNoes.length];
                    for (int i = 0; i < mQuestionNoes.length; i++) {
                        int questionNo = mQuestionNoes[i];
                        int result = Result_Unanswered;
                        float score = 0;
                        // Batch results come only from the listed question numbers, in the order
                        // given.
                        MTOQuestion question = Globals.examManager().localGetExamQuestion(mExamId, questionNo);
                        // question types 0 and 7 are not marked here
                        if( question.type() != MTOQuestion.MTQuestionType_ShortAnswer && question.type() != MTOQuestion.MTQuestionType_Essay) {
                            // Only marked question types count toward the full score; for example,
                            // questions worth 2 and 3 plus an essay worth 5 give mFullScore 5.
                            mFullScore += question.getScore();
                            MTOQuestionAnswer questionAnswer = Globals.examManager().localGetExamQuestionAnswer(mExamAnswerId, questionNo);
                            // A question with no saved answer stays Unanswered with score 0.
                            if (questionAnswer != null) {
                                score = questionAnswer.getScore();
                                if (!questionAnswer.isAnswered()) {
                                    result = Result_Unanswered;
                                } else if (questionAnswer.isCorrect()) {
                                    result = Result_Correct;
                                } else {
                                    result = Result_Wrong;
                                }
                            }
                        } else {
                            result = Result_Unsupported;
                        }
                        mResults[i] = result;
                        mScores[i] = score;
                    }
                } else {
                    mSections = new ArrayList<>();
                    MTOInteger totalScore = new MTOInteger();
                    MTOQuestionSection[] sections = Globals.examManager().localGetExamSectionsNatural(mExamId, totalScore);
                    if(sections == null || sections.length == 0) {
                        mSections = new ArrayList<>();
                    } else {
                        // base accumulates section sizes so each category records its first
                        // question index; sizes 3 and 2 give starts 0 and 3.
                        int base = 0;
                        for (int i = 0; i < sections.length; i++) {
                            QuestionCategory category = new QuestionCategory(sections[i].sectionTitle(), base, sections[i].questionsCount());
                            mSections.add(category);
                            base += sections[i].questionsCount();
                        }
                    }
                    mFullScore = mExam.maximumScore();
                    // Outside batch modes the arrays cover every exam question, indexed by the
                    // loop position i.
                    mResults = new int[mExam.questionsCount()];
                    mScores = new float[mExam.questionsCount()];
                    for (int i = 0; i < mExam.questionsCount(); i++) {
                        int result = Result_Unanswered;
                        float score = 0;

                        MTOQuestion question;
                        // answer modes 0 and 3 look questions up by virtual number
                        if(mAnswerModeType == TakeQuestionViewModel.MTOQuestionAnswerModeType_Testing
                                || mAnswerModeType == TakeQuestionViewModel.MTOQuestionAnswerModeType_TurnedIn ) {
                            question = Globals.examManager().localGetExamQuestionFromVirtualNo(mExam.Id(), i);
                        } else {
                            question = Globals.examManager().localGetExamQuestion(mExam.Id(), i);
                        }

                        // Short-answer and essay questions count as unsupported unless a
                        // manual-marking option exists and allows answers.
                        MTOQuesionMarkingOption markingOption = Globals.examManager().localGetQuestionManualMarking(mExam.Id(), question.no());
                        boolean notSupported = true;
                        if(markingOption != null) {
                            if(markingOption.allowAnswer()) {
                                notSupported = false;
                            }
                        }
                        if( notSupported && (question.type() == MTOQuestion.MTQuestionType_ShortAnswer
                                || question.type() == MTOQuestion.MTQuestionType_Essay) ) {
                            result = Result_Unsupported;
                        } else {
                            // The answer is looked up by question.no() rather than by the loop
                            // index i.
                            MTOQuestionAnswer questionAnswer = Globals.examManager().localGetExamQuestionAnswer(mExamAnswerId, question.no());
                            if (questionAnswer != null) {
                                score = questionAnswer.getScore();

                                if (!questionAnswer.isAnswered()) {
                                    result = Result_Unanswered;
                                } else if (questionAnswer.isCorrect()) {
                                    result = Result_Correct;
                                } else {
                                    result = Result_Wrong;
                                }
                            }

                            // For a homework whose mark status is 1, short-answer and essay
                            // questions show Result_Marking whatever the stored answer result was,
                            // while keeping the stored score.
                            if (mHomework != null && (mHomework.markStatus() == 1)
                                    && (question.type() == MTOQuestion.MTQuestionType_ShortAnswer || question.type() == MTOQuestion.MTQuestionType_Essay)) {
                                result = Result_Marking;
                            }
                        }
                        mResults[i] = result;
                        mScores[i] = score;
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                // showView runs on the main thread after the arrays are filled, so the grid reads
                // complete data.
                showView();
            }
        }.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);

    }

    @Override
    public void onBindView(IAnswerReportView view) {
        super.onBindView(view);
        reloadData();
    }

    /**
     * Does nothing, including the upload, when no view is bound.
     */
    void showView() {
        if(getView() == null)
            return;

        getView().show();

        updateHomework();
    }

    boolean mLoading = false;
    /**
     * Uploads only when a homework exists and it is either not yet handed in or being redone;
     * mLoading is set and cleared on the main thread and drops calls while an upload is running.
     */
    public void updateHomework() {
        if(mHomework == null)
            return;

        boolean inRedoing = Globals.examManager().localIsMTGroupHomeworkRedoing(mHomework.Id());
        if(mHomework.isHandedIn() && !inRedoing ) {
            return;
        }

        if(mLoading) {
            return;
        }

        mLoading = true;

        if(getView() != null) {
            getView().startIndicatorWithMessage();
        }

        new AsyncTask<Void, Void, Void>() {
            MTOError error = null;
            @Override
            protected Void doInBackground(Void... params) {

                MTOExamManager examManager = Globals.examManager();
                // The answer is saved locally as not uploaded before the upload is tried; a
                // non-zero upload result counts as failure, and its error is kept for
                // onPostExecute.
                examManager.localSaveHomeworkExamAnswerUnUploaded(mHomework.Id(), mExamAnswerId);
                if(examManager.uploadMTGroupHomeworkAnswer(mHomework.Id()) != 0) {
                    error = examManager.getError();
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                mLoading = false;
                if(getView() != null) {
                    getView().stopIndicator();
                }

                // On failure the view gets the error message so it can offer a re-upload, and the
                // homework is not marked handed in.
                if(error != null) {
                    if(getView() != null) {
                        getView().reUploadHomework(error.getLocalizedMessage());
                    }
                    return;
                }
                if (getView() != null) {
                    getView().toastMessage(MTestMApplication.sContext.getString(R.string.success_upload_scores));
                }

                // Success marks the homework handed in and ends any redo, so the next
                // updateHomework returns early; then listeners and the view are notified.
                mHomework.setIsHandedIn(true);
                Globals.examManager().localMTRedoGroupHomeworkEnd(mHomework.Id());
                MainListener.getInstance().postHomeworkHandedInSuccessCallback();
                if(getView() != null) {
                    getView().uploadHomeworkSuccess();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Converts a grid position that has one header row before each section into a question index
     * by subtracting one for each header passed. With sections of 3 and 2 questions, position 2
     * gives 1 and position 5 gives 3; without sections pos is returned unchanged.
     */
    public int gridGetQuestionNo(int pos) {
        if(mSections == null)
            return pos;
        for(QuestionCategory category : mSections) {
            --pos;
            if(pos < category.startQuestionNo + category.questionCount) {
                break;
            }
        }
        return pos;

    }

    /**
     * Returns the section number when pos is a header row, otherwise -1; with sections of 3 and 2
     * questions, positions 0 and 4 give 0 and 1, and position 2 gives -1.
     */
    public int gridSectionNo(int pos) {
        if(mSections == null)
            return -1;
        int sectionNo = 0;
        for(QuestionCategory category : mSections) {
            if(pos == category.startQuestionNo) {
                return sectionNo;
            }
            ++sectionNo;
            --pos;

            if(pos < category.startQuestionNo + category.questionCount) {
                break;
            }
        }
        return -1;
    }

    /**
     * Grid size is the question count plus one header per section, so 5 questions in 2 sections
     * give 7; before results load, or in batch modes, no headers are counted.
     */
    public int gridTotalCount() {
        if(mAnswerModeType == TakeQuestionViewModel.MTOQuestionAnswerModeType_Batch_Testing
                || mAnswerModeType == TakeQuestionViewModel.MTOQuestionAnswerModeType_Batch_TurnedIn) {
            if(mQuestionNoes == null) {
                return 0;
            }
            return mQuestionNoes.length;
        }
        if(mResults == null) {
            return mExam.questionsCount();
        }
        if(mSections == null)
            return mExam.questionsCount();
        return mExam.questionsCount() + mSections.size();
    }

    public String sectionTitle(int sectionNo) {
        if(mSections == null)
            return "";
        // Expects a section number from gridSectionNo; an index outside mSections throws.
        return mSections.get(sectionNo).title;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the answer mode so that onCreate restores it in place of the intent argument.
        outState.putInt("answer_mode_type", mAnswerModeType);
    }
}
