/*
 * Callbacks to show the homework report and the mark-answer report.
 */
package com.quasavo.mtestm.viewinterface;

public interface ICreatedHWMarkAnswerView extends IBaseView {
    void showHomeworkReport();
    void showMarkAnswerReport();
}
