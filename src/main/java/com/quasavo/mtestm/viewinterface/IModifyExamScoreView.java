/*
 * Extends IBaseView with a callback for an ArrayList of Section and one that receives a path
 * string.
 */
package com.quasavo.mtestm.viewinterface;

import com.quasavo.mtestm.model.Section;

import java.util.ArrayList;

public interface IModifyExamScoreView extends IBaseView {

    void showView(ArrayList<Section> sectionList);

    void genNewExam(String newExamPath);

}
