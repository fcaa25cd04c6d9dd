/*
 * Robolectric tests for exams derived from exams already stored: practice exams from chosen or
 * wrong questions, a practice exam drawing from two exams, custom tests with random counts and
 * scores, homework exams with changed scores, and level-exam rules. Each test creates exams from
 * JSON through AnsweringExams.create and calls the exam manager directly, using the MTOString,
 * MTOInteger and MTODouble holders as out-parameters. The tests treat a return value of 0 as
 * success.
 */
package com.quasavo.mtestm.library;

import android.content.Intent;
import android.widget.CheckBox;

import com.quasavo.mtestm.AppTestBase;
import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.activity.ChooseQuestionActivity;
import com.quasavo.mtestm.activity.customtest.ChooseQuestionScoreActivity;
import com.quasavo.mtestm.common.AnsweringExams;
import com.quasavo.mtestm.common.MTOCustomTest;
import com.quasavo.mtestm.common.MTODouble;
import com.quasavo.mtestm.common.MTOExam;
import com.quasavo.mtestm.common.MTOExamGeneralQuestionContainer;
import com.quasavo.mtestm.common.MTOExamManager;
import com.quasavo.mtestm.common.MTOExamQuestionNo;
import com.quasavo.mtestm.common.MTOInteger;
import com.quasavo.mtestm.common.MTOQuestionScore;
import com.quasavo.mtestm.common.MTOString;
import com.quasavo.mtestm.viewmodel.ChooseQuestionViewModel;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Exams made of chosen questions, several exams, custom tests and changed scores. */
public class DerivedExamTest extends AppTestBase {
    /**
     * Pool has four questions: q0 to q2 (scores 2, 2 and 1) in section Choice, and q3 in section
     * Blanks. q3 scores 4, split across two answers worth 1 and 3, so the total is 9 and the
     * section totals are 5 and 4.
     */
    static final String EXAM = "{title:'Pool', version:'2.0', duration:600, hasScore:true, sections:["
            + "{no:0, title:'Choice', startQuestionNo:0, questionsCount:3}, {no:1, title:'Blanks', startQuestionNo:3, questionsCount:1}], questions:["
            + "{no:0, sectionNo:0, type:1, score:2, optionsCount:2, descs:[{type:0, no:0, text:'q0'}], answers:[{answer:'1', score:2}]},"
            + "{no:1, sectionNo:0, type:1, score:2, optionsCount:2, descs:[{type:0, no:0, text:'q1'}], answers:[{answer:'2', score:2}]},"
            + "{no:2, sectionNo:0, type:4, score:1, descs:[{type:0, no:0, text:'q2'}], answers:[{answer:'T', score:1}]},"
            + "{no:3, sectionNo:1, type:3, score:4, descs:[{type:0, no:0, text:'q3'}], answers:[{answer:'a', score:1},{answer:'b', score:3}]}]}";

    /** On the choose-question screen, wrongs only with two in sequence; the practice exam has those questions. */
    @Test
    public void customPracticeFromOneExam() {
        launch();
        String id = AnsweringExams.create(EXAM);
        Globals.examManager().localAddToWrongs(id, 1);
        Globals.examManager().localAddToWrongs(id, 3);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChooseQuestionActivity.class);
        intent.putExtra("ARG_EXAMID", id);
        ChooseQuestionViewModel vm = open(ChooseQuestionActivity.class, intent).getViewModel();
        // All four questions count before filtering; with wrongs only, the two marked wrong
        // remain.
        assertEquals(4, vm.totalCount());
        vm.setWrongsOnly(true);
        assertEquals(2, vm.totalChosenCount());

