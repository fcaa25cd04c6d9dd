/*
 * Callbacks to show local or server exams, append a further page, and deliver MTOExamQuestionNo
 * entries once the local ones are fetched.
 */
package com.quasavo.mtestm.viewinterface;

import com.quasavo.mtestm.common.MTOExamQuestionNo;
import com.quasavo.mtestm.model.UserExam;

import java.util.ArrayList;

public interface IFilterExamView extends IBaseView {
    void showLocalExams(ArrayList<UserExam> exams);
    void showServerExams(ArrayList<UserExam> exams);
    void loadMoreCompleted(ArrayList<UserExam> exams);
    void getLocalNoesFinished(MTOExamQuestionNo[] examQuestionNos);
}
