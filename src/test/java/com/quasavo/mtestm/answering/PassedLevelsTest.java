/*
 * Covers level exams beyond the first attempt: previewing levels from the level list, listing
 * passed levels, and ranking players of a published level exam. The pass helper answers a level
 * straight through the sheet API and saves the result the way the detail screen's start button
 * does. LevelRankDetailTest reuses it. pass relies on the LEVELS answers: option 2 and T are
 * right, option 1 and F are wrong.
 */
package com.quasavo.mtestm.answering;

import android.content.Intent;
import android.widget.ListView;

import com.quasavo.mtestm.AppTestBase;
import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.activity.levelexam.LEExamRankActivity;
import com.quasavo.mtestm.activity.levelexam.LEPassedLevelsActivity;
import com.quasavo.mtestm.activity.levelexam.LEViewLevelsActivity;
import com.quasavo.mtestm.activity.answersheetv2.MTOLEAnswerQuestionActivity;
import com.quasavo.mtestm.common.AnsweringExams;
import com.quasavo.mtestm.common.MTOAnswerSheetManager;
import com.quasavo.mtestm.common.MTOExamAnswer;
import com.quasavo.mtestm.common.MTOExamLevel;
import com.quasavo.mtestm.common.MTOExamLevelAnswer;
import com.quasavo.mtestm.common.MTOExamRankUser;
import com.quasavo.mtestm.common.MTOInteger;
import com.quasavo.mtestm.common.MTOLevelExamASInterface;
import com.quasavo.mtestm.common.MTOLong;
import com.quasavo.mtestm.common.MTOPrefs;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Levels previewed, passed levels listed, and a published level exam ranks its players by the levels they passed. */
public class PassedLevelsTest extends AppTestBase {
    /** Level levelNo taken as the detail screen's start button does, answered right or wrong, handed in and saved. */
    static MTOExamLevelAnswer pass(String examId, int levelNo, boolean right) {
        // Builds a test answer that must be saved and wraps it in a level interface, so the sheet
        // holds only this level's items.
        MTOExamLevel level = Globals.examManager().localGetExamLevel(examId, levelNo);
        MTOExamAnswer answer = new MTOExamAnswer();
        answer.setExamId(examId);
        answer.setIsTest(true);
        answer.setNeedSave(true);
        MTOAnswerSheetManager aem = new MTOAnswerSheetManager(new MTOLevelExamASInterface(Globals.examManager(), answer, level));
        assertEquals(0, aem.loadStruct() + aem.initPages() + aem.startAnswer());
        // The loop starts at 1 because item 0 is the level page. Each step moves to the next page
        // first, so page i holds item i.
        for (int i = 1; i < aem.getItemsCount(); i++) {
            aem.gotoNextPage();
            boolean choice = aem.getQuestion(aem.getCurItemIndexPath()).isChoiceQuestion();
            // Choice questions get option 2 when right and option 1 when wrong; every other
            // question is treated as true/false.
            if (choice)
                aem.getQuestion(aem.getCurItemIndexPath()).markChoiceAnswers(new int[]{right ? 2 : 1}, aem.getItemAtIndex(i).answer());
            else
                aem.getQuestion(aem.getCurItemIndexPath()).markTrueFalseAnswers(new String[]{right ? "T" : "F"}, aem.getItemAtIndex(i).answer());
        }
        assertEquals(0, aem.handIn());
        MTOExamLevelAnswer result = MTOExamLevelAnswer.newExamLevelAnswer();
        // saveExamLevelAnswer fills result with the level outcome, including success and total
        // rank, and must return 0.
        assertEquals(0, Globals.examManager().saveExamLevelAnswer(aem.answer(), level, result, new MTOInteger()));
        return result;
    }