        MTOExamGeneralQuestionContainer container = Globals.examManager().localGetExamGeneralQuestionContainer(id, 0);
        container.setFilterWronged(true);
        container.doFilterr();
        // The container keeps its own filter, separate from the view model's, and yields the wrong
        // questions 1 and 3 in order.
        assertArrayEquals(new int[]{1, 3}, container.genSeqChosenQuestionNoes(false, false));
        MTOString newId = new MTOString();
        assertEquals(0, Globals.examManager().localGenRandomExamWithNoes(id, new int[]{1, 3}, newId));
        // In the new exam, q3 becomes question 1 and section Blanks starts at 1, right after the
        // one question kept from Choice.
        assertEquals("q3", Globals.examManager().localGetExamQuestion(newId.value, 1).descs()[0].textDesc());
        assertEquals(1, Globals.examManager().localGetExamQuestionSection(newId.value, 1).startQuestionNo());
        // The listed folder still holds one item after the practice exam is generated.
        assertEquals(1, Globals.examManager().localGetItemsInFolder("", 0).length);
    }

    /** A custom test's score screen opened without a setting shows the mastered filter that it applies. */
    @Test
    public void scoreScreenShowsTheDefaultMasteredFilter() {
        launch();
        String id = AnsweringExams.create(EXAM);
        Globals.examManager().localSetQuestionMastered(id, 0, true);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChooseQuestionScoreActivity.class);
        intent.putExtra("ARG_EXAMID", id);
        ChooseQuestionScoreActivity score = open(ChooseQuestionScoreActivity.class, intent);
        // With question 0 mastered and the unmastered-only box checked by default, 3 of the 4
        // questions are chosen.
        assertEquals(3, score.getViewModel().totalChosenCount());
        assertTrue(((CheckBox) score.findViewById(R.id.checkbox_unmastered_only)).isChecked());
    }

    /** Questions of two exams in one practice exam; a custom test with a pass score and chosen counts. */
    @Test
    public void multiExamAndCustomTest() {
        launch();
        String a = AnsweringExams.create(EXAM);
        String b = AnsweringExams.create(EXAM.replace("'Pool'", "'Other'"));
        ArrayList<MTOExamQuestionNo> noes = new ArrayList<>();
        // q3 of the first exam and q0 of the second make up the two questions of the merged exam;
        // the origin of its question 1 is the second exam.
        noes.add(MTOExamQuestionNo.newExamQuestionNo(a, 3));
        noes.add(MTOExamQuestionNo.newExamQuestionNo(b, 0));
        MTOString merged = new MTOString();
        assertEquals(0, Globals.examManager().localGenMERandomExam(noes, merged));
        assertEquals(2, Globals.examManager().localGetExam(merged.value).questionsCount());
        MTOString origin = new MTOString();
        MTOInteger originNo = new MTOInteger();
        assertEquals(1, Globals.examManager().localGetCustomTestOriginQuestionNo(merged.value, 1, origin, originNo));
        assertEquals(b, origin.value);

        MTOExamGeneralQuestionContainer container = Globals.examManager().localGetExamGeneralQuestionContainer(a, 0);
        // The chosen total is 1 × 10 from the first group plus 8 from the Blanks section, since
        // the second group draws 0: 10 + 8 = 18.
        container.getSectionGeneralQuestion(0, 0).setRandomCount(1);
        container.getSectionGeneralQuestion(0, 0).setEachScore(10);
        container.getSectionGeneralQuestion(0, 1).setRandomCount(0);
        container.getSectionGeneralQuestion(1, 0).setAllEachScore(8, 0);
        assertEquals(18f, container.randomChosenQuestionsTotalScore(), 0);
        MTOString testId = new MTOString();
        // A pass score of 60 is stored, and two questions are chosen from the one origin exam.
        assertEquals(0, Globals.examManager().localGenCustomTest(new MTOExamGeneralQuestionContainer[]{container},
                "Test", "desc", 900, 60f, false, 0, testId));
        MTOCustomTest test = Globals.examManager().localGetCustomTest(testId.value);
        assertEquals(60, test.passScore());
        assertEquals(2, test.origins()[0].chosenCount());
        MTOExam exam = Globals.examManager().localGetExam(testId.value);
        assertTrue(exam.isCustomTest());
        assertEquals(18, exam.maximumScore());
        // q3's answers, 1 and 3 out of 4, are scaled to its new score of 8: 3/4 × 8 = 6 for the
        // second answer.
        assertEquals(6f, Globals.examManager().localGetExamQuestion(testId.value, 1).getScores()[1], 0.001);
        assertEquals(1, Globals.examManager().localGetCustomTests(MTOExamManager.MTExamOrderBy_ModifiedDesc, 0, 20).length);
    }

    /** Scores changed per question, one question left out; the homework exam keeps the new scores. */
    @Test
    public void homeworkExamWithScores() {
        launch();
        String id = AnsweringExams.create(EXAM);
        MTODouble total = new MTODouble();
        assertEquals(0, Globals.examManager().localGetQuestionScores(id, total));
        assertEquals(9, total.value, 0);
        // The section totals are 2 + 2 + 1 = 5 for Choice and 4 for Blanks.
        assertArrayEquals(new float[]{5, 4}, Globals.examManager().localGetQuestionSectionScores(), 0);
        MTOQuestionScore[] scores = Globals.examManager().localGetQuestionSocres();
        // q0 becomes 5, q2 is left out, and q3's second answer goes from 3 to 1, making q3 worth
        // 2. The total is 5 + 2 + 2 = 9 across 3 questions.
        scores[0].setSocre(0, 5);
        scores[2].setSelected(false);
        scores[3].setSocre(1, 1);
        MTOString newId = new MTOString();
        assertEquals(0, Globals.examManager().localGenExamByScores(id, scores, newId));
        MTOExam exam = Globals.examManager().localGetExam(newId.value);
        assertEquals(3, exam.questionsCount());
        assertEquals(9, exam.maximumScore());
        // With q2 removed, q3 is question 2 of the homework exam and keeps its new score of 2.
        assertEquals(2f, Globals.examManager().localGetExamQuestion(newId.value, 2).getScore(), 0);
    }

    /** Level exams: the overview rows, a per-section rule, the questions a level draws, a level renamed in place. */
    @Test
    public void levelRules() {
        launch();
        // L1 holds questions 0 to 3 in sections S1 (0 and 1) and S2 (2 and 3). L2 holds only
        // question 4.
        String id = AnsweringExams.create("{title:'Levels', version:'1.0', duration:600, isLevelExam:true, levels:["
                + "{no:0, title:'L1', startQuestionNo:0, questionsCount:4, selectRule:2, sections:["
                + "{no:0, title:'S1', startQuestionNo:0, questionsCount:2}, {no:1, title:'S2', startQuestionNo:2, questionsCount:2}]},"
                + "{no:1, title:'L2', startQuestionNo:4, questionsCount:1, selectRule:0}], questions:["
                + "{no:0, type:0}, {no:1, type:0}, {no:2, type:0}, {no:3, type:0}, {no:4, type:0}]}");
        com.quasavo.mtestm.common.MTOExamFullLevel full = Globals.examManager().localGetExamFullLevel(id);
        assertEquals(2, full.getLevelsCount());
        // The count is 4 for the two levels plus L1's two sections.
        assertEquals(4, full.getLevelsAndSectionsCount());
        com.quasavo.mtestm.common.MTOExamLevel level = Globals.examManager().localGetExamLevel(id, 0);
        assertTrue(level.setRuleSectionSelectedQuestions(0, 1));
        // S2 has only two questions, so asking for 3 is refused; 1 from S1 plus 2 from S2 makes
        // the 3 selected.
        assertTrue(!level.setRuleSectionSelectedQuestions(1, 3));
        level.setRuleSectionSelectedQuestions(1, 2);
        assertEquals(3, level.selectedQuestionsCount());
        int[] noes = level.genLevelQuestionNoes();
        assertEquals(3, noes.length);
        // The one question from S1 is either 0 or 1, while S2's two come in order as 2 and 3.
        assertTrue(noes[0] < 2 && noes[1] == 2 && noes[2] == 3);
        assertArrayEquals(new int[]{4}, Globals.examManager().localGetExamLevel(id, 1).genLevelQuestionNoes());

        com.quasavo.mtestm.common.MTOEditExamOneLevel edit = Globals.examManager().localGetEditExamOneLevel(id, 1);
        edit.setLevelTitle("Final");
        // Renaming marks the edit as modified, and updateEditExamOneLevel writes the new title
        // back to level 1 in place.
        assertTrue(edit.isModified());
        assertEquals(0, Globals.examManager().updateEditExamOneLevel(edit, new MTOInteger()));
        assertEquals("Final", Globals.examManager().localGetExamLevel(id, 1).levelTitle());
    }
}
