/*
 * Lists the items of one local exam folder for multi-selection, and deletes or moves the selected
 * exams and folders through the exam manager. mItems and the parallel mSelected array hold the
 * loaded items and one flag per item. reloadData, which runs on each bind, fills both, and the
 * selection methods read or flip flags by position. deleteSelected and moveSelected work on
 * background threads and show a progress indicator on the view while they run. The folder, sort
 * order and selection flags come from the arguments and are saved and restored across recreation.
 */
package com.quasavo.mtestm.viewmodel;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.MTestMApplication;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.common.MTOExamManager;
import com.quasavo.mtestm.common.MTOFolderItem;
import com.quasavo.mtestm.model.Folder;
import com.quasavo.mtestm.viewinterface.ILocalExamBSelectView;

import eu.inloop.viewmodel.AbstractViewModel;

public class LocalExamBSelectViewModel extends AbstractViewModel<ILocalExamBSelectView> {

    public static final String  ARG_FOLDER = "ARG_FOLDER";
    public static final String  ARG_ORDER_BY = "ARG_ORDER_BY";

    Folder mCurrentFolder;
    int mOrderBy = 0;
    String mErrorMessage;
    boolean mSuccess;
    MTOFolderItem[] mItems;
    /**
     * mSelected[i] is the selection flag of mItems[i]; the array is null until the first load
     * unless it was restored.
     */
    boolean[] mSelected;

    @Override
    public void onCreate(Bundle arguments, Bundle savedInstanceState) {
        super.onCreate(arguments, savedInstanceState);

        mCurrentFolder = (Folder) arguments.getSerializable(ARG_FOLDER);
        mOrderBy = arguments.getInt(ARG_ORDER_BY);
        mSelected = null;

        // Saved state takes precedence over the arguments, and reloadData keeps a restored
        // selection if the item count still matches.
        if (savedInstanceState != null) {
            mCurrentFolder = (Folder) savedInstanceState.getSerializable("current_folder");
            mOrderBy = savedInstanceState.getInt("order_by");
            mSelected = savedInstanceState.getBooleanArray("selected");
        }
    }

    @Override
    public void onBindView(ILocalExamBSelectView view) {
        super.onBindView(view);

        reloadData();
    }

    public void reloadData() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                MTOExamManager manager = Globals.examManager();
                mItems = manager.localGetItemsInFolder(mCurrentFolder.id(), mOrderBy);

                // The old flags survive only when their count equals the new item count, as after
                // recreation with an unchanged folder. For example, 5 saved flags against 4 loaded
                // items give a fresh array of 4 unselected flags.
                if (mSelected == null || mSelected.length != mItems.length) {
                    mSelected = new boolean[mItems.length];
                    for (int i = 0; i < mItems.length; i++) {
                        mSelected[i] = false;
                    }
                }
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
        ILocalExamBSelectView view = getView();
        if (view == null) return;

        view.showItems(mItems);
    }

    public void selectAll() {
        if (mSelected == null) return;

        for (int i = 0; i < mSelected.length; i++) {
            mSelected[i] = true;
        }
    }

    public int getSelectedCount() {
        if (mSelected == null) return 0;

        int count = 0;
        for (int i = 0; i < mSelected.length; i++) {
            if (mSelected[i]) count++;
        }

        return count;
    }

    /**
     * A missing array or an out-of-range position reads as unselected.
     */
    public boolean getSelected(int position) {
        if (mSelected == null) return false;
        if (position < 0 || position >= mSelected.length) return false;
        return mSelected[position];
    }

    /**
     * Toggles the flag rather than setting it; positions outside the array are ignored.
     */
    public void setSelected(int position) {
        if (mSelected == null) return;
        if (position < 0 || position >= mSelected.length) return;

        mSelected[position] = !mSelected[position];
    }

    public void deleteSelected() {
        // Nothing happens when nothing is selected, so no indicator is shown.
        if (getSelectedCount() == 0) return;

        if (getView() != null) {
            Context context = MTestMApplication.sContext;
            String message = context.getString(R.string.deleting);
            getView().startIndicatorWithMessage(message);
        }
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                MTOExamManager manager = Globals.examManager();
                // The items that are kept are compacted into new arrays sized as item count minus
                // selected count. For example, with 5 items and positions 1 and 3 selected, the
                // new arrays hold items 0, 2 and 4 with all flags cleared.
                MTOFolderItem[] items = new MTOFolderItem[mItems.length - getSelectedCount()];
                boolean[] selected = new boolean[mItems.length - getSelectedCount()];
                int count = 0;
                for (int i = 0; i < mItems.length; i++) {
                    if (!mSelected[i]) {
                        items[count] = mItems[i];
                        selected[count] = false;
                        count++;
                    }
                    else {
                        // A selected entry is deleted by id as a folder or an exam and is left out
                        // of the new arrays.
                        if (mItems[i].getIsFolder())
                            manager.localDeleteFolder(mItems[i].getExamFolder().Id());
                        else
                            manager.localDeleteExam(mItems[i].getExam().Id());
                    }
                }

                // The arrays are replaced only after the loop, because the loop and the array
                // sizes above read the old flags.
                mSelected = selected;
                mItems = items;

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                showView();

                if (getView() != null) {
                    getView().stopIndicator();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void moveSelected(final String toFolderId) {
        if (getSelectedCount() == 0) return;

        if (getView() != null) {
            Context context = MTestMApplication.sContext;
            String message = context.getString(R.string.moving);
            getView().startIndicatorWithMessage(message);
        }
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                // Reset on each call so that a success from an earlier move is not reported again.
                mSuccess = false;

                // check if the move is valid
                MTOExamManager manager = Globals.examManager();
                // The first pass only validates: if localIsSubFolder reports true for any selected
                // folder and the target, nothing is moved.
                for (int i = 0; i < mItems.length; i++) {
                    if (!mSelected[i]) {
                        continue;
                    }

                    if (mItems[i].getIsFolder() && manager.localIsSubFolder(mItems[i].getExamFolder().Id(), toFolderId)) {
                        Context context = MTestMApplication.sContext;
                        mErrorMessage = context.getString(R.string.cannot_move_to_sub_folder);
                        return null;
                    }
                }

                // The second pass moves the items one by one; the first failure stops the loop
                // with the manager's error, and earlier moves stay done.
                for (int i = 0; i < mItems.length; i++) {
                    if (!mSelected[i]) {
                        continue;
                    }

                    int ret = -1;
                    if (mItems[i].getIsFolder()) {
                        ret = manager.localMoveFolder(mItems[i].getExamFolder().Id(), toFolderId);
                    } else {
                        ret = manager.localMoveExam(mItems[i].getExam().Id(), toFolderId);
                    }
                    if (ret != 0) {
                        mErrorMessage = manager.getError().getLocalizedMessage();
                        mSuccess = false;
                        return null;
                    }

                    // Ends true when every selected item moved.
                    mSuccess = true;
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                if (getView() != null) {
                    getView().stopIndicator();
                }

                // Items and flags are not changed here; after a success the view is told through
                // moveSelectedSuccess.
                if (!mSuccess) {
                    if (getView() != null) getView().alertMessage(mErrorMessage);
                    return;
                }

                if (getView() != null) getView().moveSelectedSuccess();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putSerializable("current_folder", mCurrentFolder);
        outState.putInt("order_by", mOrderBy);
        // The flags may be null before the first load; after a restore, reloadData then builds a
        // fresh array.
        outState.putBooleanArray("selected", mSelected);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
