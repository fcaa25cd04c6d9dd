/*
 * Feeds a paged ReceivedExam list, thumbnail file paths keyed by examId, and a message shown when
 * the list is empty.
 */
package com.quasavo.mtestm.viewinterface;

import com.quasavo.mtestm.model.ReceivedExam;

import java.util.ArrayList;

public interface IShareExamView extends IBaseView {
    void showExams(ArrayList<ReceivedExam> exams);
    void loadMoreCompleted(ArrayList<ReceivedExam> exams);
    void loadThumbnailCompleted(int examId, String localPath);
    void showListEmptyMessage(String message);
}
