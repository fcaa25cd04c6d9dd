/*
 * Drives practice and custom-test creation from the question bank. Each test signs in, adds
 * questions from QuestionBankTest.EXAM, and moves from screen to screen with next. It then reads
 * either the answer-sheet manager passed in the intent or the custom tests stored by the exam
 * manager. Choice randomization is turned off in the practice test so that the wrong option can be
 * found by its letter.
 */
package com.quasavo.mtestm.udb;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import com.quasavo.mtestm.AppTestBase;
import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.activity.answersheetv2.MTOUDBAnswerQuestionActivity;
import com.quasavo.mtestm.activity.customtest.PublishCustomTestActivity;
import com.quasavo.mtestm.activity.udb.UDBChooseQuestionScoreActivity;
import com.quasavo.mtestm.activity.udb.UDBHomeActivity;
import com.quasavo.mtestm.common.AnsweringExams;
import com.quasavo.mtestm.common.MTOAnswerSheetManager;
import com.quasavo.mtestm.common.MTOBaseASItem;
import com.quasavo.mtestm.common.MTOCustomTest;
import com.quasavo.mtestm.common.MTOExam;
import com.quasavo.mtestm.common.MTOPrefs;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Practising the question bank from its home marks the answers and keeps the bank's wrongs. */
public class BankPracticeTest extends AppTestBase {

    @Test
    public void aWrongAnswerInAFavouritesPracticeJoinsTheBankWrongs() {
        launch();
        // With randomization off, option B stays the second option, "goed", which is not the
        // recorded answer '1', so clicking it is a known wrong answer.
        MTOPrefs.setPracticeChoiceRandomization(false);
        QuestionBankTest.signIn("dee");
        QuestionBankTest.addFromExam(AnsweringExams.create(QuestionBankTest.EXAM), 1, -1);
        int questionId = Globals.examManager().udbLocalSearchQuestionNo("")[0].questionId();
        assertEquals(0, Globals.examManager().udbSetQuestionFavorited(questionId, true));
        assertEquals("0", BankCategoriesTest.wrongsTile());

        UDBHomeActivity home = open(UDBHomeActivity.class, new Intent());
        home.findViewById(R.id.layout_favorites_count).performClick();
        // The favourites tile starts practice, and the answer-sheet manager travels in the intent
        // as a serializable extra under ARG_ASMANAGER.
        MTOUDBAnswerQuestionActivity sheet = (MTOUDBAnswerQuestionActivity) next(home);
        MTOAnswerSheetManager aem = (MTOAnswerSheetManager) sheet.getIntent().getSerializableExtra("ARG_ASMANAGER");
        assertTrue(aem.isQuestionAddedToUDB(aem.getItemIndexPathAtNo(0)));
        View wrong = findText(sheet.getWindow().getDecorView(), "B");
        assertNotNull(wrong);
        wrong.performClick();
        // Advancing the main looper by 300 ms runs any delayed work the click posted, before idle
        // drains the rest.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        idle();

        MTOBaseASItem item = aem.getItemAtIndex(0);
        assertEquals(MTOAnswerSheetManager.MTBaseASQuestionAnswerResult_Wrong, item.lastAnswerResult());
        assertTrue(item.wronged());
        // An answer result of "1" and a wrongs tile of "1" show that one wrong answer put the
        // question into the bank's wrongs under the default settings.
        assertEquals("1", aem.udbASInterface().getQuestionWrongInfo(item.key()).answerResult());
        assertEquals("1", BankCategoriesTest.wrongsTile());
    }

    @Test
    public void aCustomTestIsMadeOfTheBankQuestions() {
        launch();
        QuestionBankTest.signIn("eve");
        String examId = AnsweringExams.create(QuestionBankTest.EXAM);
        QuestionBankTest.addFromExam(examId, 1, -1);
        QuestionBankTest.addFromExam(examId, 2, -1);
        // With no filter set, OK carries both bank questions to the publish screen; the single
        // stored test is expected to hold both and to be marked as a custom test.
        UDBChooseQuestionScoreActivity choose = open(UDBChooseQuestionScoreActivity.class, new Intent());
        choose.findViewById(R.id.btn_ok).performClick();
        PublishCustomTestActivity publish = (PublishCustomTestActivity) next(choose);
        ((EditText) publish.findViewById(R.id.edit_title)).setText("Bank test");
        ((EditText) publish.findViewById(R.id.edit_pass_score)).setText("1");
        publish.findViewById(R.id.btn_publish).performClick();
        idle();

        MTOCustomTest[] tests = Globals.examManager().localGetCustomTests(0, 0, 10);
        assertEquals(1, tests.length);
        MTOExam exam = tests[0].exam();
        assertEquals("Bank test", exam.title());
        assertEquals(2, exam.questionsCount());
        assertTrue(exam.isCustomTest());
    }

    @Test
    public void theNotedOnlyOptionLeavesOnlyNotedQuestions() {
        launch();
        QuestionBankTest.signIn("gus");
        String examId = AnsweringExams.create(QuestionBankTest.EXAM);
        QuestionBankTest.addFromExam(examId, 1, -1);
        QuestionBankTest.addFromExam(examId, 2, -1);
        int questionId = Globals.examManager().udbLocalSearchQuestionNo("")[0].questionId();
        // Only the first question found gets a note, so ticking noted-only is expected to leave a
        // custom test of one question.
        assertEquals(0, Globals.examManager().udbSetQuestionNoted(questionId, 0, "irregular", ""));
        UDBChooseQuestionScoreActivity choose = open(UDBChooseQuestionScoreActivity.class, new Intent());
        choose.findViewById(R.id.checkbox_noted_only).performClick();
        idle();
        choose.findViewById(R.id.btn_ok).performClick();
        PublishCustomTestActivity publish = (PublishCustomTestActivity) next(choose);
        ((EditText) publish.findViewById(R.id.edit_title)).setText("Noted test");
        ((EditText) publish.findViewById(R.id.edit_pass_score)).setText("1");
        publish.findViewById(R.id.btn_publish).performClick();
        idle();

        assertEquals(1, Globals.examManager().localGetCustomTests(0, 0, 10)[0].exam().questionsCount());
    }

    @Test
    public void anEmptyTimeLimitIsReportedAndNoCustomTestIsMade() {
        launch();
        QuestionBankTest.signIn("fay");
        QuestionBankTest.addFromExam(AnsweringExams.create(QuestionBankTest.EXAM), 1, -1);
        UDBChooseQuestionScoreActivity choose = open(UDBChooseQuestionScoreActivity.class, new Intent());
        choose.findViewById(R.id.btn_ok).performClick();
        PublishCustomTestActivity publish = (PublishCustomTestActivity) next(choose);
        ((EditText) publish.findViewById(R.id.edit_title)).setText("Bank test");
        ((EditText) publish.findViewById(R.id.edit_pass_score)).setText("1");
        ((EditText) publish.findViewById(R.id.edit_duration)).setText("");
        publish.findViewById(R.id.btn_publish).performClick();
        idle();

        assertNotNull(findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), publish.getString(R.string.invalid_duration)));
        assertEquals(0, Globals.examManager().localGetCustomTests(0, 0, 10).length);
    }
}
