/*
 * Extends IBaseView with seven void callbacks. Six take no arguments, and reUploadHomework takes
 * one string named photoDir.
 */
package com.quasavo.mtestm.viewinterface;

public interface IGroupHomeworkReportView extends IBaseView {
    public void showHomeworkReport();

    public void showAnswerReport();

    public void showStatics();

    public void reUploadHomework(String photoDir);

    public void deleteSuccess();

    public void showMarkAnswerReport();

    public void finishMarkSuccess();
}
