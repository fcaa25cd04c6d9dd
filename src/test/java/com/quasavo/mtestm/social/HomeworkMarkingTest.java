/*
 * Tests the homework flow in ann's group with bob as a member. It covers picking the deadline on a
 * new homework form before anything else, and opening a homework from bob's recent list with a
 * single tap. The longest test has bob download, answer and upload a short-answer homework. ann
 * then marks it from the report, saves the mark and ends marking. The helpers must run in order:
 * groupWithBob sets the shared group and member ids that form, publish and report read.
 */
package com.quasavo.mtestm.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.MainActivity;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.activity.CreatedHWMarkAnswerActivity;
import com.quasavo.mtestm.activity.CreatedHWReportActivity;
import com.quasavo.mtestm.activity.HomeworkDetailActivity;
import com.quasavo.mtestm.activity.HomeworkHistoryActivity;
import com.quasavo.mtestm.activity.PublishHomeworkActivity;
import com.quasavo.mtestm.activity.answersheetv2.componentview.MTOASCGMHWMarkScoreView;
import com.quasavo.mtestm.common.AnsweringExams;
import com.quasavo.mtestm.common.MTODownloadExamTask;
import com.quasavo.mtestm.common.MTOExamManager;
import com.quasavo.mtestm.common.MTOLocalDB;
import com.quasavo.mtestm.common.MTOQuesionMarkingOption;
import com.quasavo.mtestm.common.ShortAnswerHomework;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.Date;

/** The deadline picked first on a new homework form, the first tap on an unread homework, marking from the report. */
public class HomeworkMarkingTest extends SocialTestBase {
    /**
     * Set by groupWithBob, which each test calls first, and read by the helpers below.
     */
    private String groupId;
    private String bob;

    /** ann's group with bob in it; ann is signed in and her groups are loaded. */
    private void groupWithBob(MainActivity main) {
        signIn("ann");
        groupId = groupId(createGroup("Class 1A", "", 0));
        bob = signIn("bob");
        Globals.examManager().joinMTGroup(groupId, "");
        signIn("ann");
        // The groups tab is shown so that ann's groups are loaded before a homework screen opens.
        groupsTab(main);
    }

    /** The homework form as ModifyExamScoreActivity opens it, titled. */
    private PublishHomeworkActivity form(String examId) {
        PublishHomeworkActivity publish = open(PublishHomeworkActivity.class, new Intent().putExtra("ARG_EXAMID", examId)
                .putExtra("ARG_GROUP_ID", groupId).putExtra("ARG_MAX_SCORE", "5"));
        ((EditText) publish.findViewById(R.id.edit_title)).setText("Homework 1");
        return publish;
    }

    private String publish(PublishHomeworkActivity publish) {
        publish.findViewById(R.id.btn_publish).performClick();
        idle();
        // Each test publishes one homework, so the first homework in the group's list is the one
        // just published.
        return Globals.examManager().getMTGroupHomeworks(groupId, 0, 15)[0].Id();
    }

    @Test
    public void deadlinePickedFirstPublishesFromNow() {
        MainActivity main = launch();
        groupWithBob(main);
        PublishHomeworkActivity publish = form(localExam("Fractions"));

        // Tapping the deadline opens a date dialog and then a time dialog; accepting the default
        // time completes the choice.
        publish.findViewById(R.id.tv_deadline_time).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar tomorrow = Calendar.getInstance();
        // Tomorrow's date keeps the chosen deadline in the future whatever the current time is.
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        date.updateDate(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH));
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ((TimePickerDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertEquals(publish.getViewModel().getEndedStr(), ((TextView) publish.findViewById(R.id.tv_deadline_time)).getText().toString());
        // A deadline picked for tomorrow must lie more than an hour (3,600,000 ms) past now.
        // Publishing must then mark the homework as started, so with no start time picked it
        // starts from now.
        assertTrue(publish.getViewModel().ended().after(new Date(System.currentTimeMillis() + 3600000)));
        publish(publish);
        assertTrue(Globals.examManager().getMTGroupHomeworks(groupId, 0, 15)[0].isStarted());
    }

    @Test
    public void firstTapOnAnUnreadHomeworkOpensIt() {
        MainActivity main = launch();
        groupWithBob(main);
        PublishHomeworkActivity publish = form(localExam("Fractions"));
        // The deadline is set one hour ahead directly through the view model, skipping the
        // pickers.
        publish.getViewModel().setEnded(new Date(System.currentTimeMillis() + 3600000));
        publish(publish);

        signIn("bob");
        groupsTab(main);
        ListView recent = main.findViewById(R.id.list_view_recenthw);
        // A single tap on the first recent homework must open its detail screen.
        recent.performItemClick(recent.getChildAt(0), 0, 0);
        idle();

        assertTrue(next(main) instanceof HomeworkDetailActivity);
    }

    /** Opens the homework's report from the group's homework history, as MyCreatedGroupActivity does. */
    private CreatedHWReportActivity report() {
        HomeworkHistoryActivity history = open(HomeworkHistoryActivity.class,
                new Intent().putExtra("group_id", groupId).putExtra("group_name", "Class 1A"));
        ListView list = history.findViewById(R.id.list_view_homework);
        // Tapping the first homework in the history opens its report screen.
        list.performItemClick(list.getChildAt(0), 0, 0);
        idle();
        return (CreatedHWReportActivity) next(history);
    }

    /** The first view of the kind in the tree, depth first. */
    @SuppressWarnings("unchecked")
    private static <T extends View> T find(View view, Class<T> kind) {
        // The view itself is checked before its children, so the search returns the first match in
        // depth-first order, or null if the tree has none.
        if (kind.isInstance(view))
            return (T) view;
        // The ViewGroup test in the loop condition skips child scanning for leaf views.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), kind);
            if (found != null)
                return found;
        }
        return null;
    }

