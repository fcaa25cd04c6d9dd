/*
 * Single callback that shows an ExamsPromotion together with a list of PublicExam entries.
 */
package com.quasavo.mtestm.viewinterface;

import com.quasavo.mtestm.model.ExamsPromotion;
import com.quasavo.mtestm.model.PublicExam;

import java.util.ArrayList;

public interface IExamsPromotionView extends IBaseView {
    void showExamsPromotion(ExamsPromotion examsPromotion, ArrayList<PublicExam> exams);
}
