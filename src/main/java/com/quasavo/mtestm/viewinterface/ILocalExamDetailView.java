/*
 * Extends IBaseView with twenty void callbacks. They show an MTOExam with a photo directory and
 * position, or a newer MTOExam, along with counts, a menu described by six flags, answer rows,
 * statistics and ratings. There are also six expand toggles and completion callbacks for reload,
 * export, bundle lookup and question log upload.
 */
package com.quasavo.mtestm.viewinterface;

import com.quasavo.mtestm.common.MTOBundle;
import com.quasavo.mtestm.common.MTOExam;

import java.util.ArrayList;
import java.util.HashMap;

public interface ILocalExamDetailView extends IBaseView {

    void showExam(MTOExam exam, String photoDir, int position);

    void showLatestVersion(MTOExam newExam);

    void showExamBundle();

    void showCount(int questionCount, int answerCount);
    /**
     * The six booleans are positional and share one type, so swapping two at a call site still
     * compiles. Callers must keep this order: canEdit, canShareToGroup, canExportToWeb, canDelete,
     * canUploadQuestionLog, canBundleExam.
     */
    void showMoreMenu(boolean canEdit, boolean canShareToGroup, boolean canExportToWeb, boolean canDelete, boolean canUploadQuestionLog, boolean canBundleExam);

    /**
     * Each answer row is a HashMap from String keys to Object values. Its keys and value types are
     * therefore agreed outside the compiler's type checks.
     */
    void showExamAnswers(ArrayList<HashMap<String, Object>> items);

    void showKeywords(boolean show);
	void showLastUpdates(boolean show);

    void showStatistic(String statisticStr);

    void showAverageRating(float averageRating, int ratingCount);
	
	void expandInfo(boolean expand);

    void expandDesc(boolean expand);

    void expandActions(boolean expand);

    void expandKeywords(boolean expand);

    void expandAnswers(boolean expand);

	void expandLastUpdates(boolean expand);
	
	void reloadDataFinished();

    void exportExamSuccess(String fullPath);

    void getBundleSuccess(MTOBundle bundle);

    void uploadQuestionLogsFinished();

}
