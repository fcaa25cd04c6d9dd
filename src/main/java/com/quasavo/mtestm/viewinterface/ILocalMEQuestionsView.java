/*
 * Extends IBaseView with one callback that receives an MTOExamQuestionNo array.
 */
package com.quasavo.mtestm.viewinterface;

import com.quasavo.mtestm.common.MTOExamQuestionNo;

public interface ILocalMEQuestionsView extends IBaseView {

    void showLocalQuestions(MTOExamQuestionNo[] questionNoes);

}
