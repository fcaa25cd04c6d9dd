/*
 * Callbacks to show the report and statistics, and confirm a deletion or finished marking.
 */
package com.quasavo.mtestm.viewinterface;

public interface ICreatedHWReportView extends IBaseView {
    void showHomeworkReport();
    void showStatics();
    void deleteSuccess();
    void finishMarkSuccess();
}
