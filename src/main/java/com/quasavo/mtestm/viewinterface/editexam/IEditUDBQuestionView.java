/*
 * View contract that shows one MTOUDBEditQuestion at an index; its save-success callback, unlike
 * showQuestion, carries no index.
 */
package com.quasavo.mtestm.viewinterface.editexam;

import com.quasavo.mtestm.common.MTOUDBEditQuestion;
import com.quasavo.mtestm.viewinterface.IBaseView;

public interface IEditUDBQuestionView extends IBaseView {
    void showQuestion(MTOUDBEditQuestion question, int index);
    void saveEditQuestionSuccess();
}
