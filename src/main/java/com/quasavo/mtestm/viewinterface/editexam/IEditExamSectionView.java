/*
 * View contract with a single callback that receives one MTOEditExamItem to display.
 */
package com.quasavo.mtestm.viewinterface.editexam;

import com.quasavo.mtestm.common.MTOEditExamItem;
import com.quasavo.mtestm.viewinterface.IBaseView;

public interface IEditExamSectionView extends IBaseView {
    void showItem(MTOEditExamItem examItem);
}
