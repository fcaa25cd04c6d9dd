/*
 * Checks the per-question statistics that a homework's creator sees. The creator publishes a
 * one-question true/false homework to a group. Two members hand it in through the detail screen
 * and the answer sheet, one choosing False and one choosing True. The creator then goes from the
 * homework history to the report and opens the question's cell. Every step runs under whichever
 * account was signed in last, so the test switches accounts before each actor's part.
 */
package com.quasavo.mtestm.social;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.MainActivity;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.activity.HomeworkDetailActivity;
import com.quasavo.mtestm.activity.HomeworkHistoryActivity;
import com.quasavo.mtestm.common.AnsweringExams;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

/** A question's statistics give its rates in percent and list the wrong answers the members gave. */
public class HomeworkQuestionStatisticsTest extends SocialTestBase {
    @Test
    public void questionStatisticsInPercent() {
        MainActivity main = launch();
        signIn("ann");
        String groupId = groupId(createGroup("Class 1D", "", 0));
        // signIn returns the member's user id, which handIn needs later to look up that member's
        // copy of the homework.
        String bob = signIn("bob");
        Globals.examManager().joinMTGroup(groupId, "");
        String carl = signIn("carl");
        Globals.examManager().joinMTGroup(groupId, "");
        signIn("ann");
        groupsTab(main);
        // The single question is worth 5 and its only answer is 'T', so only the member who taps
        // True answers correctly.
        String examId = AnsweringExams.create("{title:'Sky', version:'1.0', desc:'About the sky', hasScore:true, questions:["
                + "{no:0, sectionNo:-1, type:4, score:5, descs:[{type:0, no:0, text:'Sky is blue'}], answers:[{answer:'T', score:5}]}]}");
        String homeworkId = publishHomework(examId, groupId, "5", "Homework 4", "3", 0);

        // One wrong and one right hand-in out of two is what gives the 50% figures checked at the
        // end.
        handIn("bob", bob, groupId, homeworkId, R.string._false);
        handIn("carl", carl, groupId, homeworkId, R.string._true);

        signIn("ann");
        HomeworkHistoryActivity history = open(HomeworkHistoryActivity.class,
                new Intent().putExtra("group_id", groupId).putExtra("group_name", "Class 1D"));
        ListView list = history.findViewById(R.id.list_view_homework);
        list.performItemClick(list.getChildAt(0), 0, 0);
        idle();
        Activity report = next(history);
        GridView grid = report.findViewById(R.id.gridView);
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        idle();
        View page = next(report).getWindow().getDecorView();
        // The score-and-rate line is expected to be formatted with 0 and 50.
        assertNotNull(findText(page, report.getString(R.string.score_and_rate, 0f, 50f)));
        // Only the wrong answer is listed with its share, so False appears at 50% and True does
        // not.
        assertNotNull(findText(page, report.getString(R.string._false) + " 50%"));
        assertNull(findText(page, report.getString(R.string._true) + " 50%"));
    }

    /** The member answers the homework's question by tapping the option of this text and hands in. */
    private static void handIn(String name, String userId, String groupId, String homeworkId, int option) {
        signIn(name);
        HomeworkDetailActivity detail = open(HomeworkDetailActivity.class, new Intent().putExtra("ARG_HOMEWORK_HANDLE",
                Globals.examManager().getMTGroupMemberHomework(groupId, homeworkId, userId).getInstanceHandle()));
        detail.findViewById(R.id.button_start).performClick();
        idle();
        Activity sheet = next(detail);
        ((View) findText(sheet.getWindow().getDecorView(), sheet.getString(option)).getParent()).performClick();
        // Advances the main looper by 300 ms so that delayed work from the tap runs before the
        // hand-in.
        ShadowLooper.idleMainLooper(300, java.util.concurrent.TimeUnit.MILLISECONDS);
        idle();
        sheet.findViewById(R.id.button_grade_me).performClick();
        idle();
    }
}
