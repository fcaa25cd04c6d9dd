/*
 * Backs a browsable list of locally stored exams and folders, shown either as one folder's
 * contents or as the results of a text search. Navigation methods change the current folder, the
 * stack of parent folders, the sort order or the search state, and then call reloadData.
 * reloadData takes a snapshot of that state, queries the exam manager on a pool thread and hands
 * the resulting items to the bound view. Per-row queries such as canPublishItem read mItems by
 * position, so they depend on a load having finished. Exam, folder, edit and account notifications
 * only set a dirty flag, and the navigation state is written to and restored from the
 * saved-instance Bundle.
 */
package com.quasavo.mtestm.viewmodel;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.MainListener;
import com.quasavo.mtestm.common.MTOExam;
import com.quasavo.mtestm.common.MTOExamManager;
import com.quasavo.mtestm.common.MTOFolderItem;
import com.quasavo.mtestm.common.MTOInteger;
import com.quasavo.mtestm.common.MTOString;
import com.quasavo.mtestm.listenerinterface.AccountListener;
import com.quasavo.mtestm.listenerinterface.EditExamListener;
import com.quasavo.mtestm.listenerinterface.ExamListListener;
import com.quasavo.mtestm.listenerinterface.ExamListener;
import com.quasavo.mtestm.model.Folder;
import com.quasavo.mtestm.model.ServerExam;
import com.quasavo.mtestm.viewinterface.ILocalExamView;

import eu.inloop.viewmodel.AbstractViewModel;

import java.util.ArrayList;

public class LocalExamViewModel extends AbstractViewModel<ILocalExamView> implements ExamListListener, ExamListener, AccountListener, EditExamListener {
    static final String TAG = "LocalExamViewModel";

    /**
     * Folder being shown. A Folder with an empty id and title stands for the root until a saved
     * state replaces it.
     */
    Folder mCurrentFolder;
    /**
     * Stack of the folders entered before the current one. selectFolder pushes onto it,
     * backToParent pops the last entry, and an empty stack means the current folder is the root.
     */
    ArrayList<Folder> mParentFolders;
    MTOFolderItem[] mItems;
    /**
     * Sort key passed through unchanged to localGetItemsInFolder. The exam manager gives its
     * values their meaning.
     */
    int mOrderBy;
    /**
     * Position of the expanded row, or -1 when no row is expanded.
     */
    int mExpandedItemIndex;
    boolean mSearchMode;
    String mQueryString;
    /**
     * Set by each listener callback except onAccountProfileChanged. It is cleared only when a
     * reload's result is applied, so it marks that the shown items may be stale.
     */
    boolean mDataUpdated;
    /**
     * Incremented by each reloadData call so that only the newest load's result is applied.
     */
    int mReloadGeneration;

    public static final String ARG_SEARCH_TEXT = "ARG_SEARCH_TEXT";
    /**
     * Sets defaults, then applies a search text from the arguments, and finally lets a saved state
     * override everything, including the search mode chosen from the arguments. The MainListener
     * registrations made here are undone in onDestroy.
     */
    public void onCreate(Bundle args, Bundle savedInstance) {
        super.onCreate(args, savedInstance);

        mCurrentFolder = new Folder("", "");
        mParentFolders = new ArrayList<Folder>();
        mOrderBy = 0;
        mExpandedItemIndex = -1;
        mQueryString = null;
        mDataUpdated = false;

        mSearchMode = false;
        if (args != null) {
            mQueryString = args.getString(ARG_SEARCH_TEXT);
            // A non-empty search argument starts the screen in search mode. A null or empty one
            // leaves it browsing folders.
            if (TextUtils.isEmpty(mQueryString) == false)
                mSearchMode = true;
        }

        if (savedInstance != null) {
            // These keys must match the ones written in onSaveInstanceState.
            mCurrentFolder = (Folder)savedInstance.getSerializable("current_folder");
            mParentFolders = (ArrayList<Folder>)savedInstance.getSerializable("parent_folders");
            mOrderBy = savedInstance.getInt("order_by");
            mExpandedItemIndex = savedInstance.getInt("expanded_item_index");

            mSearchMode = savedInstance.getBoolean("search_mode");
            mQueryString = savedInstance.getString("query_string");
            mDataUpdated = savedInstance.getBoolean("data_updated");
        }

        MainListener.getInstance().registExamListener(this);
        MainListener.getInstance().registExamListListener(this);
        MainListener.getInstance().registEditExamListener(this);
        MainListener.getInstance().registAccountListener(this);
    }

