/*
 * Practises two fresh copies of the quiz, then checks what the study statistics screen shows for
 * the day. The first copy gets a wrong A and a correct True, with five and seven minutes passed on
 * the sheet's clock. The second copy gets a correct B with no time passed. The statistics, the
 * chart's day detail and the exam manager's pending study-log count are read afterwards.
 */
package com.quasavo.mtestm.answering;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.quasavo.mtestm.AppTestBase;
import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.activity.LocalExamDetailActivity;
import com.quasavo.mtestm.activity.UserStudyStatisticsActivity;
import com.quasavo.mtestm.activity.answersheetv2.MTOSEAnswerQuestionActivity;
import com.quasavo.mtestm.common.AnsweringClock;
import com.quasavo.mtestm.common.AnsweringExams;
import com.quasavo.mtestm.common.MTOInteger;
import com.quasavo.mtestm.common.MTOPrefs;
import com.quasavo.mtestm.model.UserStudyStatisticsLogDetail;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** What is practised on the answer screens shows in today's study statistics and their day detail. */
public class StudyLogTest extends AppTestBase {
    @Test
    public void practiceShowsInTodaysStudyStatistics() throws Exception {
        launch();
        MTOPrefs.setPracticeChoiceRandomization(false);
        LocalExamDetailActivity detail = PracticeTest.detail(AnsweringExams.create(TakeTestTest.QUIZ));
        detail.findViewById(R.id.layout_exam_practice_seq).performClick();
        MTOSEAnswerQuestionActivity screen = (MTOSEAnswerQuestionActivity) next(detail);
        // A is wrong for 'Pick B'; the clock then moves 5 minutes before the next page is opened.
        TakeTestTest.tap(screen, "A", false);
        AnsweringClock.passSeconds(PracticeTest.sheet(screen), 5 * 60);
        screen.findViewById(R.id.next_button).performClick();
        TakeTestTest.tap(screen, screen.getString(R.string._true), true);
        AnsweringClock.passSeconds(PracticeTest.sheet(screen), 7 * 60);
        screen.onBackPressed();
        idle();
        // A second exam is created from the same QUIZ text, so this is a separate practice
        // session.
        detail = PracticeTest.detail(AnsweringExams.create(TakeTestTest.QUIZ));
        detail.findViewById(R.id.layout_exam_practice_seq).performClick();
        screen = (MTOSEAnswerQuestionActivity) next(detail);
        TakeTestTest.tap(screen, "B", false);
        screen.onBackPressed();
        idle();

        UserStudyStatisticsActivity stats = open(UserStudyStatisticsActivity.class, new Intent());
        stats.findViewById(R.id.tv_lastday_label).performClick();
        assertEquals(3, stats.getViewModel().getStatisQuestions());
        // Three answers with two correct give 2/3, 66.67 percent; 5 plus 7 minutes is 12 minutes,
        // shown as 0.2 hours.
        assertEquals(66.67f, stats.getViewModel().getStatisCorrectRate(), 0.01f);
        assertEquals("0.2 hrs", ((TextView) stats.findViewById(R.id.tv_duration_value)).getText().toString());
        // The bar tagged chart_30 opens that day's detail, whose two rows' question counts must
        // add up to 3.
        stats.findViewById(R.id.layout_chartview).findViewWithTag("chart_30").performClick();
        ListView day = stats.findViewById(R.id.lv_study_day_detail);
        assertEquals(2, day.getAdapter().getCount());
        int questions = 0;
        for (int i = 0; i < 2; i++)
            questions += ((UserStudyStatisticsLogDetail) day.getAdapter().getItem(i)).questions();
        assertEquals(3, questions);

        MTOInteger wrongLogs = new MTOInteger(), studyLogs = new MTOInteger();
        // Only the study-log count is asserted; one log is expected to wait for upload.
        Globals.examManager().localIsNeedUploadQuestionLogs(false, wrongLogs, studyLogs);
        assertEquals(1, studyLogs.value);
    }
}
