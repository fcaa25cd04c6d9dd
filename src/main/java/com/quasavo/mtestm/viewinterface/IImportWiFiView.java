/*
 * Extends IBaseView with one callback taking a URL string and another taking an SDFile.
 */
package com.quasavo.mtestm.viewinterface;

import com.quasavo.mtestm.model.SDFile;

public interface IImportWiFiView extends IBaseView {

    void showURLAddress(String url);

    void onFileUploaded(SDFile sdFile);
	
}
