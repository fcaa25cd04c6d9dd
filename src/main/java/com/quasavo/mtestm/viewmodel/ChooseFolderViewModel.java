/*
 * Backs a screen that browses exam folders and lets the user pick one exam. Launch arguments set
 * the starting folder and one filter mode. onBindView, didSelectItem and backToParent each call
 * reloadData, which lists the current folder from the local exam manager in the background,
 * filters the entries by the mode and passes the array to the bound view through showView. Opening
 * a folder pushes the current one onto mParentFolders, a stack that backToParent pops. Tapping an
 * exam only records its position in mSelectedIndex, which the getters read against the mItems of
 * the latest reload.
 */
package com.quasavo.mtestm.viewmodel;

import android.os.AsyncTask;
import android.os.Bundle;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.common.MTOExamManager;
import com.quasavo.mtestm.common.MTOFolderItem;
import com.quasavo.mtestm.model.Folder;
import com.quasavo.mtestm.viewinterface.IChooseFolderView;

import eu.inloop.viewmodel.AbstractViewModel;

import java.util.ArrayList;

public class ChooseFolderViewModel extends AbstractViewModel<IChooseFolderView> {

    /**
     * Argument keys read once in onCreate; an absent key leaves the field at its default of false,
     * or at the root folder for ARG_FOLDER.
     */
    public static final String ARG_FOLDER = "ARG_FOLDER";
    public static final String ARG_CHOOSE_FOLDER_ONLY = "ARG_CHOOSE_FOLDER_ONLY";
    public static final String ARG_MYEXAMS_ONLY = "ARG_MYEXAMS_ONLY";
    public static final String ARG_SERVER_EXAMS = "ARG_SERVER_EXAMS";
    public static final String ARG_MYEXAMS_AND_PUBLIC = "ARG_MYEXAMS_AND_PUBLIC";
    public static final String ARG_LOCAL_EXAMS_ONLY = "ARG_LOCAL_EXAMS_ONLY";
    public static final String ARG_INCLUDE_LEVEL_EXAM = "ARG_INCLUDE_LEVEL_EXAM";
    public static final String ARG_WOULD_SAVE = "ARG_WOULD_SAVE";

    /**
     * Stack of the folders above mCurrentFolder, with the direct parent as the last element; an
     * empty stack means the screen is at its starting level.
     */
    ArrayList<Folder> mParentFolders;
    Folder mCurrentFolder;
    /**
     * Items from the latest completed reload, null until the first reload finishes; mSelectedIndex
     * indexes into this array.
     */
    MTOFolderItem[] mItems;
    boolean mMyExamsOnly;
    boolean mServerExamsOnly;
    boolean mMyExamsAndPublic;
    boolean mIncludeLevelExam;

    boolean mLocalExamsOnly;

    boolean mWouldSave;

    boolean mChooseFolderOnly;

    /**
     * Position of the chosen exam in mItems, or -1 when none is chosen; a folder tap clears it
     * rather than setting it.
     */
    int mSelectedIndex;

