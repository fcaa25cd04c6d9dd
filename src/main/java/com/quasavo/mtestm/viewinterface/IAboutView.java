/*
 * Callbacks to show an about text and a new-version check result.
 */
package com.quasavo.mtestm.viewinterface;

public interface IAboutView extends IBaseView{
    void showAbout(String desc);
    void checkNewVersionCompleted(Boolean hasNewVer, String version, String status);
}
