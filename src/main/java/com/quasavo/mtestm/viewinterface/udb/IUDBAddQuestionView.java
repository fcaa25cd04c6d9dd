/*
 * View contract with showView and a success callback for adding a question to UDB.
 */
package com.quasavo.mtestm.viewinterface.udb;

import com.quasavo.mtestm.viewinterface.IBaseView;

public interface IUDBAddQuestionView extends IBaseView {
    void showView();
    void onAddToUDBSuccess();
}
