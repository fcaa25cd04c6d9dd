/*
 * Drives a question-by-question screen over a list of UDBQuestionNo entries taken from
 * Globals.udbNoes, with one QuestionPage per entry and mPageNo as the cursor into both lists.
 * Question content, saved answers, notes, heights and properties all come from
 * Globals.examManager(), keyed either by the entry's question id and number or by the exam answer
 * id plus page index. Answers are recorded in an order the view drives: save clears
 * mQuestionAnswer, calls the view's fillData, and then persists whatever answer the mark methods,
 * or any other lookup made meanwhile, left in that field. Navigation through goNext, goPrev and
 * goToPage saves the page being left before moving. Delete, mastered and origin-exam requests run
 * on AsyncTasks, with mProcessing keeping a second one from starting while one is pending.
 */
package com.quasavo.mtestm.viewmodel.udb;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.MTestMApplication;
import com.quasavo.mtestm.MainListener;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.common.MTOAnswerDesc;
import com.quasavo.mtestm.common.MTODataConverter;
import com.quasavo.mtestm.common.MTODouble;
import com.quasavo.mtestm.common.MTOExam;
import com.quasavo.mtestm.common.MTOExamAnswer;
import com.quasavo.mtestm.common.MTOExamUtil;
import com.quasavo.mtestm.common.MTOFloat;
import com.quasavo.mtestm.common.MTOInteger;
import com.quasavo.mtestm.common.MTOPrefs;
import com.quasavo.mtestm.common.MTOQuestion;
import com.quasavo.mtestm.common.MTOQuestionAnswer;
import com.quasavo.mtestm.common.MTOQuestionSection;
import com.quasavo.mtestm.common.MTOString;
import com.quasavo.mtestm.common.MTOUDBEditQuestion;
import com.quasavo.mtestm.common.MTOUDBQuestionCategory;
import com.quasavo.mtestm.model.QuestionPage;
import com.quasavo.mtestm.model.UDBQuestionNo;
import com.quasavo.mtestm.model.UDBQuestionProperty;
import com.quasavo.mtestm.questionview.BaseQuestionView;
import com.quasavo.mtestm.viewinterface.udb.IUDBTakeQuestionView;
import com.quasavo.mtestm.viewmodel.TakeQuestionViewModel;

