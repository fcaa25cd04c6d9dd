/*
 * Drives a screen that steps through the exam manager's list of public questions, one page per
 * question, with page number, question index and question number all the same value. onCreate
 * takes the exam-answer id, mode and starting page from the arguments, lets saved state override
 * them, loads the matching local exam answer and registers for account events; onDestroy
 * unregisters. Favorite and note flags and attached files are fetched on AsyncTasks and pushed to
 * the bound view, with mProcessing shared so only one fetch or favorite toggle runs at a time.
 * Answer queries and marking read the question answer stored under mExamAnswer's id, so
 * mExamAnswer must be loaded first.
 */
package com.quasavo.mtestm.viewmodel;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.MTestMApplication;
import com.quasavo.mtestm.MainListener;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.common.MTOAnswerDesc;
import com.quasavo.mtestm.common.MTODouble;
import com.quasavo.mtestm.common.MTOError;
import com.quasavo.mtestm.common.MTOExamAnswer;
import com.quasavo.mtestm.common.MTOExamUtil;
import com.quasavo.mtestm.common.MTOFloat;
import com.quasavo.mtestm.common.MTOInteger;
import com.quasavo.mtestm.common.MTOPrefs;
import com.quasavo.mtestm.common.MTOPublicQuestion;
import com.quasavo.mtestm.common.MTOQuestion;
import com.quasavo.mtestm.common.MTOQuestionAnswer;
import com.quasavo.mtestm.common.MTOString;
import com.quasavo.mtestm.listenerinterface.AccountListener;
import com.quasavo.mtestm.viewinterface.IPQTakeQuestionView;

import eu.inloop.viewmodel.AbstractViewModel;

import java.util.Locale;

public class PQTakeQuestionViewModel extends AbstractViewModel<IPQTakeQuestionView> implements AccountListener {
    static final String TAG = "PQTakeQuestionVM";

    public static final String ARG_EXAM_ANSWER_ID = "ARG_EXAM_ANSWER_ID";
    public static final String ARG_ANSWER_MODE_TYPE = "ARG_ANSWER_MODE_TYPE";
    /**
     * Its value becomes the starting page, because page numbers and question numbers are the same
     * here.
     */
    public static final String ARG_QUESTION_NO = "ARG_QUESTION_NO";

    // instance states
    int mQuestionPage;
    /**
     * Current page, starting at mQuestionPage and moved by the navigation methods; this value, not
     * mQuestionPage, is saved as "page_no" in onSaveInstanceState.
     */
    int mPageNo;
    int mAnswerModeType;
    String mExamAnswerId;

    String mExamId;
    int mQuestionType;

    int mUserAnswerMode;

    /**
     * Counts successful forward moves made through goNext since onCreate; after more than 40 it
     * turns on the interstitial preference.
     */
    int mViewedQuestionCount;
    int mAnsweredQuestionCount;

    MTOExamAnswer mExamAnswer;
    /**
     * Overwritten by every answer lookup and marking call, so it only holds the answer of the
     * question touched last and must not be relied on between calls.
     */
    MTOQuestionAnswer mQuestionAnswer;

    /**
     * Set on the main thread before a task starts and cleared in that task's onPostExecute;
     * refreshView and toggleFavorited both bail out while it is set, so a favorite tap during a
     * fetch is dropped rather than queued.
     */
    boolean mProcessing;

    public void onCreate(Bundle arguments, Bundle savedInstanceState) {
        super.onCreate(arguments, savedInstanceState);

        mProcessing = false;

        // Default for a missing arguments bundle; if a bundle is given without the mode key,
        // Bundle.getInt replaces this default with 0.
        mAnswerModeType = TakeQuestionViewModel.MTOQuestionAnswerModeType_Viewing;

        if(arguments != null) {
            mExamAnswerId = arguments.getString(ARG_EXAM_ANSWER_ID);
            mAnswerModeType = arguments.getInt(ARG_ANSWER_MODE_TYPE);
            mQuestionPage = arguments.getInt(ARG_QUESTION_NO);
        }

        // Saved state is applied after the arguments, so after recreation the page the user had
        // reached wins over the originally requested question.
        if(savedInstanceState != null) {
            mAnswerModeType = savedInstanceState.getInt("answer_mode_type");
            mQuestionPage = savedInstanceState.getInt("page_no");
            mExamAnswerId = savedInstanceState.getString("exam_answer_id");
        }

        mPageNo = mQuestionPage;
        mAnsweredQuestionCount = 0;

        mViewedQuestionCount = 0;

        Globals.examManager();
        // Without an id mExamAnswer stays null, and every method that calls mExamAnswer.Id() then
        // requires an id to have been supplied.
        if(mExamAnswerId != null) {
            mExamAnswer = Globals.examManager().localGetExamAnswer(mExamAnswerId);
        }

        createPages();

        mUserAnswerMode = 3;

        // Paired with unRegistAccountListener in onDestroy; the listener list would otherwise keep
        // this view model reachable.
        MainListener.getInstance().registAccountListener(this);
    }

