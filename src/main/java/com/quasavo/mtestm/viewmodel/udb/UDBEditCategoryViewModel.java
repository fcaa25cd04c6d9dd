/*
 * View model for editing the user category tree one level at a time, where mParentId is the level
 * shown and mItems holds its child categories. Tapping into a category or going back changes the
 * parent and reloads from the exam manager. Reordering and renaming change only mItems in memory
 * until saveEditAction sends the whole array to the manager. Save, add and delete each run on the
 * AsyncTask thread pool behind a progress indicator. On success they post the question-changed
 * callback and reload the level; on failure they toast the manager's error message.
 */
package com.quasavo.mtestm.viewmodel.udb;

import android.os.AsyncTask;
import android.os.Bundle;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.MainListener;
import com.quasavo.mtestm.common.MTOInteger;
import com.quasavo.mtestm.common.MTOString;
import com.quasavo.mtestm.common.MTOUDBFullQuestionCategory;
import com.quasavo.mtestm.common.MTOUDBQuestionCategory;
import com.quasavo.mtestm.viewinterface.udb.IUDBEditCategoryView;

import eu.inloop.viewmodel.AbstractViewModel;

import java.util.ArrayList;

public class UDBEditCategoryViewModel extends AbstractViewModel<IUDBEditCategoryView> {
    public static final String ARG_HIDE_DELETE_CATEGORY = "ARG_HIDE_DELETE_CATEGORY";

    /**
     * Null until the first load, and onBindView uses null to tell a first bind from a rebind.
     */
    MTOUDBQuestionCategory[] mItems;
    /**
     * -1 means no level chosen yet; loadCategories turns it into 0, the root, with an empty title.
     */
    int mParentId;
    int mParentParentId;
    String mParentTitle;
    String mParentParentTitle;
    boolean mIsEditted;

    /**
     * Filled by genCategoryTotal and read back through the two getters.
     */
    int mCategoryTotalQuestions;
    int mCategoryTotalSubcategories;

    boolean mHideDeleteCategory;

    @Override
    public void onCreate(Bundle arguments, Bundle savedInstanceState) {
        super.onCreate(arguments, savedInstanceState);
        mParentId = -1;
        mParentParentId = 0;
        mParentParentTitle = "";
        mIsEditted = false;

        mHideDeleteCategory = false;
        // Without the key the delete option stays shown, since the flag defaults to false.
        if (arguments != null && arguments.containsKey(ARG_HIDE_DELETE_CATEGORY)) {
            mHideDeleteCategory = arguments.getBoolean(ARG_HIDE_DELETE_CATEGORY);
        }
    }

    @Override
    public void onBindView(IUDBEditCategoryView view) {
        super.onBindView(view);

        // A rebind (the screen built again, e.g. after a turn) keeps the list and its unsaved edits.
        if (mItems == null) {
            loadCategories();
        } else {
            showView();
        }
    }

    public void loadCategories() {
        // ret stays 0 at the root, so the root's subcategories are always fetched. A failed parent
        // lookup leaves mItems and the parent-parent fields as they were, and the old list is
        // shown again.
        int ret = 0;

        if (mParentId < 0) {
            mParentId = 0;
            mParentTitle = "";
        }

        // The root's parent is taken as the root itself, so going back from the root stays at 0.
        if (mParentId == 0) {
            mParentParentId = 0;
            mParentParentTitle = "";
        } else {
            MTOString parentParentTitle = new MTOString();
            MTOInteger parentParentId = new MTOInteger();
            ret = Globals.examManager().udbLocalGetParentCategory(mParentId, parentParentId, parentParentTitle);
            if (ret == 0) {
                mParentParentId = parentParentId.value;
                mParentParentTitle = parentParentTitle.value;
            }
        }

        if (ret == 0) {
            // load subcategories
            mItems = Globals.examManager().udbLocalGetSubCategories(mParentId);
        }
        showView();
    }

    void showView() {
        if (getView() == null) {
            return;
        }

        // The array is copied into a new list on each call, and a null mItems shows an empty list.
        ArrayList<MTOUDBQuestionCategory> newItems = new ArrayList<>();
        for (int i=0; mItems != null && i<mItems.length; i++) {
            newItems.add(mItems[i]);
        }

        getView().showItems(newItems);
    }

