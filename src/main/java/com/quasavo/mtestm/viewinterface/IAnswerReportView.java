/*
 * Answer report view: display it and report homework upload success or failure.
 */
package com.quasavo.mtestm.viewinterface;

public interface IAnswerReportView extends IBaseView {
    void show();
    void uploadHomeworkSuccess();
    void reUploadHomework(String msg);
}
