/*
 * Backs a category picker that works on a category tree passed in by handle. onCreate wraps the
 * handle and caches the number of visible rows. reloadData turns those rows, including their
 * selection state, into an array of UDBCategory and hands it to the view. Selection and folding
 * change the tree first, then the array is rebuilt.
 */
package com.quasavo.mtestm.viewmodel.udb;

import android.os.Bundle;

import com.quasavo.mtestm.common.MTOUDBFullQuestionCategory;
import com.quasavo.mtestm.common.MTOUDBQuestionCategory;
import com.quasavo.mtestm.model.UDBCategory;
import com.quasavo.mtestm.viewinterface.udb.IUDBMSelectCategoryView;

import eu.inloop.viewmodel.AbstractViewModel;

public class UDBMSelectCategoryViewModel extends AbstractViewModel<IUDBMSelectCategoryView> {

    public final static String ARG_FULL_CATEGORY_HANDLE = "ARG_FULL_CATEGORY_HANDLE";

    MTOUDBFullQuestionCategory mFullCategory;
    int mCategoryTotal;
    UDBCategory[] mCategories;

    @java.lang.Override
    public void onCreate(Bundle arguments, Bundle savedInstanceState) {
        super.onCreate(arguments, savedInstanceState);

        mFullCategory = null;
        mCategories = null;
        mCategoryTotal = 0;

        if (arguments != null) {
            // Checking the key first tells a missing handle apart from getLong's default of 0.
            // Without a handle, mFullCategory stays null and reloadData does nothing.
            if (arguments.get(ARG_FULL_CATEGORY_HANDLE) != null) {
                long h = arguments.getLong(ARG_FULL_CATEGORY_HANDLE);
                mFullCategory = new MTOUDBFullQuestionCategory(h);
                mFullCategory.setWeakReference(true);
                mCategoryTotal = mFullCategory.totalUnfoldedSubCategories();
            }
        }
    }

    @Override
    public void onBindView(IUDBMSelectCategoryView view) {
        super.onBindView(view);

        reloadData();
    }

    void reloadData() {
        if (mFullCategory == null)
            return;

        // A new array is built on each reload, sized by the cached row count.
        mCategories = new UDBCategory[mCategoryTotal];
        for (int i = 0; i < mCategoryTotal; i++) {
            MTOUDBQuestionCategory category = mFullCategory.getUnfoldedSubCategory(i);

            UDBCategory udbCategory = new UDBCategory();
            udbCategory.categoryId = category.Id();
            udbCategory.title = category.title();
            udbCategory.questionCount = category.questionCount();
            udbCategory.level = category.level();
            udbCategory.selected = category.selected();
            udbCategory.folded = category.folded();
            udbCategory.hasSub = category.hasSub();

            mCategories[i] = udbCategory;
        }

        showView();
    }

    public void setSelected(int index, boolean selected) {
        // Assumes a handle came in the arguments, because mFullCategory is dereferenced directly
        // here and in setFolded.
        mFullCategory.setUnfoldedSelected(index, selected);

        reloadData();
    }

    public void setFolded(int index, boolean folded) {
        mFullCategory.setFolded(index, folded);

        // Folding can change how many rows are visible, so the cached total is recomputed before
        // the rebuild; setSelected leaves the total as it is.
        mCategoryTotal = mFullCategory.totalUnfoldedSubCategories();
        reloadData();
    }

    void showView() {
        if (getView() == null)
            return;

        getView().showItems(mCategories);
    }

    @java.lang.Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @java.lang.Override
    public void onDestroy() {
        super.onDestroy();
    }
}
