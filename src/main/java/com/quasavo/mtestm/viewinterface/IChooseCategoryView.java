/*
 * Callbacks to list MTOExamCategory entries and report the id and name of the chosen one.
 */
package com.quasavo.mtestm.viewinterface;

import com.quasavo.mtestm.common.MTOExamCategory;

public interface IChooseCategoryView extends IBaseView {
    void showItems(MTOExamCategory[] items);
    void selectItem(int itemId, String itemName);
}
