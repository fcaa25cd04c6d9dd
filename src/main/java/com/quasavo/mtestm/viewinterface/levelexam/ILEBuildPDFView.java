/*
 * View contract for building a PDF from an MTOExam.
 */
package com.quasavo.mtestm.viewinterface.levelexam;

import com.quasavo.mtestm.common.MTOExam;
import com.quasavo.mtestm.viewinterface.IBaseView;

public interface ILEBuildPDFView extends IBaseView {
    /**
     * The exam is passed together with its session, level and exam indices.
     */
    void showExam(MTOExam mtoExam, int sessionIndex, int levelIndex, int examIndex);
    /**
     * The PDF is described only by a name, a folder and a type string.
     */
    void createPDF(String name, String folder, String type);
}
