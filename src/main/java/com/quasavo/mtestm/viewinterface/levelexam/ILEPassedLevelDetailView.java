/*
 * View contract with one parameterless show callback beyond those in IBaseView.
 */
package com.quasavo.mtestm.viewinterface.levelexam;

import com.quasavo.mtestm.viewinterface.IBaseView;

public interface ILEPassedLevelDetailView extends IBaseView {
    void show();
}
