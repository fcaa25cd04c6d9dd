/*
 * Covers the group homework path from end to end against the exam manager and its screens. Shared
 * helpers build a group with one member, publish a 5-point homework with a chosen redo mode, and
 * let the member download, answer and upload it. The tests then check the history and overview
 * lists, restoring screens from saved or recreated state, the creator's report, the member scores,
 * the rank, and the per-question statistics. They also check that the hand-in rules depend on the
 * redo mode, and that a creator's mark travels from the creator's upload back to the member's
 * local answer. The fields carry ids between the helpers and the assertions within one test.
 */
package com.quasavo.mtestm.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.MainActivity;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.activity.CreatedHWReportActivity;
import com.quasavo.mtestm.activity.GroupHomeworkMemberMarkActivity;
import com.quasavo.mtestm.activity.HomeworkDetailActivity;
import com.quasavo.mtestm.activity.HomeworkHistoryActivity;
import com.quasavo.mtestm.activity.MemberExamAnswerActivity;
import com.quasavo.mtestm.activity.MyJoinedGroupActivity;
import com.quasavo.mtestm.activity.PublishHomeworkActivity;
import com.quasavo.mtestm.common.MTOExamManager;
import com.quasavo.mtestm.common.MTOGroupHomework;
import com.quasavo.mtestm.common.MTOGroupMember;
import com.quasavo.mtestm.common.MTOHomeworkAnswerMark;
import com.quasavo.mtestm.common.MTODownloadExamTask;
import com.quasavo.mtestm.common.MTOInteger;
import com.quasavo.mtestm.common.MTOLocalDB;
import com.quasavo.mtestm.common.SocialHomework;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Publish, do and hand in, history, report, scores, marks, per question, rank. */
public class HomeworkTest extends SocialTestBase {
    /**
     * These fields are set by homeworkForBob and bobHandsIn and read by the test that called them,
     * so homeworkForBob must run first.
     */
    private String groupId;
    private String bob;
    private String examServerId;
    private String homeworkId;
    private String bobsAnswerId;

    /** ann's group with bob in it, and ann's homework of one 5-point question (pass 3) published to it. */
    private void homeworkForBob(MainActivity main, int redoMode) {
        signIn("ann");
        groupId = groupId(createGroup("Class 1A", "", 0));
        bob = signIn("bob");
        Globals.examManager().joinMTGroup(groupId, "");
        signIn("ann");
        groupsTab(main);
        String examId = localExam("Fractions");
        // The "5" and "3" are the maximum and pass scores. redoMode decides whether a second
        // hand-in is accepted, as handInRulesFollowRedoModeAndMembership shows for mode 0.
        homeworkId = publishHomework(examId, groupId, "5", "Homework 1", "3", redoMode);
        // The member-side calls look the homework's exam up by this server id, not by the
        // creator's local exam id.
        examServerId = Globals.examManager().localGetExam(examId).serverId();
    }

    /** bob hands in an answer choosing option on the homework's exam. */
    private int bobHandsIn(String option, float score) {
        signIn("bob");
        MTOExamManager manager = Globals.examManager();
        MTODownloadExamTask task = new MTODownloadExamTask(MTOLocalDB.getInstance().getInstanceHandle(), Globals.account().getInstanceHandle());
        assertEquals(0, task.downloadHomework(examServerId, homeworkId, groupId));
        assertEquals(0, task.waitTillFinish());
        String examId = task.examId();
        // The answer id is kept in a field, so that creatorMarksAMembersAnswer can later read the
        // member's local answer and its updated score.
        bobsAnswerId = SocialHomework.answer(examId, option, score);
        manager.localSaveHomeworkExamAnswerUnUploaded(homeworkId, bobsAnswerId);
        // The upload's return code goes back to the caller, which asserts it. 0 means the hand-in
        // was accepted.
        int ret = manager.uploadMTGroupHomeworkAnswer(homeworkId);
        // The helper ends signed in as the creator, so callers go on with creator actions unless
        // they sign in again.
        signIn("ann");
        return ret;
    }

    @Test
    public void publishedHomeworkReachesHistoryAndBothOverviews() {
        MainActivity main = launch();
        homeworkForBob(main, 0);
        HomeworkHistoryActivity history = open(HomeworkHistoryActivity.class,
                new Intent().putExtra("group_id", groupId).putExtra("group_name", "Class 1A"));
        assertEquals(1, rows(history.findViewById(R.id.list_view_homework)));
        groupsTab(main);
        assertEquals(1, rows(main.findViewById(R.id.list_view_createdhw)));

        signIn("bob");
        groupsTab(main);
        assertEquals(1, rows(main.findViewById(R.id.list_view_recenthw)));
        // The member finds the homework by the exam's server id. Before any hand-in, it is
        // expected to be started but not handed in.
        MTOGroupHomework mine = Globals.examManager().getMyMTGroupHomeworksByExamId(examServerId)[0];
        assertEquals("Homework 1", mine.title());
        assertFalse(mine.isHandedIn());
        assertTrue(mine.isStarted());
    }

