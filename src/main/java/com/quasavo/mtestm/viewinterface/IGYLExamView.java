/*
 * Callbacks to list PublicExam entries and append a further page passed as an array.
 */
package com.quasavo.mtestm.viewinterface;

import com.quasavo.mtestm.model.PublicExam;

import java.util.ArrayList;

public interface IGYLExamView extends IBaseView {
    void showExams(ArrayList<PublicExam> items);
    void loadMoreCompleted(PublicExam[] items);
}
