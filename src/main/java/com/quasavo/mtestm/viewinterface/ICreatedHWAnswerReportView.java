/*
 * Single callback that shows the answer report.
 */
package com.quasavo.mtestm.viewinterface;

public interface ICreatedHWAnswerReportView extends IBaseView {
    void showAnswerReport();
}
