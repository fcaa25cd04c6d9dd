/*
 * Takes the quiz as a test and hands it in, then reopens that attempt from the detail screen's
 * history list. The report and its wrongs review are then checked. The attempt is built with
 * TakeTestTest's testSheet and openSheet, answered with C on the choice question and True on the
 * true/false one, and graded through the confirm dialog. From the report, the wrongs section opens
 * a review sheet filtered to the one wrong question.
 */
package com.quasavo.mtestm.answering;

import android.app.Activity;
import android.widget.ListView;
import android.widget.TextView;

import com.quasavo.mtestm.AppTestBase;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.activity.LocalExamDetailActivity;
import com.quasavo.mtestm.activity.answersheetv2.MTOAnswerReportActivity;
import com.quasavo.mtestm.activity.answersheetv2.MTOSEAnswerQuestionActivity;
import com.quasavo.mtestm.common.AnsweringExams;
import com.quasavo.mtestm.common.MTOPrefs;
import com.quasavo.mtestm.common.MTOAnswerSheetManager;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A handed-in attempt reopens from the exam's history as its report; the report reviews the wrongs. */
public class ReportTest extends AppTestBase {
    @Test
    public void reopenAttemptReportAndReviewWrongs() {
        launch();
        MTOPrefs.setPracticeChoiceRandomization(false);
        String examId = AnsweringExams.create(TakeTestTest.QUIZ);
        MTOAnswerSheetManager aem = TakeTestTest.testSheet(examId);
        MTOSEAnswerQuestionActivity screen = TakeTestTest.openSheet(MTOSEAnswerQuestionActivity.class, aem);
        // C is wrong for 'Pick B' (key option 2) and True matches key T, so one wrong and 30
        // points are expected, with the third question left unanswered.
        TakeTestTest.tap(screen, "C", false);
        TakeTestTest.tap(screen, screen.getString(R.string._true), true);
        screen.findViewById(R.id.button_grade_me).performClick();
        TakeTestTest.confirm();
        screen.finish();

        LocalExamDetailActivity detail = PracticeTest.detail(examId);
        ListView history = detail.findViewById(R.id.list_view_answers);
        // The history holds only the handed-in attempt, at position 0.
        assertEquals(1, history.getAdapter().getCount());
        shadowOf(history).performItemClick(0);
        Activity report = next(detail);
        assertTrue(report instanceof MTOAnswerReportActivity);
        assertEquals("1", ((TextView) report.findViewById(R.id.value_wrongs)).getText().toString());
        assertTrue(((TextView) report.findViewById(R.id.value_score)).getText().toString().startsWith("30"));

        report.findViewById(R.id.layout_wrongs).performClick();
        MTOSEAnswerQuestionActivity review = (MTOSEAnswerQuestionActivity) next(report);
        MTOAnswerSheetManager reviewed = PracticeTest.sheet(review);
        // The review sheet is filtered to a single page whose item is question index 0, 'Pick B'.
        assertTrue(reviewed.pageIsFiltered());
        assertEquals(1, reviewed.getPageCount());
        assertEquals(0, reviewed.getItemAtIndexPath(reviewed.getCurItemIndexPath()).index());
        assertTrue(findText(review.getWindow().getDecorView(), "Pick B") != null);
    }
}
