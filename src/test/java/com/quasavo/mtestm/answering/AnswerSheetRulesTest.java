/*
 * Exercises the answer sheet manager directly, without screens, on the shared three-question quiz.
 * Helpers build a practice answer record, wrap it in a sheet over the exam manager, and mark and
 * save one choice on a question. The test walks through percent scoring, a fixed full score, a
 * wrong-answer limit, a timed test that is left and resumed, and the unanswered filter.
 */
package com.quasavo.mtestm.answering;

import com.quasavo.mtestm.AppTestBase;
import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.common.AnsweringExams;
import com.quasavo.mtestm.common.MTOAnswerSheetManager;
import com.quasavo.mtestm.common.MTOBoolean;
import com.quasavo.mtestm.common.MTOExamAnswer;
import com.quasavo.mtestm.common.MTOInteger;
import com.quasavo.mtestm.common.MTOPrefs;
import com.quasavo.mtestm.common.MTOSingleExamASInterface;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The sheet's rules behind answering: scores, limits, resuming, filters. */
public class AnswerSheetRulesTest extends AppTestBase {
    /**
     * A null questionNos array opens the whole exam; an array restricts the sheet to those
     * question numbers.
     */
    static MTOAnswerSheetManager sheet(MTOExamAnswer answer, int[] questionNos) {
        MTOAnswerSheetManager aem = new MTOAnswerSheetManager(new MTOSingleExamASInterface(Globals.examManager(), answer, questionNos));
        // Structure, pages and answering must start in this order. The three codes are summed and
        // must come to 0, as when each step succeeds.
        assertEquals(0, aem.loadStruct() + aem.initPages() + aem.startAnswer());
        return aem;
    }

    /**
     * A full score of 0 makes the sheet score as a percent of correct answers.
     */
    static MTOExamAnswer practice(String examId, double fullScore) {
        MTOExamAnswer answer = new MTOExamAnswer();
        answer.setExamId(examId);
        answer.setNeedSave(true);
        answer.setFullScore(fullScore);
        return answer;
    }

    static void choose(MTOAnswerSheetManager aem, int itemIndex, int option) {
        // The page is moved first because the answer is marked and saved at the current item path.
        aem.gotoPageAtItemIndex(itemIndex);
        aem.getQuestion(aem.getCurItemIndexPath()).markChoiceAnswers(new int[]{option}, aem.getItemAtIndex(itemIndex).answer());
        // The MTOBoolean filled in by the save is not read.
        aem.saveQuestionAnswer(aem.getCurItemIndexPath(), new MTOBoolean());
    }

    @Test
    public void scoresLimitsResumeAndFilters() {
        launch();
        // Shuffling is turned off so option numbers keep their exam order across all the sheets
        // below.
        MTOPrefs.setPracticeChoiceRandomization(false);
        String examId = AnsweringExams.create(TakeTestTest.QUIZ);

        // Only questions 0 and 1 are included. Option 2 is right for the first, so one of two
        // correct gives 50 percent.
        MTOAnswerSheetManager percent = sheet(practice(examId, 0), new int[]{0, 1});
        choose(percent, 0, 2);
        assertTrue("no full score: percent of corrects", percent.isPercentScore());
        assertEquals(50.0, percent.getScore(), 0.01);
        assertFalse("nothing wrong to review", percent.filterWrongs());

        MTOAnswerSheetManager scored = sheet(practice(examId, 100), null);
        choose(scored, 0, 2);
        // With full score 100 over the whole quiz, the first question alone is worth 40.
        assertEquals(40.0, scored.getScore(), 0.01);
        assertEquals(100.0, scored.fullScore(), 0.01);

        MTOAnswerSheetManager strict = sheet(practice(examId, 100), null);
        // Practice mode 1 with a limit of one wrong. Option 3 on question 0 is wrong, so the check
        // forces a hand-in and reports 1 wrong.
        strict.option().setPracticeMode(1);
        strict.option().setPracticeLimitedWrongs(1);
        choose(strict, 0, 3);
        MTOBoolean forceHandIn = new MTOBoolean();
        MTOInteger wrongs = new MTOInteger();
        strict.checkAfterQuestionAnswered(forceHandIn, wrongs);
        assertTrue("one wrong reaches the limit", forceHandIn.value);
        assertEquals(1, wrongs.value);

        MTOExamAnswer test = practice(examId, 100);
        test.setIsTest(true);
        test.setDuration(600);
        MTOAnswerSheetManager timed = sheet(test, null);
        // The recorded duration, 600, already equals the 600 limit, so the timer check reports
        // time up.
        timed.option().setLimitedDuration(600);
        MTOBoolean turnIn = new MTOBoolean();
        timed.checkInTimerBlock(turnIn, new MTOBoolean());
        assertTrue("time is up", turnIn.value);
        choose(timed, 0, 2);
        // Leaving saves the test unfinished with one answer, so the handed-in lookup returns the
        // same record to resume.
        timed.exitAnswer();

        MTOExamAnswer resumed = Globals.examManager().localExamIsHandedIn(examId, true);
        assertEquals(test.Id(), resumed.Id());
        MTOAnswerSheetManager again = sheet(resumed, null);
        assertTrue(again.getItemAtIndex(0).answer().isAnswered());
        // Two of the three questions are still open. Handing in gives one correct, and the
        // unanswered filter leaves two pages.
        assertEquals(2, again.getUnanswers());
        assertEquals(0, again.handIn());
        assertEquals(1, again.answer().corrects());
        assertTrue(again.filterUnanswers());
        assertEquals(2, again.getPageCount());
    }
}