    @Test
    public void creatorMarksAShortAnswerFromTheReportAndEndsMarking() throws Exception {
        MainActivity main = launch();
        groupWithBob(main);
        MTOExamManager manager = Globals.examManager();
        // An exam with a single question worth a score of 5, for bob to answer and ann to mark by
        // hand.
        String examId = AnsweringExams.create("{title:'Essay', version:'1.0', desc:'About essays', hasScore:true, questions:["
                + "{no:0, type:0, score:5, descs:[{type:0, no:1, text:'Explain'}], answers:[{answer:'Because.'}]}]}");
        MTOQuesionMarkingOption option = new MTOQuesionMarkingOption();
        option.setAllowAnswer(true);
        // Manual marking option for question 0, set up before publishing so that it goes to the
        // server with the exam.
        manager.localCreateQuestionManualMarking(examId, 0, option);
        PublishHomeworkActivity publish = form(examId);
        // The deadline is only 10 seconds away, which leaves bob time to submit; the sleep further
        // down then waits past it.
        long deadline = System.currentTimeMillis() + 10000;
        publish.getViewModel().setEnded(new Date(deadline));
        String homeworkId = publish(publish);
        String examServerId = manager.localGetExam(examId).serverId();
        // ann's copy goes, so that bob's copy and its marking option come from the server as on his own device.
        assertEquals(0, manager.localDeleteExam(examId));

        signIn("bob");
        // The download task works against the local database and the signed-in account, and
        // waitTillFinish returns 0 when the download succeeds.
        MTODownloadExamTask task = new MTODownloadExamTask(MTOLocalDB.getInstance().getInstanceHandle(), Globals.account().getInstanceHandle());
        task.downloadHomework(examServerId, homeworkId, groupId);
        assertEquals(0, task.waitTillFinish());
        // bob's copy gets a new local id, so his answer and marking option are looked up by
        // task.examId().
        assertNotEquals(examId, task.examId());
        assertTrue(manager.localGetQuestionManualMarking(task.examId(), 0).allowAnswer());
        manager.localSaveHomeworkExamAnswerUnUploaded(homeworkId, ShortAnswerHomework.answer(task.examId(), "Because it is."));
        assertEquals(0, manager.uploadMTGroupHomeworkAnswer(homeworkId));
        signIn("ann");
        // Sleeps until 1.5 s after the deadline, so the report treats the homework as ended; for
        // example, with 4 s left it sleeps 5.5 s. Math.max keeps the sleep at 0 when the deadline
        // has already passed.
        Thread.sleep(Math.max(0, deadline - System.currentTimeMillis() + 1500));

        CreatedHWReportActivity report = report();
        assertEquals(View.VISIBLE, report.findViewById(R.id.layout_mark_detail).getVisibility());
        // "0/1" means bob's one answer has not been marked yet.
        assertEquals("0/1", ((TextView) report.findViewById(R.id.tv_mark_detail)).getText().toString());
        report.findViewById(R.id.layout_mark_detail).performClick();
        Activity marks = next(report);
        ListView members = marks.findViewById(R.id.list_view_main);
        // Tapping the first member opens the marking screen, and the first grid cell opens that
        // member's answer sheet.
        members.performItemClick(members.getChildAt(0), 0, 0);
        idle();
        CreatedHWMarkAnswerActivity marking = (CreatedHWMarkAnswerActivity) next(marks);
        GridView grid = marking.findViewById(R.id.gridView);
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        Activity sheet = next(marking);
        ViewGroup markView = find(sheet.getWindow().getDecorView(), MTOASCGMHWMarkScoreView.class);
        // A score of 3 out of 5 is typed into the mark view and confirmed with its button.
        find(markView, EditText.class).setText("3");
        find(markView, Button.class).performClick();
        sheet.onBackPressed();
        idle();
        // Going back keeps the mark locally as not uploaded; button_save then sends it.
        assertTrue(manager.localHasUnuploadHomeworkAnswerMarks(homeworkId));
        marking.findViewById(R.id.button_save).performClick();
        idle();

        // The report is opened again so that its figures are read after the upload.
        report = report();
        assertEquals("1/1", ((TextView) report.findViewById(R.id.tv_mark_detail)).getText().toString());
        // With one answer scored 3, the average is shown as "3.00".
        assertEquals("3.00", ((TextView) report.findViewById(R.id.tv_average_score)).getText().toString());
        // Ending marking asks for confirmation. Once confirmed, the report finishes and the
        // homework's mark status becomes 2.
        report.findViewById(R.id.button_endmark).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(report.isFinishing());
        assertEquals(2, manager.getMTGroupHomeworkStatistics(homeworkId).markStatus());
        // The delta of 0 requires bob's score to be exactly 3.
        assertEquals(3, manager.getMTGroupHomeworkMemberScores(homeworkId, "", 0, 0, 30)[0].score(), 0);
    }
}
