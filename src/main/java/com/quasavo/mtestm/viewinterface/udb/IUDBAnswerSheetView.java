/*
 * Answer sheet view that shows answered and total counts with remaining seconds and is told when
 * turning in finishes.
 */
package com.quasavo.mtestm.viewinterface.udb;

import com.quasavo.mtestm.viewinterface.IBaseView;

public interface IUDBAnswerSheetView extends IBaseView {
    void showTitle(int answered, int total, int secondRemained);
    void turnInFinished();
}
