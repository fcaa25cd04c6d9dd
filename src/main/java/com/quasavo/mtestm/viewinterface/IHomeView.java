/*
 * Extends IBaseView with two callbacks, and both receive an ArrayList of PublicExam.
 * getPromotionSuccess also receives an ExamsPromotion alongside that list.
 */
package com.quasavo.mtestm.viewinterface;

import com.quasavo.mtestm.model.ExamsPromotion;
import com.quasavo.mtestm.model.PublicExam;

import java.util.ArrayList;

public interface IHomeView extends IBaseView {

    void showView(ArrayList<PublicExam> examList);

    void getPromotionSuccess(ExamsPromotion promotion, ArrayList<PublicExam> examList);
}
