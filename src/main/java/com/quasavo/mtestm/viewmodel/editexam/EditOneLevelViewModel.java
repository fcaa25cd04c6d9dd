/*
 * View model for editing one level of an exam, wrapping a native MTOEditExamOneLevel handle passed
 * in the arguments. It exposes a single item, taken at position 0, whose description entries can
 * be counted, inserted and deleted. Saving copies the item's section title into the level, sends
 * the level to the exam manager on a worker thread and hands the returned exam status to the view.
 */
package com.quasavo.mtestm.viewmodel.editexam;

import android.os.AsyncTask;
import android.os.Bundle;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.MTestMApplication;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.common.MTOEditExamItem;
import com.quasavo.mtestm.common.MTOEditExamOneLevel;
import com.quasavo.mtestm.common.MTOExamManager;
import com.quasavo.mtestm.common.MTOInteger;
import com.quasavo.mtestm.common.MTOQuestion;
import com.quasavo.mtestm.common.MTOString;
import com.quasavo.mtestm.viewinterface.editexam.IEditOneLevelView;

import eu.inloop.viewmodel.AbstractViewModel;

import java.util.Locale;

public class EditOneLevelViewModel extends AbstractViewModel<IEditOneLevelView> {

    public static final String ARG_EDIT_LEVEL_HANDLE = "ARG_EDIT_LEVEL_HANDLE";
    public static final String ARG_LEVEL_NO = "ARG_LEVEL_NO";
    MTOEditExamOneLevel mEditLevel;
    long mEditLevelHandle;
    int mPosition;
    MTOEditExamItem mItem;
    Boolean mSaving;

    @Override
    public void onCreate(Bundle arguments, Bundle savedInstanceState) {
        super.onCreate(arguments, savedInstanceState);

        // Arguments must be non-null and carry the handle from the caller.
        mEditLevelHandle = arguments.getLong(ARG_EDIT_LEVEL_HANDLE);
        mEditLevel = new MTOEditExamOneLevel(mEditLevelHandle);
        mPosition = 0;
        mItem = mEditLevel.getItem(mPosition);
        // After a rotation the position and handle come from saved state and the level is
        // rewrapped as a weak reference; mItem is not refetched here and stays the item read from
        // the argument handle until reloadData runs.
        if (savedInstanceState != null) {
            mPosition = savedInstanceState.getInt("mPosition");
            mEditLevelHandle = savedInstanceState.getLong("mEditLevelHandle");
            mEditLevel = new MTOEditExamOneLevel(mEditLevelHandle);
            mEditLevel.setWeakReference(true);
        }

        mSaving = false;
    }

    @Override
    public void onBindView(IEditOneLevelView iViewInterface) {
        super.onBindView(iViewInterface);

        showView();
    }

    public void reloadData() {
        mItem = mEditLevel.getItem(mPosition);

        showView();
    }

    public void showView() {
        if (getView() == null) {
            return;
        }

        getView().showLevel(mEditLevel, mPosition);
    }

    public String getPageTitle() {
        return String.format(Locale.US,
                MTestMApplication.sContext.getString(R.string.level_no), mEditLevel.levelNo() + 1);
    }

    public int getLevelNo() {
        return mEditLevel.levelNo();
    }

    public int getPositionNo() {
        return mPosition;
    }

    public String examServerId() {
        return mEditLevel.serverId();
    }

    public MTOEditExamOneLevel getEditLevel() {
        return mEditLevel;
    }

    public MTOEditExamItem getEditItem() {
        return mItem;
    }

    public MTOEditExamItem getEditItem(int position) {
        return mEditLevel.getItem(mPosition);
    }

    public MTOEditExamItem getItem() {
        return mItem;
    }

    /**
     * Always one item, matching the single mItem this screen edits.
     */
    public int getItemCount() {
        return 1;
    }

    /**
     * Probes description indices 0, 1, 2 and so on, and the first index for which getDesc returns
     * 0 is the count; with two entries, indices 0 and 1 return nonzero and index 2 returns 0,
     * giving 2.
     */
    public int getLevelDescCount() {
        int j = 0;
        while (true) {
            MTOInteger outType = new MTOInteger();
            MTOString outDesc = new MTOString();
            int err = mItem.getDesc(j, outType, outDesc);
            if (err == 0) {
                break;
            }
            j++;
        }

        return j;
    }
    /**
     * Empty only when both the level title and the item's descriptions are empty.
     */
    public boolean sectionIsEmpty() {
        if (mEditLevel.levelTitle().isEmpty() && mItem.descIsEmpty()) {
            return true;
        }
        return false;
    }
    public void insertDescBelow(int descIdx) {
        // Inserts an empty text description at descIdx.
        mItem.insertDesc(descIdx, MTOQuestion.MTDescType_Text, "");
    }

    public void deleteDesc(int descIdx) {
        mItem.deleteDesc(descIdx);
    }

    /**
     * Copies an item-level change up to the level's flag before reporting it; this method only
     * ever sets the flag, never clears it.
     */
    public boolean isModified() {
        if (mItem.isModified()) {
            mEditLevel.setIsModified(true);
        }
        return mEditLevel.isModified();
    }

    public void saveEditLevel() {
        // The title is copied before the busy check, so even an ignored call updates the level
        // title.
        mEditLevel.setLevelTitle(mItem.sectionTitle());

        if (mSaving) {
            return;
        }
        mSaving = true;

        if (getView() != null) {
            getView().startIndicatorWithMessage();
        }

        new AsyncTask<Void, Void, Void>() {
            int ret = 0;
            int examStatus = 0;

            @Override
            protected Void doInBackground(Void... stringsDummy) {
                final MTOExamManager mgr = Globals.examManager();
                MTOInteger intStatus = new MTOInteger();
                // The manager writes the exam status into intStatus; it is kept in a field so
                // onPostExecute can pass it to the view.
                ret = mgr.updateEditExamOneLevel(mEditLevel, intStatus);
                examStatus = intStatus.value;
                return null;
            }

            @Override
            protected void onPostExecute(Void unused) {
                super.onPostExecute(unused);

                if (getView() != null) {
                    getView().stopIndicator();
                }
                mSaving = false;

                if (ret != 0) {
                    if (Globals.examManager().getError() != null) {
                        if (getView() != null) {
                            getView().alertMessage(Globals.examManager().getError());
                        }
                    }
                } else {
                    if (getView() != null) {
                        getView().saveEditLevelSuccess(examStatus);
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // These keys must match the ones read back in onCreate.
        outState.putInt("mPosition", mPosition);
        outState.putLong("mEditLevelHandle", mEditLevelHandle);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
