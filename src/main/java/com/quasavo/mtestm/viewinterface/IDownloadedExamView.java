/*
 * Callbacks to list downloaded exams, show a guide, append a further page with a hasMore flag, and
 * remove a deleted row by position.
 */
package com.quasavo.mtestm.viewinterface;

import com.quasavo.mtestm.common.MTODownloadedExam;

import java.util.ArrayList;

public interface IDownloadedExamView extends IBaseView {
    void showExams(ArrayList<MTODownloadedExam> items);
    void showGuideView();
    void loadMoreCompleted(ArrayList<MTODownloadedExam> items, boolean hasMore);
    void deleteDownloadedExamCompleted(int position);
}
