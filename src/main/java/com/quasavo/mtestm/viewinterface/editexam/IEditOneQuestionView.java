/*
 * View contract that displays one MTOEditExamOneQuestion and reports a successful save; both calls
 * use the same int index to identify the question.
 */
package com.quasavo.mtestm.viewinterface.editexam;

import com.quasavo.mtestm.common.MTOEditExamOneQuestion;
import com.quasavo.mtestm.viewinterface.IBaseView;

public interface IEditOneQuestionView extends IBaseView {
    void showQuestion(MTOEditExamOneQuestion question, int index);
    void saveEditQuestionSuccess(int index);
}
