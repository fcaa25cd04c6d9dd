/*
 * Callbacks to show the current user's rank entry with the list, append more entries, and refresh
 * one row's thumbnail.
 */
package com.quasavo.mtestm.viewinterface;

import com.quasavo.mtestm.model.ExamRankUser;

import java.util.ArrayList;

public interface IExamRankView extends IBaseView {
    void showView(ExamRankUser currentUser, ArrayList<ExamRankUser> items);
    void loadMoreCompleted(ArrayList<ExamRankUser> items);
    void loadThumbnailCompleted(int position, String thumbnail);
}