    /**
     * This callback and the others below only flag the data as changed. The list is fetched again
     * only when reloadData is next called.
     */
    @Override
    public void onExamOrFolderUpdated() {
        mDataUpdated = true;
    }

    @Override
    public void onExamUpdated(String examId) {
        mDataUpdated = true;
    }

    @Override
    public void onAccountLoginLogout() {
        mDataUpdated = true;
    }

    @Override
    public void onAccountProfileChanged() {

    }

    @Override
    public void onEditExamSaved(String examId, String name) {
        mDataUpdated = true;
    }

    @Override
    public void onBindView(ILocalExamView view) {
        super.onBindView(view);
    }

    /**
     * State is copied into finals before the task starts, so the background query uses the values
     * current at call time even if navigation changes them meanwhile. Example: calls for folder A
     * and then folder B get generations 1 and 2. If A's query finishes last, its onPostExecute
     * sees 1 != 2 and drops the result, so B's items stay shown.
     */
    public void reloadData() {
        final int generation = ++mReloadGeneration;
        final boolean searchMode = mSearchMode;
        final String queryString = mQueryString;
        final Folder currentFolder = mCurrentFolder;
        final int orderBy = mOrderBy;
        new AsyncTask<Void, Void, MTOFolderItem[]>(){
            @Override
            protected MTOFolderItem[] doInBackground(Void... params) {
                MTOExamManager examManager = Globals.examManager();
                // Search mode with an empty or null query falls back to listing the current
                // folder.
                if (searchMode &&
                    !TextUtils.isEmpty(queryString))
                    return examManager.localQueryExams(queryString);
                else
                    return examManager.localGetItemsInFolder(currentFolder.id(), orderBy);
            }

            @Override
            protected void onPostExecute(MTOFolderItem[] items) {
                super.onPostExecute(items);
                if (generation != mReloadGeneration)
                    return;
                // Runs on the main thread, so mItems and mDataUpdated are written only there.
                mItems = items;
                mDataUpdated = false;
                showView();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * title must not be null. It is trimmed, and a blank or whitespace-only title is ignored. The
     * list reloads only when the manager returns 0, which this class treats as success.
     */
    public void createFolder(String title) {
        title = title.trim();
        if (title.length() == 0)
            return ;

        MTOString folderId = new MTOString();
        int ret = Globals.examManager().localCreateFolder(mCurrentFolder.id(), title, folderId);
        if (ret == 0) {
            reloadData();
        }
    }

    /**
     * Does nothing at the root, which has no folder to rename. Unlike createFolder, this method
     * passes the title untrimmed. On success, a new Folder with the same id and the new title
     * replaces the current one.
     */
    public void changeFolderName(String title) {
        if (isRoot())
            return;

        int ret = Globals.examManager().localChangeFolderName(mCurrentFolder.id(), title);
        if (ret == 0) {
            mCurrentFolder = new Folder(mCurrentFolder.id(), title);
            reloadData();
        }
    }

    /**
     * Pushes the current folder onto the parent stack before entering the child, so backToParent
     * can return to it.
     */
    public void selectFolder(String folderId, String folderTitle) {
        mParentFolders.add(mCurrentFolder);
        mCurrentFolder = new Folder(folderId, folderTitle);
        reloadData();
    }

    public void setOrderBy(int orderBy) {
        // Selecting the order already in use does not trigger a reload.
        if (mOrderBy == orderBy)
            return;

        mOrderBy = orderBy;
        reloadData();
    }

    /**
     * Does nothing at the root. Otherwise the last pushed parent becomes current and is removed
     * from the stack. Example: with path root → A → B, the stack [root, A] with B current becomes
     * [root] with A current.
     */
    public void backToParent() {
        if (mParentFolders.isEmpty())
            return;
        int lastIndex = mParentFolders.size() - 1;
        mCurrentFolder = mParentFolders.get(lastIndex);
        mParentFolders.remove(lastIndex);
        reloadData();
    }

    /**
     * Returns early when no view is bound, and the items stay in mItems.
     */
    void showView() {
        if (getView() == null)
            return;
        getView().showItems(mItems);
    }

    /**
     * Fetches four user question counts in one call through out-parameters and returns only the
     * first of them.
     */
    public int wrongQuestionCount() {
        MTOInteger wrongSelectCount = new MTOInteger();
        MTOInteger rightSelectCount = new MTOInteger();
        MTOInteger favCount = new MTOInteger();
        MTOInteger wrongCount = new MTOInteger();
        Globals.examManager().localGetUserQuestionCount(wrongSelectCount, rightSelectCount, favCount, wrongCount);

        return wrongSelectCount.value;
    }

    public boolean searchMode() {
        return mSearchMode;
    }

    public String queryString() {
        return mQueryString;
    }

    /**
     * Reloads immediately. Turning search off keeps mQueryString, so turning it back on reuses the
     * old query.
     */
    public void setSearchMode(boolean searchMode) {
        mSearchMode = searchMode;
        reloadData();
    }

    public void didSearch(String query) {
        mSearchMode = true;
        mQueryString = query;
        reloadData();
    }

    /**
     * The root is inferred from an empty parent stack, not from the folder id.
     */
    public boolean isRoot() {
        if (mParentFolders.isEmpty())
            return true;
        return false;
    }

    public Folder currentFolder() {
        return mCurrentFolder;
    }

    public int orderBy() {
        return mOrderBy;
    }

    /**
     * Returns the folder that backToParent would go back to, or null at the root.
     */
    public Folder parentFolder() {
        if (mParentFolders.isEmpty())
            return null;
        int lastIndex = mParentFolders.size() - 1;
        return mParentFolders.get(lastIndex);
    }

    /**
     * Only positions past the end return null. Positions are expected to be non-negative, and
     * mItems must already be loaded.
     */
    public MTOFolderItem getItem(int position) {
        if (position >= mItems.length)
            return null;
        return mItems[position];
    }

    /**
     * Asks the manager for the exam count on every call, reading the item at position as a folder.
     */
    public int getExamCount(int position) {
        if (position >= mItems.length)
            return 0;
        return Globals.examManager().localGetFolderExamCount(mItems[position].getExamFolder().Id());
    }

    public int getExpandedItemIndex() {
        return mExpandedItemIndex;
    }

    /**
     * Works as a toggle: passing the index already expanded collapses it to -1. For example, 3
     * then 3 gives -1, and 3 then 5 gives 5.
     */
    public void setExpandedItemIndex(int index) {
        if (index == mExpandedItemIndex)
            index = -1;

        mExpandedItemIndex = index;
    }

    public ServerExam serverExam(MTOExam exam) {
        return new ServerExam(exam);
    }

    /**
     * Deletes on a pool thread, then reloads the list on the main thread whatever the manager did.
     */
    public void deleteFolder(final String folderId) {
        new AsyncTask<Void, Void, Void>(){
            @Override
            protected Void doInBackground(Void... params) {
                Globals.examManager().localDeleteFolder(folderId);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                reloadData();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * True when the exam has at least one noted question. The count is read through an
     * out-parameter.
     */
    public boolean hasQuestionNotes(String examId) {
        MTOInteger noteCount = new MTOInteger();
        Globals.examManager().localGetExamNotedCount(examId, noteCount);
        return noteCount.value > 0;
    }

    /**
     * Same flow as deleteFolder: delete in the background, then reload regardless of the outcome.
     */
    public void deleteExam(final String examId) {
        new AsyncTask<Void, Void, Void>(){
            @Override
            protected Void doInBackground(Void... params) {
                Globals.examManager().localDeleteExam(examId);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                reloadData();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Any in-range item, folder or exam, may be deleted.
     */
    public boolean canDeleteItem(int position) {
        if (position >= mItems.length)
            return false;

        return true;
    }

    /**
     * Folders cannot be published. An own published exam can be published again only when
     * shouldUpgrade is set. Exams published by others can never be published, and every other
     * source type can.
     */
    public boolean canPublishItem(int position) {
        if (position >= mItems.length)
            return false;
        if (mItems[position].getIsFolder())
            return false;

        int type = Globals.examManager().localGetExamSourceType(mItems[position].getExam());
        if (type == MTOExamManager.MTExamSourceType_MyPublished) {
            if (mItems[position].getExam().shouldUpgrade())
                return true;
            return false;
        }
        else if (type == MTOExamManager.MTExamSourceType_OtherPublished)
            return false;

        return true;
    }

    /**
     * Only published exams can be shared. Own published ones qualify when no upgrade is pending,
     * and others' ones when they are not private. Folders and all other source types return false.
     */
    public boolean canShareItem(int position) {
        if (position >= mItems.length)
            return false;
        if (mItems[position].getIsFolder())
            return false;

        int type = Globals.examManager().localGetExamSourceType(mItems[position].getExam());
        if (type == MTOExamManager.MTExamSourceType_MyPublished) {
            if (mItems[position].getExam().shouldUpgrade())
                return false;
            return true;
        }
        else if (type == MTOExamManager.MTExamSourceType_OtherPublished) {
            if (mItems[position].getExam().isPrivate())
                return false;
            return true;
        }
        return false;
    }

    /**
     * True for others' published exams and for own published exams that are up to date. An own
     * exam that needs an upgrade counts as not uploaded.
     */
    public boolean isUploaded(int position) {
        if (position >= mItems.length)
            return false;
        if (mItems[position].getIsFolder())
            return false;

        int type = Globals.examManager().localGetExamSourceType(mItems[position].getExam());
        if (type == MTOExamManager.MTExamSourceType_MyPublished) {
            if (!mItems[position].getExam().shouldUpgrade())
                return true;
        }
        else if (type == MTOExamManager.MTExamSourceType_OtherPublished)
            return true;
        return false;
    }

    /**
     * True only for own published exams with shouldUpgrade set, which is the same case in which
     * canPublishItem allows republishing.
     */
    public boolean isRefreshed(int position) {
        if (position >= mItems.length)
            return false;
        if (mItems[position].getIsFolder())
            return false;

        int type = Globals.examManager().localGetExamSourceType(mItems[position].getExam());
        if (type == MTOExamManager.MTExamSourceType_MyPublished) {
            if (mItems[position].getExam().shouldUpgrade())
                return true;
        }
        return false;
    }

    /**
     * Writes the keys that onCreate reads back. mItems and the reload counter are not saved, so
     * the items must be reloaded after a restore.
     */
    public void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);
        savedState.putSerializable("current_folder", mCurrentFolder);
        savedState.putSerializable("parent_folders", mParentFolders);
        savedState.putInt("order_by", mOrderBy);
        savedState.putInt("expanded_item_index", mExpandedItemIndex);
        savedState.putBoolean("search_mode", mSearchMode);
        savedState.putString("query_string", mQueryString);
        savedState.putBoolean("data_updated", mDataUpdated);
    }

    /**
     * Unregisters from the four listener lists that onCreate registered with.
     */
    public void onDestroy() {
        super.onDestroy();
        MainListener.getInstance().unRegistExamListener(this);
        MainListener.getInstance().unRegistExamListListener(this);
        MainListener.getInstance().unRegistEditExamListener(this);
        MainListener.getInstance().unRegistAccountListener(this);
    }
}