    public MTOUDBQuestionCategory getItem(int position) {
        if (mItems == null) {
            return null;
        }
        // A position past the end, or no loaded items, gives null, and callers such as
        // updateCategoryTitle stop on that.
        if (position >= mItems.length) {
            return null;
        }

        return mItems[position];
    }

    public boolean getHideDeleteCategory() {
        return mHideDeleteCategory;
    }

    public int getParentParentId() {
        return mParentParentId;
    }

    public int getParentId() {
        return mParentId;
    }

    public String getParentTitle() {
        return mParentTitle;
    }

    public String getParentParentTitle() {
        return mParentParentTitle;
    }

    /**
     * Only one level up is stored; loadCategories then fetches the new level's own parent, so
     * repeated calls climb one level each. Unsaved order or title edits in mItems are replaced by
     * the reload.
     */
    public void backToParent() {
        mParentId = mParentParentId;
        mParentTitle = mParentParentTitle;
        loadCategories();
    }

    public void didSelectItem(int position) {
        if (mItems == null) {
            return;
        }
        if (position >= mItems.length) {
            return;
        }

        // Only categories with subcategories open a new level, and tapping a leaf does nothing.
        if (mItems[position].hasSub()) {
            mParentId = mItems[position].Id();
            mParentTitle = mItems[position].title();
            loadCategories();
        }
    }

    public void saveEditAction() {
        if (getView() != null) {
            getView().startIndicatorWithMessage();
        }

        // ret and errorMessage belong to each task. doInBackground runs on a worker thread and
        // onPostExecute on the main thread, where the view is touched. A ret of 0 means success.
        AsyncTask<Void, Void, Void> at = new AsyncTask<Void, Void, Void>() {

            int ret;
            String errorMessage = "";

            @Override
            protected Void doInBackground(Void... params) {
                // mItems is read from the worker thread and carries the in-memory order numbers
                // and titles set by moveCategory and updateCategoryTitle.
                ret =  Globals.examManager().udbUpdateCategories(mItems);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);

                if (getView() != null) {
                    getView().stopIndicator();
                }

                if (ret == 0) {
                    // post the UDB callback upon execution
                    MainListener.getInstance().postUDBQuestionChangedCallback();

                    loadCategories();
                    return;
                }

                errorMessage = Globals.examManager().getError().getLocalizedMessage();
                if (getView() != null && errorMessage != null) {
                    getView().toastMessage(errorMessage);
                }
            }
        };
        at.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * title and parentId are read inside the anonymous task, so Java requires them to be
     * effectively final.
     */
    public void addCategory(String title, int parentId) {
        if (getView() != null) {
            getView().startIndicatorWithMessage();
        }

        AsyncTask<Void, Void, Void> at = new AsyncTask<Void, Void, Void>() {

            int ret;
            String errorMessage = "";

            @Override
            protected Void doInBackground(Void... params) {
                ret = Globals.examManager().udbAddCategory(parentId, title);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);

                if (getView() != null) {
                    getView().stopIndicator();
                }

                if (ret == 0) {
                    // post the UDB callback upon execution
                    MainListener.getInstance().postUDBQuestionChangedCallback();

                    loadCategories();
                    return;
                }

                errorMessage = Globals.examManager().getError().getLocalizedMessage();
                if (getView() != null && errorMessage != null) {
                    getView().toastMessage(errorMessage);
                }
            }
        };
        at.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Both totals are reset first, so if the full tree cannot be loaded both getters give 0. The
     * tree is fetched again on each call.
     */
    public void genCategoryTotal(int position) {
        mCategoryTotalQuestions = 0;
        mCategoryTotalSubcategories = 0;

        int categoryId = mItems[position].Id();
        MTOUDBFullQuestionCategory fullCategory = Globals.examManager().udbLocalGetFullCategory();
        if (fullCategory == null) {
            return;
        }

        mCategoryTotalQuestions = fullCategory.totalQuestionNoesById(categoryId);
        mCategoryTotalSubcategories = fullCategory.totalSubCategoriesById(categoryId);
    }

    public int getCategoryTotalQuestion() {
        return mCategoryTotalQuestions;
    }

    public int getCategoryTotalSubcategories() {
        return mCategoryTotalSubcategories;
    }

