/*
 * View contract with showView and PDF creation from a name, folder and type.
 */
package com.quasavo.mtestm.viewinterface.udb;

import com.quasavo.mtestm.viewinterface.IBaseView;

public interface IUDBBuildPDFView extends IBaseView {
    void showView();
    void createPDF(String name, String folder, String type);
}
