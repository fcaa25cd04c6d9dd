/*
 * View contract that shows MTOUDBQuestionCategory items as an ArrayList, whereas
 * IUDBChooseCategoryView takes them as an array.
 */
package com.quasavo.mtestm.viewinterface.udb;

import com.quasavo.mtestm.common.MTOUDBQuestionCategory;
import com.quasavo.mtestm.viewinterface.IBaseView;

import java.util.ArrayList;

public interface IUDBEditCategoryView extends IBaseView {
    void showItems(ArrayList<MTOUDBQuestionCategory> items);
}
