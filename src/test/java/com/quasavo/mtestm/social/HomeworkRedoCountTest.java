/*
 * Checks that a member's first hand-in is not counted as a redo. The homework is published with
 * redo mode 1. The member downloads it with a download task, saves a 5-point answer and uploads
 * it. The test then reads the redo count on the member's detail screen and the score row in the
 * creator's member-score list.
 */
package com.quasavo.mtestm.social;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.MainActivity;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.activity.HomeworkDetailActivity;
import com.quasavo.mtestm.activity.HomeworkHistoryActivity;
import com.quasavo.mtestm.common.MTODownloadExamTask;
import com.quasavo.mtestm.common.MTOLocalDB;
import com.quasavo.mtestm.common.SocialHomework;

import org.junit.Test;

/** A first hand-in is no redo: the member's detail counts 0 redos and the creator's score row is not marked redone. */
public class HomeworkRedoCountTest extends SocialTestBase {
    @Test
    public void firstHandInIsNoRedo() {
        MainActivity main = launch();
        signIn("ann");
        String groupId = groupId(createGroup("Class 1C", "", 0));
        String bob = signIn("bob");
        Globals.examManager().joinMTGroup(groupId, "");
        signIn("ann");
        groupsTab(main);
        String examId = localExam("Fractions");
        String homeworkId = publishHomework(examId, groupId, "5", "Homework 3", "3", 1);
        // The exam's server id is what the member's download task needs to fetch the homework's
        // exam.
        String examServerId = Globals.examManager().localGetExam(examId).serverId();

        signIn("bob");
        MTODownloadExamTask task = new MTODownloadExamTask(MTOLocalDB.getInstance().getInstanceHandle(), Globals.account().getInstanceHandle());
        // Both the start of the download and the wait must return 0. Without the wait,
        // task.examId() could be read before the download has finished.
        assertEquals(0, task.downloadHomework(examServerId, homeworkId, groupId));
        assertEquals(0, task.waitTillFinish());
        // The answer, option "1" worth 5, is first saved locally as not uploaded and then
        // uploaded, the same path a hand-in takes.
        Globals.examManager().localSaveHomeworkExamAnswerUnUploaded(homeworkId, SocialHomework.answer(task.examId(), "1", 5));
        assertEquals(0, Globals.examManager().uploadMTGroupHomeworkAnswer(homeworkId));
        HomeworkDetailActivity detail = open(HomeworkDetailActivity.class, new Intent().putExtra("ARG_HOMEWORK_HANDLE",
                Globals.examManager().getMTGroupMemberHomework(groupId, homeworkId, bob).getInstanceHandle()));
        // The detail screen shows the redo count as plain text, so the first hand-in must read
        // "0".
        assertEquals("0", ((TextView) detail.findViewById(R.id.tv_redo_times)).getText().toString());

        signIn("ann");
        HomeworkHistoryActivity history = open(HomeworkHistoryActivity.class,
                new Intent().putExtra("group_id", groupId).putExtra("group_name", "Class 1C"));
        ListView list = history.findViewById(R.id.list_view_homework);
        list.performItemClick(list.getChildAt(0), 0, 0);
        idle();
        Activity report = next(history);
        report.findViewById(R.id.layout_answer_detail).performClick();
        ListView scores = next(report).findViewById(R.id.list_view_main);
        // Header rows come before data rows in the list, so the header count is the adapter
        // position of the first member's row.
        int row = scores.getHeaderViewsCount();
        TextView score = scores.getAdapter().getView(row, null, scores).findViewById(R.id.tv_score);
        // Locale.US fixes the number format, so the expected "n points" text does not depend on
        // the machine's default locale. A redone row would read differently from this plain
        // string.
        assertEquals(String.format(java.util.Locale.US, report.getString(R.string.n_points), 5f), score.getText().toString());
    }
}
