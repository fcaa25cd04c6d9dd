/*
 * Lets the user browse device storage from the storage root to pick a spreadsheet or zip file. The
 * position is the current folder plus a stack of the folders above it: entering a folder pushes
 * onto the stack, backToParent pops it, and both call reloadData. Each reload lists and sorts the
 * folder on a worker thread, then on the main thread either stores the items and shows them or
 * toasts an error. The folder and the stack are saved to the instance state bundle and restored
 * from it.
 */
package com.quasavo.mtestm.viewmodel;

import android.os.AsyncTask;
import android.os.Bundle;

import com.quasavo.mtestm.MTestMApplication;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.model.SDFile;
import com.quasavo.mtestm.util.FileUtil;
import com.quasavo.mtestm.viewinterface.IChooseSDFileView;

import eu.inloop.viewmodel.AbstractViewModel;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

public class ChooseSDFileViewModel extends AbstractViewModel<IChooseSDFileView> {
    /**
     * Absolute path of the storage root; a folder whose path equals it is displayed as "/".
     */
    File mRoot;
    SDFile mCurrentFolder;
    /**
     * Stack of the folders between the root and the current folder; the last entry is the direct
     * parent, and an empty stack means the current folder is the root (isRoot).
     */
    ArrayList<SDFile> mParentFolders;
    /**
     * Latest successful listing, indexed by the positions the view passes to didSelectItem and
     * getItem; null until the first load succeeds.
     */
    SDFile[] mItems;
    String mErrorMessage;
    boolean mSuccess;
    /**
     * Incremented by each reloadData call; a load whose captured number no longer matches this
     * value is discarded.
     */
    int mLoadGeneration;

    /**
     * Accepts readable directories and files ending in .xls, .xlsx or .zip; names starting with
     * "." or "LOST" are rejected even when they are directories.
     */
    FilenameFilter importFileFilter = new FilenameFilter() {

        @Override
        public boolean accept(File dir, String filename) {
            // We want to find all readable directories and .xls, .xlsx and .zip files
            if (filename.startsWith(".")) return false;
            if (filename.startsWith("LOST")) return false;

            File sel;
            // Avoids a doubled slash at the filesystem root: dir "/" with "data" gives "/data",
            // while "/sdcard" with "a.xls" gives "/sdcard/a.xls".
            if (dir.getAbsolutePath().equals("/")) {
                sel = new File(dir.getAbsolutePath() + filename);
            }
            else {
                sel = new File(dir.getAbsolutePath()+ "/" + filename);
            }
            if (sel.isDirectory() && sel.canRead()) {
                return true;
            }

            // The suffix check is case-sensitive, so "A.XLS" is rejected.
            boolean endsWith = filename.endsWith(".xls");
            if (!endsWith) endsWith = filename.endsWith(".xlsx");
            if (!endsWith) endsWith = filename.endsWith(".zip");

            return( endsWith );
        }

    };

    @Override
    public void onCreate(Bundle arguments, Bundle savedInstanceState) {
        super.onCreate(arguments, savedInstanceState);
        // Defaults start at the storage root with no parents; a saved state replaces both, so
        // recreation keeps the user's position.
        mRoot = new File(FileUtil.getStorageRootPath());
        mCurrentFolder = new SDFile(FileUtil.getStorageRootPath());
        mParentFolders = new ArrayList<>();
        if (savedInstanceState != null) {
            mCurrentFolder = (SDFile) savedInstanceState.getSerializable("current_folder");
            mParentFolders = (ArrayList<SDFile>) savedInstanceState.getSerializable("parent_folders");
        }
    }

    @Override
    public void onBindView(IChooseSDFileView view) {
        super.onBindView(view);
        // Every bind starts a fresh listing, so the view is repopulated after it is reattached.
        reloadData();
    }

