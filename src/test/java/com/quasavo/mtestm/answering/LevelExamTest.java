/*
 * Opens a two-level exam from its detail screen, answers the first level through the on-screen
 * controls, grades it, and then checks the level results the exam manager stored. LEVELS is shared
 * with the other level tests, which rely on its correct answers: option 2 for the choice question
 * and T for the true/false one.
 */
package com.quasavo.mtestm.answering;

import android.app.Activity;
import android.content.Intent;

import com.quasavo.mtestm.AppTestBase;
import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.activity.answersheetv2.MTOLEAnswerQuestionActivity;
import com.quasavo.mtestm.activity.answersheetv2.MTOLEAnswerReportActivity;
import com.quasavo.mtestm.activity.levelexam.LELocalExamDetailActivity;
import com.quasavo.mtestm.common.AnsweringExams;
import com.quasavo.mtestm.common.MTOAnswerSheetManager;
import com.quasavo.mtestm.common.MTOExamLevelAnswer;
import com.quasavo.mtestm.common.MTOInteger;
import com.quasavo.mtestm.common.MTOPrefs;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The next level of a level exam is taken from its detail screen, handed in, passed and reported. */
public class LevelExamTest extends AppTestBase {
    /**
     * Two questions worth 50 each, with two levels over the same two questions. Level 0 allows no
     * wrong answers.
     */
    static final String LEVELS = "{title:'Levels', version:'1.0', isLevelExam:true, hasScore:true, questions:["
            + "{no:0, type:1, score:50, optionsCount:3, descs:[{type:0, no:0, text:'Pick B'}],"
            + " optionDescs:[{type:0, no:1, text:'a'},{type:0, no:2, text:'b'},{type:0, no:3, text:'c'}], answers:[{answer:'2'}]},"
            + "{no:1, type:4, score:50, descs:[{type:0, no:0, text:'Sky is blue'}], answers:[{answer:'T'}]}],"
            + " levels:[{no:0, title:'First', answerMode:0, selectRule:0, ruleMaxWrongs:0, startQuestionNo:0, questionsCount:2},"
            + "{no:1, title:'Second', answerMode:0, selectRule:1, ruleSelected:1, ruleMaxWrongs:0, startQuestionNo:0, questionsCount:2}]}";

    @Test
    public void takeTheNextLevelAndPassIt() {
        launch();
        MTOPrefs.setPracticeChoiceRandomization(false);
        String examId = AnsweringExams.create(LEVELS);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LELocalExamDetailActivity.class);
        intent.putExtra("ARG_EXAM_ID", examId);
        LELocalExamDetailActivity detail = open(LELocalExamDetailActivity.class, intent);
        detail.findViewById(R.id.button_start).performClick();
        // The start button opens the level answer screen. Its sheet has not started yet, and item
        // 0 is the level's own page rather than a question.
        MTOLEAnswerQuestionActivity screen = (MTOLEAnswerQuestionActivity) next(detail);
        MTOAnswerSheetManager aem = PracticeTest.sheet(screen);
        assertFalse(aem.isAnswerStarted());
        assertEquals(MTOAnswerSheetManager.MTBaseASItemType_Level, aem.getItemAtIndex(0).type());
        assertEquals(2, aem.totalQuestions());

        // Tapping start begins answering and moves to page 1, the first question, because page 0
        // is the level page.
        TakeTestTest.tap(screen, screen.getString(R.string.start), false);
        assertTrue(aem.isAnswerStarted());
        assertEquals(1, aem.getCurPageNo());
        // getChoiceOptionNoes gives the shown order as comma-separated option numbers. For
        // example, with the order "3,2,1", option "2" sits at index 1, so shown is 2 and the
        // letter tapped below is 'B'.
        String[] order = aem.getQuestion(aem.getCurItemIndexPath()).getChoiceOptionNoes().split(",");
        int shown = java.util.Arrays.asList(order).indexOf("2") + 1;
        // The assertion only requires option 2 to appear somewhere in the shown order.
        assertTrue("a level shows its options shuffled", shown > 0);
        TakeTestTest.tap(screen, String.valueOf((char) ('A' + shown - 1)), false);
        TakeTestTest.tap(screen, screen.getString(R.string._true), true);
        assertEquals(0, aem.getUnanswers());
        // Grading is asynchronous enough that idle must run before the report activity can be
        // fetched.
        screen.findViewById(R.id.button_grade_me).performClick();
        idle();
        Activity report = next(screen);
        assertTrue(report instanceof MTOLEAnswerReportActivity);

        // One level answer is recorded, for level 0, and it succeeded with both questions correct.
        // The highest answered level is therefore 0, with one best answer.
        MTOExamLevelAnswer[] levels = Globals.examManager().localGetExamLevelAnswers(examId);
        assertEquals(1, levels.length);
        assertTrue(levels[0].success());
        assertEquals(0, levels[0].levelNo());
        assertEquals(2, levels[0].corrects());
        MTOInteger highest = new MTOInteger();
        Globals.examManager().localGetHighestAnsweredExamLevel(examId, highest);
        assertEquals(0, highest.value);
        assertEquals(1, Globals.examManager().localGetExamLevelBestAnswers(examId).length);
    }
}
