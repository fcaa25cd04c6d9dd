/*
 * Builds one answer sheet over a question from each of two exams, opens it the way the filter
 * screen does, and answers both. The assertions then check that the sheet counts each answer and
 * that each wrong answer is stored under the exam it came from. The second exam is the quiz with
 * its true/false question changed so that F is correct.
 */
package com.quasavo.mtestm.answering;

import android.content.Intent;

import com.quasavo.mtestm.AppTestBase;
import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.activity.answersheetv2.MTOMEAnswerQuestionActivity;
import com.quasavo.mtestm.common.AnsweringExams;
import com.quasavo.mtestm.common.MTOAnswerSheetManager;
import com.quasavo.mtestm.common.MTOExamAnswer;
import com.quasavo.mtestm.common.MTOExamQuestionNo;
import com.quasavo.mtestm.common.MTOInteger;
import com.quasavo.mtestm.common.MTOMultiExamASInterface;
import com.quasavo.mtestm.common.MTOPrefs;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

/** Questions of two exams practised in one sheet, as the filter screen opens it; each answer marks its own exam. */
public class MultiExamPracticeTest extends AppTestBase {
    @Test
    public void practiseQuestionsOfSeveralExams() {
        launch();
        MTOPrefs.setPracticeChoiceRandomization(false);
        String first = AnsweringExams.create(TakeTestTest.QUIZ);
        String second = AnsweringExams.create(TakeTestTest.QUIZ.replace("Sky is blue", "Grass is red").replace("answers:[{answer:'T'}]", "answers:[{answer:'F'}]"));
        // Question 0 of the first exam and question 1 of the second. The sheet's keys follow this
        // array, so key "1" maps back to the second exam.
        MTOExamQuestionNo[] questionNoes = {MTOExamQuestionNo.newExamQuestionNo(first, 0), MTOExamQuestionNo.newExamQuestionNo(second, 1)};

        // Stored batch practice answers are deleted before the new batch answer is built.
        Globals.examManager().localDeleteBatchPracticeExamAnswers();
        // The examId "-1", together with the part-questions flag, makes this a practice answer
        // spanning several exams; no full score is set.
        MTOExamAnswer examAnswer = new MTOExamAnswer();
        examAnswer.setExamId("-1");
        examAnswer.setIsTest(false);
        examAnswer.setIsView(false);
        examAnswer.setNeedSave(false);
        examAnswer.setIsPartQuestions(true);
        examAnswer.setBatchType(0);
        examAnswer.setFullScore(0.0);
        examAnswer.setTitle(RuntimeEnvironment.getApplication().getString(R.string.filter_wrong));
        MTOMultiExamASInterface asInterface = new MTOMultiExamASInterface(Globals.examManager(), examAnswer, questionNoes);
        // With auto-add of wrongs on, a wrong answer is recorded in the question's own exam, which
        // the last assertions read back.
        asInterface.option().setAutoAddWrongs(true);
        MTOAnswerSheetManager asm = new MTOAnswerSheetManager(asInterface);
        asm.setWeakReference(true);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MTOMEAnswerQuestionActivity.class);
        intent.putExtra("ARG_ASMANAGER", asm);
        intent.putExtra("ARG_ASMANAGER_IS_WEAK_REFERENCE", false);
        MTOMEAnswerQuestionActivity screen = open(MTOMEAnswerQuestionActivity.class, intent);
        assertEquals(2, asm.totalQuestions());
        assertEquals(second, asm.multiExamASInterface().getQuestionNoFromKey("1").examId());

        // Tapping "A" on the first question is expected to be wrong; the next button then moves to
        // page 1.
        TakeTestTest.tap(screen, "A", false);
        screen.findViewById(R.id.next_button).performClick();
        idle();
        assertEquals(1, asm.getCurPageNo());
        TakeTestTest.tap(screen, screen.getString(R.string._false), true);
        // One right answer and one wrong answer have been counted.
        assertEquals(1, asm.getCorrects());
        assertEquals(1, asm.getWrongs());

        MTOInteger wrong = new MTOInteger();
        Globals.examManager().localGetQuestionWrong(first, 0, wrong);
        assertEquals(1, wrong.value);
        // The same MTOInteger is reused, so this call must overwrite the 1 left by the previous
        // check with 0.
        Globals.examManager().localGetQuestionWrong(second, 1, wrong);
        assertEquals(0, wrong.value);
    }
}
