/*
 * Extends IBaseView with three callbacks. One takes no arguments, one takes a MultiExamItemModel
 * list plus two integer indexes, and one takes MTOExamQuestionNo entries with a new exam id.
 */
package com.quasavo.mtestm.viewinterface;

import com.quasavo.mtestm.common.MTOExamQuestionNo;
import com.quasavo.mtestm.model.MultiExamItemModel;

import java.util.ArrayList;

public interface IMultiExamsDetailView extends IBaseView {

    void showGuideView();

    void showExams(ArrayList<MultiExamItemModel> examList, int examIndex, int questionIndex);

    void genRandomNoesSuccess(ArrayList<MTOExamQuestionNo> newQuestions, String newExamId);

}
