/*
 * Extends IBaseView with one callback that takes no arguments and two that each take a single
 * string.
 */
package com.quasavo.mtestm.viewinterface;

public interface IImportSaveExamView extends IBaseView {

    void showExam();

    void successMessage(String examId);

    void showErrorAndExit(String errMsg);
}