    public void reloadData() {
        // Example: opening folder A starts load 1, and going straight back starts load 2; if load
        // 1 finishes last, 1 != 2 and its result is dropped, so the older listing cannot overwrite
        // the newer one.
        final int generation = ++mLoadGeneration;
        new AsyncTask<Void, Void, Void>() {
            SDFile[] items;
            String errorMessage;
            boolean success;

            @Override
            protected Void doInBackground(Void... params) {
                // success and items are written here on a worker thread and copied into the view
                // model in onPostExecute on the main thread, only for the latest load.
                success = false;
                File fileList[] = mCurrentFolder.file().listFiles(importFileFilter);
                // listFiles returns null when the folder cannot be read or is not a directory;
                // that case becomes a localized error, with success left false.
                if (fileList == null) {
                    errorMessage = MTestMApplication.sContext.getString(R.string.not_found_file_in_sd);
                    return null;
                }
                // Puts files before folders: files newest first by last-modified time, folders
                // alphabetically ignoring case. E.g. folder "b", a file modified at 200 and a file
                // modified at 100 sort as file 200, file 100, folder "b".
                Arrays.sort(fileList, new Comparator<File>() {
                    @Override
                    public int compare(File a, File b) {
                        if (a.isDirectory() && b.isDirectory()) {
                            return a.getName().compareToIgnoreCase(b.getName());
                        }
                        else if (a.isDirectory() && !b.isDirectory()) return 1;
                        else if (!a.isDirectory() && b.isDirectory()) return -1;
                        else return Long.valueOf(b.lastModified()).compareTo(Long.valueOf(a.lastModified()));
                    }
                });
                items = new SDFile[fileList.length];
                for (int i = 0; i < fileList.length; ++i)
                    items[i] = new SDFile(fileList[i]);
                success = true;
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                if ( generation != mLoadGeneration )
                    return;
                mSuccess = success;
                mErrorMessage = errorMessage;
                // On failure the previous mItems stays in place and only a toast is shown.
                if ( !mSuccess )
                {
                    if ( getView() != null )
                        getView().toastMessage(mErrorMessage);
                    return;
                }
                mItems = items;
                showView();
            }
        }.executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR );

    }

    void showView()
    {
        // Nothing is shown while no view is bound; onBindView reloads once a view attaches.
        if ( getView() == null )
            return;

        getView().showItems( mItems );
    }

    /**
     * Ignores a null list and indexes at or past its length. Selecting a file does nothing here;
     * selecting a folder pushes the current folder and reloads.
     */
    public void didSelectItem( int item )
    {
        if ( mItems == null )
            return;
        if ( item >= mItems.length )
            return;
        if ( mItems[item].isFolder() ) {
            mParentFolders.add(mCurrentFolder);
            mCurrentFolder = new SDFile(mItems[item].file());
            reloadData();
        }
    }

    /**
     * Returns null in the same cases that didSelectItem ignores.
     */
    public SDFile getItem(int item) {
        if (mItems == null) return null;
        if (item >= mItems.length) return null;

        return mItems[item];
    }

    /**
     * Shows "/" for the storage root instead of its real name.
     */
    public String currentFolderName() {
        SDFile current = currentFolder();
        if ( current.file().getAbsolutePath().equals(mRoot.getAbsolutePath()))
            return "/";
        return current.name();
    }

    /**
     * Depends on parentFolder, which returns null at the root, so call this only when isRoot is
     * false.
     */
    public String parentFolderName() {
        SDFile parent = parentFolder();
        if ( parent.file().getAbsolutePath().equals(mRoot.getAbsolutePath()))
            return "/";
        return parent.name();
    }

    public SDFile currentFolder() {
        return mCurrentFolder;
    }

    /**
     * Pops the last parent into the current folder; does nothing at the root.
     */
    public void backToParent() {
        if ( mParentFolders.isEmpty() )
            return;
        int last = mParentFolders.size() - 1;
        mCurrentFolder = mParentFolders.get(last);
        mParentFolders.remove(last);
        reloadData();
    }

    public SDFile parentFolder() {
        if ( mParentFolders.isEmpty() )
            return null;
        return mParentFolders.get( mParentFolders.size() - 1 );
    }

    public boolean isRoot() {
        return mParentFolders.isEmpty();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Both values are stored as Serializable, matching the casts in onCreate.
        outState.putSerializable("current_folder", mCurrentFolder);
        outState.putSerializable("parent_folders", mParentFolders);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
