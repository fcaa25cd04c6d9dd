/*
 * Backs the screen that edits one exam section through a wrapper opened from a long handle in the
 * arguments. Its item at position 0 is cached and passed with the wrapper to the bound view on
 * each bind or reload. The item's description paragraphs can be counted, inserted and deleted, and
 * its descriptions plus the section title decide whether the section is empty. Saving copies the
 * item's title into the wrapper, then updates it on a background thread and reports success or
 * error to the view.
 */
package com.quasavo.mtestm.viewmodel.editexam;

import android.os.AsyncTask;
import android.os.Bundle;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.MTestMApplication;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.common.MTOEditExamItem;
import com.quasavo.mtestm.common.MTOEditExamOneSection;
import com.quasavo.mtestm.common.MTOExamManager;
import com.quasavo.mtestm.common.MTOInteger;
import com.quasavo.mtestm.common.MTOQuestion;
import com.quasavo.mtestm.common.MTOString;
import com.quasavo.mtestm.viewinterface.editexam.IEditOneSectionView;

import eu.inloop.viewmodel.AbstractViewModel;

import java.util.Locale;

public class EditOneSectionViewModel extends AbstractViewModel<IEditOneSectionView> {

    public static final String ARG_EDIT_SECTION_HANDLE = "ARG_EDIT_SECTION_HANDLE";
    public static final String ARG_SECTION_NO = "ARG_SECTION_NO";

    MTOEditExamOneSection mEditSection;
    MTOEditExamItem       mItem;

    long    mEditSectionHandle;
    int     mPosition;
    Boolean mSaving;

    @Override
    public void onCreate(Bundle arguments, Bundle savedInstanceState) {
        super.onCreate(arguments, savedInstanceState);

        mEditSectionHandle = arguments.getLong(ARG_EDIT_SECTION_HANDLE);
        mEditSection = new MTOEditExamOneSection(mEditSectionHandle);
        // getItemCount reports 1, so position 0 is the one set here.
        mPosition = 0;
        mItem = mEditSection.getItem(mPosition);

        // The saved handle and position replace those from the arguments, and only the rebuilt
        // wrapper gets setWeakReference(true).
        if (savedInstanceState != null) {
            mPosition = savedInstanceState.getInt("mPosition");
            mEditSectionHandle = savedInstanceState.getLong("mEditSectionHandle");
            mEditSection = new MTOEditExamOneSection(mEditSectionHandle);
            mEditSection.setWeakReference(true);
        }

        mSaving = false;
    }

    @Override
    public void onBindView(IEditOneSectionView view) {
        super.onBindView(view);

        showView();
    }

    public void reloadData() {
        mItem = mEditSection.getItem(mPosition);
        showView();
    }

    public void showView() {
        if (getView() == null) {
            return;
        }

        getView().showSection(mEditSection, mPosition);
    }

    public String getPageTitle() {
        String sPageTitle = MTestMApplication.sContext.getString(R.string.section_no_n);
        // sectionNo() is zero-based here, so section 0 is shown as section 1.
        return String.format(Locale.US, sPageTitle, mEditSection.sectionNo() + 1);
    }

    public int getSectionNo() {
        return mEditSection.sectionNo();
    }

    public int getItemCount() { return 1; }

    public int getPositionNo() { return mPosition; }

    public String examServerId() {
        return mEditSection.serverId();
    }

    public MTOEditExamOneSection getEditSection() {
        return mEditSection;
    }
    public MTOEditExamItem getEditItem() {
        return mItem;
    }
    public MTOEditExamItem getEditItem(int posNo) {
        return mEditSection.getItem(mPosition);
    }

    public MTOEditExamItem getItem() { return mItem; }

    /**
     * Probes indexes from 0 until getDesc returns 0. An item with two paragraphs gives 2, and one
     * with none gives 0.
     */
    public int getSectionDescCount() {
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
     * Empty only when both the wrapper's title and the item's descriptions are empty.
     */
    public boolean sectionIsEmpty() {
        return mEditSection.sectionTitle().isEmpty() && mItem.descIsEmpty();
    }

    public void insertDescBelow(int descNo) {
        mItem.insertDesc(descNo, MTOQuestion.MTDescType_Text, "");
    }

    public void deleteDesc(int descNo) {
        mItem.deleteDesc(descNo);
    }

    /**
     * Carries the item's modified flag up to the section. This method sets the flag but never
     * clears it.
     */
    public boolean isModified() {
        if (mItem.isModified())
            mEditSection.setIsModified(true);
        return mEditSection.isModified();
    }

    public void saveEditSection() {
        // The title is copied before the in-flight check, so it reaches the wrapper even when a
        // save is already running and this call returns early.
        mEditSection.setSectionTitle(mItem.sectionTitle());
        if (mSaving)
            return;
        mSaving = true;

        if (getView() != null)
            getView().startIndicatorWithMessage();

        // Runs on the thread pool executor. A ret of 0 is success, and the status the manager
        // fills in is passed to saveEditSectionSuccess.
        new AsyncTask<Void, Void, Void>() {
            int ret = 0;
            int examStatus = 0;

            @Override
            protected Void doInBackground(Void... args) {
                MTOExamManager examManager = Globals.examManager();
                MTOInteger status = new MTOInteger();
                this.ret = examManager.updateEditExamOneSection(mEditSection, status);
                this.examStatus = status.value;
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);

                if (getView() != null)
                    getView().stopIndicator();

                // Cleared before reporting, so the view can save again from its callbacks.
                mSaving = false;

                if (ret != 0) {
                    if (Globals.examManager().getError() != null && getView() != null)
                        getView().alertMessage(Globals.examManager().getError());
                }
                else {
                    if (getView() != null)
                        getView().saveEditSectionSuccess(examStatus);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys match the ones read back in onCreate.
        outState.putInt("mPosition", mPosition);
        outState.putLong("mEditSectionHandle", mEditSectionHandle);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
