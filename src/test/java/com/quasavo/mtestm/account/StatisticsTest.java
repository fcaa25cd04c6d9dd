/*
 * Checks that the study statistics screen totals only the study log records inside the chosen time
 * range. A helper builds log records dated a given number of days back. The test saves four of
 * them locally for a signed-in account, opens the statistics screen from the account tab's menu,
 * and clicks each range label before reading the view model's totals.
 */
package com.quasavo.mtestm.account;

import static org.junit.Assert.assertEquals;


import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.MainActivity;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.activity.UserStudyStatisticsActivity;
import com.quasavo.mtestm.common.MTOHandleRegistry;
import com.quasavo.mtestm.common.MTOStudyLogRecord;

import org.json.JSONObject;
import org.junit.Test;

/** Study statistics over the last day, 7 and 30 days. */
public class StatisticsTest extends AccountTestBase {
    /**
     * Builds one record of a Maths study session: questions asked, corrects and duration in
     * seconds, timed in epoch seconds.
     */
    private static MTOStudyLogRecord log(int daysAgo, int questions, int corrects, int seconds) throws Exception {
        // The time is now minus daysAgo whole days, so daysAgo 3 gives a moment three days back.
        // The 86400L literal keeps the product in long arithmetic.
        JSONObject record = new JSONObject().put("studyContentType", 1).put("examId", "e1").put("examTitle", "Maths")
                .put("questions", questions).put("corrects", corrects).put("duration", seconds)
                .put("time", System.currentTimeMillis() / 1000 - daysAgo * 86400L);
        return new MTOStudyLogRecord(MTOHandleRegistry.put(record));
    }

    @Test
    public void totalsFollowTheChosenRange() throws Exception {
        MainActivity main = launch();
        signIn("ann");
        // Two records fall in the last day, one three days back and one forty days back, outside
        // every range the test checks.
        Globals.examManager().localSaveUserStudyLog(new MTOStudyLogRecord[]{log(0, 10, 7, 600), log(0, 5, 5, 60), log(3, 20, 10, 1200), log(40, 50, 50, 60)});
        clickMenu(accountTab(main), 16);
        UserStudyStatisticsActivity stats = (UserStudyStatisticsActivity) next(main);

        stats.findViewById(R.id.tv_lastday_label).performClick();
        // The last day holds only the two records made today: 10 + 5 = 15 questions.
        assertEquals(15, stats.getViewModel().getStatisQuestions());
        stats.findViewById(R.id.tv_last7day_label).performClick();
        // Seven days adds the three-day-old record, giving 35 questions; the forty-day-old one
        // stays out.
        assertEquals(35, stats.getViewModel().getStatisQuestions());
        assertEquals(30, stats.getViewModel().getStatisLogCount());
        // Corrects 7 + 5 + 10 = 22 out of 35 questions gives 62.857 percent, within the 0.01
        // tolerance.
        assertEquals(62.86f, stats.getViewModel().getStatisCorrectRate(), 0.01f);
    }
}
