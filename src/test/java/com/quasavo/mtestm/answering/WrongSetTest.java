/*
 * Runs two wrong-question flows on the answering screens. The first answers a practice question
 * wrongly and opens the wrongs list from the exam detail. It then checks that a single correct
 * answer removes the question from the wrongs. The second hands in a test with a wrong answer at
 * item index 2 and reads the wrong numbers back from the detail view model.
 */
package com.quasavo.mtestm.answering;

import com.quasavo.mtestm.AppTestBase;
import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.activity.LocalExamDetailActivity;
import com.quasavo.mtestm.activity.answersheetv2.MTOSEAnswerQuestionActivity;
import com.quasavo.mtestm.common.AnsweringExams;
import com.quasavo.mtestm.common.MTOAnswerSheetManager;
import com.quasavo.mtestm.common.MTOBaseASItem;
import com.quasavo.mtestm.common.MTOBoolean;
import com.quasavo.mtestm.common.MTOInteger;
import com.quasavo.mtestm.common.MTOPrefs;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The exam's wrong questions practised as a set; correct answers in a row take a question off the wrongs. */
public class WrongSetTest extends AppTestBase {
    @Test
    public void practiseWrongsUntilTheyLeave() {
        launch();
        // With randomization off, the options keep their stored order, so tapping by label always
        // picks the same answer.
        MTOPrefs.setPracticeChoiceRandomization(false);
        // One correct answer in a row is enough to clear a wrong mark; the assertion message at
        // the end relies on this value.
        MTOPrefs.setARWContCorrectTimes(1);
        String examId = AnsweringExams.create(TakeTestTest.QUIZ);
        LocalExamDetailActivity detail = PracticeTest.detail(examId);
        detail.findViewById(R.id.layout_exam_practice_seq).performClick();
        MTOSEAnswerQuestionActivity practice = (MTOSEAnswerQuestionActivity) next(detail);
        // "C" is a wrong choice, because the wrongs screen later asks to pick B; this records
        // question 0 as wronged.
        TakeTestTest.tap(practice, "C", false);
        practice.onBackPressed();
        // Lets the save started by the back press finish before the activity is closed.
        idle();
        practice.finish();

        // The detail screen is opened again so that its wrongs count includes the answer just
        // saved.
        detail = PracticeTest.detail(examId);
        detail.findViewById(R.id.layout_wrongs_count).performClick();
        MTOSEAnswerQuestionActivity screen = (MTOSEAnswerQuestionActivity) next(detail);
        MTOAnswerSheetManager aem = PracticeTest.sheet(screen);
        // Batch type 1 is the wrongs set, and it holds only the one question answered wrongly.
        assertEquals(1, aem.answer().batchType());
        assertEquals(1, aem.totalQuestions());
        assertNotNull(findText(screen.getWindow().getDecorView(), "Pick B"));

        TakeTestTest.tap(screen, "B", false);
        MTOBaseASItem item = aem.getItemAtIndex(0);
        assertEquals(MTOAnswerSheetManager.MTBaseASQuestionAnswerResult_Correct, item.lastAnswerResult());
        MTOInteger wrong = new MTOInteger();
        Globals.examManager().localGetQuestionWrong(examId, 0, wrong);
        // The stored wrong count for question 0 drops from 1 to 0 after one correct answer.
        assertEquals("one correct answer (ARW 1) clears the wrong mark", 0, wrong.value);
        assertTrue(!item.wronged());
    }

    /** Question numbers are 0-based: a wrong last question is in the detail screen's wrong list. */
    @Test
    public void aWrongLastQuestionIsListed() {
        launch();
        String examId = AnsweringExams.create(TakeTestTest.QUIZ);
        MTOAnswerSheetManager aem = TakeTestTest.testSheet(examId);
        // Loading the structure, building pages and starting the answer must run in this order;
        // each returns a status, and the sum is expected to be 0.
        assertEquals(0, aem.loadStruct() + aem.initPages() + aem.startAnswer());
        aem.gotoPageAtItemIndex(2);
        // "z" is marked as the fill-in answer against item 2's stored answer, which makes the
        // question wrong.
        aem.getQuestion(aem.getCurItemIndexPath()).markFillInBlankAnswers(new String[]{"z"}, aem.getItemAtIndex(2).answer());
        aem.saveQuestionAnswer(aem.getCurItemIndexPath(), new MTOBoolean());
        assertEquals(0, aem.handIn());
        // The wrong list must hold exactly index 2, so a wrong last question is not dropped.
        assertArrayEquals(new int[]{2}, PracticeTest.detail(examId).getViewModel().getWrongNoes());
    }
}
