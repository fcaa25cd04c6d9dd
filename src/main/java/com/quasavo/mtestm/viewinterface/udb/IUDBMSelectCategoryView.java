/*
 * View contract that receives an array of UDBCategory values to show.
 */
package com.quasavo.mtestm.viewinterface.udb;

import com.quasavo.mtestm.model.UDBCategory;
import com.quasavo.mtestm.viewinterface.IBaseView;

public interface IUDBMSelectCategoryView extends IBaseView {
    void showItems(UDBCategory[] cates);
}