    @Override
    public void onCreate(Bundle arguments, Bundle savedInstanceState) {
        super.onCreate(arguments, savedInstanceState);
        mSelectedIndex = -1;
        // Default start is a folder with an empty id and the name "/", replaced when ARG_FOLDER is
        // supplied.
        mCurrentFolder = new Folder("", "/");
        // Checking get() first keeps the default folder when the key is missing, instead of taking
        // a null from getSerializable.
        if(arguments != null && arguments.get(ARG_FOLDER) != null) {
            mCurrentFolder = (Folder)arguments.getSerializable(ARG_FOLDER);
        }
        mParentFolders = new ArrayList<Folder>();

        mChooseFolderOnly = false;
        if(arguments != null && arguments.get(ARG_CHOOSE_FOLDER_ONLY) != null) {
            mChooseFolderOnly = arguments.getBoolean(ARG_CHOOSE_FOLDER_ONLY);
        }

        mMyExamsOnly = false;
        if(arguments != null && arguments.get(ARG_MYEXAMS_ONLY) != null) {
            mMyExamsOnly = arguments.getBoolean(ARG_MYEXAMS_ONLY);
        }
        // mServerExamsOnly has no explicit reset here and stays at the field default of false when
        // the key is absent.
        if(arguments != null && arguments.get(ARG_SERVER_EXAMS) != null) {
            mServerExamsOnly = arguments.getBoolean(ARG_SERVER_EXAMS);
        }

        mMyExamsAndPublic = false;
        if(arguments != null && arguments.get(ARG_MYEXAMS_AND_PUBLIC) != null) {
            mMyExamsAndPublic = arguments.getBoolean(ARG_MYEXAMS_AND_PUBLIC);
        }

        mLocalExamsOnly = false;
        if(arguments != null && arguments.get(ARG_LOCAL_EXAMS_ONLY) != null) {
            mLocalExamsOnly = arguments.getBoolean(ARG_LOCAL_EXAMS_ONLY);
        }
        mIncludeLevelExam = false;
        if(arguments != null && arguments.get(ARG_INCLUDE_LEVEL_EXAM) != null) {
            mIncludeLevelExam = arguments.getBoolean(ARG_INCLUDE_LEVEL_EXAM);
        }

        mWouldSave = false;
        if(arguments != null && arguments.get(ARG_WOULD_SAVE) != null) {
            mWouldSave = arguments.getBoolean(ARG_WOULD_SAVE);
        }



        // restore the state
        if(savedInstanceState != null) {
            mCurrentFolder = (Folder)savedInstanceState.getSerializable("current_folder");
            mParentFolders = (ArrayList<Folder>)savedInstanceState.getSerializable("parent_folders");
            mMyExamsOnly = savedInstanceState.getBoolean("my_exams_only");
            mChooseFolderOnly = savedInstanceState.getBoolean("choose_folder_only");
            mSelectedIndex = savedInstanceState.getInt("selected_index");
            mServerExamsOnly = savedInstanceState.getBoolean("server_exams_only");
            mMyExamsAndPublic = savedInstanceState.getBoolean("myexams_public");
            mIncludeLevelExam = savedInstanceState.getBoolean("mIncludeLevelExam");
        }
    } // OnCreate

    @Override
    public void onBindView(IChooseFolderView iChooseFolderView) {
        super.onBindView(iChooseFolderView);

        // Every bind triggers a reload, so the list is rebuilt each time a view attaches,
        // including after recreation.
        reloadData();
    }

