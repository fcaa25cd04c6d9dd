/*
 * View contract for a ranking list of ExamRankUser entries, with the current user passed
 * separately from the list.
 */
package com.quasavo.mtestm.viewinterface.levelexam;

import com.quasavo.mtestm.model.ExamRankUser;
import com.quasavo.mtestm.viewinterface.IBaseView;

import java.util.ArrayList;

public interface ILEExamRankView extends IBaseView {
    void showView(ExamRankUser currentUser, ArrayList<ExamRankUser> users);
    /**
     * Delivers additional users after the initial showView call.
     */
    void loadMoreCompleted(ArrayList<ExamRankUser> users);

    /**
     * Delivers a thumbnail string tied to one list position.
     */
    void loadThumbnailCompleted(int position, String thumbnail);
}
