/*
 * Extends IBaseView with a title callback taking three integers and a completion callback that
 * takes no arguments.
 */
package com.quasavo.mtestm.viewinterface;

public interface IMEAnswerSheetView extends IBaseView {
	
	void showTitle(int answeredCount, int totalCount, int markedCount);

    void turnInFinished();
	
}
