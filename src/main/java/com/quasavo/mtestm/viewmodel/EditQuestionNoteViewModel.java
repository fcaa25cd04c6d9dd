/*
 * Edits the note and text highlights attached to one question of a locally stored exam. onCreate
 * reads the question, its note and its highlight JSON from local storage through
 * Globals.examManager(). highlight and unhighlight then change the in-memory MTOQuestionHighLight,
 * setNote replaces the text, and saveNote writes both back. isNoteChanged compares the in-memory
 * state with what is stored. When ARG_IS_CUSTOM_TEST is set, saveNote also writes the note to the
 * question the custom test took it from.
 */
package com.quasavo.mtestm.viewmodel;

import android.os.Bundle;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.common.MTODescHL;
import com.quasavo.mtestm.common.MTOError;
import com.quasavo.mtestm.common.MTOInteger;
import com.quasavo.mtestm.common.MTOQuestion;
import com.quasavo.mtestm.common.MTOQuestionHighLight;
import com.quasavo.mtestm.common.MTOString;
import com.quasavo.mtestm.viewinterface.IEditQuestionNoteView;

import eu.inloop.viewmodel.AbstractViewModel;

public class EditQuestionNoteViewModel extends AbstractViewModel<IEditQuestionNoteView> {
    public static final String ARG_EXAM_ID = "ARG_EXAM_ID";
    public static final String ARG_QUESTION_NO = "ARG_QUESTION_NO";
    public static final String ARG_IS_CUSTOM_TEST = "ARG_IS_CUSTOM_TEST";

    String mExamId;
    int mQuestionNo;
    String mNote;
    MTOQuestionHighLight mQuestionHL;
    MTOQuestion mQuestion;
    boolean mIsCustomTest;

    @Override
    public void onCreate(Bundle args, Bundle savedInstance) {
        super.onCreate(args, savedInstance);

        // Defaults used when no note is stored: empty text and an empty highlight set. Both are
        // replaced only when the local lookup returns 0.
        mNote = "";
        mIsCustomTest = false;
        mQuestionHL = MTOQuestionHighLight.newQuestionHL();
        if (args != null) {
            mExamId = args.getString(ARG_EXAM_ID);
            mQuestionNo = args.getInt(ARG_QUESTION_NO);
            if (args.containsKey(ARG_IS_CUSTOM_TEST)) {
                mIsCustomTest = args.getBoolean(ARG_IS_CUSTOM_TEST);
            }
        }

        MTOInteger noted = new MTOInteger();
        MTOString note = new MTOString();
        MTOString questionHLJson = new MTOString();
        if (Globals.examManager().localGetQuestionNoted(mExamId, mQuestionNo, noted, note, questionHLJson) == 0) {
            mNote = note.value;
            mQuestionHL = MTOQuestionHighLight.newWithJsonHL(questionHLJson.value);
        }

        mQuestion = Globals.examManager().localGetExamQuestion(mExamId, mQuestionNo);
    }

    @Override
    public void onBindView(IEditQuestionNoteView view) {
        super.onBindView(view);
    }

    public boolean isNoteChanged() {
        MTOInteger noted = new MTOInteger();
        MTOString note = new MTOString();
        MTOString hlJson = new MTOString();
        MTOString dbHLJson = new MTOString();

        // The current highlights are exported to JSON and compared as a string with the stored
        // JSON.
        mQuestionHL.exportToJson(hlJson);

        // If the stored note cannot be read, the state counts as changed.
        if (Globals.examManager().localGetQuestionNoted(mExamId, mQuestionNo, noted, note, dbHLJson) != 0) {
            return true;
        }

        if (note.value.compareTo(mNote) != 0 ||
                hlJson.value.compareTo(dbHLJson.value) != 0) {
            return true;
        }

        return false;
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

    public void highlight(String descId, int no, int subNo, int start, int len) {
        if (mQuestionHL == null) {
            return;
        }

        // Each highlight record holds a description id, number, sub-number, start offset and
        // length. unhighlight builds the same five-field record to remove one.
        MTODescHL descHL = MTODescHL.newDescHL();
        descHL.setDescId(descId);
        descHL.setNo(no);
        descHL.setSubNo(subNo);
        descHL.setStart(start);
        descHL.setLen(len);
        mQuestionHL.addDescHL(descHL);
    }

    public void unhighlight(String descId, int no, int subNo, int start, int len) {
        if (mQuestionHL == null) {
            return;
        }

        MTODescHL descHL = MTODescHL.newDescHL();
        descHL.setDescId(descId);
        descHL.setNo(no);
        descHL.setSubNo(subNo);
        descHL.setStart(start);
        descHL.setLen(len);
        mQuestionHL.removeDescHL(descHL);
    }

    public void saveNote() {
        MTOString hlJson = new MTOString();
        mQuestionHL.exportToJson(hlJson);

        boolean noted = true;
        // A question counts as noted unless the trimmed text is empty and the exported highlight
        // JSON is empty. Example: a note of three spaces with empty highlight JSON saves with
        // noted false.
        if (mNote.trim().length() == 0 && hlJson.value.length() == 0) {
            noted = false;
        }

        // A failed write is shown only when the manager reports an error. The custom-test copy
        // below is attempted either way.
        if (Globals.examManager().localSetQuestionNoted(mExamId, mQuestionNo, noted, mNote, hlJson.value) != 0) {
            MTOError error = Globals.examManager().getError();
            if (error != null) {
                if (getView() != null) {
                    getView().alertMessage(error);
                }
            }
        }

        if (mIsCustomTest) {
            MTOString originalExamId = new MTOString();
            MTOInteger originalQuestionNo = new MTOInteger();
            // This lookup signals success with 1, not 0. The flag, text and highlights are then
            // copied to the original exam's question, and a failure of that write is not reported.
            if (Globals.examManager().localGetCustomTestOriginQuestionNo(mExamId, mQuestionNo, originalExamId, originalQuestionNo) == 1) {
                Globals.examManager().localSetQuestionNoted(originalExamId.value, originalQuestionNo.value, noted, mNote, hlJson.value);
            }
        }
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
