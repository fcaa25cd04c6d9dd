/*
 * Sets up a published exam, hands in tests as different signed-in users through the answer sheet
 * API, and then checks the ranking screen's view model and the exam manager's rank queries. signIn
 * swaps the current account, and handIn takes one sheet from setup to hand-in, so each hand-in is
 * recorded under whoever signed in last. The ranking assertions depend on that order: the last
 * signed-in user supplies the own row that heads the list.
 */
package com.quasavo.mtestm.answering;

import android.content.Intent;

import com.quasavo.mtestm.AppTestBase;
import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.activity.ExamRankActivity;
import com.quasavo.mtestm.common.AnsweringExams;
import com.quasavo.mtestm.common.MTOAccount;
import com.quasavo.mtestm.common.MTOAnswerSheetManager;
import com.quasavo.mtestm.common.MTOBoolean;
import com.quasavo.mtestm.common.MTOInteger;
import com.quasavo.mtestm.common.MTOPrefs;
import com.quasavo.mtestm.common.MTOQuestion;
import com.quasavo.mtestm.viewmodel.ExamRankViewModel;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

/** Handed-in tests of a published exam rank their users; the ranking screen lists them best first. */
public class ExamRankTest extends AppTestBase {
    /**
     * Logs out, then registers and logs in a fresh account under the given name; a login status
     * other than 0 fails the test here.
     */
    static void signIn(String name) {
        MTOAccount account = Globals.account();
        account.logout();
        account.setName(name);
        account.setUserName(name + "@example.com");
        account.userRegister("Secret-123");
        MTOInteger status = new MTOInteger();
        account.login("Secret-123", status);
        assertEquals(0, status.value);
    }

    /** A test handed in with the first question answered by option `choice` and the second as `trueFalse`. */
    static void handIn(String examId, int choice, String trueFalse) {
        MTOAnswerSheetManager aem = TakeTestTest.testSheet(examId);
        // Runs setup in the order load structure, build pages, start answering, and expects their
        // combined return value to be 0.
        assertEquals(0, aem.loadStruct() + aem.initPages() + aem.startAnswer());
        MTOQuestion first = aem.getQuestion(aem.getCurItemIndexPath());
        first.markChoiceAnswers(new int[]{choice}, aem.getItemAtIndex(0).answer());
        // Moves to the second page so the current item index path points at the second question.
        aem.gotoNextPage();
        aem.getQuestion(aem.getCurItemIndexPath()).markTrueFalseAnswers(new String[]{trueFalse}, aem.getItemAtIndex(1).answer());
        // Saves the answer on the current page, then expects handIn to return 0.
        aem.saveQuestionAnswer(aem.getCurItemIndexPath(), new MTOBoolean());
        assertEquals(0, aem.handIn());
    }

    @Test
    public void rankingListsBestResultsFirst() {
        launch();
        MTOPrefs.setPracticeChoiceRandomization(false);
        // Adding a serverId to the quiz JSON gives the exam the server id "S-quiz", which the
        // ranking queries below look up.
        String examId = AnsweringExams.create(TakeTestTest.QUIZ.replace("{title:'Quiz'", "{serverId:'S-quiz', title:'Quiz'"));
        signIn("ann");
        handIn(examId, 2, "F");
        handIn(examId, 1, "F");
        MTOInteger wrongLogs = new MTOInteger();
        // Only ann's two hand-ins exist at this point, and exactly one question log is expected to
        // be waiting.
        Globals.examManager().localIsNeedUploadQuestionLogs(true, wrongLogs, new MTOInteger());
        assertEquals("wrong answers of a published exam wait for upload", 1, wrongLogs.value);
        signIn("bob");
        handIn(examId, 2, "T");

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExamRankActivity.class);
        intent.putExtra(ExamRankViewModel.ARG_SERVER_ID, "S-quiz");
        ExamRankActivity screen = open(ExamRankActivity.class, intent);
        ExamRankViewModel ranking = screen.getViewModel();
        // bob signed in last, so row 0 is his own row and rows 1 and 2 are the ranking; ann's two
        // hand-ins make one ranked row.
        assertEquals("my own row on top, then the ranking", 3, ranking.getListSize());
        assertEquals("bob", ranking.getName(0));
        assertEquals("bob", ranking.getName(1));
        assertEquals("ann keeps her better result", "ann", ranking.getName(2));
        // Entry 1 of the first page of ten is ann, who is ranked second with a score of 40.
        assertEquals(2, Globals.examManager().getExamRank("S-quiz", 0, 0, 10)[1].rank());
        assertEquals(40f, Globals.examManager().getExamRank("S-quiz", 0, 0, 10)[1].score(), 0.01);
        assertEquals(1, Globals.examManager().getExamRankMyRank().rank());
    }

    @Test
    public void nextPageFollowsTheFirstWithMyOwnRowOnTop() {
        launch();
        String examId = AnsweringExams.create(TakeTestTest.QUIZ.replace("{title:'Quiz'", "{serverId:'S-quiz', title:'Quiz'"));
        for (int i = 0; i < 25; i++) {
            signIn("user" + i);
            handIn(examId, 2, "T");
        }

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExamRankActivity.class);
        intent.putExtra(ExamRankViewModel.ARG_SERVER_ID, "S-quiz");
        ExamRankViewModel ranking = open(ExamRankActivity.class, intent).getViewModel();
        // Loads further pages until the view model reports no more data, at most three times, and
        // idles after each load so the results arrive.
        for (int page = 0; page < 3 && !ranking.noMoreData(); page++) {
            ranking.loadMore();
            idle();
        }
        assertEquals("my own row on top, then all 25 ranked users", 26, ranking.getListSize());
    }
}
