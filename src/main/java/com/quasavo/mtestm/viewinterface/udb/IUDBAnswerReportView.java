/*
 * Answer report view with a single call to display the report.
 */
package com.quasavo.mtestm.viewinterface.udb;

import com.quasavo.mtestm.viewinterface.IBaseView;

public interface IUDBAnswerReportView extends IBaseView {
    void show();
}
