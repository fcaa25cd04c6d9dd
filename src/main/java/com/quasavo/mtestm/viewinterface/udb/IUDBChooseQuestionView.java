/*
 * View contract for choosing questions from a list of ChooseGeneralQItem entries, passed together
 * with a boolean flag.
 */
package com.quasavo.mtestm.viewinterface.udb;

import com.quasavo.mtestm.model.ChooseGeneralQItem;
import com.quasavo.mtestm.viewinterface.IBaseView;

import java.util.ArrayList;

public interface IUDBChooseQuestionView extends IBaseView {
    /**
     * Takes no count, so the implementing class must work out the chosen total itself.
     */
    void updateTotalChosenCount();
    void showView(ArrayList<ChooseGeneralQItem> arrayList, boolean flag);
}
