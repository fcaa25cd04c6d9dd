/*
 * Callbacks to show an exam and create a PDF from its name, logo URL and description.
 */
package com.quasavo.mtestm.viewinterface;

public interface IBuildPDFView extends IBaseView {
    void showExam();
    void createPDF(String examName, String logoURL, String desc);
}