import eu.inloop.viewmodel.AbstractViewModel;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class UDBTakeQuestionViewModel extends AbstractViewModel<IUDBTakeQuestionView> {
    static final String TAG = "UDBTakeQuestionVM";

    /**
     * Bundle keys read by onCreate; the question list itself is taken from Globals.udbNoes, not
     * from the arguments.
     */
    public static final String ARG_EXAM_ANSWER_ID       = "ARG_EXAM_ANSWER_ID";
    public static final String ARG_ANSWER_MODE_TYPE     = "ARG_ANSWER_MODE_TYPE";
    public static final String ARG_QUESTION_NOES        = "ARG_QUESTION_NOES";
    public static final String ARG_QUESTION_NO          = "ARG_QUESTION_NO";

    /**
     * Holds one of the TakeQuestionViewModel mode constants; it is set in onCreate and changed
     * afterwards only by changeToTurnedIn.
     */
    int     mAnswerModeType;    // current answer mode of the exam

    /**
     * Shared scratch slot: almost every lookup, mark and save method overwrites it, and save
     * depends on what the mark methods leave here while the view runs fillData, so reading it
     * after any other call gives that call's answer, not the current page's.
     */
    MTOQuestionAnswer mQuestionAnswer;
    MTOUDBEditQuestion mEditQuestion;

    String mExamId;
    String mExamAnswerId;
    /**
     * Loaded by id when one is supplied, but replaced by a fresh object in both batch modes; its
     * Id keys every per-page answer lookup, so methods that call mExamAnswer.Id() need it
     * non-null.
     */
    MTOExamAnswer mExamAnswer;              // persistent object

    ArrayList<QuestionPage>       mPages;
    /**
     * Each entry pairs a question id with a question number, and one id can appear in several
     * entries, which is why deleteQuestion drops every entry with the id and questionUpdated trims
     * by number.
     */
    ArrayList<UDBQuestionNo> mQuestionNoes;
    /**
     * Index into both mQuestionNoes and mPages; deleteQuestion and questionUpdated clamp it to the
     * last entry when the list shrinks.
     */
    int     mPageNo;                    // current page
    /**
     * Starting page taken from the arguments or saved state and copied into mPageNo once in
     * onCreate.
     */
    int     mQuestionPage;              // specified question page

    boolean mDurationDown;              // if the duration down, the exam is ended

    /**
     * Set before an AsyncTask starts and cleared in its onPostExecute on the main thread, so a
     * second delete, mastered update or origin-exam fetch is ignored until the first finishes.
     */
    boolean mProcessing;

    int     mQuestionType;
    int     mUserAnswerMode;
    /**
     * Both counters start at 0 in each new view model; goNext sets the interstitial preference
     * once answered questions exceed 10 (the 11th) or viewed pages exceed 40 (the 41st).
     */
    int     mAnsweredQuestionCount;     // answered questions count to catch the interstitial opportunity
    int     mViewedQuestionCount;       // viewed questions count to catch the interstitial opportunity

    /**
     * Arguments are read first and saved state second, so a restored mode, page and answer id win
     * over the arguments. createPages needs mQuestionNoes, which is only set from Globals.udbNoes
     * when arguments are present, so the view model must be created with arguments.
     */
    @Override
    public void onCreate(Bundle arguments, Bundle savedState) {
        super.onCreate(arguments, savedState);

        mProcessing = false;
        // Default used when no arguments are given; arguments.getInt returns 0 for a missing key,
        // so a supplied bundle without the mode replaces this default.
        mAnswerModeType = TakeQuestionViewModel.MTOQuestionAnswerModeType_Batch_Practicing;
        if(arguments != null) {
            mExamAnswerId       = arguments.getString(ARG_EXAM_ANSWER_ID);
            mAnswerModeType     = arguments.getInt(ARG_ANSWER_MODE_TYPE);
            mQuestionNoes       = Globals.udbNoes;
            mQuestionPage       = arguments.getInt(ARG_QUESTION_NO);
        }

        // After a configuration change the page and answer id come from here, while the question
        // list is read again from Globals.udbNoes through the arguments.
        if(savedState != null) {
            mAnswerModeType = savedState.getInt("answer_mode_type");
            mQuestionPage = savedState.getInt("page_no");
            mDurationDown   = savedState.getBoolean("duration_down");
            mExamAnswerId   = savedState.getString("exam_answer_id");
        }

        mPages = new ArrayList<>();

        mPageNo = mQuestionPage;
        mAnsweredQuestionCount = 0;
        mViewedQuestionCount   = 0;

        Globals.examManager();
        // Loads the persisted exam answer; in both batch modes this object is discarded a few
        // lines later.
        if(mExamAnswerId != null) {
            mExamAnswer = Globals.examManager().localGetExamAnswer(mExamAnswerId);
        }

        mDurationDown = false;

        // practice modes start with a new, unsaved exam answer
        if (mAnswerModeType == TakeQuestionViewModel.MTOQuestionAnswerModeType_Batch_Testing
                || mAnswerModeType == TakeQuestionViewModel.MTOQuestionAnswerModeType_Batch_Practicing) {
            // Batch practicing and testing always work on a new in-memory answer with exam id "0";
            // save writes it to storage the first time isNewAnswer reports true.
            mExamAnswer = new MTOExamAnswer();
            mExamAnswer.setExamId("0");
            mExamAnswer.setIsTest(false);

            // The start time is the baseline for updateExamDuration, which measures elapsed
            // seconds from it.
            Date now = new Date();
            mExamAnswer.setStarted(now);
            mExamAnswer.setDuration(0);

            mExamAnswer.setIsBatchPractice(true);

        }

        createPages();

        // user answer mode derived from the answer mode type
        mUserAnswerMode = 1;
        if (mAnswerModeType == TakeQuestionViewModel.MTOQuestionAnswerModeType_Batch_Testing) {
            mUserAnswerMode = 2;
        } else if (mAnswerModeType == TakeQuestionViewModel.MTOQuestionAnswerModeType_Viewing ||
                mAnswerModeType == TakeQuestionViewModel.MTOQuestionAnswerModeType_Batch_TurnedIn) {
            mUserAnswerMode = 3;
        }

    }

    /**
     * Refreshes on every bind, including a re-bind after the view is recreated, so the new view
     * shows the state this view model kept.
     */
    @Override
    public void onBindView(IUDBTakeQuestionView view) {
        super.onBindView(view);

        if(getView() != null) {
            getView().refresh();
        }
    }

    /**
     * Works on the current page, not on the question argument, which only decides whether the note
     * lookup runs. getSection always returns null in this class, so the first branch is the one
     * taken: favorites off, notes on, then the note button is marked when a note exists.
     */
    public void refreshView(MTOQuestion question) {
        MTOQuestionSection section = getSection(mPageNo);
        if(section == null) {
            if(getView() != null) {
                getView().setFavBarButtonEnabled(false);
                getView().setNoteBarButtonEnabled(true);
            }

            if(question == null)
                return;

            UDBQuestionNo qno = mQuestionNoes.get(mPageNo);

            MTOString   noteText = new MTOString(); // question note
            MTOInteger noteStatus = new MTOInteger();
            // The MTO holders are out parameters filled by the exam manager; the trailing
            // MTOString result is discarded.
            Globals.examManager().udbLocalGetQuestionNoted(qno.questionId(), qno.questionNo(), noteStatus, noteText, new MTOString());

            // A question counts as noted only when the note text is non-empty; the note status is
            // not consulted.
            boolean noted = noteText.value.length() > 0;
            if(getView() != null) {
                getView().setNoteBarButtonNoted(noted);
            }
        } else {
            if(getView() != null) {
                getView().setFavBarButtonEnabled(false);
                getView().setNoteBarButtonEnabled(false);
            }
        }
    }

    /**
     * Same note lookup as refreshView without touching button enablement and without a null check;
     * it always uses the entry at mPageNo.
     */
    public void refreshNoted(MTOQuestion question) {
        UDBQuestionNo qno = mQuestionNoes.get(mPageNo);

        MTOString   noteText = new MTOString(); // question note
        MTOInteger noteStatus = new MTOInteger();
        Globals.examManager().udbLocalGetQuestionNoted(qno.questionId(), qno.questionNo(), noteStatus, noteText, new MTOString());

        boolean noted = noteText.value.length() > 0;
        if(getView() != null) {
            getView().setNoteBarButtonNoted(noted);
        }
    }

    /**
     * Rebuilds the list of pages, one page per question
     *
     */
    void createPages() {
        mPages.clear();

        for(int i = 0; i < mQuestionNoes.size(); i ++) {
            UDBQuestionNo qno = mQuestionNoes.get(i);
            // Every constructor argument is the list position i, and one page is added per entry,
            // so afterwards mPages.size() equals mQuestionNoes.size() and page and entry indexes
            // line up.
            QuestionPage page = new QuestionPage(i, i, i);
            mPages.add(page);
        }
    }

    public int getQuestionType() {
        return mQuestionType;
    }

    public int getAnswerModeType() {
        return mAnswerModeType;
    }

    /**
     * Returns null when no exam answer was loaded or created, e.g. viewing mode started without an
     * answer id.
     */
    public String getAnswerId() {
        if(mExamAnswer != null) {
            return mExamAnswer.Id();
        }
        return null;
    }

    /**
     * Requires mExamAnswer; the value is the seconds count written by updateExamDuration.
     */
    public long getExamDuration() {
        return mExamAnswer.duration();
    }

    public int getPagesCount() {
        return mPages.size();
    }

    public ArrayList<UDBQuestionNo>  getQuestionNoesAL() {
        return mQuestionNoes;
    }

    /**
     * Returns a new array; changing it does not change mQuestionNoes.
     */
    public UDBQuestionNo[] getQuestionNoes() {
        return mQuestionNoes.toArray(new UDBQuestionNo[mQuestionNoes.size()]);
    }

    /**
     * Page i maps to the entry page.questionIndex() in the question list. The saved choice order wins over
     * randomization; shuffling happens only when no answer exists yet and the preference is on.
     * Without an exam answer the question keeps its own order.
     */
    public MTOQuestion getQuestion(int questionIndex) {
        QuestionPage page = mPages.get(questionIndex);
        UDBQuestionNo qno = mQuestionNoes.get(page.questionIndex());
        // The page index is passed along as the third argument, so the same question id and number
        // can be loaded for different pages.
        MTOQuestion tq = Globals.examManager().udbLocalGetQuestion(qno.questionId(), qno.questionNo(),questionIndex);

        if(mExamAnswer != null) {
            // retrieve the saved MTOQuestionAnswer object
            mQuestionAnswer = Globals.examManager().localGetExamQuestionAnswer(mExamAnswer.Id(), questionIndex);
            if (mQuestionAnswer != null) {
                tq.setChoiceOptionNoes(mQuestionAnswer.getChoiceOptionNoes());
            } else {
                if (MTOPrefs.getPracticeChoiceRandomization()) {
                    // Randomization repeats on every call until an answer exists, so the order can
                    // change between calls until save stores choiceOptionNoes with the answer.
                    tq.setRandomizedChoiceOptionNoes();
                }
            }
        }

        return tq;
    }

    /**
     * Files belong to the question id of the current page, so every entry sharing that id resolves
     * to the same path.
     */
    public String getAttachedFilePath(String file) {
        UDBQuestionNo qno = mQuestionNoes.get(mPageNo);
        return Globals.examManager().udbLocalGetQuestionFile(qno.questionId(), file);
    }

    /**
     * questionIndex must be non-negative; an index at or past the end of the list yields an empty
     * string instead of a lookup.
     */
    public String getAttachedFilePath(int questionIndex, String file) {
        if(questionIndex < mQuestionNoes.size()) {
            UDBQuestionNo qno = mQuestionNoes.get(questionIndex);
            return Globals.examManager().udbLocalGetQuestionFile(qno.questionId(), file);
        }
        return "";
    }

    /**
     * Returns 0 for both a null and an empty list.
     */
    public int getQuestionsCount() {
        if (mQuestionNoes != null && mQuestionNoes.size() > 0) {
            return mQuestionNoes.size();
        }
        return 0;
    }

    /**
     * The main description web view height
     *
     */
    public float getMainDescHeight(int questionIndex, String descId) {
        UDBQuestionNo qno = mQuestionNoes.get(questionIndex);

        // Heights are stored per question id and per orientation, so portrait and landscape keep
        // separate values.
        int orientation = MTestMApplication.sContext.getResources().getConfiguration().orientation;

        MTOFloat baseHeight = new MTOFloat();
        MTOFloat height     = new MTOFloat();
        int ret = Globals.examManager().udbLocalGetMainDescHeight(qno.questionId(), orientation, baseHeight, height);
        // A return of 1 means a stored height was found; any other value falls back to 200 dp
        // converted to pixels.
        if(ret == 1) {
            return height.value;
        }

        // return default value
        return Globals.dpToPx(200);
    }

    public void setMainDescHeight(int questionIndex, String descId, float height) {
        UDBQuestionNo qno = mQuestionNoes.get(questionIndex);

        int orientation = MTestMApplication.sContext.getResources().getConfiguration().orientation;
        MTOFloat baseHeight = new MTOFloat();
        MTOFloat currentHeight = new MTOFloat();
        // The current base height is read first so it can be written back unchanged while only the
        // displayed height is replaced.
        Globals.examManager().udbLocalGetMainDescHeight(qno.questionId(), orientation, baseHeight, currentHeight);
        Globals.examManager().udbLocalSetMainDescHeight(qno.questionId(), orientation, baseHeight.value, height);
    }

    void showDuration()
    {
        // The duration is a seconds count as stored by updateExamDuration; showDuration passes
        // false as the second view argument.
        String s = MTODataConverter.localizedTimerDuration(mExamAnswer.duration());
        if(getView() != null) {
            getView().showDuration(s, false);
        }
    }

    /**
     * Pause bookkeeping applies only to a batch test that has not been handed in;
     * updateExamDuration subtracts the accumulated pause from elapsed time in that mode.
     */
    public void endAnswerPause() {
        if(mAnswerModeType == TakeQuestionViewModel.MTOQuestionAnswerModeType_Batch_Testing && !mExamAnswer.handedIn()) {
            Globals.examManager().udbLocalEndAnswerPause();
        }
    }
    public void startAnswerPause() {
        if(mAnswerModeType == TakeQuestionViewModel.MTOQuestionAnswerModeType_Batch_Testing && !mExamAnswer.handedIn()) {
            Globals.examManager().udbLocalStartAnswerPause();
        }
    }

    public boolean updateExamDuration()
    {
        Date nowDate = new Date();
        // Elapsed whole seconds since the start; e.g. started at 1,000,000 ms and now 1,330,000 ms
        // gives 330, and a stored pause of 30 in batch testing leaves 300.
        long newSeconds = (nowDate.getTime() - mExamAnswer.started().getTime())/1000;

        MTOInteger answerPauseDuration = new MTOInteger();
        if(mAnswerModeType == TakeQuestionViewModel.MTOQuestionAnswerModeType_Batch_Testing) {
            Globals.examManager().udbLocalGetAnswerPauseDuration(answerPauseDuration);
            newSeconds -= answerPauseDuration.value;
        }

        // The long is cast to int before storing; the method returns true whatever happens.
        mExamAnswer.setDuration((int)newSeconds);

        showDuration();

        return true;
    }

    /**
     * Viewing and turned-in always allow it; batch practicing allows it only once the saved answer
     * has progress or was marked as seen; batch testing never does.
     */
    public boolean canSeeCorrectAnswer(int questionNo) {
        // should NOT check the correct answer before it's turned-in
        if (mAnswerModeType == TakeQuestionViewModel.MTOQuestionAnswerModeType_Viewing
                || mAnswerModeType == TakeQuestionViewModel.MTOQuestionAnswerModeType_Batch_TurnedIn) {
            return true;
        } else if(mAnswerModeType == TakeQuestionViewModel.MTOQuestionAnswerModeType_Batch_Practicing) {
            mQuestionAnswer  = Globals.examManager().localGetExamQuestionAnswer(mExamAnswer.Id(), questionNo);
            if(mQuestionAnswer == null) {
                return false;
            }
            if(mQuestionAnswer.isSeenAnswer() || mQuestionAnswer.answerProgress() > 0) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Same practicing rule as canSeeCorrectAnswer, but viewing mode returns false here, so a
     * viewer sees the correct answer without a result.
     */
    public boolean canSeeResult(int questionNo) {
        if(mAnswerModeType == TakeQuestionViewModel.MTOQuestionAnswerModeType_Batch_Practicing) {
            mQuestionAnswer  = Globals.examManager().localGetExamQuestionAnswer(mExamAnswer.Id(), questionNo);

            if(mQuestionAnswer == null) {
                return false;
            }

            if (mQuestionAnswer.answerProgress() > 0) {
                return true;
            }

            if(mQuestionAnswer.isSeenAnswer())
                return true;
        }

        if (mAnswerModeType == TakeQuestionViewModel.MTOQuestionAnswerModeType_Batch_TurnedIn) {
            return true;
        }

        return false;
    }

    public String stringOfOptionNo(int n)
    {
        MTOExamUtil util = new MTOExamUtil();
        return util.stringOfOptionNo(n);
    }

    public int answerModeType()
    {
        return mAnswerModeType;
    }

    /**
     * 0-based
     */
    public boolean isChoiceAnswered(int questionNo, MTOQuestion question, int no) {
        // Without a saved answer every choice reports as not answered.
        mQuestionAnswer  = Globals.examManager().localGetExamQuestionAnswer(mExamAnswer.Id(), questionNo);

        if(mQuestionAnswer == null) {
            return false;
        }
        return mQuestionAnswer.isChoiceAnswered(no);
    }

    /**
     * The answer getters share one pattern: look up the saved answer for this exam answer and page
     * index, and return null when none exists yet.
     */
    public int[] getChoiceAnswers(int questionNo, MTOQuestion question) {
        mQuestionAnswer  = Globals.examManager().localGetExamQuestionAnswer(mExamAnswer.Id(), questionNo);
        if(mQuestionAnswer == null) {
            return null;
        }
        return mQuestionAnswer.getChoiceAnswers();
    }

    public String[] getFillInBlankAnswers(int questionNo, MTOQuestion question) {
        mQuestionAnswer  = Globals.examManager().localGetExamQuestionAnswer(mExamAnswer.Id(), questionNo);
        if(mQuestionAnswer == null) {
            return null;
        }
        return mQuestionAnswer.getFillInBlankAnswers();
    }

    public String[] getTrueFalseAnswers(int questionNo, MTOQuestion question) {
        mQuestionAnswer  = Globals.examManager().localGetExamQuestionAnswer(mExamAnswer.Id(), questionNo);
        if(mQuestionAnswer == null) {
            return null;
        }

        return mQuestionAnswer.getTrueFalseAnswers();
    }

    public int[] getMatchingAnswers(int questionNo, MTOQuestion question) {
        mQuestionAnswer  = Globals.examManager().localGetExamQuestionAnswer(mExamAnswer.Id(), questionNo);
        if(mQuestionAnswer == null) {
            return null;
        }

        return mQuestionAnswer.getMatchingAnswers();
    }

    /**
     * Finds or creates the answer for this page, then lets the question write the chosen options
     * into mQuestionAnswer; nothing is persisted until save runs, which reads the result from that
     * field.
     */
    public void markChoiceAnswers(int questionIndex, MTOQuestion question, int[] options) {
        if(question == null) {
            return;
        }

        mQuestionAnswer  = Globals.examManager().localGetExamQuestionAnswer(mExamAnswer.Id(), questionIndex);
        if(mQuestionAnswer == null) {
            // A new answer records the page index as its number and the question's own no() as its
            // question number.
            mQuestionAnswer = new MTOQuestionAnswer();
            mQuestionAnswer.setNo(questionIndex);
            mQuestionAnswer.setQuestionNo(question.no());
        }

        Log.d(TAG, question.no() + " markChoiceAnswers getChoiceOptionNoes = " + question.getChoiceOptionNoes());
        question.markChoiceAnswers(options, mQuestionAnswer);
    }

    /**
     * Same find-or-create pattern as markChoiceAnswers, with blanks written by the question.
     */
    public void markFillInBlankAnswers(int questionIndex, MTOQuestion question, String[] blanks) {
        if(question == null) {
            return;
        }

        mQuestionAnswer  = Globals.examManager().localGetExamQuestionAnswer(mExamAnswer.Id(), questionIndex);
        if(mQuestionAnswer == null) {
            mQuestionAnswer = new MTOQuestionAnswer();
            mQuestionAnswer.setNo(questionIndex);
            mQuestionAnswer.setQuestionNo(question.no());
        }

        question.markFillInBlankAnswers(blanks, mQuestionAnswer);
    }

    public void markTrueFalseAnswers(int questionIndex, MTOQuestion question, String[] options) {
        if(question == null) {
            return;
        }

        mQuestionAnswer  = Globals.examManager().localGetExamQuestionAnswer(mExamAnswer.Id(), questionIndex);
        if(mQuestionAnswer == null) {
            mQuestionAnswer = new MTOQuestionAnswer();
            mQuestionAnswer.setNo(questionIndex);
            mQuestionAnswer.setQuestionNo(question.no());
        }

        question.markTrueFalseAnswers(options, mQuestionAnswer);
    }

    public void markMatchingAnswers(int questionIndex, MTOQuestion question, int[] options) {
        if(question == null) {
            return;
        }

        mQuestionAnswer  = Globals.examManager().localGetExamQuestionAnswer(mExamAnswer.Id(), questionIndex);
        if(mQuestionAnswer == null) {
            mQuestionAnswer = new MTOQuestionAnswer();
            mQuestionAnswer.setNo(questionIndex);
            mQuestionAnswer.setQuestionNo(question.no());
        }

        Log.d(TAG, question.no() + " markMatchingAnswers getChoiceOptionNoes = " + question.getChoiceOptionNoes());
        question.markMatchingAnswers(options, mQuestionAnswer);
    }

    /**
     * Same pattern; seenAnswer is handed to the question together with the short answer text.
     */
    public void markShortAnswer(int questionIndex, MTOQuestion question, String shortAnswer, boolean seenAnswer) {
        if(question == null) {
            return;
        }

        mQuestionAnswer  = Globals.examManager().localGetExamQuestionAnswer(mExamAnswer.Id(), questionIndex);
        if(mQuestionAnswer == null) {
            mQuestionAnswer = new MTOQuestionAnswer();
            mQuestionAnswer.setNo(questionIndex);
            mQuestionAnswer.setQuestionNo(question.no());
        }

        question.markShortAnswer(shortAnswer, mQuestionAnswer, seenAnswer);
    }

    /**
     * False when no answer is saved for this page; otherwise the saved answer decides.
     */
    public boolean isAnswered(int questionIndex, MTOQuestion question) {
        mQuestionAnswer  = Globals.examManager().localGetExamQuestionAnswer(mExamAnswer.Id(), questionIndex);
        if(mQuestionAnswer == null) {
            return false;
        }
        return mQuestionAnswer.isAnswered();
    }

    public boolean isCorrect(int questionIndex, MTOQuestion question) {
        return isCorrect(questionIndex, question, 0);
    }

    /**
     * Fill-in-blank and correction questions are judged per blank: answerId picks the blank, and
     * it counts as correct only when that blank is non-empty and answers() has a description at
     * that index. E.g. blanks ["x", ""] with answerId 1 gives false. Other types use the
     * whole-answer result.
     */
    public boolean isCorrect(int questionIndex, MTOQuestion question, int answerId) {
        if(question == null) {
            return false;
        }

        mQuestionAnswer  = Globals.examManager().localGetExamQuestionAnswer(mExamAnswer.Id(), questionIndex);
        if(mQuestionAnswer == null) {
            return false;
        }

        if(question.type() == MTOQuestion.MTQuestionType_FillInBlank ||
                question.type() == MTOQuestion.MTQuestionType_CaseSensitive_FillInBlank ||
                question.type() == MTOQuestion.MTQuestionType_Unordered_FillInBlank ||
                question.type() == MTOQuestion.MTQuestionType_Unordered_CaseSensitive_FillInBlank ||
                question.type() == MTOQuestion.MTQuestionType_Correction
                ) {
            String[] blanks = mQuestionAnswer.getFillInBlankAnswers();
            String blank = "";
            // An answerId past the entered blanks leaves blank empty, which makes the result false
            // instead of throwing.
            if(answerId < blanks.length) {
                blank = blanks[answerId];
            }
            MTOAnswerDesc[] answerDescs = mQuestionAnswer.answers();
            if(blank.length() > 0 && answerDescs != null && answerDescs.length > answerId) {
                return answerDescs[answerId].isCorrect();
            } else {
                return false;
            }
        } else {
            return mQuestionAnswer.isCorrect();
        }
    }

    public String answerResult(int questionIndex, MTOQuestion question) {
        return answerResult(questionIndex, question, 0);
    }
    /**
     * Builds a localized result line per question type; unsaved or empty answers give the
     * did-not-answer text, and any type not listed, such as short answer, gives an empty string.
     */
    public String answerResult(int questionIndex, MTOQuestion question, int answerId) {
        if(question == null) {
            return "";
        }

        Context context = MTestMApplication.sContext;

        mQuestionAnswer  = Globals.examManager().localGetExamQuestionAnswer(mExamAnswer.Id(), questionIndex);

        if(question.type() == MTOQuestion.MTQuestionType_FillInBlank ||
                question.type() == MTOQuestion.MTQuestionType_CaseSensitive_FillInBlank ||
                question.type() == MTOQuestion.MTQuestionType_Unordered_FillInBlank ||
                question.type() == MTOQuestion.MTQuestionType_Unordered_CaseSensitive_FillInBlank) {

            if(mQuestionAnswer == null) {
                return context.getString(R.string.did_not_answer);
            }

            String[] blanks = mQuestionAnswer.getFillInBlankAnswers();
            String blank = "";
            if(answerId < blanks.length) {
                blank = blanks[answerId];
            }

            MTOAnswerDesc[] answerDescs = mQuestionAnswer.answers();
            if(blank.length() > 0 && answerDescs != null && answerDescs.length > answerId) {
                if(answerDescs[answerId].isCorrect()) {
                    // For unordered blanks the correct message also echoes the user's text, since
                    // the correct blank need not match a fixed position; ordered types show the
                    // plain correct message.
                    if(question.type() == MTOQuestion.MTQuestionType_Unordered_FillInBlank
                            || question.type() == MTOQuestion.MTQuestionType_Unordered_CaseSensitive_FillInBlank) {
                        return String.format(context.getString(R.string.correct_your_answer_is), blank);
                    }
                    return context.getString(R.string.answer_is_correct);
                } else {
                    return String.format(context.getString(R.string.wrong_your_answer_is), blank);
                }
            } else {
                return context.getString(R.string.did_not_answer);
            }
        } else if(question.type() == MTOQuestion.MTQuestionType_Correction) {

            if(mQuestionAnswer == null) {
                return context.getString(R.string.did_not_answer);
            }

            String[] blanks = mQuestionAnswer.getFillInBlankAnswers();
            String blank = "";
            if(answerId < blanks.length) {
                blank = blanks[answerId];
            }

            MTOAnswerDesc[] answerDescs = mQuestionAnswer.answers();
            if(blank.length() > 0 && answerDescs != null && answerDescs.length > answerId) {
                if(answerDescs[answerId].isCorrect()) {
                    return context.getString(R.string.answer_is_correct);
                } else {
                    return context.getString(R.string.answer_is_wrong);
                }
            } else {
                return context.getString(R.string.did_not_answer);
            }
        } else if(question.type() == MTOQuestion.MTQuestionType_MultipleChoice || question.type() == MTOQuestion.MTQuestionType_SingleChoice ||
                question.type() == MTOQuestion.MTQuestionType_FixedSingleChoice || question.type() == MTOQuestion.MTQuestionType_FixedMultipleChoice ||
                question.type() == MTOQuestion.MTQuestionType_MultipleChoiceOneOrMore ||
                question.type() == MTOQuestion.MTQuestionType_FixedMultipleChoiceOneOrMore) {
            // Choice questions: unanswered, correct, or a formatted pair of correct and chosen
            // option labels from stringOfOptionNoes.
            if(mQuestionAnswer == null) {
                return context.getString(R.string.did_not_answer);
            }

            if(!mQuestionAnswer.isAnswered()) {
                return context.getString(R.string.did_not_answer);
            }
            if(mQuestionAnswer.isCorrect()) {
                return context.getString(R.string.answer_is_correct);
            }
            int[] correctedAnswers = question.getChoiceAnswers();
            int[] yourAnswers = mQuestionAnswer.getChoiceAnswers();
            MTOExamUtil util = new MTOExamUtil();
            String correctedAnswersText = util.stringOfOptionNoes(correctedAnswers);
            String yourAnswersText     = util.stringOfOptionNoes(yourAnswers);
            return String.format(context.getString(R.string.correct_is_your_answer_is), correctedAnswersText, yourAnswersText);
        } else if(question.type() == MTOQuestion.MTQuestionType_Matching) {
            if(mQuestionAnswer == null) {
                return context.getString(R.string.did_not_answer);
            }

            // Matching questions use answerProgress rather than isAnswered to decide whether
            // anything was answered.
            if(mQuestionAnswer.answerProgress() > 0) {
                if(mQuestionAnswer.isCorrect()) {
                    return context.getString(R.string.answer_is_correct);
                }
                int[] correctAnswerNoes = question.getMatchingAnswers();
                int[] yourAnswerNoes = mQuestionAnswer.getMatchingAnswers();
                MTOExamUtil util = new MTOExamUtil();

                String correctedAnswers = util.stringOfOptionNoes(correctAnswerNoes);
                String yourAnswers = util.stringOfOptionNoes(yourAnswerNoes);

                return String.format(context.getString(R.string.correct_is_your_answer_is), correctedAnswers, yourAnswers);
            } else {
                return context.getString(R.string.did_not_answer);
            }
        } else if(question.type() == MTOQuestion.MTQuestionType_TrueFalse) {
            if(mQuestionAnswer == null) {
                return context.getString(R.string.did_not_answer);
            }

            if(!mQuestionAnswer.isAnswered()) {
                return context.getString(R.string.did_not_answer);
            }
            if(mQuestionAnswer.isCorrect()) {
                return context.getString(R.string.answer_is_correct);
            }
            String[] correctAnswers = question.getTrueFalseAnswers();
            String[] yourAnswers = mQuestionAnswer.getTrueFalseAnswers();

            String correctedAnswersText = "";
            if(correctAnswers.length > 0) {
                // Only the first element counts; a case-insensitive "T" shows the true text and
                // any other string shows false, while an empty array leaves the text empty.
                if(correctAnswers[0].compareToIgnoreCase("T") == 0) {
                    correctedAnswersText = context.getString(R.string._true);
                }
                else {
                    correctedAnswersText = context.getString(R.string._false);
                }
            }

            String yourAnswersText = "";
            if(yourAnswers.length > 0) {
                if(yourAnswers[0].compareToIgnoreCase("T") == 0) {
                    yourAnswersText = context.getString(R.string._true);
                }
                else {
                    yourAnswersText = context.getString(R.string._false);
                }
            }

            return String.format(context.getString(R.string.correct_is_your_answer_is), correctedAnswersText, yourAnswersText);
        }

        return "";
    }

    /**
     * Loads the edit question for the current page's question id, keeps it in mEditQuestion and
     * returns its instance handle.
     */
    public long getEditQuestionHandle() {
        UDBQuestionNo qno = mQuestionNoes.get(mPageNo);
        mEditQuestion = Globals.examManager().udbLocalGetEditQuestion(qno.questionId());
        return mEditQuestion.getInstanceHandle();
    }

    public int getCurrentPageNo() {
        return mPageNo;
    }

    /**
     * Returns null when there is no list or the page index is past its end, instead of throwing.
     */
    public UDBQuestionNo getCurrentQuestionNo() {
        if(mQuestionNoes == null) {
            return null;
        }

        if(mPageNo >= mQuestionNoes.size()) {
            return null;
        }

        return mQuestionNoes.get(mPageNo);
    }

    public void save(int questionIndex, MTOQuestion question) {
        save(questionIndex, question, false);
    }

    /**
     * Only batch practicing and testing persist answers; other modes and a null question return at
     * once.
     */
    void save(int questionIndex, MTOQuestion question, boolean seenAnswer) {
        if(question == null) {
            return;
        }

        if (mAnswerModeType != TakeQuestionViewModel.MTOQuestionAnswerModeType_Batch_Practicing
                && mAnswerModeType != TakeQuestionViewModel.MTOQuestionAnswerModeType_Batch_Testing) {
            return;
        }

        mQuestionAnswer  = Globals.examManager().localGetExamQuestionAnswer(mExamAnswer.Id(),questionIndex);

        if(mQuestionAnswer != null && mQuestionAnswer.answerProgress() <= 0) {
            mQuestionAnswer.isSeenAnswer();
        }
        // Cleared so that, after fillData, a non-null value can only have been set by a method the
        // view called during fillData, normally a mark method.
        mQuestionAnswer = null;

        // let the view fill in the current answer data
        if(getView() != null) {
            // The view is asked for the data of mPageNo, the current page, even when questionIndex
            // differs.
            getView().fillData(mPageNo);
        }


        // If nothing was marked, the answer is stored only when seenAnswer is set; then an empty
        // answer is created using mPageNo for both its number and its question number.
        if (mQuestionAnswer == null) {
            if (!seenAnswer)
                return;
            mQuestionAnswer = new MTOQuestionAnswer();
            mQuestionAnswer.setNo(mPageNo);
            mQuestionAnswer.setQuestionNo(mPageNo);
        }
        if (seenAnswer)
            mQuestionAnswer.seenAnswer();

        if (mQuestionAnswer != null && mQuestionAnswer.answerProgress() <= 0) {
            mQuestionAnswer.isSeenAnswer();
        }

        UDBQuestionNo qno = mQuestionNoes.get(questionIndex);
        // The exam answer is written once while new, along with the whole question list, before
        // the question answer is linked to its Id on the next line.
        if(mExamAnswer.isNewAnswer()) {
            Globals.examManager().udbLocalSaveAnswer(mExamAnswer, mQuestionNoes);
        }

        mQuestionAnswer.setExamAnswerId(mExamAnswer.Id());

        Log.d(TAG, question.no() + " save getChoiceOptionNoes = " + question.getChoiceOptionNoes());
        // Storing the displayed choice order lets getQuestion restore the same order instead of
        // shuffling again.
        mQuestionAnswer.setChoiceOptionNoes(question.getChoiceOptionNoes());

        // The answer is saved under the page's question id and question number.
        Globals.examManager().udbLocalSaveQuestionAnswer(qno.questionId(), qno.questionNo(), mQuestionAnswer);
    }

    /**
     * Called when the user answers the question
     */
    public void onAnswerEvent(final int no, final MTOQuestion question) {
        if(question == null) {
            return;
        }
        // Single-choice and true/false questions advance on their own 250 ms after an answer;
        // other types wait for explicit navigation. The Handler posts to the Looper of the calling
        // thread.
        if(question.type() == MTOQuestion.MTQuestionType_SingleChoice || question.type() == MTOQuestion.MTQuestionType_FixedSingleChoice
                || question.type() == MTOQuestion.MTQuestionType_TrueFalse)
        {

            int timeInterval = 250;
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    goNext(no, question);
                }
            }, timeInterval);
        }
    }

    /**
     * In batch practicing this saves the answer as seen and shows the result before advancing.
     */
    public void seeAnswer(int questionIndex, MTOQuestion question) {
        goNext(questionIndex, question, true);
    }

    /**
     * Called by the page-scroll delegate method
     * @param pageNo
     */
    public void goToPageForPageScroll(int pageNo, MTOQuestion question)
    {
        save(mPageNo, question);

        mPageNo = pageNo;
        saveProgress();

        if(getView() != null) {
            if (mAnswerModeType == TakeQuestionViewModel.MTOQuestionAnswerModeType_Batch_Testing
                    || mAnswerModeType == TakeQuestionViewModel.MTOQuestionAnswerModeType_Viewing) {
                getView().reloadData(mPageNo);
            }
        }

        if(question != null && getView() != null) {
            getView().refresh();
        }
    }

    /**
     * pageNo must be a valid index into mPages. The view moves first and then reloads data in
     * batch testing and viewing; startExamRankPause is called on every page change, whatever the
     * mode.
     */
    public void goToPage(int pageNo) {
        endExamRankPause();

        mPageNo = pageNo;
        saveProgress();

        QuestionPage qp = mPages.get(pageNo);

        if(getView() != null) {

            getView().goToPage(mPageNo);

            if (mAnswerModeType == TakeQuestionViewModel.MTOQuestionAnswerModeType_Batch_Testing
                    || mAnswerModeType == TakeQuestionViewModel.MTOQuestionAnswerModeType_Viewing) {
                getView().reloadData(mPageNo);
            }
        }

        startExamRankPause();

        addUserAnswerQuestion();
    }

    public void goNext(int questionIndex, MTOQuestion question) {
        goNext(questionIndex, question, false);
    }
    /**
     * In batch practicing the first call saves and, if the page became answered just now or the
     * answer was seen, shows the result and schedules a second goNext; that call finds the page
     * answered and advances. E.g. an unanswered page gets a choice: answered is false, answeredNow
     * true, so the view refreshes and goNext runs again after the correct-answer interval.
     */
    public void goNext(final int no, final MTOQuestion question, boolean seenAnswe) {
        MTOQuestionSection currentSection = getSection(mPageNo);
        if (currentSection == null && mAnswerModeType == TakeQuestionViewModel.MTOQuestionAnswerModeType_Batch_Practicing) {
            boolean answered = false;
            // Progress before this save, compared with the state after save to detect a fresh
            // answer.
            mQuestionAnswer  = Globals.examManager().localGetExamQuestionAnswer(mExamAnswer.Id(),no);
            if (mQuestionAnswer != null && mQuestionAnswer.answerProgress() > 0) {
                answered = true;
            }

            mQuestionAnswer = null;

            save(no, question, seenAnswe);

            // Reads what save left in mQuestionAnswer; it stays null when nothing was marked and
            // the answer was not seen.
            boolean answeredNow = mQuestionAnswer != null && mQuestionAnswer.answerProgress() > 0;

            // if just answered, go next after a short interval
            if (seenAnswe || (!answered && answeredNow)) {
                mAnsweredQuestionCount++;
                if (mAnsweredQuestionCount > 10) {
                    MTOPrefs.setCanShowInterstitialWhenAnswer(true);
                }

                // The interval preference is in seconds and is multiplied by 1000 for postDelayed,
                // e.g. 1.5 becomes 1500 ms.
                float remainTime = MTOPrefs.getPracticeCorrectInterval();

                // play answer sound
                if(MTOPrefs.getSoundEffect()) {
                    playAudio(mQuestionAnswer.isCorrect());
                }

                boolean autoPageDown = true;
                // Wrong answers use their own interval and advance only when the auto page-down
                // preference is on; correct answers always advance.
                if (!mQuestionAnswer.isCorrect()) {
                    // auto page down for wrong answer?
                    remainTime = MTOPrefs.getPracticeWrongInterval();
                    autoPageDown = MTOPrefs.getPracticeAutoPageDown();
                }

                // go to the next question after the interval
                if(autoPageDown) {
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The follow-up call passes seenAnswer false, so it takes the advance
                            // path instead of showing the result again.
                            goNext(no, question);
                        }
                    }, (long)(remainTime*1000));
                }

                // refresh the view to show the result
                if(getView() != null) {
                    getView().refresh();
                }


                return;
            }
        }

        // Viewing mode counts pages only when a next page exists; batch modes save again and move
        // on.
        if(mPageNo + 1 < getPagesCount()) {
            if (mAnswerModeType == TakeQuestionViewModel.MTOQuestionAnswerModeType_Viewing) {
                mViewedQuestionCount++;
                if (mViewedQuestionCount > 40) {
                    MTOPrefs.setCanShowInterstitialWhenAnswer(true);
                }
            }


            if (mAnswerModeType == TakeQuestionViewModel.MTOQuestionAnswerModeType_Batch_Practicing
                    || mAnswerModeType == TakeQuestionViewModel.MTOQuestionAnswerModeType_Batch_Testing) {
                save(no, question);
            }
            goToPage(mPageNo + 1);
        } else {    // the last page
            if (mAnswerModeType == TakeQuestionViewModel.MTOQuestionAnswerModeType_Batch_Practicing
                    || mAnswerModeType == TakeQuestionViewModel.MTOQuestionAnswerModeType_Batch_Testing) {
                if(getView() != null) {
                    getView().goToAnswerSheet();
                }
            }
        }
    }

    /**
     * No sections are used for this list, so refreshView and goNext always take their no-section
     * paths.
     */
    public MTOQuestionSection getSection(int pageNo) {
        return null;
    }

    public boolean getCanAnswer(int pageNo) {
        return true;
    }

    /**
     * Does nothing on the first page; batch modes save the current answer before stepping back.
     */
    public void goPrev(int questionIndex, MTOQuestion question) {
        if(mPageNo > 0) {
            if (mAnswerModeType == TakeQuestionViewModel.MTOQuestionAnswerModeType_Batch_Practicing
                    || mAnswerModeType == TakeQuestionViewModel.MTOQuestionAnswerModeType_Batch_Testing) {
                save(questionIndex, question);
            }
            goToPage(mPageNo - 1);
        }
    }

    /**
     * Switches to the turned-in mode after hand-in: the pause record is deleted, the handed-in
     * answer is loaded by its new id, and the refresh can now show results because canSeeResult
     * allows them in this mode.
     */
    public void changeToTurnedIn(String examAnswerId) {
        mAnswerModeType = TakeQuestionViewModel.MTOQuestionAnswerModeType_Batch_TurnedIn;

        Globals.examManager().udbLocalDeleteAnswerPauseDuration();

        mExamAnswerId   = examAnswerId; // set new MTOExamAnswer ID

        mExamAnswer = Globals.examManager().localGetExamAnswer(mExamAnswerId);

        if(getView() != null) {
            getView().refresh();
        }
    }

    /**
     * Saves the current answer on leaving; save does nothing outside the batch modes.
     */
    public void exit(int questionIndex, MTOQuestion question) {
        save(questionIndex, question);
        saveProgress();

        saveUserAnswerStatistics();
    }

    public String scoreMessage(int questionIndex, MTOQuestion question)
    {
        // Batch testing always gets an empty message, and practicing gets one until the page is
        // answered or seen.
        if (!canSeeCorrectAnswer(questionIndex)) {
            return "";
        }

        if(question == null) {
            return "";
        }

        Context context = MTestMApplication.sContext;

        String result = "";

        if (mAnswerModeType == TakeQuestionViewModel.MTOQuestionAnswerModeType_Viewing) {
            float fullScore = question.getScore();
            float partScore = question.getPartScore();

            if (fullScore > 0 && partScore > 0) {
                // Locale.US keeps a dot as the decimal separator whatever the device locale is.
                result = String.format(Locale.US, context.getString(R.string.full_score_part_score), fullScore, partScore);
            } else if (fullScore > 0) {
                result = String.format(Locale.US, context.getString(R.string.full_score_is), fullScore);
            }
        } else if (canSeeResult(questionIndex)) {
            float fullScore = question.getScore();
            if (fullScore > 0) {
                // Outside viewing mode the score comes from the saved answer; a missing answer
                // yields an empty message.
                MTOQuestionAnswer answer = Globals.examManager().localGetExamQuestionAnswer(mExamAnswer.Id(), questionIndex);
                if(answer == null) {
                    return "";
                }

                float score = answer.getScore();
                result = String.format(Locale.US, context.getString(R.string.your_score_is), score, fullScore);
            }
        }

        return result;
    }

    public String examTitle() {
        return "";
    }

    public double getFontSizeRatio() {
        MTODouble ratio = new MTODouble();
        // Missing preferences default to a ratio of 1.0.
        Globals.examManager().localGetPreferenceExamFontSizeRatio(ratio, 1.0);
        return ratio.value;
    }

    /**
     * Steps are 0.1 and the lower bound is 0.7; the comparison uses the unrounded difference.
     */
    public boolean canDecreaseExamFontSizeRatio() {
        double scale = 1.0;
        MTODouble ratio = new MTODouble();
        Globals.examManager().localGetPreferenceExamFontSizeRatio(ratio, 1.0);
        scale   = ratio.value;

        scale  -= 0.1;
        if(scale < 0.7)
            return false;
        return true;
    }
    public boolean canIncreaseExamFontSizeRatio() {
        double scale = 1.0;
        MTODouble ratio = new MTODouble();
        Globals.examManager().localGetPreferenceExamFontSizeRatio(ratio, 1.0);
        scale   = ratio.value;
        scale  += 0.1;
        // Rounding to one decimal absorbs floating-point error, e.g. 1.8 + 0.1 is compared as 1.9
        // and accepted, while 1.9 + 0.1 is compared as 2.0 and refused.
        if(Math.round(scale * 10) / 10.0 > 1.9)
            return false;
        return true;
    }
    public double decreaseExamFontSizeRatio() {
        double scale = 1.0;
        MTODouble ratio = new MTODouble();
        Globals.examManager().localGetPreferenceExamFontSizeRatio(ratio, 1.0);
        scale   = ratio.value;

        scale  -= 0.1;
        // At the bound the stored ratio is returned unchanged and nothing is written.
        if(scale < 0.7)
            return ratio.value;

        Globals.examManager().localSetPreferenceExamFontSizeRatio(scale);
        return scale;
    }

    public double increaseExamFontSizeRatio() {
        double scale = 1.0;
        MTODouble ratio = new MTODouble();
        Globals.examManager().localGetPreferenceExamFontSizeRatio(ratio, 1.0);
        scale   = ratio.value;
        scale  += 0.1;
        if(Math.round(scale * 10) / 10.0 > 1.9)
            return ratio.value;

        // The unrounded value is stored, so later steps build on it.
        Globals.examManager().localSetPreferenceExamFontSizeRatio(scale);
        return scale;
    }

    // play audio whether an answer is correct or not
    void playAudio(final boolean isCorrect) {
        // The player is created on a pool thread; MediaPlayer.create returns null when it cannot
        // prepare the sound, and then nothing plays. A started player releases itself in its
        // completion listener.
        class BackgroundAudioTask extends AsyncTask<Void, Void, Void> {
            protected Void doInBackground(Void ... arg0) {
                MediaPlayer player = null;
                if(isCorrect) {
                    player = MediaPlayer.create(MTestMApplication.sContext, R.raw.answer_right);
                } else {
                    player = MediaPlayer.create(MTestMApplication.sContext, R.raw.answer_error);
                }

                if(player != null) {
                    Log.d("playAudio", "player is not null");

                    player.setLooping(false);
                    player.setVolume(100,100);
                    player.start();
                    player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            mp.release();
                        }
                    });
                } else {
                    Log.d("playAudio", "player is null");

                }

                return null;
            }

            protected void onPostExecute(Void result)
            {
                super.onPostExecute(result);
            }
        }

        BackgroundAudioTask task = new BackgroundAudioTask();
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void startExamRankPause() {
        Globals.examManager().udbLocalStartAnswerPause();
    }

    public void endExamRankPause() {
    }

    void saveProgress() {
    }

    /**
     * Deletes the current page's question in the background; the request is ignored while another
     * one runs or when the page is out of range.
     */
    public void deleteQuestion() {
        if(mProcessing) {
            return;
        }

        if(mQuestionNoes == null || mPageNo >= mQuestionNoes.size()) {
            return;
        }

        // Captured before the task starts so the result step compares against the question that
        // was actually deleted, even if mPageNo changes meanwhile.
        final UDBQuestionNo qno = mQuestionNoes.get(mPageNo);

        mProcessing = true;
        if(getView() != null) {
            getView().startIndicatorWithMessage();
        }

        new AsyncTask<Void, Void, Void>() {
            int     ret = -1;
            String     errorMessage = "";

            @Override
            protected Void doInBackground(Void... params) {
                ret = Globals.examManager().udbDeleteQuestion(qno.questionId());
                // ret 0 means success.
                if(ret != 0) {
                    errorMessage = Globals.examManager().getError().getLocalizedMessage();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);

                if(getView() != null) {
                    getView().stopIndicator();
                }
                if(ret == 0) {
                    // Every entry with this question id is dropped, not just the
                    // current page. A new list is built rather than editing in place, so the list
                    // first taken from Globals.udbNoes is not changed.
                    ArrayList<UDBQuestionNo> questionsNew = new ArrayList<UDBQuestionNo>();
                    for(int i = 0; i < mQuestionNoes.size(); i ++) {
                        UDBQuestionNo qno1 = mQuestionNoes.get(i);
                        if(qno1.questionId() != qno.questionId()) {
                            questionsNew.add(qno1);
                        }
                    }
                    mQuestionNoes = questionsNew;

                    // adjust page No
                    if(mPageNo >= mQuestionNoes.size() && mQuestionNoes.size() > 0) {
                        mPageNo = mQuestionNoes.size() - 1;
                    }

                    // Pages are rebuilt so their count matches the shortened list.
                    createPages();

                    if(getView() != null) {
                        //post udb question changed callback
                        MainListener.getInstance().postUDBQuestionChangedCallback();

                        getView().onDeleteQuestionSuccess();
                    }
                } else {
                    if(getView() != null) {
                        getView().alertMessage(errorMessage);
                    }
                }

                mProcessing = false;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * qcount is the number of question numbers now stored for this id; a failed lookup or a count
     * of 0 returns without posting the callback.
     */
    public void questionUpdated(int questionId) {
        MTOInteger qcount = new MTOInteger();
        int ret = Globals.examManager().udbGetQuestionQCount(questionId, qcount);
        if(ret != 1 || qcount.value == 0) {
            return;
        }

        //post udb question changed callback
        MainListener.getInstance().postUDBQuestionChangedCallback();

        // With a count of 1 the callback is posted but the list is left untrimmed.
        if(qcount.value == 1) {
            return;
        }

        ArrayList<UDBQuestionNo> questionsNew = new ArrayList<>();
        for(int i = 0; i < mQuestionNoes.size(); i ++) {
            UDBQuestionNo qno1 = mQuestionNoes.get(i);
            // Entries whose number is at or past the new count are dropped, e.g. count 2 removes
            // questionNo 2 and above for this id while keeping 0 and 1.
            if(qno1.questionId() == questionId && qno1.questionNo() >= qcount.value) {
                continue;
            }
            questionsNew.add(qno1);
        }
        mQuestionNoes = questionsNew;

        // adjust page No
        if(mPageNo >= mQuestionNoes.size() && mQuestionNoes.size() > 0) {
            mPageNo = mQuestionNoes.size() - 1;
        }

        // Pages are rebuilt after trimming so their count stays equal to the list's.
        createPages();
    }

    public boolean getQuestionMastered(int questionIndex) {
        // The range check uses mPageNo while the lookup uses questionIndex.
        if(mQuestionNoes == null || mPageNo >= mQuestionNoes.size()) {
            return false;
        }

        UDBQuestionNo qno = mQuestionNoes.get(questionIndex);

        MTOInteger mastered = new MTOInteger();
        Globals.examManager().udbLocalGetQuestionMastered(qno.questionId(), mastered);

        // Only a stored value of exactly 1 counts as mastered.
        return mastered.value == 1;
    }

    public void updateQuestionMastered(int questionIndex, final boolean mastered, final BaseQuestionView.OnUpdateQuestionMasteredListener listener) {
        if(mProcessing) {
            return;
        }

        if(mQuestionNoes == null || mPageNo >= mQuestionNoes.size()) {
            return;
        }

        // The update applies to the current page's question, not to the questionIndex argument.
        final UDBQuestionNo qno = mQuestionNoes.get(mPageNo);

        mProcessing = true;
        if(getView() != null) {
            getView().startIndicatorWithMessage();
        }

        new AsyncTask<Void, Void, Void>() {
            int     ret = -1;
            String     errorMessage = "";

            @Override
            protected Void doInBackground(Void... params) {
                ret = Globals.examManager().udbUpdateQuestionMastered(qno.questionId(), mastered);
                if(ret != 0) {
                    errorMessage = Globals.examManager().getError().getLocalizedMessage();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);

                if(getView() != null) {
                    getView().stopIndicator();
                }
                if(ret == 0) {
                    //post udb question changed callback
                    MainListener.getInstance().postUDBQuestionChangedCallback();

                    // The listener is called in onPostExecute, on the main thread, and only on
                    // success.
                    listener.onUpdateQuestionMasteredSuccess();
                } else {
                    if(getView() != null) {
                        getView().alertMessage(errorMessage);
                    }
                }

                mProcessing = false;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public UDBQuestionProperty getQuestionUDBProperties(int questionIndex) {
        if(mQuestionNoes == null || mPageNo >= mQuestionNoes.size()) {
            return null;
        }

        UDBQuestionNo qno = mQuestionNoes.get(questionIndex);

        MTOInteger categoryId = new MTOInteger();
        MTOInteger difficultyLevel  = new MTOInteger();
        MTOInteger originType   = new MTOInteger();
        MTOString examId    = new MTOString();
        MTOInteger isMine       = new MTOInteger();
        MTOInteger examQuestionNo   = new MTOInteger();
        MTOInteger isExamDeleted    = new MTOInteger();

        // A return of 1 means the properties were found; any other value gives null.
        int ret = Globals.examManager().udbLocalGetQuestionProperties(qno.questionId(), categoryId, difficultyLevel, originType, examId, isMine, examQuestionNo);
        if(ret != 1) {
            return null;
        }
        UDBQuestionProperty prop = new UDBQuestionProperty();

        prop.originType     = originType.value;
        prop.categoryId     = categoryId.value;

        // category
        prop.category       = "";
        MTOUDBQuestionCategory category = Globals.examManager().udbLocalGetCategory(prop.categoryId);
        if(category != null) {
            prop.category   = category.title();
        }

        // difficulty level
        prop.difficultLevel = "";
        String[] levels = MTestMApplication.getInstance().getResources().getStringArray(R.array.udb_difficult_level);
        // The difficulty value indexes the string array; a value past its end leaves the text
        // empty.
        if(levels != null && difficultyLevel.value < levels.length) {
            prop.difficultLevel = levels[difficultyLevel.value];
        }

        // is mine
        prop.isMine         = isMine.value == 1;

        // exam id
        prop.examServerId   = examId.value;

        // default values
        prop.examTitle      = "";
        prop.examVersion    = "";
        prop.examQuestionNo = examQuestionNo.value;
        prop.examAuthor     = "";
        prop.examAuthorId   = "";
        prop.isUpdated      = false;
        if(originType.value == 4) {// updated originated question
            prop.isUpdated  = true;
        }

        // if the question comes from an exam, get the exam infos
        if(prop.originType == 3 || prop.originType == 4) {
            MTOExam exam = Globals.examManager().udbLocalGetOriginExam(examId.value, isExamDeleted);
            if (exam != null) {
                prop.examTitle = exam.title();
                prop.examVersion = exam.version();
                prop.examAuthor = exam.authorName(Globals.account().userId());
                prop.examAuthorId   = exam.authorId();
            }
        }
        // isExamDeleted is filled only by the origin-exam lookup above.
        prop.isDeleted      = isExamDeleted.value == 1;

        return prop;
    }

    /**
     * Fetches the origin exam with udbGetOriginExam in the background; ret becomes 0 only when an
     * exam is returned, and the page count is discarded.
     */
    public void getQuestionUDBOriginExam(final String examId, final BaseQuestionView.OnGetQuestionUDBOriginExamListener listener) {
        if(mProcessing) {
            return;
        }

        mProcessing = true;
        if(getView() != null) {
            getView().startIndicatorWithMessage();
        }

        new AsyncTask<Void, Void, Void>() {
            int        ret = -1;
            String     errorMessage = "";

            String     examTitle;
            String     examVersion;
            String     examAuthor;
            String     examAuthorId;

            @Override
            protected Void doInBackground(Void... params) {
                MTOInteger pageCount = new MTOInteger();
                MTOExam exam = Globals.examManager().udbGetOriginExam(examId, pageCount);
                if(exam != null) {
                    ret = 0;
                    examTitle = exam.title();
                    examTitle = exam.title();
                    examVersion = exam.version();
                    examAuthor = exam.authorName(Globals.account().userId());
                    examAuthorId= exam.authorId();
                } else {
                    errorMessage = Globals.examManager().getError().getLocalizedMessage();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);

                if(getView() != null) {
                    getView().stopIndicator();
                }
                if(ret == 0) {
                    // The listener gets title, version, author id and author name in that order.
                    listener.onGetQuestionUDBOriginExamSuccess(examTitle, examVersion, examAuthorId, examAuthor);
                } else {
                    if(getView() != null) {
                        getView().alertMessage(errorMessage);
                    }
                }

                mProcessing = false;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Fills the caller's holders with the note status and text; the extra MTOString result is
     * discarded.
     */
    public void getQuestionNoted(int questionIndex, MTOInteger noteStatus, MTOString noteText) {
        UDBQuestionNo qno = mQuestionNoes.get(questionIndex);
        Globals.examManager().udbLocalGetQuestionNoted(qno.questionId(), qno.questionNo(), noteStatus, noteText, new MTOString());
    }

    public void addToWrongs(MTOQuestion question) {

    }

    public void removeFromWrongs(MTOQuestion question) {

    }

    public void toggleFavorited(MTOQuestion question) {

    }

    public boolean isWrongQuestion(MTOQuestion question) {
        return false;
    }

    /**
     * Keys match those read from savedState in onCreate; the question list is not saved and is
     * read again from Globals.udbNoes.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        bundle.putInt("answer_mode_type", mAnswerModeType);
        bundle.putInt("page_no", mPageNo);
        bundle.putBoolean("duration_down", mDurationDown);
        bundle.putString("exam_answer_id", mExamAnswerId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public void canAnswer(int questionIndex) {

    }

    public void endUserAnswerPause() {
    }

    public void startUserAnswerPause() {
    }

    /**
     * Pages and list entries share indexes, so the number is returned unchanged.
     */
    public int getPageNoWithQuestionNo(int questionNo) {
       return questionNo;
    }

    public int getQuestionIndex(int questionNo) {
        return questionNo;
    }

    private void addUserAnswerQuestion() {
    }

    private void saveUserAnswerStatistics() {
    }

    public void durationDown() {

    }
}
