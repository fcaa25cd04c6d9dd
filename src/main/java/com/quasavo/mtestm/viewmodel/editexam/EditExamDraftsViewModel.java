/*
 * Lists the exam drafts kept locally for editing. reloadData fetches them on a pool thread and
 * hands the array to the view on the main thread; until that finishes, mItems stays null. isNew
 * and getOriginalExamId look up, by list index, the id of the exam a draft was made from, and
 * recoverDraftEditExam passes a draft id straight to the exam manager.
 */
package com.quasavo.mtestm.viewmodel.editexam;

import android.os.AsyncTask;
import android.os.Bundle;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.common.MTOExam;
import com.quasavo.mtestm.common.MTOExamManager;
import com.quasavo.mtestm.common.MTOString;
import com.quasavo.mtestm.viewinterface.editexam.IEditExamDraftsView;

import eu.inloop.viewmodel.AbstractViewModel;

public class EditExamDraftsViewModel extends AbstractViewModel<IEditExamDraftsView> {
    MTOExam[] mItems;

    @Override
    public void onCreate(Bundle arguments, Bundle savedInstanceState) {
        super.onCreate(arguments, savedInstanceState);
    }

    @Override
    public void onBindView(IEditExamDraftsView view) {
        super.onBindView(view);

    }

    public void reloadData() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                MTOExamManager em = Globals.examManager();

                mItems = em.localGetDraftEditExams();

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                showView();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    void showView() {
        if (getView() == null) return;
        getView().showExams(mItems);
    }

    /**
     * A draft counts as new unless its original id parses to a positive int: "12" gives false,
     * while "0" or non-numeric text gives true, as does an index past the end or a list that is
     * not loaded yet.
     */
    public boolean isNew(int index) {
        if (mItems == null || index >= mItems.length) return true;

        MTOExam exam = mItems[index];
        MTOString originalIdStr = new MTOString();
        Globals.examManager().localGetEditExamOriginalId(exam.Id(), originalIdStr);
        boolean editingNew = true;
        try {
            int originalId = Integer.parseInt(originalIdStr.value);
            if (originalId > 0) editingNew = false;
        } catch (Exception e) {}
        return editingNew;
    }

    /**
     * Returns the original id text taken from the manager's holder, or an empty string when the
     * list is not loaded or the index is past the end.
     */
    public String getOriginalExamId(int index) {
        String id = "";
        if (mItems != null && index < mItems.length) {
            MTOExam exam = mItems[index];
            MTOString originalIdStr = new MTOString();
            Globals.examManager().localGetEditExamOriginalId(exam.Id(), originalIdStr);
            id = originalIdStr.value;
        }
        return id;
    }

    public int recoverDraftEditExam(String id) {
        return Globals.examManager().localRecoverDraftEditExam(id);
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
