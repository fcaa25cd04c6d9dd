/*
 * View contract that displays one MTOEditExamOneLevel and reports a successful save, with both
 * calls keyed by the same int index.
 */
package com.quasavo.mtestm.viewinterface.editexam;

import com.quasavo.mtestm.common.MTOEditExamOneLevel;
import com.quasavo.mtestm.viewinterface.IBaseView;

public interface IEditOneLevelView extends IBaseView {
    void showLevel(MTOEditExamOneLevel level, int index);
    void saveEditLevelSuccess(int index);
}
