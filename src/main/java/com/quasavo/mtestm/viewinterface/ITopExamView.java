/*
 * Receives PublicExam items: the first page as an ArrayList, later pages as arrays.
 */
package com.quasavo.mtestm.viewinterface;

import com.quasavo.mtestm.model.PublicExam;

import java.util.ArrayList;

public interface ITopExamView extends IBaseView {
    void showExams(ArrayList<PublicExam> topExams);
    void loadMoreCompleted(PublicExam[] exams);
}
