/*
 * Edits the personal note and text highlights of one public question, picked by an index passed in
 * the creation arguments. onCreate copies the stored note, parsed highlights and question into
 * fields. highlight and unhighlight change only the in-memory highlight set, and setNote changes
 * only the in-memory note. isNoteChanged compares both against what is currently stored, and
 * saveNote writes both back on a background thread.
 */
package com.quasavo.mtestm.viewmodel;

import android.os.AsyncTask;
import android.os.Bundle;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.common.MTODescHL;
import com.quasavo.mtestm.common.MTOInteger;
import com.quasavo.mtestm.common.MTOPublicQuestion;
import com.quasavo.mtestm.common.MTOQuestion;
import com.quasavo.mtestm.common.MTOQuestionHighLight;
import com.quasavo.mtestm.common.MTOString;
import com.quasavo.mtestm.viewinterface.IPQEditQuestionNoteView;

import eu.inloop.viewmodel.AbstractViewModel;

public class PQEditQuestionNoteViewModel extends AbstractViewModel<IPQEditQuestionNoteView> {
    static final public String ARG_PQ_INDEX = "ARG_PQ_INDEX";
    int mPQIndex;
    String mNote;
    MTOQuestionHighLight mQuestionHL;
    MTOQuestion mQuestion;
    boolean mLoading;

    @Override
    public void onCreate(Bundle arguments, Bundle savedInstanceState) {
        super.onCreate(arguments, savedInstanceState);

        mNote = "";
        mLoading = false;
        if (arguments != null) {
            // Without arguments mPQIndex keeps its default of 0, so the question at index 0 is
            // loaded.
            mPQIndex = arguments.getInt(ARG_PQ_INDEX);
        }

        MTOInteger index = new MTOInteger();
        MTOString note = new MTOString();

        MTOPublicQuestion pq = Globals.examManager().pqManagerGetQuestion(mPQIndex);
        mNote = pq.note();
        // The highlights are rebuilt from the stored JSON, so later edits work on this copy until
        // saveNote writes them back.
        mQuestionHL = MTOQuestionHighLight.newWithJsonHL(pq.jsonHL());

        mQuestion = pq.question();
    }

    @Override
    public void onBindView(IPQEditQuestionNoteView view) {
        super.onBindView(view);
    }

    /**
     * Re-reads the stored question so the comparison uses its current state. It returns true if
     * either the note text or the exported highlight JSON differs from what is stored.
     */
    public boolean isNoteChanged() {
        MTOPublicQuestion pq = Globals.examManager().pqManagerGetQuestion(mPQIndex);
        MTOString hlJson = new MTOString();
        mQuestionHL.exportToJson(hlJson);

        if (pq.note().compareTo(mNote) != 0 || pq.jsonHL().compareTo(hlJson.value) != 0) {
            return true;
        } else {
            return false;
        }
    }

    public int getPQIndex() {
        return mPQIndex;
    }

    public String getNote() {
        return mNote;
    }

    public void setNote(String note) {
        mNote = note;
    }

    public MTOQuestion getQuestion() {
        return mQuestion;
    }

    public MTOQuestionHighLight getQuestionHL() {
        return mQuestionHL;
    }

    /**
     * Builds one highlight record from the description id, numbers, start offset and length, then
     * adds it to the in-memory set. Nothing happens while no highlight set exists.
     */
    public void highlight(String descId, int no, int subNo, int start, int len) {
        if (mQuestionHL == null) return;
        MTODescHL descHL = MTODescHL.newDescHL();
        descHL.setDescId(descId);
        descHL.setNo(no);
        descHL.setSubNo(subNo);
        descHL.setStart(start);
        descHL.setLen(len);
        mQuestionHL.addDescHL(descHL);
    }

    /**
     * Builds a record with the same five fields as highlight and asks the highlight set to remove
     * it.
     */
    public void unhighlight(String descId, int no, int subNo, int start, int len) {
        if (mQuestionHL == null) return;
        MTODescHL descHL = MTODescHL.newDescHL();
        descHL.setDescId(descId);
        descHL.setNo(no);
        descHL.setSubNo(subNo);
        descHL.setStart(start);
        descHL.setLen(len);
        mQuestionHL.removeDescHL(descHL);
    }

    public void saveNote() {
        if (mLoading == true) return;
        mLoading = true;
        if (getView() != null) getView().startIndicatorWithMessage();
        new AsyncTask<Void, Void, Void>() {
            int ret = -1;
            String errorMessage = "";

            @Override
            protected Void doInBackground(Void... contents) {
                MTOString hlJson = new MTOString();
                mQuestionHL.exportToJson(hlJson);
                // The flag is false only when the note is blank after trimming and the highlight
                // JSON is empty. For example, a note of "  " with no highlights gives false, and a
                // note of "a" gives true.
                boolean isUserDataChanged = !(0 == mNote.trim().length() && 0 == hlJson.value.length());
                ret = Globals.examManager().pqManagerSetQuestionNote(mPQIndex, isUserDataChanged, mNote, hlJson.value);
                if (ret != 0) {
                    // The localized message is taken on the background thread so onPostExecute
                    // only needs the string.
                    errorMessage = Globals.examManager().getError().getLocalizedMessage();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                if (getView() != null) getView().stopIndicator();
                if (ret == 0) {
                    if (getView() != null) getView().onSaveNoteSuccess();
                } else {
                    if (getView() != null) getView().alertMessage(errorMessage);
                }
                // The flag is cleared after the view is told the outcome, so a save requested
                // during that time is ignored.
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