    public void deleteCategory(int index) {
        if (getView() != null) {
            getView().startIndicatorWithMessage();
        }

        AsyncTask<Void, Void, Void> at = new AsyncTask<Void, Void, Void>() {

            int ret;
            String errorMessage = "";

            @Override
            protected Void doInBackground(Void... params) {
                // The category id is read from mItems when the task runs, not when deleteCategory
                // is called.
                ret = Globals.examManager().udbDeleteCategory(mItems[index].Id(), true);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);

                if (getView() != null) {
                    getView().stopIndicator();
                }

                if (ret == 0) {
                    // post the UDB callback upon execution
                    MainListener.getInstance().postUDBQuestionChangedCallback();

                    loadCategories();
                    return;
                }

                errorMessage = Globals.examManager().getError().getLocalizedMessage();
                if (getView() != null && errorMessage != null) {
                    getView().toastMessage(errorMessage);
                }
            }
        };
        at.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Out-of-range or equal positions change nothing. A new array is built with the moved item in
     * place and the order numbers between the two positions shifted by one. Every item copied is
     * given setWeakReference(true), and the view is redrawn without saving.
     */
    public void moveCategory(int fromPosition, int toPosition) {
        if (mItems == null) {
            return;
        }
        int count = mItems.length;
        if (fromPosition < 0 || fromPosition >= count ||
                toPosition < 0 || toPosition >= count) {
            return;
        }
        if (fromPosition == toPosition) {
            return;
        }

        mIsEditted = true;
        // Moving down: items after fromPosition up to toPosition move up one place, and the moved
        // item is put after the target with its order number. With A1 B2 C3 D4, moving 0 to 2
        // gives B1 C2 A3 D4.
        if (fromPosition < toPosition) {
            MTOUDBQuestionCategory[] categories = new MTOUDBQuestionCategory[count];
            int index = 0;
            for (int j=0; j<count; j++) {
                if (j == fromPosition) {
                    continue;
                } else if (j > fromPosition && j < toPosition) {
                    categories[index] = mItems[j];
                    categories[index].setOrderNo(categories[index].orderNo()-1);
                    categories[index].setWeakReference(true);
                    index++;
                    continue;
                } else if (j == toPosition) {
                    int orderNo = mItems[j].orderNo();

                    categories[index] = mItems[j];
                    categories[index].setOrderNo(orderNo-1);
                    categories[index].setWeakReference(true);
                    index++;

                    categories[index] = mItems[fromPosition];
                    categories[index].setOrderNo(orderNo);
                    categories[index].setWeakReference(true);
                    index++;
                    continue;
                } else {
                    categories[index] = mItems[j];
                    categories[index].setWeakReference(true);
                    index++;
                }
            }
            mItems = categories;
            showView();
        } else {
            // Moving up: the moved item takes the target's order number and is put before it, and
            // items from the target up to fromPosition shift down one. With A1 B2 C3 D4, moving 3
            // to 1 gives A1 D2 B3 C4.
            MTOUDBQuestionCategory[] categories = new MTOUDBQuestionCategory[count];
            int index = 0;
            for (int j=0; j<count; j++) {
                if (j == toPosition) {
                    int orderNo = mItems[toPosition].orderNo();

                    categories[index] = mItems[fromPosition];
                    categories[index].setOrderNo(orderNo);
                    categories[index].setWeakReference(true);
                    index++;

                    categories[index] = mItems[toPosition];
                    categories[index].setOrderNo(orderNo+1);
                    categories[index].setWeakReference(true);
                    index++;
                    continue;
                } else if (j > toPosition && j < fromPosition) {
                    categories[index] = mItems[j];
                    categories[index].setOrderNo(categories[index].orderNo()+1);
                    categories[index].setWeakReference(true);
                    index++;
                    continue;
                } else if (j == fromPosition) {
                    continue;
                } else {
                    categories[index] = mItems[j];
                    categories[index].setWeakReference(true);
                    index++;
                }
            }
            mItems = categories;
            showView();
        }
    }

    /**
     * Renames only the in-memory item; the new title reaches the manager when saveEditAction runs.
     */
    public void updateCategoryTitle(int index, String newTitle) {
        MTOUDBQuestionCategory category = getItem(index);
        if (category == null) {
            return;
        }
        category.setTitle(newTitle);
        showView();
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