    /** The history screen, restored from a state saved while a fetch ran (its loading flag set), still lists the homework. */
    @Test
    public void historyRestoredDuringAFetchStillLoads() {
        MainActivity main = launch();
        homeworkForBob(main, 0);
        Bundle state = new Bundle();
        // A start of -1 together with the loading flag set mimics state saved while a fetch was
        // still running. The screen must still load its list after it is restored.
        state.putInt("start", -1);
        state.putBoolean("loading", true);
        HomeworkHistoryActivity history = Robolectric.buildActivity(HomeworkHistoryActivity.class,
                new Intent().putExtra("group_id", groupId).putExtra("group_name", "Class 1A")).setup(state).get();
        idle();
        assertEquals(1, rows(history.findViewById(R.id.list_view_homework)));
    }

    /** Ann turns her phone on the publish screen; her group is listed once. */
    @Test
    public void turnedPublishScreenListsTheGroupOnce() {
        MainActivity main = launch();
        signIn("ann");
        groupId = groupId(createGroup("Class 1A", "", 0));
        groupsTab(main);
        ActivityController<PublishHomeworkActivity> publish = Robolectric.buildActivity(PublishHomeworkActivity.class, new Intent()
                .putExtra("ARG_EXAMID", localExam("Fractions")).putExtra("ARG_GROUP_ID", groupId).putExtra("ARG_MAX_SCORE", "5")).setup();
        idle();
        // Recreating the activity runs the group-list loading again, so the single group must not
        // be added a second time.
        publish.recreate();
        idle();
        assertEquals(1, rows(publish.get().findViewById(R.id.list_view_main)));
    }

    @Test
    public void handedInHomeworkShowsInReportScoresAndRank() {
        MainActivity main = launch();
        homeworkForBob(main, 0);
        assertEquals(0, bobHandsIn("1", 5));
        signIn("bob");
        MTOGroupHomework mine = Globals.examManager().getMyMTGroupHomeworksByExamId(examServerId)[0];
        HomeworkDetailActivity detail = open(HomeworkDetailActivity.class,
                new Intent().putExtra("ARG_HOMEWORK_HANDLE", mine.getInstanceHandle()));
        assertEquals("Homework 1", ((TextView) detail.findViewById(R.id.tv_title)).getText().toString());
        MyJoinedGroupActivity joined = open(MyJoinedGroupActivity.class, new Intent().putExtra("group_id", groupId)
                .putExtra("group_name", "Class 1A").putExtra("unread_share_count", 0));
        assertEquals(1, rows(joined.findViewById(R.id.list_view_homework)));
        mine = Globals.examManager().getMTGroupMemberHomework(groupId, homeworkId, bob);
        assertTrue(mine.isHandedIn());
        assertEquals(5, mine.score(), 0);

        signIn("ann");
        HomeworkHistoryActivity history = open(HomeworkHistoryActivity.class,
                new Intent().putExtra("group_id", groupId).putExtra("group_name", "Class 1A"));
        ListView list = history.findViewById(R.id.list_view_homework);
        list.performItemClick(list.getChildAt(0), 0, 0);
        idle();
        CreatedHWReportActivity report = (CreatedHWReportActivity) next(history);
        // With one hand-in of 5 points, the average shown with two decimals is "5.00".
        assertEquals("5.00", ((TextView) report.findViewById(R.id.tv_average_score)).getText().toString());
        report.findViewById(R.id.layout_answer_detail).performClick();
        assertEquals(1, rows(next(report).findViewById(R.id.list_view_main)));
        MemberExamAnswerActivity rank = open(MemberExamAnswerActivity.class,
                new Intent().putExtra("group_id", groupId).putExtra("group_name", "Class 1A"));
        assertEquals(1, rows(rank.findViewById(R.id.list_view_main)));

        MTOExamManager manager = Globals.examManager();
        MTOGroupMember row = manager.getMTGroupHomeworkMemberScores(homeworkId, "", 0, 0, 30)[0];
        assertEquals(bob, row.Id());
        assertEquals(5, row.score(), 0);
        // The only member answered correctly, so the first question's correct rate is 100.
        assertEquals(100f, manager.getMTGroupHomeworkStatisticsCorrectRates()[0], 0);
        MTOGroupMember ranked = manager.getMTGroupMemberScores(groupId, "", 1, 0, 12)[0];
        assertEquals(5, ranked.totalScore(), 0);
        assertEquals(1, ranked.handedInCount());
        // The first hand-in has hand-in number 0.
        assertEquals(0, manager.getMTGroupMemberHomeworks(groupId, bob, 0, 10)[0].handedNo());
        // After the group's member scores are deleted, the member's hand-in count reads 0 again.
        assertEquals(0, manager.deleteMTGroupMemberScores(groupId));
        assertEquals(0, manager.getMTGroupMemberScores(groupId, "", 1, 0, 12)[0].handedInCount());
    }

