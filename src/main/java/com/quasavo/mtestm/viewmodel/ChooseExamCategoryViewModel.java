/*
 * Loads exam categories for one country a level at a time in the background and passes them to the
 * bound view, so the user can drill into subcategories or step back up. On the first load, a
 * starting category id is resolved to its parent so the list opens at the level that contains it;
 * with no id the list starts at parent 0. Each load replaces mLoadTask, and a finished task that
 * is no longer current drops its result, so only the latest load reaches the view. Selecting a
 * leaf reports its id and title to the view instead of loading.
 */
package com.quasavo.mtestm.viewmodel;

import android.os.AsyncTask;
import android.os.Bundle;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.common.MTOError;
import com.quasavo.mtestm.common.MTOExamCategory;
import com.quasavo.mtestm.common.MTOInteger;
import com.quasavo.mtestm.common.MTOString;
import com.quasavo.mtestm.viewinterface.IChooseCategoryView;

import eu.inloop.viewmodel.AbstractViewModel;

public class ChooseExamCategoryViewModel extends AbstractViewModel<IChooseCategoryView>
{
    public static final String ARG_COUNTRY_CODE = "ARG_COUNTRY_CODE";
    public static final String ARG_CATEGORY_ID = "ARG_CATEGORY_ID";

    boolean mSuccess;
    MTOExamCategory[] mItems;
    MTOError mError;
    /**
     * mParentId is the category whose children are listed, with -1 meaning not yet resolved;
     * mParentParentId is the level above it, which backToParent returns to.
     */
    int mParentId, mParentParentId, mCategoryId;
    String mCountryCode, mParentTitle, mParentParentTitle;
    AsyncTask<Void, Void, Void> mLoadTask;

    @Override
    public void onCreate(Bundle arguments, Bundle savedInstanceState) {
        super.onCreate(arguments, savedInstanceState);

        mParentId = -1;
        mParentParentId = 0;
        mParentParentTitle = "";
        mCategoryId = 0;
        mCountryCode = "";

        // Keys are checked before reading, so a missing argument leaves the defaults "" and 0 in
        // place.
        if (arguments != null && arguments.get(ARG_COUNTRY_CODE) != null) {
            mCountryCode = arguments.getString(ARG_COUNTRY_CODE);
        }
        if (arguments != null && arguments.get(ARG_CATEGORY_ID) != null) {
            mCategoryId = arguments.getInt(ARG_CATEGORY_ID);
        }
    }

    @Override
    public void onBindView(IChooseCategoryView view) {
        super.onBindView(view);

        // Each bind reloads the current level, so a re-attached view gets fresh items for the same
        // mParentId.
        reloadData();
    }

    public void reloadData() {
        if (getView() != null) {
            getView().startIndicatorWithMessage();
        }

        // Assigning the new task to mLoadTask marks any earlier task as stale, and the serial
        // executor runs loads one after another so their background field writes do not overlap.
        mLoadTask = new AsyncTask<Void, Void, Void>() {
            int result;

            @Override
            protected Void doInBackground(Void... voids) {
                mSuccess = false;
                result = 0;
                // This branch runs only on the first load, while mParentId is still -1; later
                // loads take mParentId from navigation. For example, mCategoryId 0 lists the
                // children of 0, while mCategoryId 12 with parent 5 lists the children of 5.
                if (mParentId < 0) {
                    if (mCategoryId == 0) {
                        mParentId = 0;
                        mParentTitle = "";
                    }
                    else {
                        MTOString parentTitle = new MTOString();
                        MTOInteger parentId = new MTOInteger();
                        result = Globals.examManager().getExamParentCategory(mCountryCode, mCategoryId, parentId, parentTitle);
                        if (result == 0) {
                            mParentId = parentId.value;
                            mParentTitle = parentTitle.value;
                        }
                        else {
                            mError = Globals.examManager().getError();
                            return null;
                        }
                    }
                }
                // result is 0 here whenever execution reaches this line, because a failed parent
                // lookup has already returned.
                if (result == 0) {
                    MTOInteger parentParentId = new MTOInteger();
                    MTOString parentParentTitle = new MTOString();
                    // The out-parameters receive the id and title of the level above mParentId,
                    // which backToParent later uses.
                    mItems = Globals.examManager().getExamCategories(mCountryCode, mParentId, parentParentId, parentParentTitle);
                    if (mItems == null) {
                        // mError is set only on a failed lookup, and onPostExecute reads it only
                        // when mSuccess stays false.
                        mError = Globals.examManager().getError();
                        return null;
                    }
                    else {
                        mParentParentId = parentParentId.value;
                        mParentParentTitle = parentParentTitle.value;
                    }
                }
                mSuccess = true;
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // A newer reloadData call has replaced mLoadTask, so this result is stale and is
                // ignored.
                if (this != mLoadTask) {
                    return;
                }
                if (getView() != null) {
                    getView().stopIndicator();
                }
                // On failure a toast shows mError's message and the view keeps its previous items.
                if (!mSuccess) {
                    if (getView() != null) {
                        getView().toastMessage(mError.getLocalizedMessage());
                    }
                    return;
                }
                showView();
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
        if (mItems == null) return;
        if (index >= mItems.length) return;

        // A category with subcategories becomes the new parent and triggers a reload; a leaf is
        // handed to the view as the final choice.
        if (mItems[index].hasSub()) {
            mParentId = mItems[index].Id();
            mParentTitle = mItems[index].title();
            reloadData();
        }
        else {
            if (getView() != null) {
                getView().selectItem(mItems[index].Id(), mItems[index].title());
            }
        }
    }

    public MTOExamCategory getItem(int index) {
        if (mItems == null) return null;
        if (index >= mItems.length) return null;
        return mItems[index];
    }

    public int getCategoryId() { return mCategoryId; }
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
    public void backToParent() {
        // Moves up one level; the next load's out-parameters then refresh mParentParentId for the
        // new level.
        mParentId = mParentParentId;
        mParentTitle = mParentParentTitle;
        reloadData();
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
