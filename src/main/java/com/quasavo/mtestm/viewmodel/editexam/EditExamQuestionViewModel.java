/*
 * Backs a screen that edits one entry of an exam being authored, where an entry is either a
 * question or a section heading. It opens the exam from a numeric handle passed in the arguments,
 * reads the entry at a position, and asks the bound view to draw it. Edits, inserts and deletes go
 * straight to the exam and entry objects, and most of them redraw the view afterwards. Position
 * and handle are kept across recreation through the saved state. Draft saving runs on a background
 * thread, and a flag lets only one save run at a time.
 */
package com.quasavo.mtestm.viewmodel.editexam;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.MTestMApplication;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.common.MTOEditExam;
import com.quasavo.mtestm.common.MTOEditExamItem;
import com.quasavo.mtestm.common.MTOExamManager;
import com.quasavo.mtestm.common.MTOInteger;
import com.quasavo.mtestm.common.MTOPrefs;
import com.quasavo.mtestm.common.MTOQuestion;
import com.quasavo.mtestm.common.MTOString;
import com.quasavo.mtestm.viewinterface.editexam.IEditExamQuestionView;

import eu.inloop.viewmodel.AbstractViewModel;

public class EditExamQuestionViewModel extends AbstractViewModel<IEditExamQuestionView> {
    public static final String ARG_QUESTION_POSITION = "ARG_QUESTION_POSITION";
    public static final String ARG_EXAM_HANDLE = "ARG_EXAM_HANDLE";

    /**
     * Exam and current entry; both stay null when onCreate marks the data abnormal, so callers
     * check getIsDataAbnormal before using other methods.
     */
    MTOEditExam mExam;
    MTOEditExamItem mItem;
    long mExamHandle;

    boolean mIsDataAbnormal = false;
    /**
     * Index into the combined list of sections and questions, not a question number.
     */
    int mPosition;
    /**
     * Only the field that matches the current entry's kind is refreshed; the other keeps its last
     * value.
     */
    int mQuestionNo;
    int mSectionNo;

    /**
     * Guards saveDraft against overlapping saves; set on the main thread before the task starts
     * and cleared in onPostExecute.
     */
    Boolean mSavingExam;


    @Override
    public void onCreate(Bundle extras, Bundle savedInstanceState) {
        super.onCreate(extras, savedInstanceState);

        mPosition = extras.getInt(ARG_QUESTION_POSITION);
        mExamHandle = extras.getLong(ARG_EXAM_HANDLE);
        // Saved state wins over the launch arguments, so the entry shown before recreation is
        // restored; the keys match onSaveInstanceState.
        if (savedInstanceState != null) {
            mPosition = savedInstanceState.getInt("position");
            mExamHandle = savedInstanceState.getLong("exam_handle");
        }

        // A zero handle means no exam to open; the method returns early and leaves the exam unset.
        if (mExamHandle == 0) {
            mIsDataAbnormal = true;
            return;
        }
        mExam = new MTOEditExam(mExamHandle);
        mExam.setWeakReference(true);
        try {
            mItem = mExam.getItem(mPosition);
            if (mItem == null) {
                mIsDataAbnormal = true;
                return;
            }
        } catch (Exception e) {
            // A failing lookup is treated the same as a missing entry.
            mIsDataAbnormal = true;
            return;
        }
        if (!mItem.isSection()) {
            mQuestionNo = mExam.getQuestionNo(mPosition);
        } else {
            mSectionNo = mExam.getSectionNo(mPosition);
        }
        mSavingExam = false;
    }

    @Override
    public void onBindView(IEditExamQuestionView view) {
        super.onBindView(view);
        // Drawing happens on each bind because showView does nothing while no view is attached.
        showView();
    }

    /**
     * Re-reads the entry at the current position after the exam's list changes; an insert shifts
     * items, so the cached entry may no longer be the one at mPosition.
     */
    public void reloadData() {
        mItem = mExam.getItem(mPosition);
        if (!mItem.isSection()) {
            mQuestionNo = mExam.getQuestionNo(mPosition);
        } else {
            mSectionNo = mExam.getSectionNo(mPosition);
        }

        showView();
    }

    public void showView() {
        if (getView() == null) {
            return;
        }

        // Numbers are asked from the exam on each draw rather than taken from the cached fields.
        if (mItem.isSection()) {
            getView().showSection(mExam, mPosition, mExam.getSectionNo(mPosition));
        } else {
            getView().showQuestion(mExam, mPosition, mExam.getQuestionNo(mPosition));
        }
    }

    public boolean getIsDataAbnormal() {
        return mIsDataAbnormal;
    }

    public MTOEditExam getExam() {
        return mExam;
    }

    public MTOEditExamItem getExamItem() {
        return mItem;
    }

    public int getItemCount() {
        // Sections count as positions only when the exam has any; for example 10 questions and 2
        // sections give 12 positions.
        return (mExam.hasSection() ? mExam.questionsCount() + mExam.sectionsCount() : mExam.questionsCount());
    }

