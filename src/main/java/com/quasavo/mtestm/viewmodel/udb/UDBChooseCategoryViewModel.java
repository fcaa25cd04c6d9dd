/*
 * Lets the user browse the local question category tree one level at a time and pick a leaf
 * category. Binding the view first downloads the category data on the thread pool. On success,
 * loadCategories resolves the current parent (from the starting category id on the first load) and
 * that parent's own parent, then fetches and shows the parent's subcategories. Choosing an item
 * that has subcategories descends into it, choosing a leaf reports it to the view, and
 * backToParent climbs one level using the stored grandparent. A parent id of -1 marks that the
 * starting position is not yet resolved.
 */
package com.quasavo.mtestm.viewmodel.udb;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.MTestMApplication;
import com.quasavo.mtestm.common.MTODownloadUDBTask;
import com.quasavo.mtestm.common.MTOError;
import com.quasavo.mtestm.common.MTOInteger;
import com.quasavo.mtestm.common.MTOLocalDB;
import com.quasavo.mtestm.common.MTOString;
import com.quasavo.mtestm.common.MTOUDBQuestionCategory;
import com.quasavo.mtestm.viewinterface.udb.IUDBChooseCategoryView;

import eu.inloop.viewmodel.AbstractViewModel;

public class UDBChooseCategoryViewModel extends AbstractViewModel<IUDBChooseCategoryView> {
    public static final String ARG_CATEGORY_ID = "ARG_CATEGORY_ID";
    MTOUDBQuestionCategory[] mItems;
    boolean mSuccess;
    MTOError mError;
    /**
     * -1 until the first load resolves it; 0 stands for the top level.
     */
    int mParentId;
    int mParentParentId;
    String mParentTitle;
    String mParentParentTitle;
    /**
     * Category to open at; 0 means start at the top level.
     */
    int mCategoryId;
    boolean mDownloading;

    @Override
    public void onCreate(Bundle arguments, Bundle savedInstanceState) {
        super.onCreate(arguments, savedInstanceState);

        mParentId = -1;
        mParentParentId = 0;
        mParentParentTitle = "";
        mCategoryId = 0;
        mDownloading = false;
        // Only an id explicitly passed in the arguments replaces the default of 0.
        if (arguments != null && arguments.get(ARG_CATEGORY_ID) != null) {
            mCategoryId = arguments.getInt(ARG_CATEGORY_ID);
        }
    }

    @Override
    public void onBindView(IUDBChooseCategoryView view) {
        super.onBindView(view);

        initCategories();
    }

