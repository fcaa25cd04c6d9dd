/*
 * Callbacks to list question items, refresh the total score, and confirm a batch update.
 */
package com.quasavo.mtestm.viewinterface;

import com.quasavo.mtestm.model.ChooseGeneralQItem;

import java.util.ArrayList;

public interface IBatchSetScoreView extends IBaseView {
    void showItems(ArrayList<ChooseGeneralQItem> items, boolean needSearched);
    void updateTotalScore();
    void batchUpdateSuccess();
}
