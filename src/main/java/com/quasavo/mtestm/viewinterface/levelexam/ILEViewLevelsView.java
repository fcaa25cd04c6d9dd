/*
 * View contract that receives one mixed ArrayList of ExamLevelOrSection values in a single call.
 */
package com.quasavo.mtestm.viewinterface.levelexam;

import com.quasavo.mtestm.model.ExamLevelOrSection;
import com.quasavo.mtestm.viewinterface.IBaseView;

import java.util.ArrayList;

public interface ILEViewLevelsView extends IBaseView {
    void showView(ArrayList<ExamLevelOrSection> values);
}
