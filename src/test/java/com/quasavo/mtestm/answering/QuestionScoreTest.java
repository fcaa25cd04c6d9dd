/*
 * Opens the question-score screen for a one-question essay exam and checks that two per-question
 * settings changed there are kept after back is pressed. Both tests build the screen through
 * scoreScreen, which loads a view-only, unsaved sheet and passes it in the intent. The settings
 * are read back from the exam manager after idle, so the assertions see what the screen stored.
 */
package com.quasavo.mtestm.answering;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.quasavo.mtestm.AppTestBase;
import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.activity.answersheetv2.MTOSQSAnswerQuestionActivity;
import com.quasavo.mtestm.common.AnsweringExams;
import com.quasavo.mtestm.common.MTOAnswerSheetManager;
import com.quasavo.mtestm.common.MTOExamAnswer;
import com.quasavo.mtestm.common.MTOInteger;
import com.quasavo.mtestm.common.MTOSingleExamASInterface;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** A short-answer question is set to take a marked answer on the question-score screen; the option is kept. */
public class QuestionScoreTest extends AppTestBase {
    @Test
    public void allowMarkedAnswerIsKept() {
        launch();
        String examId = AnsweringExams.create(ESSAY);
        // The exam starts with marked answers not allowed, so the later true comes from the
        // screen.
        assertFalse(Globals.examManager().localGetQuestionManualMarking(examId, 1).allowAnswer());
        MTOSQSAnswerQuestionActivity screen = scoreScreen(examId);

        ViewGroup row = (ViewGroup) findText(screen.getWindow().getDecorView(), screen.getString(R.string.allow_mark)).getParent();
        // Each child of the allow-mark label's row that has a click listener is clicked once; the
        // test expects this to turn the option on.
        for (int i = 0; i < row.getChildCount(); i++) {
            View child = row.getChildAt(i);
            if (child.hasOnClickListeners())
                child.performClick();
        }
        // Back is pressed and the looper run before the store is read, so the value checked is the
        // one kept after leaving the screen.
        screen.onBackPressed();
        idle();
        assertTrue(Globals.examManager().localGetQuestionManualMarking(examId, 1).allowAnswer());
    }

    /** Turning the select toggle off and on again leaves the question selected. */
    @Test
    public void selectToggledBackIsKept() {
        launch();
        String examId = AnsweringExams.create(ESSAY);
        MTOSQSAnswerQuestionActivity screen = scoreScreen(examId);
        ViewGroup row = (ViewGroup) findText(screen.getWindow().getDecorView(), screen.getString(R.string.select_me)).getParent();
        // The toggle is taken as the row's last child; two clicks should return it to where it
        // started, which the test expects to be selected.
        View toggle = row.getChildAt(row.getChildCount() - 1);
        toggle.performClick();
        toggle.performClick();
        screen.onBackPressed();
        idle();
        assertTrue(Globals.examManager().localGetQuestionScore(examId, 1).selected());
    }

    /**
     * A single question numbered 1, worth 10; the tests read its settings back by that number.
     */
    static final String ESSAY = "{title:'Essay', version:'1.0', hasScore:true, questions:["
            + "{no:1, type:0, score:10, descs:[{type:0, no:0, text:'Explain'}], answers:[{answer:'Because.'}]}]}";

    /**
     * Builds the score screen's sheet by hand: a view-only, unsaved answer for the exam, with a
     * full score of 0 and an empty title.
     */
    static MTOSQSAnswerQuestionActivity scoreScreen(String examId) {
        MTOExamAnswer examAnswer = new MTOExamAnswer();
        examAnswer.setExamId(examId);
        examAnswer.setIsView(true);
        examAnswer.setNeedSave(false);
        examAnswer.setFullScore(0.0);
        examAnswer.setTitle("");
        MTOAnswerSheetManager asManager = new MTOAnswerSheetManager(new MTOSingleExamASInterface(Globals.examManager(), examAnswer, null));
        // loadStruct and initPages must both return 0 before paging; the item found with arguments
        // 0 and "0" is then made the current page.
        assertTrue(asManager.loadStruct() == 0 && asManager.initPages() == 0);
        MTOInteger outItemIndex = new MTOInteger();
        assertTrue(asManager.getItemIndexByKey(0, "0", outItemIndex));
        asManager.gotoPageAtItemIndex(outItemIndex.value);
        // The manager is marked weak-reference while the intent sends false for
        // ARG_ASMANAGER_IS_WEAK_REFERENCE, the same pair TakeTestTest.testSheet and openSheet use.
        asManager.setWeakReference(true);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MTOSQSAnswerQuestionActivity.class);
        intent.putExtra("ARG_ASMANAGER", asManager);
        intent.putExtra("ARG_IS_ANSWER_SHEET_HIDDEN", true);
        intent.putExtra("ARG_ASMANAGER_IS_WEAK_REFERENCE", false);
        return open(MTOSQSAnswerQuestionActivity.class, intent);
    }
}