    void initCategories() {
        // Prevents a second download from starting while one runs, e.g. when the view is rebound
        // mid-download; the flag is cleared in onPostExecute.
        if (mDownloading) {
            return;
        }
        mDownloading = true;
        if (getView() != null) {
            getView().startIndicatorWithMessage();
        }

        new AsyncTask<Void, Integer, Void>() {
            int ret;
            String errorMessage;
            String examId;

            @Override
            protected Void doInBackground(Void... voids) {
                Context context = MTestMApplication.sContext;
                // The download task is built from the native handles of the local database and the
                // account.
                MTODownloadUDBTask downloadUDBTask = new MTODownloadUDBTask(MTOLocalDB.getInstance().getInstanceHandle()
                        , Globals.account().getInstanceHandle());
                // A nonzero return means failure; the message is kept only when the task exposes
                // an error, so a failure without one shows no alert.
                if ((ret = downloadUDBTask.downloadUDBCategory()) != 0) {
                    if (downloadUDBTask.getError() != null) {
                        errorMessage = downloadUDBTask.getError().getLocalizedMessage();
                    }
                }
                return null;
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                if (getView() != null) {
                    getView().stopIndicator();
                }

                mDownloading = false;
                // Categories are read from the local store only after a successful download.
                if (ret == 0) {
                    loadCategories();
                } else {
                    if (getView() != null && errorMessage != null) {
                        getView().alertMessage(errorMessage);
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void loadCategories() {
        if (getView() != null) {
            getView().startIndicatorWithMessage();
        }
        // Runs on the serial executor, so loads triggered by quick navigation run one after
        // another instead of overlapping.
        new AsyncTask<Void, Void, Void>() {
            int ret;
            boolean success;

            @Override
            protected Void doInBackground(Void... voids) {
                mSuccess = false;

                // do-while(false) forms one block that any failing step can leave with break,
                // leaving mSuccess false.
                do {
                    // Runs only on the first load: with a starting category, the level shown is
                    // its parent, titled by the string returned with it; no starting id or a
                    // failed lookup falls back to the top level.
                    if (mParentId < 0) {
                        if (mCategoryId == 0) {
                            mParentId = 0;
                            mParentTitle = "";
                        } else {
                            MTOString filterIds = new MTOString();
                            MTOInteger parentId = new MTOInteger();
                            if (Globals.examManager().udbLocalGetParentCategory(mCategoryId, parentId, filterIds)
                                    == 0) {
                                mParentId = parentId.value;
                                mParentTitle = filterIds.value;
                            } else {
                                mParentId = 0;
                                mParentTitle = "";
                            }
                        }
                    }

                    // At the top level there is no grandparent and ret keeps its initial 0, so the
                    // subcategory fetch still runs.
                    if (mParentId == 0) {
                        mParentParentId = 0;
                        mParentParentTitle = "";
                    } else {
                        MTOString filterIds = new MTOString();
                        MTOInteger parentId = new MTOInteger();
                        // The grandparent is recorded so backToParent can climb one level; a
                        // nonzero ret skips the fetch and records the exam manager's error.
                        if ((ret = Globals.examManager().udbLocalGetParentCategory(mParentId, parentId, filterIds))
                                == 0) {
                            mParentParentId = parentId.value;
                            mParentParentTitle = filterIds.value;
                        }
                    }

                    if (ret == 0) {
                        // A null list counts as failure.
                        mItems = Globals.examManager().udbLocalGetSubCategories(mParentId);
                        if (mItems == null) {
                            mError = Globals.examManager().getError();
                            break;
                        }
                    } else {
                        mError = Globals.examManager().getError();
                        break;
                    }
                    mSuccess = true;
                } while(false);
                // Copies the outcome into this task's own field for onPostExecute to read.
                success = mSuccess;

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);

                if (getView() != null) {
                    getView().stopIndicator();
                }

                if (!success) {
                    if (getView() != null && mError != null) {
                        getView().toastMessage(mError.getLocalizedMessage());
                    }
                } else {
                    showView();
                }
            }
        }.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    void showView() {
        if (getView() == null) {
            return;
        }

        getView().showItems(mItems);
    }

    public void didSelectItem(int index) {
        if (mItems == null) {
            return;
        }

        // Indexes at or past the end of the list are ignored.
        if (index >= mItems.length) {
            return;
        }

        // An item with subcategories becomes the new parent, and loadCategories then recomputes
        // the grandparent from it.
        if (mItems[index].hasSub()) {
            mParentId = mItems[index].Id();
            mParentTitle = mItems[index].title();
            loadCategories();
        } else {
            if (getView() != null) {
                getView().selectItem(mItems[index].Id(), mItems[index].title());
            }
        }
    }

    public MTOUDBQuestionCategory getItem(int index) {
        if (mItems == null) {
            return null;
        }

        if (index >= mItems.length) {
            return null;
        }

        return mItems[index];
    }

    public int getCategoryId() {
        return mCategoryId;
    }

    public int getParentParentId() {return mParentParentId;}

    public int getParentId() { return mParentId; }
    public String getParentTitle() { return mParentTitle; }
    public String getParentParentTitle() { return mParentParentTitle; }

    public void backToParent() {
        // Moves up to the grandparent recorded by the last load; at the top level both are 0, so
        // this just reloads the top level.
        mParentId = mParentParentId;
        mParentTitle = mParentParentTitle;
        loadCategories();
    }

    /**
     * Adds nothing to the saved state; the browse position is held only in this instance's fields.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
