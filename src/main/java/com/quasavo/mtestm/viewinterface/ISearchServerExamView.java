/*
 * Extends IBaseView with several callbacks: one for an integer search mode, question count
 * callbacks for initial and further loads, and a failure callback. The PublicExam results arrive
 * first as an ArrayList and later as an array.
 */
package com.quasavo.mtestm.viewinterface;

import com.quasavo.mtestm.model.PublicExam;

import java.util.ArrayList;

public interface ISearchServerExamView extends IBaseView {

    void setSearchMode(int type);

    void showQuestions(int questionCount);

    void showExams(ArrayList<PublicExam> publishedExams);

    void loadQuestionsMoreCompleted(int questionCount);

    void loadMoreCompleted(PublicExam[] moreExams);

    void loadQuestionsMoreFail();

}
