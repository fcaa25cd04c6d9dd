/*
 * Backs the screen that edits one exam question. It wraps an editing object opened from a long
 * handle, tracks the current position within it, and caches the item at that position. The
 * arguments supply the handle and the absolute question number, and the position is derived from
 * these. Saved state restores the position and handle. Getters, setters, paragraph inserts and
 * deletes, and empty checks all act on the cached item, so any call that moves the position
 * reloads it and redraws the bound view. Saving runs on a background thread and reports back
 * through the view.
 */
package com.quasavo.mtestm.viewmodel.editexam;

import android.os.AsyncTask;
import android.os.Bundle;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.MTestMApplication;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.common.MTOEditExamItem;
import com.quasavo.mtestm.common.MTOEditExamOneQuestion;
import com.quasavo.mtestm.common.MTOExamManager;
import com.quasavo.mtestm.common.MTOInteger;
import com.quasavo.mtestm.common.MTOQuestion;
import com.quasavo.mtestm.common.MTOString;
import com.quasavo.mtestm.viewinterface.editexam.IEditOneQuestionView;

import eu.inloop.viewmodel.AbstractViewModel;

import java.util.Locale;

public class EditOneQuestionViewModel extends AbstractViewModel<IEditOneQuestionView> {

    public static final String ARG_EDIT_QUESTION_HANDLE = "ARG_EDIT_QUESTION_HANDLE";
    public static final String ARG_QUESTION_NO = "ARG_QUESTION_NO";

    MTOEditExamOneQuestion mEditQuestion;
    MTOEditExamItem        mItem;

    long        mEditQuestionHandle;
    int         mPosition;
    int         mQuestionNo;
    /**
     * Absolute question number from the arguments. It is zero-based, since the page title adds 1
     * to it.
     */
    int         mRealQuestionNo;
    /**
     * Guards against overlapping saves. It is true from the start of saveEditQuestion until the
     * result arrives on the main thread.
     */
    Boolean     mSaving;

    @Override
    public void onCreate(Bundle arguments, Bundle savedInstanceState) {
        super.onCreate(arguments, savedInstanceState);

        mEditQuestionHandle = arguments.getLong(ARG_EDIT_QUESTION_HANDLE);
        mEditQuestion = new MTOEditExamOneQuestion(mEditQuestionHandle);
        mRealQuestionNo = arguments.getInt(ARG_QUESTION_NO);
        // The position is relative to the wrapper's first question. For question number 7 with
        // questionNo() of 5 it is 2, and getQuestionNo adds the two back to 7.
        mPosition = mRealQuestionNo - mEditQuestion.questionNo();
        mItem = mEditQuestion.getItem(mPosition);

        // On recreation, the saved position and handle replace those from the arguments. Only this
        // rebuilt wrapper is marked with setWeakReference(true).
        if (savedInstanceState != null) {
            mPosition = savedInstanceState.getInt("mPosition");
            mEditQuestionHandle = savedInstanceState.getLong("mEditQuestionHandle");
            mEditQuestion = new MTOEditExamOneQuestion(mEditQuestionHandle);
            mEditQuestion.setWeakReference(true);
        }

        mQuestionNo = mPosition;
        mSaving = false;
    }

    @Override
    public void onBindView(IEditOneQuestionView view) {
        super.onBindView(view);

        // Every attach redraws from the current state, so a view recreated after a configuration
        // change shows the same question and position.
        showView();
    }

    /**
     * Call this after the wrapper's content changes elsewhere, so the cached item matches the
     * current position again.
     */
    public void reloadData() {
        mItem = mEditQuestion.getItem(mPosition);
        mQuestionNo = mPosition;
        showView();
    }

    public void showView() {
        // Views can be detached. State changed meanwhile is drawn on the next bind.
        if (getView() == null) {
            return;
        }

        getView().showQuestion(mEditQuestion, mPosition);
    }

    public String getPageTitle() {
        String sQuestionNo = MTestMApplication.sContext.getString(R.string.question_no_n);
        // Adds 1 to count from one, so question number 7 shows as question 8. Locale.US fixes the
        // number formatting regardless of the device language.
        return String.format(Locale.US, sQuestionNo, mRealQuestionNo + 1);
    }

    public MTOEditExamOneQuestion getEditQuestion() {
        return mEditQuestion;
    }

