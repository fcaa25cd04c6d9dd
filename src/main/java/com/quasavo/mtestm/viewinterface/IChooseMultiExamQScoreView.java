/*
 * Callbacks to list exam items with a maximum count, a question total and a score total, and to
 * return generated question containers with the desired total count.
 */
package com.quasavo.mtestm.viewinterface;

import com.quasavo.mtestm.common.MTOExamGeneralQuestionContainer;
import com.quasavo.mtestm.model.MultiExamItemModel;

import java.util.ArrayList;

public interface IChooseMultiExamQScoreView extends IBaseView {
    void showExams(ArrayList<MultiExamItemModel> items, int maxCount, int totalQCount, float totalScore);
    void genContainersSuccess(MTOExamGeneralQuestionContainer[] originalContainers, int desiredTotalCount);
}
