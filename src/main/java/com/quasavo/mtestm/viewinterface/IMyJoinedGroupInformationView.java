/*
 * Extends IBaseView with two callbacks, neither of which takes arguments.
 */
package com.quasavo.mtestm.viewinterface;

public interface IMyJoinedGroupInformationView extends IBaseView {

    void showView();

    void exitSuccess();
}
