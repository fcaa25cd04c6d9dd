/*
 * Callbacks to list question items with a needSearched flag and to refresh the chosen count.
 */
package com.quasavo.mtestm.viewinterface;

import com.quasavo.mtestm.model.ChooseGeneralQItem;

import java.util.ArrayList;

public interface IChooseQuestionScoreView extends IBaseView {
    void showItems(ArrayList<ChooseGeneralQItem> items, boolean needSearched);
    void updateTotalChosenCount();
}