    /** A section row of a later level opens the preview; sections are numbered across the exam, as the sheet import numbers them. */
    @Test
    public void previewFromASectionOfTheSecondLevel() {
        launch();
        // Section numbers run across the whole exam, so the second level's only section is
        // numbered 1, not 0.
        String examId = AnsweringExams.create("{title:'Parts', version:'1.0', isLevelExam:true, hasScore:true, questions:["
                + "{no:0, type:4, score:1, sectionNo:0, descs:[{type:0, no:0, text:'One'}], answers:[{answer:'T'}]},"
                + "{no:1, type:4, score:1, sectionNo:1, descs:[{type:0, no:0, text:'Two'}], answers:[{answer:'T'}]}],"
                + " levels:[{no:0, title:'First', startQuestionNo:0, questionsCount:1, sections:[{no:0, title:'A', startQuestionNo:0, questionsCount:1}]},"
                + "{no:1, title:'Second', startQuestionNo:1, questionsCount:1, sections:[{no:1, title:'B', startQuestionNo:1, questionsCount:1}]}]}");
        LEViewLevelsActivity levels = open(LEViewLevelsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), LEViewLevelsActivity.class).putExtra("ARG_EXAM_ID", examId));
        ListView levelList = levels.findViewById(com.quasavo.mtestm.R.id.list_view_main);
        // Clicking list position 3 is expected to open the answer screen for a preview.
        shadowOf(levelList).performItemClick(3);
        assertTrue(next(levels) instanceof MTOLEAnswerQuestionActivity);
    }

    @Test
    public void passedLevelsAndLevelRanking() {
        launch();
        MTOPrefs.setPracticeChoiceRandomization(false);
        String examId = AnsweringExams.create(LevelExamTest.LEVELS.replace("{title:'Levels'", "{serverId:'S-levels', title:'Levels'"));
        ExamRankTest.signIn("ann");
        assertTrue(pass(examId, 0, true).success());
        // Level 1 is answered wrongly; the test expects that level to fail, since it permits no
        // wrong answers.
        MTOExamLevelAnswer failed = pass(examId, 1, false);
        assertTrue("a wrong answer fails a level that allows none", !failed.success());
        ExamRankTest.signIn("bob");
        // bob passes level 0, and the returned level answer must carry a total rank above 0.
        MTOExamLevelAnswer bob = pass(examId, 0, true);
        assertTrue(bob.totalRank() > 0);

        Intent passed = new Intent(RuntimeEnvironment.getApplication(), LEPassedLevelsActivity.class);
        passed.putExtra("ARG_EXAM_ID", examId);
        LEPassedLevelsActivity passedScreen = open(LEPassedLevelsActivity.class, passed);
        // The passed-levels list is read while bob is signed in and holds his one passed level.
        assertEquals(1, ((ListView) passedScreen.findViewById(com.quasavo.mtestm.R.id.list_view_main)).getAdapter().getCount());

        Intent rank = new Intent(RuntimeEnvironment.getApplication(), LEExamRankActivity.class);
        rank.putExtra("ARG_SERVER_ID", "S-levels");
        LEExamRankActivity rankScreen = open(LEExamRankActivity.class, rank);
        assertTrue(((ListView) rankScreen.findViewById(com.quasavo.mtestm.R.id.list_view_main)).getAdapter().getCount() >= 2);
        Intent view = new Intent(RuntimeEnvironment.getApplication(), LEViewLevelsActivity.class);
        view.putExtra("ARG_EXAM_ID", examId);
        LEViewLevelsActivity levels = open(LEViewLevelsActivity.class, view);
        ListView levelList = levels.findViewById(com.quasavo.mtestm.R.id.list_view_main);
        // Clicking the last row of the level list opens a preview. It is a view-only sheet that
        // has already started and shows both questions of that level.
        shadowOf(levelList).performItemClick(levelList.getAdapter().getCount() - 1);
        MTOLEAnswerQuestionActivity preview = (MTOLEAnswerQuestionActivity) next(levels);
        MTOAnswerSheetManager previewed = PracticeTest.sheet(preview);
        assertTrue(previewed.answer().isView() && previewed.isAnswerStarted());
        assertEquals("a preview shows all the level's questions", 2, previewed.totalQuestions());

        MTOLong mine = new MTOLong();
        // Both players appear in the ranking. The first has reached at most level 0, because ann
        // failed level 1.
        MTOExamRankUser[] users = Globals.examManager().getLevelExamRank("S-levels", 0, 10, mine);
        assertEquals(2, users.length);
        assertEquals(0, users[0].maxLevelNo());
    }
}
