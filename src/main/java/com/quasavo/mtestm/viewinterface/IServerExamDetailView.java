/*
 * Extends IBaseView with fifteen void callbacks. They cover a ServerExam with its photo directory,
 * a newer ServerExam, MTOBundle results, counts, expand and show flags, and ratings. They also
 * report download permission with sizes, plus download, save and export outcomes.
 */
package com.quasavo.mtestm.viewinterface;

import com.quasavo.mtestm.common.MTOBundle;
import com.quasavo.mtestm.model.ServerExam;

public interface IServerExamDetailView extends IBaseView {

    void showExam(ServerExam exam, String photoDir);

    void showLatestVersion(ServerExam newExam);

    void showBundle(MTOBundle bundle);

    /**
     * The six booleans are positional and share one type, so swapping two still compiles. Callers
     * must keep this order: canShare, canExport, isSelf, canEdit, canAdmin, inBundle.
     */
    void showMoreMenu(boolean canShare, boolean canExport, boolean isSelf, boolean canEdit, boolean canAdmin, boolean inBundle);

    void showCount(int questionCount, int answerCount);

    void expandInfo(boolean expand);

    void expandDesc(boolean expand);

	void expandLastUpdates(boolean expand);

	void showLastUpdates(boolean show);

    /**
     * examSize and availableSize are longs, so sizes beyond the int range fit without overflow.
     */
    void allowDownloadExamComplete(boolean canDownload, long examSize, long availableSize);

    void downloadSuccess();

    void saveSuccess();

    void exportExamSuccess(String fullPath);

    void showAverageRating(float averageRating, int ratingCount);

    void getBundleSuccess(MTOBundle mtoBundle);
}