    /**
     * Each bind asks the view to refresh, so a reattached view redraws from the current page.
     */
    public void onBindView(IPQTakeQuestionView view) {
        super.onBindView(view);

        if(this.getView() != null) {
            this.getView().refresh();
        }
    }

    /**
     * refreshView only fetches for a valid account, so a login or logout changes what a refresh
     * can load.
     */
    @Override
    public void onAccountLoginLogout() {
        if(this.getView() != null) {
            this.getView().refresh();
        }
    }

    @Override
    public void onAccountProfileChanged() {

    }

    /**
     * Works in two stages: first it sets the bar buttons synchronously from the cached question,
     * then, only for a valid account and only if something is still missing, it fetches on a
     * background thread and asks the view to refresh when done.
     */
    public void refreshView() {
        if(this.getView() == null)
            return;

        getView().setFavBarButtonEnabled(true);
        getView().setNoteBarButtonEnabled(true);
        // No null check here, unlike toggleFavorited, so mPageNo must be a valid question index
        // when this runs.
        MTOPublicQuestion publicQuestion = Globals.examManager().pqManagerGetQuestion(mPageNo);
        getView().setFavBarButtonFavorited(publicQuestion.isFavorited());
        getView().setNoteBarButtonNoted(publicQuestion.isNoted());

        if(!Globals.account().isValid()) {
            return;
        }

        // Skips the fetch only when both the favorite/note state and the files are present; if
        // either is missing all three requests below are repeated.
        if(Globals.examManager().pqManagerIsQuestionFavNoteFetched(mPageNo)
                && Globals.examManager().pqManagerIsQuestionFileFetched(mPageNo)) {
            return;
        }

        if(mProcessing)
            return;
        mProcessing = true;

        // Second view check is needed because getView() may have changed since the first one.
        if(this.getView() != null)
            this.getView().startIndicatorWithMessage("");

        (new AsyncTask<Void, Void, Void>() {
            // Written in doInBackground and read in onPostExecute; AsyncTask makes the background
            // writes visible to the main thread.
            int ret;
            MTOError error = null;

            @Override
            protected Void doInBackground(Void... params) {
                MTOInteger favorited = new MTOInteger();
                MTOInteger noted = new MTOInteger();
                MTOString noteText = new MTOString();

                // Each request runs only while the previous one returned 0, so the first failure
                // stops the chain and its code stays in ret.
                ret = Globals.examManager().pqManagerGetQuestionFavorited(mPageNo, favorited);

                if(ret == 0)
                    ret = Globals.examManager().pqManagerGetQuestionNote(mPageNo, noted, noteText, new MTOString());

                if(ret == 0)
                    ret = Globals.examManager().pqManagerDownloadQuestionFiles(mPageNo);

                // The manager's error is read straight after the failing call, before any other
                // request can replace it.
                if(ret != 0)
                    error = Globals.examManager().getError();

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                if(PQTakeQuestionViewModel.this.getView() != null)
                    PQTakeQuestionViewModel.this.getView().stopIndicator();

                mProcessing = false;
                // On success the view refresh redraws with the newly fetched state; on failure the
                // captured error is shown instead.
                if(ret == 0) {
                    if(PQTakeQuestionViewModel.this.getView() != null)
                        PQTakeQuestionViewModel.this.getView().refresh();
                }
                else {
                    if (PQTakeQuestionViewModel.this.getView() != null)
                        PQTakeQuestionViewModel.this.getView().alertMessage(error);
                }
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Sends the opposite of the cached favorite flag to the manager in the background and, on
     * success, sets the button to the value that was sent.
     */
    public void toggleFavorited() {
        MTOPublicQuestion publicQuestion = Globals.examManager().pqManagerGetQuestion(mPageNo);
        if(publicQuestion == null)
            return;

        // Computed before the mProcessing check from the flag cached now; for example a cached
        // false sends true.
        final boolean isFavorited = !publicQuestion.isFavorited();

        if(mProcessing)
            return;
        mProcessing = true;

        if(this.getView() != null)
            this.getView().startIndicatorWithMessage(MTestMApplication.sContext.getString(R.string.processing));

        (new AsyncTask<Void, Void, Void>() {
            int ret;
            MTOError error = null;

            @Override
            protected Void doInBackground(Void... params) {
                ret = Globals.examManager().pqManagerSetQuestionFavorited(mPageNo, isFavorited);

                if(ret != 0)
                    error = Globals.examManager().getError();

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                if(PQTakeQuestionViewModel.this.getView() != null)
                    PQTakeQuestionViewModel.this.getView().stopIndicator();

                mProcessing = false;
                if(ret == 0) {
                    if(PQTakeQuestionViewModel.this.getView() != null)
                        PQTakeQuestionViewModel.this.getView().setFavBarButtonFavorited(isFavorited);
                }
                else {
                    if(PQTakeQuestionViewModel.this.getView() != null)
                        PQTakeQuestionViewModel.this.getView().alertMessage(error);
                }
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Synchronous and without a view null check, so it may only be called while a view is bound.
     */
    public void refreshNoted() {
        MTOPublicQuestion publicQuestion = Globals.examManager().pqManagerGetQuestion(mPageNo);
        getView().setNoteBarButtonNoted(publicQuestion.isNoted());
    }

    public int getQuestionType() {
        return mQuestionType;
    }

    public int getAnswerModeType() {
        return mAnswerModeType;
    }

    /**
     * Taken from the loaded exam answer, not from mExamAnswerId, so it is null when no answer
     * could be loaded.
     */
    public String getAnswerId() {
        if(mExamAnswer != null)
            return mExamAnswer.Id();
        else
            return null;
    }

    public String examTitle() {
        return "";
    }

    void createPages() {
    }

    public int getPagesCount() {
        return Globals.examManager().pqManagerQuestionsCount();
    }

    /**
     * Pages map one-to-one onto questions, so the number is returned unchanged.
     */
    public int getPageNoWithQuestionNo(int questionNo) {
        return questionNo;
    }

    public int getQuestionIndex(int questionNo) {
        return questionNo;
    }

    public MTOQuestion getQuestion(int questionNo) {
        return Globals.examManager().pqManagerGetQuestion(questionNo).question();
    }

    /**
     * The one-argument form always reads from the current page; the two-argument form reads from
     * any question.
     */
    public String getAttachedFilePath(String fileId) {
        return Globals.examManager().pqManagerGetQuestionFile(mPageNo, fileId);
    }

    public String getAttachedFilePath(int questionNo, String fileId) {
        return Globals.examManager().pqManagerGetQuestionFile(questionNo, fileId);
    }

    public int getQuestionsCount() {
        return Globals.examManager().pqManagerQuestionsCount();
    }

    /**
     * The height is stored per question and per screen orientation; the manager returns 1 when a
     * stored value exists, otherwise a default of 200 dp converted to pixels is used. The top
     * height it returns is not needed here.
     */
    public float getMainDescHeight(int questionNo, String descId) {
        MTOFloat topHeight = new MTOFloat();
        MTOFloat mainDescHeight = new MTOFloat();

        int ret = Globals.examManager().pqManagerGetMainDescHeight(questionNo, MTestMApplication.sContext.getResources().getConfiguration().orientation,
                topHeight, mainDescHeight);

        if(ret == 1)
            return mainDescHeight.value;
        else
            return Globals.dpToPx(200);
    }

    /**
     * Reads the stored pair first so the top height can be written back unchanged while only the
     * main description height is replaced.
     */
    public void setMainDescHeight(int questionNo, String descId, float mainDescHeightValue) {
        MTOFloat topHeight = new MTOFloat();
        MTOFloat mainDescHeight = new MTOFloat();

        Globals.examManager().pqManagerGetMainDescHeight(questionNo, MTestMApplication.sContext.getResources().getConfiguration().orientation,
                topHeight, mainDescHeight);

        Globals.examManager().pqManagerSetMainDescHeight(questionNo, MTestMApplication.sContext.getResources().getConfiguration().orientation,
                topHeight.value, mainDescHeightValue);
    }

    public String stringOfOptionNo(int optionNo) {
        return (new MTOExamUtil()).stringOfOptionNo(optionNo);
    }

    public int answerModeType() {
        return mAnswerModeType;
    }

    public boolean isChoiceAnswered(int questionNo, MTOQuestion question, int optionNo) {
        // Fetches the answer fresh on every call; a question with no stored answer counts as not
        // chosen.
        mQuestionAnswer = Globals.examManager().localGetExamQuestionAnswer(mExamAnswer.Id(), questionNo);

        if(mQuestionAnswer == null)
            return false;

        return mQuestionAnswer.isChoiceAnswered(optionNo);
    }

    /**
     * These four getters return null when the question has no stored answer yet, so callers must
     * handle null as well as the array.
     */
    public int[] getChoiceAnswers(int questionNo, MTOQuestion question) {
        mQuestionAnswer = Globals.examManager().localGetExamQuestionAnswer(mExamAnswer.Id(), questionNo);

        if(mQuestionAnswer == null)
            return null;

        return mQuestionAnswer.getChoiceAnswers();
    }

    public String[] getFillInBlankAnswers(int questionNo, MTOQuestion question) {
        mQuestionAnswer = Globals.examManager().localGetExamQuestionAnswer(mExamAnswer.Id(), questionNo);

        if(mQuestionAnswer == null)
            return null;

        return mQuestionAnswer.getFillInBlankAnswers();
    }

    public String[] getTrueFalseAnswers(int questionNo, MTOQuestion question) {
        mQuestionAnswer = Globals.examManager().localGetExamQuestionAnswer(mExamAnswer.Id(), questionNo);

        if(mQuestionAnswer == null)
            return null;

        return mQuestionAnswer.getTrueFalseAnswers();
    }

    public int[] getMatchingAnswers(int questionNo, MTOQuestion question) {
        mQuestionAnswer = Globals.examManager().localGetExamQuestionAnswer(mExamAnswer.Id(), questionNo);

        if(mQuestionAnswer == null)
            return null;

        return mQuestionAnswer.getMatchingAnswers();
    }

    /**
     * Reuses the stored answer or, when none exists, builds a new one numbered questionNo and tied
     * to question.no(); the question object then records the choices into it. The other mark
     * methods follow the same pattern.
     */
    public void markChoiceAnswers(int questionNo, MTOQuestion question, int[] answerNos) {
        if(question == null)
            return;

        mQuestionAnswer = Globals.examManager().localGetExamQuestionAnswer(mExamAnswer.Id(), questionNo);

        if(mQuestionAnswer == null) {
            mQuestionAnswer = new MTOQuestionAnswer();
            mQuestionAnswer.setNo(questionNo);
            mQuestionAnswer.setQuestionNo(question.no());
        }

        Log.d(TAG, question.no() + " markChoiceAnswers getChoiceOptionNoes = " + question.getChoiceOptionNoes());
        question.markChoiceAnswers(answerNos, mQuestionAnswer);
    }

    public void markFillInBlankAnswers(int questionNo, MTOQuestion question, String[] answers) {
        if(question == null)
            return;

        mQuestionAnswer = Globals.examManager().localGetExamQuestionAnswer(mExamAnswer.Id(), questionNo);

        if(mQuestionAnswer == null) {
            mQuestionAnswer = new MTOQuestionAnswer();
            mQuestionAnswer.setNo(questionNo);
            mQuestionAnswer.setQuestionNo(question.no());
        }

        question.markFillInBlankAnswers(answers, mQuestionAnswer);
    }

    public void markTrueFalseAnswers(int questionNo, MTOQuestion question, String[] answers) {
        if(question == null)
            return;

        mQuestionAnswer = Globals.examManager().localGetExamQuestionAnswer(mExamAnswer.Id(), questionNo);

        if(mQuestionAnswer == null) {
            mQuestionAnswer = new MTOQuestionAnswer();
            mQuestionAnswer.setNo(questionNo);
            mQuestionAnswer.setQuestionNo(question.no());
        }

        question.markTrueFalseAnswers(answers, mQuestionAnswer);
    }

    public void markMatchingAnswers(int questionNo, MTOQuestion question, int[] answerNos) {
        if(question == null)
            return;

        mQuestionAnswer = Globals.examManager().localGetExamQuestionAnswer(mExamAnswer.Id(), questionNo);

        if(mQuestionAnswer == null) {
            mQuestionAnswer = new MTOQuestionAnswer();
            mQuestionAnswer.setNo(questionNo);
            mQuestionAnswer.setQuestionNo(question.no());
        }

        Log.d(TAG, question.no() + " markMatchingAnswers getChoiceOptionNoes = " + question.getChoiceOptionNoes());
        question.markMatchingAnswers(answerNos, mQuestionAnswer);
    }

    /**
     * isCorrect is passed through so the question records the caller's verdict for a short answer.
     */
    public void markShortAnswer(int questionNo, MTOQuestion question, String answer, boolean isCorrect) {
        if(question == null)
            return;

        mQuestionAnswer = Globals.examManager().localGetExamQuestionAnswer(mExamAnswer.Id(), questionNo);

        if(mQuestionAnswer == null) {
            mQuestionAnswer = new MTOQuestionAnswer();
            mQuestionAnswer.setNo(questionNo);
            mQuestionAnswer.setQuestionNo(question.no());
        }

        question.markShortAnswer(answer, mQuestionAnswer, isCorrect);
    }

    /**
     * A question with no stored answer counts as unanswered.
     */
    public boolean isAnswered(int questionNo, MTOQuestion question) {
        mQuestionAnswer = Globals.examManager().localGetExamQuestionAnswer(mExamAnswer.Id(), questionNo);

        if(mQuestionAnswer == null)
            return false;

        return mQuestionAnswer.isAnswered();
    }

    public boolean isCorrect(int questionNo, MTOQuestion question) {
        return isCorrect(questionNo, question, 0);
    }

    /**
     * Blank-based types are judged per blank: the blank must have non-empty user text, and the
     * answer descriptions must have an entry at blankNo marked correct. Example: user answers
     * ["Paris", ""], blankNo 1 gives false because the text is empty; blankNo 2 gives false
     * because it is past the end. All other types use the whole-question flag.
     */
    public boolean isCorrect(int questionNo, MTOQuestion question, int blankNo) {
        if(question == null)
            return false;

        mQuestionAnswer = Globals.examManager().localGetExamQuestionAnswer(mExamAnswer.Id(), questionNo);

        if(mQuestionAnswer == null)
            return false;

        if(question.type() == MTOQuestion.MTQuestionType_FillInBlank ||
        question.type() == MTOQuestion.MTQuestionType_CaseSensitive_FillInBlank ||
        question.type() == MTOQuestion.MTQuestionType_Unordered_FillInBlank ||
        question.type() == MTOQuestion.MTQuestionType_Unordered_CaseSensitive_FillInBlank ||
        question.type() == MTOQuestion.MTQuestionType_Correction) {
            String[] fillInBlankAnwsers = mQuestionAnswer.getFillInBlankAnswers();
            String fillInBlankAnwser = "";
            // A blank past the end of the user's answers keeps the empty string and is therefore
            // treated as unanswered.
            if(blankNo < fillInBlankAnwsers.length)
                fillInBlankAnwser = fillInBlankAnwsers[blankNo];
            MTOAnswerDesc[] answerDescs = mQuestionAnswer.answers();
            return (fillInBlankAnwser.length() > 0) && (answerDescs != null) && (answerDescs.length > blankNo)
                            && answerDescs[blankNo].isCorrect();

        }
        else
            return mQuestionAnswer.isCorrect();
    }

    public String answerResult(int questionNo, MTOQuestion question) {
        return answerResult(questionNo, question, 0);
    }

    /**
     * Builds a localized verdict per question type; a type matched by none of the branches gets
     * the empty string.
     */
    public String answerResult(int questionNo, MTOQuestion question, int blankNo) {
        MTOExamUtil util = new MTOExamUtil();
        String ret = "";
        if(question == null)
            return ret;
        Context context = MTestMApplication.sContext;

        // The lookup can return null; every branch below checks for that before reading the
        // answer.
        mQuestionAnswer = Globals.examManager().localGetExamQuestionAnswer(mExamAnswer.Id(), questionNo);

        if(question.type() == MTOQuestion.MTQuestionType_MultipleChoice || question.type() == MTOQuestion.MTQuestionType_SingleChoice
        || question.type() == MTOQuestion.MTQuestionType_FixedSingleChoice || question.type() == MTOQuestion.MTQuestionType_FixedMultipleChoice
        || question.type() == MTOQuestion.MTQuestionType_MultipleChoiceOneOrMore
        || question.type() == MTOQuestion.MTQuestionType_FixedMultipleChoiceOneOrMore) {
            if (mQuestionAnswer == null)
                ret = context.getString(R.string.did_not_answer);
            else {
                if (!mQuestionAnswer.isAnswered())
                    ret = context.getString(R.string.did_not_answer);
                else {
                    if (mQuestionAnswer.isCorrect())
                        ret = context.getString(R.string.answer_is_correct);
                    else {
                        // A wrong choice answer shows both the correct and the chosen option
                        // numbers, formatted by MTOExamUtil.
                        int[] correctAnswer = question.getChoiceAnswers();
                        int[] answer = mQuestionAnswer.getChoiceAnswers();
                        String correctAnswerStr = util.stringOfOptionNoes(correctAnswer);
                        String answerStr = util.stringOfOptionNoes(answer);

                        ret = String.format(context.getString(R.string.correct_is_your_answer_is), correctAnswerStr, answerStr);
                    }
                }
            }
        }
        else
        if(question.type() == MTOQuestion.MTQuestionType_FillInBlank ||
           question.type() == MTOQuestion.MTQuestionType_CaseSensitive_FillInBlank ||
           question.type() == MTOQuestion.MTQuestionType_Unordered_FillInBlank ||
           question.type() == MTOQuestion.MTQuestionType_Unordered_CaseSensitive_FillInBlank) {
            if(mQuestionAnswer == null)
                ret = context.getString(R.string.did_not_answer);
            else {
                String[] fillInBlankAnwser = mQuestionAnswer.getFillInBlankAnswers();
                String answerStr = "";
                if(blankNo < fillInBlankAnwser.length)
                    answerStr = fillInBlankAnwser[blankNo];
                MTOAnswerDesc[] answerDescs = mQuestionAnswer.answers();
                // The same three conditions as in isCorrect decide whether a blank counts as
                // answered.
                if(answerStr.length() > 0 && answerDescs != null && answerDescs.length > blankNo) {
                    if(answerDescs[blankNo].isCorrect()) {
                        // For unordered blank types the correct message also echoes the user's
                        // text; ordered types only say it is correct.
                        if(question.type() == MTOQuestion.MTQuestionType_Unordered_FillInBlank
                                || question.type() == MTOQuestion.MTQuestionType_Unordered_CaseSensitive_FillInBlank)
                            ret = String.format(context.getString(R.string.correct_your_answer_is), answerStr);
                        else
                            ret = context.getString(R.string.answer_is_correct);
                    }
                    else
                        ret = String.format(context.getString(R.string.wrong_your_answer_is), answerStr);
                }
                else
                    ret = context.getString(R.string.did_not_answer);
            }
        }
        else if(question.type() == MTOQuestion.MTQuestionType_Correction) {
            // Correction questions report only right or wrong, never the entered text.
            if(mQuestionAnswer == null)
                ret = context.getString(R.string.did_not_answer);
            else {
                String[] fillInBlankAnwser = mQuestionAnswer.getFillInBlankAnswers();
                String answerStr = "";
                if(blankNo < fillInBlankAnwser.length)
                    answerStr = fillInBlankAnwser[blankNo];
                MTOAnswerDesc[] answerDescs = mQuestionAnswer.answers();
                if(answerStr.length() > 0 && answerDescs != null && answerDescs.length > blankNo) {
                    if(answerDescs[blankNo].isCorrect())
                            ret = context.getString(R.string.answer_is_correct);
                    else
                        ret = context.getString(R.string.answer_is_wrong);
                }
                else
                    ret = context.getString(R.string.did_not_answer);
            }
        }
        else
        if(question.type() == MTOQuestion.MTQuestionType_Matching) {
            if(mQuestionAnswer == null)
                ret = context.getString(R.string.did_not_answer);
            else {
                // Matching questions count as answered once answerProgress is above 0, rather than
                // through isAnswered.
                if(mQuestionAnswer.answerProgress() <= 0)
                    ret = context.getString(R.string.did_not_answer);
                else {
                    if(mQuestionAnswer.isCorrect())
                        ret = context.getString(R.string.answer_is_correct);
                    else {
                        int[] correctAnswer = question.getMatchingAnswers();
                        int[] answer = mQuestionAnswer.getMatchingAnswers();
                        String correctAnswerStr = util.stringOfOptionNoes(correctAnswer);
                        String answerStr = util.stringOfOptionNoes(answer);

                        ret = String.format(context.getString(R.string.correct_is_your_answer_is), correctAnswerStr, answerStr);
                    }
                }
            }
        }
        else
        if(question.type() == MTOQuestion.MTQuestionType_TrueFalse) {
            if(mQuestionAnswer == null)
                ret = context.getString(R.string.did_not_answer);
            else {
                if(!mQuestionAnswer.isAnswered())
                    ret = context.getString(R.string.did_not_answer);
                else {
                    if (mQuestionAnswer.isCorrect())
                        ret = context.getString(R.string.answer_is_correct);
                    else {
                        // Each side uses only its first element: "T" in any case reads as true and
                        // any other value as false.
                        String[] correctAnswer = question.getTrueFalseAnswers();
                        String[] answer = mQuestionAnswer.getTrueFalseAnswers();
                        String correctAnswerStr = "";
                        // The else belongs to the inner if, so an empty array leaves the string
                        // empty instead of reading as false.
                        if(correctAnswer.length > 0)
                            if(correctAnswer[0].compareToIgnoreCase("T") == 0)
                                correctAnswerStr = context.getString(R.string._true);
                            else
                                correctAnswerStr = context.getString(R.string._false);
                        String answerStr = "";
                        if(answer.length > 0)
                            if(answer[0].compareToIgnoreCase("T") == 0)
                                answerStr = context.getString(R.string._true);
                            else
                                answerStr = context.getString(R.string._false);

                        ret = String.format(context.getString(R.string.correct_is_your_answer_is), correctAnswerStr, answerStr);
                    }
                }
            }
        }

        return ret;
    }

    public int getCurrentPageNo() {
        return mPageNo;
    }

    /**
     * canSeeCorrectAnswer is fixed at true and canSeeResult at false, so scoreMessage only ever
     * yields text in viewing mode.
     */
    public boolean getCanAnswer(int questionNo) {
        return true;
    }

    public boolean isWrongQuestion(MTOQuestion question) {
        return false;
    }

    private void addUserAnswerQuestion() {

    }

    public void canAnswer(int questionNo) {

    }

    public boolean canSeeCorrectAnswer(int questionNo) {
        return true;
    }

    public boolean canSeeResult(int questionNo) {
        return false;
    }

    /**
     * Moves on exactly like goNext, including the viewed-question counter.
     */
    public void seeAnswer(int questionNo, MTOQuestion question) {
        goNext(questionNo, question, true);
    }

    /**
     * For a page the view has already scrolled to: it only reloads that page's data and does not
     * call the view's goToPage or the rank-pause methods; a full refresh happens only when a
     * question is given.
     */
    public void goToPageForPageScroll(int pageNo, MTOQuestion question) {
        mPageNo = pageNo;
        saveProgress();

        if(this.getView() != null) {
            this.getView().reloadData(mPageNo);
        }

        if(question != null && this.getView() != null)
            this.getView().refresh();
    }

    /**
     * Order matters: the pause is ended before the page changes, the view is moved and reloaded,
     * then a new pause is started, which reaches the manager's udbLocalStartAnswerPause.
     */
    public void goToPage(int pageNo) {
        endExamRankPause();
        mPageNo = pageNo;
        saveProgress();

        if(this.getView() != null) {
                this.getView().goToPage(mPageNo);
                this.getView().reloadData(mPageNo);
        }

        startExamRankPause();

        addUserAnswerQuestion();
    }

    /**
     * Creates and starts a one-shot player on a worker thread; the completion listener releases
     * it, and a failed create only logs.
     */
    void playAudio(final boolean correct) {
        (new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                MediaPlayer mp;
                if(correct)
                    mp = MediaPlayer.create(MTestMApplication.sContext, R.raw.answer_right);
                else
                    mp = MediaPlayer.create(MTestMApplication.sContext, R.raw.answer_error);

                if(mp != null) {
                    Log.d("playAudio", "player is not null");
                    mp.setLooping(false);
                    mp.setVolume(100, 100);
                    mp.start();
                    mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer player) {
                            player.release();
                        }
                    });
                }
                else
                    Log.d("playAudio", "player is null");

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void addToWrongs(MTOQuestion question) {

    }

    public void removeFromWrongs(MTOQuestion question) {

    }

    public void goNext(int questionNo, MTOQuestion question) {
        goNext(questionNo, question, false);
    }

    /**
     * Does nothing on the last page. Example: with 10 pages and mPageNo 9, 9 + 1 < 10 fails, so
     * neither the counter nor the page changes; the 41st successful move is the first to set the
     * interstitial preference.
     */
    public void goNext(int questionNo, MTOQuestion question, boolean seeAnswer) {
        if(mPageNo + 1 < getPagesCount()) {
            mViewedQuestionCount++;
            if(mViewedQuestionCount > 40)
                MTOPrefs.setCanShowInterstitialWhenAnswer(true);

            goToPage(mPageNo + 1);
        }
    }

    /**
     * Stops at page 0.
     */
    public void goPrev(int questionNo, MTOQuestion question) {
        if(mPageNo > 0)
            goToPage(mPageNo - 1);
    }

    public void startExamRankPause() {
        Globals.examManager().udbLocalStartAnswerPause();
    }

    void saveProgress() {
    }

    public void endExamRankPause() {
    }

    public void endUserAnswerPause() {
    }

    public void startUserAnswerPause() {
    }

    /**
     * In viewing mode it shows the question's full score and, when positive, its partial score,
     * formatted with Locale.US so the decimal point is always a dot. Other modes need
     * canSeeResult, which is false here, so they return "".
     */
    public String scoreMessage(int questionNo, MTOQuestion question) {
        if(!canSeeCorrectAnswer(questionNo))
            return "";

        if(question == null)
            return "";

        Context context = MTestMApplication.sContext;

        String message = "";
        if(mAnswerModeType == TakeQuestionViewModel.MTOQuestionAnswerModeType_Viewing) {
            float score = question.getScore();
            float partScore = question.getPartScore();

            if(score > 0 && partScore > 0)
                message = String.format(Locale.US, context.getString(R.string.full_score_part_score), score, partScore);
            else if(score > 0)
                message = String.format(Locale.US, context.getString(R.string.full_score_is), score);
        }
        else {
            if(canSeeResult(questionNo)) {
                float score = question.getScore();

                if(score > 0) {
                    // The obtained score comes from the stored answer and is shown against the
                    // full score; with no stored answer the message is empty.
                    MTOQuestionAnswer questionAnswer = Globals.examManager().localGetExamQuestionAnswer(mExamAnswer.Id(), questionNo);
                    if(questionAnswer == null)
                        return "";

                    float questionScoreObtained = questionAnswer.getScore();

                    message = String.format(Locale.US, context.getString(R.string.your_score_is), questionScoreObtained, score);
                }
            }
        }

        return message;
    }

    /**
     * 1.0 is passed as the value to fall back on when no preference is stored.
     */
    public double getFontSizeRatio() {
        MTODouble fontSizeRatio = new MTODouble();
        Globals.examManager().localGetPreferenceExamFontSizeRatio(fontSizeRatio, 1.0);
        return fontSizeRatio.value;
    }

    /**
     * The lower limit 0.7 is compared against the raw double, without the one-decimal rounding
     * used by the increase checks.
     */
    public boolean canDecreaseExamFontSizeRatio() {
        MTODouble fontSizeRatio = new MTODouble();
        Globals.examManager().localGetPreferenceExamFontSizeRatio(fontSizeRatio, 1.0);
        fontSizeRatio.value -= 0.1;
        if(fontSizeRatio.value < 0.7)
            return false;
        else
            return true;
    }

    public boolean canIncreaseExamFontSizeRatio() {
        MTODouble fontSizeRatio = new MTODouble();
        Globals.examManager().localGetPreferenceExamFontSizeRatio(fontSizeRatio, 1.0);
        // Same test as increaseExamFontSizeRatio. From 1.0, nine increases reach the upper
        // limit.
        fontSizeRatio.value += 0.1;
        if(Math.round(fontSizeRatio.value * 10) / 10.0 > 1.9)
            return false;
        else
            return true;
    }

    public double decreaseExamFontSizeRatio() {
        MTODouble fontSizeRatio = new MTODouble();
        Globals.examManager().localGetPreferenceExamFontSizeRatio(fontSizeRatio, 1.0);
        // Leaves the stored value alone and returns it when a step would fall below 0.7; otherwise
        // it saves and returns the unrounded result.
        if(fontSizeRatio.value - 0.1 < 0.7)
            return fontSizeRatio.value;
        fontSizeRatio.value -= 0.1;
        Globals.examManager().localSetPreferenceExamFontSizeRatio(fontSizeRatio.value);

        return fontSizeRatio.value;
    }

    public double increaseExamFontSizeRatio() {
        MTODouble fontSizeRatio = new MTODouble();
        Globals.examManager().localGetPreferenceExamFontSizeRatio(fontSizeRatio, 1.0);
        // Only the limit test is rounded to one decimal; the saved value is the plain sum, so
        // repeated steps can carry floating-point error in storage. Example: a stored 1.9 gives
        // 2.0 and is refused, while a stored 1.8 gives 1.9 and is accepted.
        if(Math.round((fontSizeRatio.value + 0.1) * 10) / 10.0 > 1.9)
            return fontSizeRatio.value;
        fontSizeRatio.value += 0.1;
        Globals.examManager().localSetPreferenceExamFontSizeRatio(fontSizeRatio.value);

        return fontSizeRatio.value;
    }

    private void saveUserAnswerStatistics() {
    }

    /**
     * Results go into the caller's holders; the manager's return code and the fourth string are
     * discarded.
     */
    public void getQuestionNoted(int questionNo, MTOInteger notedV, MTOString noteTextV) {
        Globals.examManager().pqManagerGetQuestionNote(questionNo, notedV, noteTextV, new MTOString());
        return;
    }

    public boolean questionIsUDBQuestion(int questionNo) {
        MTOInteger isUDBQuestionV = new MTOInteger();
        Globals.examManager().pqManagerGetQuestionIsUDB(questionNo, isUDBQuestionV);
        // Only 1 means a UDB question; any other value gives false.
        return isUDBQuestionV.value == 1;
    }

    /**
     * Records the exam with the manager off the main thread; no result reaches the view.
     */
    public void clickedExam(final String serverId) {
        (new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                Globals.examManager().addSearchedExam(serverId);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void exit(int questionNo, MTOQuestion question) {
        saveProgress();

        saveUserAnswerStatistics();
    }

    /**
     * Written under the same keys onCreate reads, and since the current mPageNo is stored, a
     * restored screen resumes on the page last shown.
     */
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt("answer_mode_type", mAnswerModeType);
        outState.putInt("page_no", mPageNo);
        outState.putString("exam_answer_id", mExamAnswerId);
    }

    public void onDestroy() {
        super.onDestroy();

        MainListener.getInstance().unRegistAccountListener(this);
    }
}