    public void reloadData() {
        // This runs on the serial executor, so reloads finish in the order they start. The list is
        // built in the background in a local array, and mItems is set only in onPostExecute.
        new AsyncTask<Void, Void, Void>(){
            MTOFolderItem[] mResult;

            @Override
            protected Void doInBackground(Void... params) {
                MTOExamManager examManager = Globals.examManager();
                // mChooseFolderOnly is passed to the manager as well as deciding which filter
                // branch runs below.
                MTOFolderItem[] mItems = examManager.localGetItemsInFolder(mCurrentFolder.id(), mChooseFolderOnly, 0);

                // Modes are tested in this order, so when several flags are set only the first
                // matching branch applies; with mChooseFolderOnly set, every mode branch is
                // skipped and the last branch runs.
                if(mChooseFolderOnly == false && mMyExamsOnly) {
                    ArrayList<MTOFolderItem> itemList = new ArrayList<MTOFolderItem>();
                    for(int i=0; i<mItems.length; i++) {
                        // do not include "level exam"
                        if(mIncludeLevelExam == false && mItems[i].getExam().isLevelExam()) {
                            continue;
                        }

                        // only exams with server status 0 or 10
                        if(mItems[i].getExam().serverStatus() != 0 &&
                                mItems[i].getExam().serverStatus() != 10) {
                            continue;
                        }
                        // A local exam passes regardless of the account; a non-local exam passes
                        // only when a valid account is present and its author id matches that
                        // user.
                        if(mItems[i].getExam().isLocal()) {
                            itemList.add(mItems[i]);
                        } else  {
                            if(Globals.account().isValid() &&
                                    mItems[i].getExam().authorIdIs(Globals.account().userId())) {
                                itemList.add(mItems[i]);
                            }
                        }
                    }
                    // Copy the kept items back in their original order; if nothing passes, the
                    // result is a zero-length array, not null.
                    mItems = new MTOFolderItem[itemList.size()];
                    for(int i=0; i<itemList.size(); i++) {
                        mItems[i] = itemList.get(i);
                    }
                } else if(mChooseFolderOnly == false && mLocalExamsOnly) {
                    ArrayList<MTOFolderItem> itemList = new ArrayList<MTOFolderItem>();
                    for(int i=0; i<mItems.length; i++) {
                        // do not include "level exam"
                        if(mIncludeLevelExam == false && mItems[i].getExam().isLevelExam()) {
                            continue;
                        }

                        // This mode keeps only entries whose exam is local, whatever their server
                        // status.
                        if(mItems[i].getExam().isLocal()) {
                            itemList.add(mItems[i]);
                        }
                    }
                    mItems = new MTOFolderItem[itemList.size()];
                    for(int i=0; i<itemList.size(); i++) {
                        mItems[i] = itemList.get(i);
                    }
                } else if(mChooseFolderOnly == false && mServerExamsOnly) {
                    ArrayList<MTOFolderItem> itemList = new ArrayList<MTOFolderItem>();
                    for(int i=0; i<mItems.length; i++) {
                        // do not include "level exam"
                        if(mIncludeLevelExam == false && mItems[i].getExam().isLevelExam()) {
                            continue;
                        }

                        // In this mode a local entry survives only if it is a folder, so the user
                        // can still navigate while local exams stay hidden.
                        if(mItems[i].getExam().isLocal()) {
                            if(mItems[i].getIsFolder()) {
                                itemList.add(mItems[i]);
                            }
                        } else {
                            // only exams with server status 0 or 10
                            if(mItems[i].getExam().serverStatus() != 0 &&
                                    mItems[i].getExam().serverStatus() != 10) {
                                continue;
                            }

                            // The user's own exams pass even when private; exams by others pass
                            // only when not private.
                            if(Globals.account().isValid() &&
                                    mItems[i].getExam().authorIdIs(Globals.account().userId())) {
                                itemList.add(mItems[i]);
                            } else {
                                if(mItems[i].getExam().isPrivate() == false) {
                                    itemList.add(mItems[i]);
                                }
                            }
                        }
                    }
                    mItems = new MTOFolderItem[itemList.size()];
                    for(int i=0; i<itemList.size(); i++) {
                        mItems[i] = itemList.get(i);
                    }
                } else if(mChooseFolderOnly == false && mMyExamsAndPublic) {
                    ArrayList<MTOFolderItem> itemList = new ArrayList<MTOFolderItem>();
                    for(int i=0; i<mItems.length; i++) {
                        // do not include "level exam"
                        if(mIncludeLevelExam == false && mItems[i].getExam().isLevelExam()) {
                            continue;
                        }

                        // Folders and local exams always pass. Server exams need status exactly 0,
                        // so a server exam with status 10 is dropped here, although the last
                        // branch would keep it.
                        if(mItems[i].getIsFolder() || mItems[i].getExam().isLocal()) {
                            itemList.add(mItems[i]);
                        } else  {
                            if(mItems[i].getExam().serverStatus() == 0) {
                                if(Globals.account().isValid() &&
                                        mItems[i].getExam().authorIdIs(Globals.account().userId())) {
                                    itemList.add(mItems[i]);
                                } else  {
                                    if(mItems[i].getExam().isPrivate() == false) {
                                        itemList.add(mItems[i]);
                                    }
                                }
                            }
                        }
                    }
                    mItems = new MTOFolderItem[itemList.size()];
                    for(int i=0; i<itemList.size(); i++) {
                        mItems[i] = itemList.get(i);
                    }
                } else {
                    ArrayList<MTOFolderItem> itemList = new ArrayList<MTOFolderItem>();
                    for(int i=0; i<mItems.length; i++) {
                        // The folder test comes first, so getExam is never called on a folder in
                        // this branch.
                        if(mItems[i].getIsFolder()==false && mIncludeLevelExam==false && mItems[i].getExam().isLevelExam()) {
                            continue;
                        }

                        if(mItems[i].getIsFolder() || mItems[i].getExam().isLocal()) {
                            itemList.add(mItems[i]);
                        } else {
                            // Example: a non-local exam with status 10 is kept, while one with
                            // status 5 is dropped.
                            if(mItems[i].getExam().serverStatus() == 0 ||
                                    mItems[i].getExam().serverStatus() == 10) {
                                itemList.add(mItems[i]);
                            }
                        }
                    }
                    mItems = new MTOFolderItem[itemList.size()];
                    for(int i=0; i<itemList.size(); i++) {
                        mItems[i] = itemList.get(i);
                    }
                }

                mResult = mItems;
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // Replacing mItems does not reset mSelectedIndex, so each getter re-checks the
                // index against the new length.
                ChooseFolderViewModel.this.mItems = mResult;
                showView();
            }
        }.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);

    }

    void showView(){
        // With no bound view the items are still stored, and the next bind reloads and shows them.
        if(getView() == null ) {
            return;
        }
        getView().showItems(mItems);
    }

    public void didSelectItem(int position) {
        if(mItems ==null ) {
            return;
        }
        // A position past the end, such as a tap from a list that has since shrunk, is ignored.
        if(position >= mItems.length) {
            return;
        }
        if(mItems[position].getIsFolder()) {
            // Push before replacing mCurrentFolder so backToParent can return here. The selection
            // is cleared because old positions do not apply to the new list.
            mParentFolders.add(mCurrentFolder);
            mCurrentFolder = new Folder(
                    mItems[position].getExamFolder().Id(),
                    mItems[position].getExamFolder().name());
            mSelectedIndex = -1;
            reloadData();
        } else {
            // An exam tap only records the position; nothing reloads.
            mSelectedIndex = position;
        }
    } // didSelectItem

    /**
     * Each selection getter returns null, or 0 for numeric values, when nothing is selected or the
     * index lies outside the current list.
     */
    public String getSelectedExamId() {
        if(mSelectedIndex == -1) {
            return null;
        }
        if(mSelectedIndex >= mItems.length) {
            return null;
        }
        return mItems[mSelectedIndex].getExam().Id();
    }

    public String getMaxScore() {
        if(mSelectedIndex == -1) {
            return null;
        }
        if(mSelectedIndex >= mItems.length) {
            return null;
        }
        return mItems[mSelectedIndex].getExam().realMaximumScore();
    }

    public String getDesc() {
        if(mSelectedIndex == -1) {
            return null;
        }
        if(mSelectedIndex >= mItems.length) {
            return null;
        }
        return mItems[mSelectedIndex].getExam().desc();
    }


    public String getSelectedExamTitle() {
        if(mSelectedIndex == -1) {
            return null;
        }
        if(mSelectedIndex >= mItems.length) {
            return null;
        }
        return mItems[mSelectedIndex].getExam().title();
    }
    /**
     * The numeric getters use 0 for "no selection", which callers cannot tell apart from a real
     * value of 0.
     */
    public int getDuration() {
        if(mSelectedIndex == -1) {
            return 0;
        }
        if(mSelectedIndex >= mItems.length) {
            return 0;
        }
        return mItems[mSelectedIndex].getExam().duration();
    }
    public int getCount() {
        if(mSelectedIndex == -1) {
            return 0;
        }
        if(mSelectedIndex >= mItems.length) {
            return 0;
        }
        return mItems[mSelectedIndex].getExam().questionsCount();
    }

    public long getStorage() {

        if(mSelectedIndex == -1) {
            return 0;
        }
        if(mSelectedIndex >= mItems.length) {
            return 0;
        }
        return mItems[mSelectedIndex].getExam().storage();
    }

    public boolean myExamsOnly() {
        return mMyExamsOnly;
    }
    public boolean mServerExamsOnly() {
        return mServerExamsOnly;
    }
    public boolean mMyExamsAndPublic() {
        return mMyExamsAndPublic;
    }
    public boolean isIncludeLevelExam() { return mIncludeLevelExam;}
    public int getSelectedIndex() {
        return mSelectedIndex;
    }

    public Folder currentFolder() {
        return mCurrentFolder;
    }

    public boolean wouldSave() {
        return mWouldSave;
    }

    public void backToParent() {
        if(mParentFolders.isEmpty()) {
            return;
        }
        // Pop the last pushed folder: with stack [root, A] and current folder B, the screen moves
        // to A and the stack becomes [root].
        int last = mParentFolders.size() -1;
        mCurrentFolder = mParentFolders.get(last);
        mParentFolders.remove(last);
        mSelectedIndex = -1;
        reloadData();
    }
    /**
     * Returns the top of the stack without removing it, or null when the stack is empty.
     */
    public Folder parentFolder() {
        if(mParentFolders.isEmpty()) {
            return null;
        }
        return mParentFolders.get(mParentFolders.size()-1);
    }

    /**
     * The answer depends on the stack, not the folder id, so a screen started in a subfolder
     * through ARG_FOLDER counts as root.
     */
    public boolean isRoot() {
        if(mParentFolders.isEmpty()) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These key strings must stay identical to the ones onCreate reads back.
        outState.putSerializable("current_folder", mCurrentFolder);
        outState.putSerializable("parent_folders", mParentFolders);
        outState.putBoolean("my_exams_only", mMyExamsOnly);
        outState.putBoolean("choose_folder_only", mChooseFolderOnly);
        outState.putInt("selected_index", mSelectedIndex);
        outState.putBoolean("server_exams_only", mServerExamsOnly);
        outState.putBoolean("myexams_public", mMyExamsAndPublic);
        outState.putBoolean("mIncludeLevelExam", mIncludeLevelExam);

    }


    @Override
    public void onDestroy() {
        super.onDestroy();

    }
}
