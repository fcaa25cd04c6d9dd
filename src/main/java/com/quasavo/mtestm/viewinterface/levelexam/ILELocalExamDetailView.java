/*
 * View contract for the detail view of one local MTOExam, covering the exam itself, its bundle,
 * statistics, answers, counts and rating. It also toggles expandable areas and reports finished
 * reloads, exports and uploads.
 */
package com.quasavo.mtestm.viewinterface.levelexam;

import com.quasavo.mtestm.common.MTOBundle;
import com.quasavo.mtestm.common.MTOExam;
import com.quasavo.mtestm.viewinterface.IBaseView;

import java.util.ArrayList;
import java.util.HashMap;

public interface ILELocalExamDetailView extends IBaseView {
    void showExamBundle();
    void getBundleSuccess(MTOBundle bundle);
    void showExam(MTOExam exam, String bundleId, int refType);
    void showLatestVersion(MTOExam exam);
    void showStatistic(String statistic);
    void showExamAnswers(ArrayList<HashMap<String, Object>> items);
    void showKeywords(boolean hasKeywords);
    void showLastUpdates(boolean hasLastUpdates);
    void showCount(int answerCount, int questionCount);
    void showAverageRating(float rate, int count);

    /**
     * Each expand method takes a flag that opens or closes one area.
     */
    void expandDesc(boolean flag);
    void expandInfo(boolean flag);
    void expandKeywords(boolean flag);
    void expandLastUpdates(boolean flag);
    void expandAnswers(boolean flag);
    void expandActions(boolean flag);

    /**
     * Six same-typed flags in a fixed order, so swapped arguments still compile without error.
     */
    void showMoreMenu(boolean canEdit, boolean canExport, boolean canDelete, boolean canShare, boolean canUpload, boolean canPreview);

    void reloadDataFinished();
    void exportExamSuccess(String name);
    void uploadQuestionLogsFinished();
}
