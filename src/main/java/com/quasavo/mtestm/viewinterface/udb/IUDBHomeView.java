/*
 * View contract with showView and a completion callback for uploadQuestionWrongs.
 */
package com.quasavo.mtestm.viewinterface.udb;

import com.quasavo.mtestm.viewinterface.IBaseView;

public interface IUDBHomeView extends IBaseView {
    void showView();
    void uploadQuestionWrongsFinished();
}
