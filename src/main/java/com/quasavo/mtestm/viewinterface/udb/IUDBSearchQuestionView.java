/*
 * View contract that receives search results as an array of MTOUDBQuestionNo values.
 */
package com.quasavo.mtestm.viewinterface.udb;

import com.quasavo.mtestm.common.MTOUDBQuestionNo;
import com.quasavo.mtestm.viewinterface.IBaseView;

public interface IUDBSearchQuestionView extends IBaseView {
    void showUDBQuestions(MTOUDBQuestionNo[] questions);
}