    public int getQuestionNo() {
        return mQuestionNo;
    }

    public int getPositionNo() {
        return mPosition;
    }

    /**
     * Moves to another position and redraws; pos must be a valid index, since the entry read there
     * is used without a null check.
     */
    public void gotoPositionNo(int pos) {
        mPosition = pos;
        mItem = mExam.getItem(mPosition);
        if (!mItem.isSection()) {
            mQuestionNo = mExam.getQuestionNo(mPosition);
        } else {
            mSectionNo = mExam.getSectionNo(mPosition);
        }
        mItem = mExam.getItem(mPosition);
        showView();
    }

    public int getQuestionType() {
        return mItem.questionType();
    }
    /**
     * Type and count setters change the entry in place and redraw so the editor matches the new
     * layout.
     */
    public void setQuestionType(int t) {
        mItem.setQuestionType(t);
        showView();
    }

    public int getChoiceOptionsCount() {
        int n = mItem.choiceOptionsCount();
        if (mItem.questionType() == MTOQuestion.MTQuestionType_SingleChoice ||
                mItem.questionType() == MTOQuestion.MTQuestionType_FixedSingleChoice ||
                mItem.questionType() == MTOQuestion.MTQuestionType_MultipleChoice ||
                mItem.questionType() == MTOQuestion.MTQuestionType_FixedMultipleChoice) {
        }
        return n;
    }
    public void setChoiceOptionsCount(int n) {
        mItem.setOptionCount(n);
        showView();
    }

    public int getMatchingOptionsCount() {
        return mItem.matchingOptionsCount();
    }
    public void setMatchingOptionsCount(int n) {
        mItem.setMatchingCount(n);
        showView();
    }

    public MTOEditExamItem getItem() {
        return mItem;
    }

    /**
     * Counts descriptions by probing indexes 0, 1, 2… with fresh holders until the entry reports
     * 0; with three descriptions the probe fails at index 3 and 3 is returned.
     */
    public int getQuestionDescCount() {
        int n = 0;
        while (true) {
            MTOInteger ptype = new MTOInteger();
            MTOString s = new MTOString();
            if (mItem.getDesc(n, ptype, s) == 0)
                break;
            n += 1;
        }
        return n;
    }

    /**
     * Same probing, within the option at index n.
     */
    public int getOptionDescCount(int n) {
        int nn = 0;
        while (true) {
            MTOInteger ptype = new MTOInteger();
            MTOString s = new MTOString();
            if (mItem.getOptionDesc(n, nn, ptype, s) == 0)
                break;
            nn += 1;
        }
        return nn;
    }

    /**
     * Same probing, within the matching entry at index n.
     */
    public int getMatchingDescCount(int n) {
        int nn = 0;
        while (true) {
            MTOInteger ptype = new MTOInteger();
            MTOString s = new MTOString();
            if (mItem.getMatchingDesc(n, nn, ptype, s) == 0)
                break;
            nn += 1;
        }
        return nn;
    }

    /**
     * Same probing over the explanation descriptions.
     */
    public int getQuestionExplanationCount() {
        int n = 0;
        while (true) {
            MTOInteger ptype = new MTOInteger();
            MTOString s = new MTOString();
            if (mItem.getExplanationDesc(n, ptype, s) == 0)
                break;
            n += 1;
        }
        return n;
    }

    /**
     * The new section is inserted before the current entry, so it takes over mPosition. At
     * position 4 it lands at 4 and the old entry moves to 5, and reloadData shows the new section.
     */
    public void insertSectionAbove() {
        MTOEditExamItem qi = mExam.newSection();
        MTOInteger noInserted = new MTOInteger();
        mExam.insertItemBefore(mPosition, qi, noInserted);
        reloadData();
    }

    /**
     * New questions take their type and their option, matching and blank counts from the stored
     * preferences; the options preference sets both the choice and matching counts.
     */
    public void insertQuestionAbove() {
        MTOEditExamItem qi = mExam.newQuestion();
        qi.setQuestionType(MTOPrefs.getQuestionType());
        qi.setOptionCount(MTOPrefs.getQuestionOptionsCount());
        qi.setMatchingCount(MTOPrefs.getQuestionOptionsCount());
        qi.setFillInBlankCount(MTOPrefs.getQuestionBlanksCount());
        MTOInteger noInserted = new MTOInteger();
        mExam.insertItemBefore(mPosition, qi, noInserted);
        reloadData();
    }

    public void insertQuestionBelow() {
        MTOEditExamItem qi = mExam.newQuestion();
        qi.setQuestionType(MTOPrefs.getQuestionType());
        qi.setOptionCount(MTOPrefs.getQuestionOptionsCount());
        qi.setMatchingCount(MTOPrefs.getQuestionOptionsCount());
        qi.setFillInBlankCount(MTOPrefs.getQuestionBlanksCount());
        MTOInteger noInserted = new MTOInteger();
        // Inserted after the current entry, so the position is moved forward by one to show the
        // new question.
        mExam.insertItemAfter(mPosition, qi, noInserted);
        mPosition += 1;
        reloadData();
    }

