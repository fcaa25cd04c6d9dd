/*
 * Answer sheet view: shows answered and total counts with remaining seconds, turn-in completion
 * and homework upload outcome.
 */
package com.quasavo.mtestm.viewinterface;

public interface IAnswerSheetView extends IBaseView {
    void showTitle(int answered, int total, int secondRemained);
    void turnInFinished();
    void uploadHomeworkSuccess();
    void reUploadHomework(String msg);
}
