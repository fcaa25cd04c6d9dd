/*
 * View contract with the same showView(ArrayList<ExamLevel>) signature as ILEPassedLevelsView,
 * declared as a separate type.
 */
package com.quasavo.mtestm.viewinterface.levelexam;

import com.quasavo.mtestm.model.ExamLevel;
import com.quasavo.mtestm.viewinterface.IBaseView;

import java.util.ArrayList;

public interface ILEUpdateLevelsView extends IBaseView {
    void showView(ArrayList<ExamLevel> arrayList);
}