    /**
     * Question types listed here are empty when their options have no content. Matching also needs
     * empty matching descriptions. Any other type counts as not empty. In every case the
     * explanation and main descriptions must be empty too.
     */
    public boolean questionIsEmpty() {
        boolean empty = false;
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
                empty = mItem.optionDescIsEmpty();
                break;
            case MTOQuestion.MTQuestionType_Matching:
                empty = mItem.optionDescIsEmpty() && mItem.matchingDescIsEmpty();
                break;
            default:
                empty = false;
                break;
        }
        return empty && mItem.explanationDescIsEmpty() && mItem.descIsEmpty();
    }

    /**
     * A question entry is never reported as an empty section. A title that is null or only
     * whitespace counts as empty.
     */
    public boolean sectionIsEmpty() {
        if (!mItem.isSection()) {
            return false;
        }
        return mItem.descIsEmpty() && (mItem.sectionTitle() == null || mItem.sectionTitle().trim().length() == 0);
    }

    /**
     * Neither delete method redraws or moves mPosition; the caller decides what to show next.
     */
    public void deleteQuestion() {
        mExam.removeItem(mPosition);
        if (mPosition == 0) {
            MTOEditExamItem examItem = mExam.getItem(0);
        }
    }

    public void deleteSection() {
        mExam.removeItem(mPosition);
        // When the first entry is a deleted section, a fresh section is put at the front. It is
        // appended if the list is now empty and otherwise inserted before index 0, so position 0
        // holds a section again.
        if (mPosition == 0) {
            MTOEditExamItem examItem = mExam.getItem(0);
            if (examItem == null) {
                examItem = mExam.newSection();
                MTOInteger noInserted = new MTOInteger();
                mExam.addItem(examItem, noInserted);
            } else {
                examItem = mExam.newSection();
                MTOInteger noInserted = new MTOInteger();
                mExam.insertItemBefore(0, examItem, noInserted);
            }
        }
    }

    /**
     * Kind codes: 1 options, 2 matching, 3 explanation, 5 main description, anything else the
     * plain description list. ndesc picks the option or matching entry and is used only for 1 and
     * 2. ndesc2 is the index in the chosen list. New entries are empty text, and no redraw
     * follows.
     */
    public void insertDescBelow(int type, int ndesc, int ndesc2) {
        if (type == 1) {
            mItem.insertOptionDesc(ndesc, ndesc2, MTOQuestion.MTDescType_Text, "");
        } else if (type == 2) {
            mItem.insertMatchingDesc(ndesc, ndesc2, MTOQuestion.MTDescType_Text, "");
        } else if (type == 3) {
            mItem.insertExplanationDesc(ndesc2, MTOQuestion.MTDescType_Text, "");
        } else if (type == 5) {
            mItem.insertMainDesc(ndesc2, MTOQuestion.MTDescType_Text, "");
        } else {
            mItem.insertDesc(ndesc2, MTOQuestion.MTDescType_Text, "");
        }
    }

    /**
     * Uses the same kind codes and index meaning as insertDescBelow, without a redraw.
     */
    public void deleteDesc(int type, int ndesc, int ndesc2) {
        if (type == 1) {
            mItem.deleteOptionDesc(ndesc, ndesc2);
        } else if (type == 2) {
            mItem.deleteMatchingDesc(ndesc, ndesc2);
        } else if (type == 3) {
            mItem.deleteExplanationDesc(ndesc2);
        } else if (type == 5) {
            mItem.deleteMainDesc(ndesc2);
        } else {
            mItem.deleteDesc(ndesc2);
        }
    }

    /**
     * isSilent suppresses the success toast and the error alert, but the busy indicator still
     * shows and hides.
     */
    public void saveDraft(boolean isSilent) {
        if (mSavingExam) {
            return;
        }

        mSavingExam = true;
        if (getView() != null) {
            getView().startIndicatorWithMessage();
        }

        new AsyncTask<Void, Void, Void>() {
            int saveResult;

            @Override
            protected Void doInBackground(Void... params) {
                // Runs off the main thread, and the result is kept in a field of the task so
                // onPostExecute can read it on the main thread.
                MTOExamManager manager = Globals.examManager();
                mExam.hasScore();
                saveResult = manager.localSaveEditExamDraft(mExam);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);

                if (getView() != null) {
                    getView().stopIndicator();
                }

                mSavingExam = false;
                // A result of 0 means success. Any other value shows the manager's error message
                // if it has one.
                if (saveResult != 0) {
                    if (Globals.examManager().getError() != null && getView() != null && !isSilent) {
                        getView().alertMessage(Globals.examManager().getError());
                    }
                } else {
                    if (getView() != null && !isSilent) {
                        Context context = MTestMApplication.sContext;
                        getView().toastMessage(context.getString(R.string.draft_save_success));
                    }
                }
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Only the position and handle are stored; edits stay in the exam the handle refers to, which
     * onCreate reopens.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("position", mPosition);
        outState.putLong("exam_handle", mExamHandle);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