    public MTOEditExamItem getEditItem() {
        return mItem;
    }
    /**
     * Reads straight from the wrapper at any position and leaves the cached item and position
     * unchanged.
     */
    public MTOEditExamItem getEditItem(int posNo) {
        return mEditQuestion.getItem(posNo);
    }

    public int getItemCount() {
        return mEditQuestion.questionsCount();
    }

    public int getQuestionNo() {
        return mEditQuestion.questionNo() + mPosition;
    }

    public int getPositionNo() {
        return mPosition;
    }

    /**
     * Reloads the cached item before redrawing, so later getters and edits act on the item at the
     * new position.
     */
    public void gotoPositionNo(int posNo) {
        mPosition = posNo;
        mItem = mEditQuestion.getItem(mPosition);
        mQuestionNo = mPosition;
        showView();
    }

    public int getQuestionType() {
        return mItem.questionType();
    }

    public void setQuestionType(int questionType) {
        mItem.setQuestionType(questionType);
        showView();
    }

    public String examServerId() {
        return mEditQuestion.serverId();
    }

    public int getChoiceOptionsCount() {
        int res = mItem.choiceOptionsCount();
        if (mItem.questionType() != MTOQuestion.MTQuestionType_SingleChoice && mItem.questionType() != MTOQuestion.MTQuestionType_FixedSingleChoice
                && mItem.questionType() != MTOQuestion.MTQuestionType_MultipleChoice
                && mItem.questionType() != MTOQuestion.MTQuestionType_FixedMultipleChoice) {
            mItem.questionType();
        }
        return res;
    }

    public void setChoiceOptionsCount(int optionsCount) {
        mItem.setOptionCount(optionsCount);
        showView();
    }

    public int getMatchingOptionsCount() {
        return mItem.matchingOptionsCount();
    }

    public void setMatchingOptionsCount(int optionsCount) {
        mItem.setMatchingCount(optionsCount);
        showView();
    }

    public MTOEditExamItem getItem() {
        return mItem;
    }

    /**
     * Counts description paragraphs by probing indexes from 0 until getDesc returns 0. With three
     * paragraphs, indexes 0 to 2 succeed and index 3 stops the loop, giving 3. Each probe uses
     * fresh holders, and the values read are discarded.
     */
    public int getQuestionDescCount() {
        int count = 0;
        while (true) {
            MTOInteger res = new MTOInteger();
            MTOString desc = new MTOString();
            int err = mItem.getDesc(count, res, desc);
            if (err == 0)
                break;
            ++ count;
        }
        return count;
    }

    /**
     * Same probing as getQuestionDescCount, over the descriptions of one option.
     */
    public int getOptionDescCount(int optionNo) {
        int count = 0;
        while (true) {
            MTOInteger res = new MTOInteger();
            MTOString desc = new MTOString();
            int err = mItem.getOptionDesc(optionNo, count, res, desc);
            if (err == 0)
                break;
            ++ count;
        }
        return count;
    }

    /**
     * Same probing, over the descriptions of one matching entry.
     */
    public int getMatchingDescCount(int optionNo) {
        int count = 0;
        while (true) {
            MTOInteger res = new MTOInteger();
            MTOString desc = new MTOString();
            int err = mItem.getMatchingDesc(optionNo, count, res, desc);
            if (err == 0)
                break;
            ++ count;
        }
        return count;
    }

    /**
     * Same probing, over the explanation paragraphs.
     */
    public int getQuestionExplanationCount() {
        int count = 0;
        while (true) {
            MTOInteger res = new MTOInteger();
            MTOString desc = new MTOString();
            int err = mItem.getExplanationDesc(count, res, desc);
            if (err == 0)
                break;
            ++ count;
        }
        return count;
    }

