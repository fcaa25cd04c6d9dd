/*
 * Lists the items of a local folder in the background and shows them on the bound view, keeping a
 * stack of parent folders for navigation. The current folder, the parent stack and the sort order
 * are restored from saved state when both folder keys are present. Opening a folder pushes the
 * current one onto the stack, going back pops it, and each change reloads the list.
 */
package com.quasavo.mtestm.viewmodel;

import android.os.AsyncTask;
import android.os.Bundle;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.common.MTOFolderItem;
import com.quasavo.mtestm.model.Folder;
import com.quasavo.mtestm.viewinterface.IChooseExamView;

import eu.inloop.viewmodel.AbstractViewModel;

import java.util.ArrayList;

public class ChooseExamViewModel extends AbstractViewModel<IChooseExamView>
{
    /**
     * Folders above the current one, with the direct parent last; an empty list means the current
     * folder is the root.
     */
    ArrayList<Folder> mParentFolders;
    Folder mCurrentFolder;
    MTOFolderItem[] mItems;

    int mOrderBy;

    @Override
    public void onCreate(Bundle arguments, Bundle savedInstanceState) {
        super.onCreate(arguments, savedInstanceState);

        mCurrentFolder = new Folder("", "");
        mParentFolders = new ArrayList<>();
        mOrderBy = 0;

        // Both folder keys must be present to restore; otherwise the model starts at the root
        // folder with id "" and order 0.
        if (savedInstanceState != null && savedInstanceState.containsKey("current_folder")
                && savedInstanceState.containsKey("parent_folders")) {
            mCurrentFolder = (Folder) savedInstanceState.getSerializable("current_folder");
            mParentFolders = (ArrayList)savedInstanceState.getSerializable("parent_folders");
            mOrderBy = savedInstanceState.getInt("order_by");
        }
    }

    @Override
    public void onBindView(IChooseExamView view) {
        super.onBindView(view);

        reloadData();
    }

    public void reloadData() {
        // The background step stores the result in mItems, which onPostExecute then shows on the
        // main thread.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                mItems = Globals.examManager().localGetItemsInFolder(mCurrentFolder.id(), mOrderBy);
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
        if (getView() == null) {
            return;
        }
        getView().showItems(mItems);
    }

    public void selectFolder(String folderId, String title) {
        mParentFolders.add(mCurrentFolder);
        mCurrentFolder = new Folder(folderId, title);
        reloadData();
    }

    public void backToParent() {
        // At the root there is nothing to pop, so no reload happens. Example: root, then A, then B
        // gives the stack [root, A]; going back makes A current and leaves [root].
        if (mParentFolders.isEmpty()) return;
        int idx = mParentFolders.size() - 1;
        mCurrentFolder = mParentFolders.get(idx);
        mParentFolders.remove(idx);
        reloadData();
    }

    public boolean isRoot() {
        if (mParentFolders.isEmpty()) {
            return true;
        }
        return false;
    }
}
