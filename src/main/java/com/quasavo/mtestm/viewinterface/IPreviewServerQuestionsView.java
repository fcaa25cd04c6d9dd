/*
 * Extends IBaseView with two callbacks, and each receives an integer question count.
 */
package com.quasavo.mtestm.viewinterface;

public interface IPreviewServerQuestionsView extends IBaseView {

    void showQuestions(int questionCount);

    void loadQuestionsMoreCompleted(int questionCount);
}