    @Test
    public void handInRulesFollowRedoModeAndMembership() {
        MainActivity main = launch();
        homeworkForBob(main, 0);
        // The first hand-in, with option "2" and 0 points, is accepted.
        assertEquals(0, bobHandsIn("2", 0));
        // Under redo mode 0, a second hand-in is refused with -400, and the manager's error then
        // carries code 406.
        assertEquals(-400, bobHandsIn("1", 5));
        assertEquals(406, Globals.examManager().getError().getErrorCode());

        MTOExamManager manager = Globals.examManager();
        // Uploading again after the refusal also returns -400, this time with error code 302.
        assertEquals(-400, manager.uploadMTGroupHomeworkAnswer(homeworkId));
        assertEquals(302, manager.getError().getErrorCode());
        // The redoing flag is local to this device. It is set only between the redo start and end
        // calls.
        assertFalse(manager.localIsMTGroupHomeworkRedoing(homeworkId));
        manager.localMTRedoGroupHomeworkStart(homeworkId);
        assertTrue(manager.localIsMTGroupHomeworkRedoing(homeworkId));
        manager.localMTRedoGroupHomeworkEnd(homeworkId);
        assertFalse(manager.localIsMTGroupHomeworkRedoing(homeworkId));
    }

    @Test
    public void creatorMarksAMembersAnswer() {
        MainActivity main = launch();
        homeworkForBob(main, 1);
        // The upload result is not checked here. The marking checks that follow depend on this
        // hand-in having reached the server.
        bobHandsIn("2", 0);
        MTOExamManager manager = Globals.examManager();
        MTOInteger downloaded = new MTOInteger();
        MTOGroupMember row = manager.getMTGroupHomeworkMemberMarks(homeworkId, "", 0, 0, 30)[0];
        // The hand-in value from the marks row is passed in. downloaded.value reads 0 before the
        // answer is downloaded and 1 afterwards.
        manager.isMTGroupMemberAnswerDownloaded(homeworkId, bob, row.handedIn(), downloaded);
        assertEquals(0, downloaded.value);
        assertEquals(0, manager.downloadMTGroupMemberAnswer(homeworkId, bob));
        manager.isMTGroupMemberAnswerDownloaded(homeworkId, bob, row.handedIn(), downloaded);
        assertEquals(1, downloaded.value);
        // The answer downloaded for the wrong option scores 0 before any mark is made.
        assertEquals(0, manager.localGetMTGroupMemberQuestionAnswer(homeworkId, bob, 0).getScore(), 0);

        MTOHomeworkAnswerMark mark = manager.localGetHomeworkAnswerMark(homeworkId, bob, 0);
        assertFalse(mark.marked());
        // The mark gives 3 of the question's 5 points and is flagged as marked. It is saved
        // locally first, which makes it count as not uploaded until uploadHomeworkAnswerMarks
        // runs.
        mark.setScore(0, 3);
        mark.setMarked(true);
        mark.setMarkerComment("Half right");
        manager.localSaveHomeworkAnswerMark(homeworkId, bob, 0, mark);
        assertTrue(manager.localHasUnuploadHomeworkAnswerMarks(homeworkId));
        assertEquals(0, manager.uploadHomeworkAnswerMarks(homeworkId));
        assertFalse(manager.localHasUnuploadHomeworkAnswerMarks(homeworkId));
        // Ending the marking is what the checks below rely on. After it, the member's score reads
        // 3 and the mark status reads 2.
        assertEquals(0, manager.markHomeworkAnswerEnd(homeworkId));

        assertEquals(3, manager.getMTGroupHomeworkMemberScores(homeworkId, "", 0, 0, 30)[0].score(), 0);
        assertEquals(3, manager.getMTGroupHomeworkQuestionMemberScores(homeworkId, 0, "", 2, 0, 0, 30)[0].score(), 0);
        // The question still counts one wrong answer even though it was awarded 3 points by hand.
        assertEquals(1, manager.getMTGroupHomeworkQuestionStatistics(homeworkId, 0)[0].wrongs());
        MTOInteger marked = new MTOInteger();
        manager.localGetMTHomeworkMarkedCount(homeworkId, marked);
        assertEquals(1, marked.value);
        MTOGroupHomework statistics = manager.getMTGroupHomeworkStatistics(homeworkId);
        assertEquals(2, statistics.markStatus());
        GroupHomeworkMemberMarkActivity marks = open(GroupHomeworkMemberMarkActivity.class,
                new Intent().putExtra("ARG_HOMEWORK_HANDLE", statistics.getInstanceHandle()));
        assertEquals(1, rows(marks.findViewById(R.id.list_view_main)));

        signIn("bob");
        // Signed in as the member, the download task fetches the creator's mark for the saved
        // answer. The member's local copy of that answer then scores 3.
        MTODownloadExamTask task = new MTODownloadExamTask(MTOLocalDB.getInstance().getInstanceHandle(), Globals.account().getInstanceHandle());
        assertEquals(0, task.updateExamAnswerMark(examServerId, homeworkId, groupId, bobsAnswerId));
        assertEquals(0, task.waitTillFinish());
        assertEquals(3, manager.localGetExamAnswer(bobsAnswerId).score(), 0);
    }
}
