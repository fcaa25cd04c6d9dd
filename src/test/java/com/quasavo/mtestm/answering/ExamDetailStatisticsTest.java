/*
 * Checks the counts an exam's detail screen shows after a partly answered practice. The test
 * answers two of the three quiz questions in a sequential practice and leaves with back. It then
 * reopens the detail screen and reads its statistics text and first history row.
 */
package com.quasavo.mtestm.answering;

import android.widget.ListView;
import android.widget.TextView;

import com.quasavo.mtestm.AppTestBase;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.activity.LocalExamDetailActivity;
import com.quasavo.mtestm.activity.answersheetv2.MTOSEAnswerQuestionActivity;
import com.quasavo.mtestm.common.AnsweringExams;
import com.quasavo.mtestm.common.MTOPrefs;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The exam detail counts the questions answered in its practices, and how many of them are right; its history lists an unfinished practice as answered / total. */
public class ExamDetailStatisticsTest extends AppTestBase {
    @Test
    public void detailCountsAnsweredQuestions() {
        launch();
        MTOPrefs.setPracticeChoiceRandomization(false);
        String examId = AnsweringExams.create(TakeTestTest.QUIZ);
        LocalExamDetailActivity detail = PracticeTest.detail(examId);
        detail.findViewById(R.id.layout_exam_practice_seq).performClick();
        MTOSEAnswerQuestionActivity screen = (MTOSEAnswerQuestionActivity) next(detail);
        // The first question is answered with option A. The next button then moves on, and the
        // second is answered with true.
        TakeTestTest.tap(screen, "A", false);
        screen.findViewById(R.id.next_button).performClick();
        TakeTestTest.tap(screen, screen.getString(R.string._true), true);
        // Back leaves the practice unfinished with two answers. idle() runs pending work before
        // the detail screen is reopened.
        screen.onBackPressed();
        idle();

        LocalExamDetailActivity reopened = PracticeTest.detail(examId);
        String statistics = reopened.getViewModel().getExamStatisticsText();

        // Two of the three questions were answered.
        assertTrue(statistics, statistics.contains("(2/3)"));
        // Of those two answers, one is right.
        assertTrue(statistics, statistics.contains("(1/2)"));
        ListView history = reopened.findViewById(R.id.list_view_answers);
        // The history's first row shows the unfinished practice as answered / total: 2/3.
        assertEquals("2/3", ((TextView) history.getAdapter().getView(0, null, history).findViewById(R.id.button_score)).getText().toString());
    }
}
