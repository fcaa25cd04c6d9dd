/*
 * View contract with one method that receives an array of MTOExam objects to display.
 */
package com.quasavo.mtestm.viewinterface.editexam;

import com.quasavo.mtestm.common.MTOExam;
import com.quasavo.mtestm.viewinterface.IBaseView;

public interface IEditExamDraftsView extends IBaseView {
    void showExams(MTOExam[] exams);
}
