/*
 * Search screen view that shows a list of trending words and a list of public exams.
 */
package com.quasavo.mtestm.viewinterface;

import com.quasavo.mtestm.model.PublicExam;

import java.util.ArrayList;

public interface ISearchExamView extends IBaseView {
    void showTrendingWords(ArrayList<String> trendingWords);
    void showExams(ArrayList<PublicExam> exams);
}
