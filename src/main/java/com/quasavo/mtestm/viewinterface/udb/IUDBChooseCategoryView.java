/*
 * View contract that shows an array of MTOUDBQuestionCategory and marks one category, chosen by
 * position and name.
 */
package com.quasavo.mtestm.viewinterface.udb;

import com.quasavo.mtestm.common.MTOUDBQuestionCategory;
import com.quasavo.mtestm.viewinterface.IBaseView;

public interface IUDBChooseCategoryView extends IBaseView {
    void showItems(MTOUDBQuestionCategory[] items);
    void selectItem(int position, String name);
}
