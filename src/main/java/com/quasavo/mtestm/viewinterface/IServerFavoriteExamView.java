/*
 * Extends IBaseView. Favorited exams arrive first as an ArrayList of MTOFavoritedExam, and further
 * ones arrive as an MTOFavoritedExam array.
 */
package com.quasavo.mtestm.viewinterface;

import com.quasavo.mtestm.common.MTOFavoritedExam;

import java.util.ArrayList;

public interface IServerFavoriteExamView extends IBaseView {

    void showExams(ArrayList<MTOFavoritedExam> favoritedExams);

    void loadMoreCompleted(MTOFavoritedExam[] moreFavoritedExams);

}
