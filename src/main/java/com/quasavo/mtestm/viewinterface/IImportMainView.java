/*
 * Extends IBaseView with callbacks for several things: an array of MTOImportSheetResult, progress
 * given as start, step and total integers, hiding that progress, a new exam id string, and an
 * error message.
 */
package com.quasavo.mtestm.viewinterface;

import com.quasavo.mtestm.common.MTOImportSheetResult;

public interface IImportMainView extends IBaseView {

    void showImportedExam(final MTOImportSheetResult[] importedItems);

    void showImportProgress(int start, int step, int total);

    void hideImportProgress();

    void successMessage(String newExamId);

    void showErrorAndExit(String errMsg);

}
