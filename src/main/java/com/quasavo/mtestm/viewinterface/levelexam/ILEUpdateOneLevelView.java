/*
 * View contract for editing one exam level: it shows the selected questions grouped in Section
 * objects and reports a save by level index.
 */
package com.quasavo.mtestm.viewinterface.levelexam;

import com.quasavo.mtestm.model.Section;
import com.quasavo.mtestm.viewinterface.IBaseView;

import java.util.ArrayList;

public interface ILEUpdateOneLevelView extends IBaseView {
    void showSelectedQuestions(ArrayList<Section> sections);
    void saveExamLevelSuccess(int index);
    void showView();
    /**
     * Signals a change to the level without passing any data.
     */
    void onExamLevelModified();
}