    /**
     * For the listed types the body counts as empty when the option text is empty. Matching also
     * needs empty matching text, and any other type is never empty. In every case the explanation
     * and main description must also be empty.
     */
    public boolean questionIsEmpty() {
        boolean isEmpty;
        switch (mItem.questionType()) {
            case MTOQuestion.MTQuestionType_ShortAnswer:
            case MTOQuestion.MTQuestionType_SingleChoice:
            case MTOQuestion.MTQuestionType_MultipleChoice:
            case MTOQuestion.MTQuestionType_FillInBlank:
            case MTOQuestion.MTQuestionType_TrueFalse:
            case MTOQuestion.MTQuestionType_CaseSensitive_FillInBlank:
            case MTOQuestion.MTQuestionType_Essay:
            case MTOQuestion.MTQuestionType_FixedSingleChoice:
            case MTOQuestion.MTQuestionType_FixedMultipleChoice:
            case MTOQuestion.MTQuestionType_Unordered_FillInBlank:
            case MTOQuestion.MTQuestionType_Unordered_CaseSensitive_FillInBlank:
                isEmpty = mItem.optionDescIsEmpty();
                break;
            case MTOQuestion.MTQuestionType_Matching:
                isEmpty = mItem.optionDescIsEmpty() &&
                        mItem.matchingDescIsEmpty();
                break;
            default:
                isEmpty = false;
                break;
        }
        return isEmpty && mItem.explanationDescIsEmpty() && mItem.descIsEmpty();
    }

    /**
     * paraType selects the list: 1 is options and 2 is matching, both indexed by paraNo; 3 is the
     * explanation and 5 the main description. Any other value, 4 included, goes to the plain
     * description. Each call inserts an empty text paragraph at descNo.
     */
    public void insertDescBelow(int paraType, int paraNo, int descNo) {
        if (paraType == 1) {
            mItem.insertOptionDesc(paraNo, descNo, MTOQuestion.MTDescType_Text, "");
        }
        else if (paraType == 2) {
            mItem.insertMatchingDesc(paraNo, descNo, MTOQuestion.MTDescType_Text, "");
        }
        else if (paraType == 3) {
            mItem.insertExplanationDesc(descNo, MTOQuestion.MTDescType_Text, "");
        }
        else if (paraType == 5) {
            mItem.insertMainDesc(descNo, MTOQuestion.MTDescType_Text, "");
        }
        else {
            mItem.insertDesc(descNo, MTOQuestion.MTDescType_Text, "");
        }
    }

    /**
     * Uses the same paraType mapping as insertDescBelow, so the two must change together.
     */
    public void deleteDesc(int paraType, int paraNo, int descNo) {
        if (paraType == 1) {
            mItem.deleteOptionDesc(paraNo, descNo);
        }
        else if (paraType == 2) {
            mItem.deleteMatchingDesc(paraNo, descNo);
        }
        else if (paraType == 3) {
            mItem.deleteExplanationDesc(descNo);
        }
        else if (paraType == 5) {
            mItem.deleteMainDesc(descNo);
        }
        else {
            mItem.deleteDesc(descNo);
        }
    }

    /**
     * Carries the item's flag up to the wrapper. This method sets the wrapper's flag but never
     * clears it, so once an edit is seen it stays modified.
     */
    public boolean isModified() {
        if (mItem.isModified())
            mEditQuestion.setIsModified(true);
        return mEditQuestion.isModified();
    }

    public void saveEditQuestion() {
        // A second call while a save is running is dropped without feedback.
        if (mSaving)
            return;
        mSaving = true;

        if (getView() != null)
            getView().startIndicatorWithMessage();

        // The thread pool executor lets this task run alongside other AsyncTasks instead of
        // queuing behind them on the default serial executor.
        new AsyncTask<Void, Void, Void>() {
            // Written on the worker thread and read in onPostExecute. A ret of 0 means success,
            // and examStatus carries the status the manager filled in.
            int ret = 0;
            int examStatus = 0;

            @Override
            protected Void doInBackground(Void... args) {
                MTOExamManager examManager = Globals.examManager();
                MTOInteger status = new MTOInteger();
                this.ret = examManager.updateEditExamOneQuestion(mEditQuestion, status);
                this.examStatus = status.value;
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);

                if (getView() != null)
                    getView().stopIndicator();

                // Cleared before the result is reported, so the view may start a new save from its
                // success or error handling.
                mSaving = false;

                // On failure, an alert appears only if the manager has error text. Otherwise the
                // only sign of failure is the indicator stopping.
                if (ret != 0) {
                    if (Globals.examManager().getError() != null && getView() != null)
                        getView().alertMessage(Globals.examManager().getError());
                }
                else {
                    if (getView() != null)
                        getView().saveEditQuestionSuccess(examStatus);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones read in onCreate.
        outState.putInt("mPosition", mPosition);
        outState.putLong("mEditQuestionHandle", mEditQuestionHandle);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
