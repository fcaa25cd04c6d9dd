/*
 * Answer sheet view that shows answered and total counts plus the seconds remaining.
 */
package com.quasavo.mtestm.viewinterface;

public interface IPQAnswerSheetView extends IBaseView {
    void showTitle(int answered, int total, int secondRemained);
}
