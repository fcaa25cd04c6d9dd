/*
 * Backs the screen that edits one question's note and its text highlights. onCreate loads the
 * stored note, its highlight set and the question through the exam manager. The view changes mNote
 * with setNote and mQuestionHL with highlight and unhighlight. isNoteChanged compares both against
 * a fresh read of the store, and saveNote writes them back on a background thread, with mLoading
 * allowing only one save at a time.
 */
package com.quasavo.mtestm.viewmodel.udb;

import android.os.AsyncTask;
import android.os.Bundle;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.MainListener;
import com.quasavo.mtestm.common.MTODescHL;
import com.quasavo.mtestm.common.MTOExamManager;
import com.quasavo.mtestm.common.MTOInteger;
import com.quasavo.mtestm.common.MTOQuestion;
import com.quasavo.mtestm.common.MTOQuestionHighLight;
import com.quasavo.mtestm.common.MTOString;
import com.quasavo.mtestm.viewinterface.udb.IUDBEditQuestionNoteView;

import eu.inloop.viewmodel.AbstractViewModel;

public class UDBEditQuestionNoteViewModel extends AbstractViewModel<IUDBEditQuestionNoteView> {

    public static final String ARG_QUESTION_ID = "ARG_QUESTION_ID";
    public static final String ARG_QUESTION_NO = "ARG_QUESTION_NO";

    int mQuestionId;
    int mQuestionNo;
    String mNote;

    MTOQuestion mQuestion;
    /**
     * Stays null when no stored note is found. In that case highlight and unhighlight do nothing,
     * and isNoteChanged compares the text only.
     */
    MTOQuestionHighLight mQuestionHL;

    /**
     * True from the start of saveNote until its onPostExecute finishes; saveNote returns at once
     * while it is set.
     */
    boolean mLoading;

    @Override
    public void onCreate(Bundle arguments, Bundle savedInstanceState) {
        super.onCreate(arguments, savedInstanceState);

        mNote = "";
        mLoading = false;

        // Id and number are read only from arguments. When it is null, both keep the int
        // default 0.
        if (arguments != null)
        {
            mQuestionId = arguments.getInt(ARG_QUESTION_ID);
            mQuestionNo = arguments.getInt(ARG_QUESTION_NO);
        }

        MTOInteger correct = new MTOInteger();
        MTOString note = new MTOString();
        MTOString noteHL = new MTOString();

        // The outputs are used only when the call returns 0; any other value leaves mNote empty
        // and mQuestionHL null.
        if (Globals.examManager().udbLocalGetQuestionNoted(mQuestionId, mQuestionNo,
                correct, note, noteHL) == 0)
        {
            mNote = note.value;
            mQuestionHL = MTOQuestionHighLight.newWithJsonHL(noteHL.value);
        }

        mQuestion = Globals.examManager().udbLocalGetQuestion(mQuestionId, mQuestionNo, 0);
    }

    @Override
    public void onBindView(IUDBEditQuestionNoteView view) {
        super.onBindView(view);
    }

    public boolean isNoteChanged() {
        MTOInteger correct = new MTOInteger();
        MTOString note = new MTOString();
        MTOString curNoteHL = new MTOString();
        MTOString noteHL = new MTOString();

        // Serializes the in-memory highlights so they can be compared as JSON text with the stored
        // value.
        if (mQuestionHL != null)
            mQuestionHL.exportToJson(curNoteHL);
        // A failed read of the stored note counts as a change.
        if (Globals.examManager().udbLocalGetQuestionNoted(mQuestionId, mQuestionNo,
                correct, note, noteHL) != 0)
            return true;

        // Example: the stored text equals mNote but one highlight was added, so the JSON differs
        // and the result is true.
        return note.value.compareTo(mNote) != 0
                || (mQuestionHL != null && curNoteHL.value.compareTo(noteHL.value) != 0);
    }

    public String getNote() {
        return mNote;
    }

    public void setNote(String note) {
        mNote = note;
    }

    public int getQuestionNo() {
        return mQuestionNo;
    }

    public MTOQuestion getQuestion() {
        return mQuestion;
    }

    public MTOQuestionHighLight getQuestionHL() {
        return mQuestionHL;
    }

    /**
     * Builds a descriptor from the five arguments and adds it to the in-memory set; nothing is
     * stored until saveNote.
     */
    public void highlight(String descId, int no, int subNo, int start, int end) {
        if (mQuestionHL == null)
            return;

        MTODescHL descHL = MTODescHL.newDescHL();
        descHL.setDescId(descId);
        descHL.setNo(no);
        descHL.setSubNo(subNo);
        descHL.setStart(start);
        descHL.setLen(end);
        mQuestionHL.addDescHL(descHL);
    }

    /**
     * Builds a descriptor from the same five values that highlight uses and asks the set to remove
     * it.
     */
    public void unhighlight(String descId, int no, int subNo, int start, int end) {
        if (mQuestionHL == null)
            return;

        MTODescHL descHL = MTODescHL.newDescHL();
        descHL.setDescId(descId);
        descHL.setNo(no);
        descHL.setSubNo(subNo);
        descHL.setStart(start);
        descHL.setLen(end);
        mQuestionHL.removeDescHL(descHL);
    }

    public void saveNote() {

        if (mLoading)
            return;

        mLoading = true;
        if (getView() != null)
            getView().startIndicatorWithMessage();

        new AsyncTask<Void, Void, Void>() {

            // Starts at -1, so the result counts as a failure unless the background write sets it
            // to 0.
            int ret = -1;
            String errorMessage = "";

            @Override
            protected Void doInBackground(Void... params) {

                MTOExamManager emanager = Globals.examManager();
                MTOString noteHL = new MTOString();
                if (mQuestionHL != null)
                    mQuestionHL.exportToJson(noteHL);

                if (
                        (ret = emanager.udbSetQuestionNoted(mQuestionId, mQuestionNo, mNote,
                                noteHL.value)) != 0
                        )
                {
                    // The error text is captured on the worker thread right after the failed write
                    // and shown later from onPostExecute.
                    errorMessage = emanager.getError().getLocalizedMessage();
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                // Each view call is null-checked because the view may be unbound by the time the
                // write finishes.
                if (getView() != null)
                    getView().stopIndicator();

                if (ret == 0) {
                    // The question-changed callback goes through the MainListener singleton, the
                    // same one UDBHomeViewModel registers with as a UDB listener.
                    MainListener.getInstance().postUDBQuestionChangedCallback();
                    if (getView() != null)
                        getView().onSaveNoteSuccess();
                }
                else {
                    if (getView() != null)
                        getView().alertMessage(errorMessage);
                }

                // Cleared last, after the view has been told, so that a new save can start.
                mLoading = false;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
