/*
 * Callbacks to list question items, show search results, refresh the chosen count, and return the
 * chosen question ids with the exam id and name.
 */
package com.quasavo.mtestm.viewinterface;

import com.quasavo.mtestm.model.ChooseGeneralQItem;

import java.util.ArrayList;

public interface IChooseQuestionView extends IBaseView {
    void showItems(ArrayList<ChooseGeneralQItem> items, boolean needSearched);
    void updateTotalChosenCount();
    void showSearchedItems();
    void chooseQuestionsSuccess(String examId, int[] selectedQIds, String examName);
}
