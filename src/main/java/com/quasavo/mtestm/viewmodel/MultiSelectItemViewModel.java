/*
 * Keeps the set of selected item indexes for a multi-select list and redraws the view after each
 * change. Titles and the initial selection come from the creation extras, and a saved selection
 * replaces the initial one. setSelected rebuilds the index array, then showView passes titles and
 * indexes to the view.
 */
package com.quasavo.mtestm.viewmodel;

import android.os.Bundle;

import com.quasavo.mtestm.viewinterface.IMultiSelectItemView;

import eu.inloop.viewmodel.AbstractViewModel;

import java.util.ArrayList;

public class MultiSelectItemViewModel extends AbstractViewModel<IMultiSelectItemView> {
    public static final String ARG_ITEM_TITLES = "ARG_ITEM_TITLES";
    public static final String ARG_SELECTED_INDEXES = "ARG_SELECTED_INDEXES";

    /**
     * Indexes in the order they were selected; a newly selected index is appended at the end.
     */
    int[] mSelectedIndexes;
    String[] mItemTitles;

    @Override
    public void onCreate(Bundle extras, Bundle savedInstanceState) {
        super.onCreate(extras, savedInstanceState);
        // extras must be non-null, and the selection array must be present because setSelected
        // loops over it.
        mItemTitles = extras.getStringArray(ARG_ITEM_TITLES);
        mSelectedIndexes = extras.getIntArray(ARG_SELECTED_INDEXES);
        // Saved state uses the same key as the argument, so a selection changed before recreation
        // wins over the initial one.
        if (savedInstanceState != null && savedInstanceState.containsKey(ARG_SELECTED_INDEXES)) {
            mSelectedIndexes = savedInstanceState.getIntArray(ARG_SELECTED_INDEXES);
        }
    }

    @Override
    public void onBindView(IMultiSelectItemView view) {
        super.onBindView(view);

        reloadData();
    }

    void reloadData() {
        showView();
    }

    public int[] getSelectedIndexes() {
        return mSelectedIndexes;
    }

    /**
     * Copies every index except selectedIndex, returns early if the state would not change, and
     * otherwise appends selectedIndex when selecting. For example [2, 5] with (3, true) gives [2,
     * 5, 3], then (5, false) gives [2, 3].
     */
    public void setSelected(int selectedIndex, boolean selected) {
        ArrayList<Integer> indexes = new ArrayList<>();

        boolean hasSelectedIndex = false;
        for (int i = 0; i < mSelectedIndexes.length; i++) {
            if (mSelectedIndexes[i] == selectedIndex) {
                hasSelectedIndex = true;
            } else {
                indexes.add(mSelectedIndexes[i]);
            }
        }

        if (hasSelectedIndex && selected) {
            // nothing changed
            return;
        }
        if (!hasSelectedIndex && !selected) {
            // nothing changed
            return;
        }

        if (!hasSelectedIndex && selected) {
            indexes.add(selectedIndex);
        }

        mSelectedIndexes = new int[indexes.size()];
        for (int i = 0; i < indexes.size(); i++) {
            mSelectedIndexes[i] = indexes.get(i);
        }

        reloadData();
    }


    void showView() {
        if (getView() == null) {
            return;
        }

        getView().showItems(mItemTitles, mSelectedIndexes);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putIntArray(ARG_SELECTED_INDEXES, mSelectedIndexes);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
