/*
 * Callbacks to show sections, show the exam with orderQCount, and report the generated exam id.
 */
package com.quasavo.mtestm.viewinterface;

import com.quasavo.mtestm.model.Section;

import java.util.ArrayList;

public interface IGenRandomExamView extends IBaseView {
    void showSection(ArrayList<Section> items);
    void showExam(int orderQCount);
    void genExamSuccess(String examId);
}
