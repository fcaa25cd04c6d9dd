package com.quasavo.mtestm.answering;

import com.quasavo.mtestm.AppTestBase;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.activity.LocalExamDetailActivity;
import com.quasavo.mtestm.activity.answersheetv2.MTOSEAnswerQuestionActivity;
import com.quasavo.mtestm.common.AnsweringExams;
import com.quasavo.mtestm.common.MTOPrefs;

import org.junit.Test;

import static org.junit.Assert.assertTrue;

/** B6: the exam detail counts the questions answered in its practices, and how many of them are right. */
public class ExamDetailStatisticsTest extends AppTestBase {
    @Test
    public void detailCountsAnsweredQuestions() {
        launch();
        MTOPrefs.setPracticeChoiceRandomization(false);
        String examId = AnsweringExams.create(TakeTestTest.QUIZ);
        LocalExamDetailActivity detail = PracticeTest.detail(examId);
        detail.findViewById(R.id.layout_exam_practice_seq).performClick();
        MTOSEAnswerQuestionActivity screen = (MTOSEAnswerQuestionActivity) next(detail);
        TakeTestTest.tap(screen, "A", false);
        screen.findViewById(R.id.next_button).performClick();
        TakeTestTest.tap(screen, screen.getString(R.string._true), true);
        screen.onBackPressed();
        idle();

        String statistics = PracticeTest.detail(examId).getViewModel().getExamStatisticsText();

        assertTrue(statistics, statistics.contains("(2/3)"));
        assertTrue(statistics, statistics.contains("(1/2)"));
    }
}
