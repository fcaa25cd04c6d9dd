/*
 * Drives the exam-detail preview button through to the answer screen and checks that its sheet is
 * in view mode. On that sheet a tap on option A leaves all three quiz questions counted as
 * unanswered. The next button moves to page 1, where the true/false row shows its key as selected.
 * After back is pressed the store holds no answers for the exam, so a preview leaves no attempt
 * behind.
 */
package com.quasavo.mtestm.answering;

import com.quasavo.mtestm.AppTestBase;
import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.activity.LocalExamDetailActivity;
import com.quasavo.mtestm.activity.answersheetv2.MTOSEAnswerQuestionActivity;
import com.quasavo.mtestm.common.AnsweringExams;
import com.quasavo.mtestm.common.MTOPrefs;
import com.quasavo.mtestm.common.MTOAnswerSheetManager;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The exam's questions previewed with their answers: pages turn, nothing can be answered, no attempt is kept. */
public class PreviewTest extends AppTestBase {
    @Test
    public void previewPagesWithoutAnswering() {
        launch();
        // Shuffling is off, so the first shown option is option 1 and the tap on A below is
        // deterministic.
        MTOPrefs.setPracticeChoiceRandomization(false);
        String examId = AnsweringExams.create(TakeTestTest.QUIZ);
        LocalExamDetailActivity detail = PracticeTest.detail(examId);
        detail.findViewById(R.id.layout_exam_preview_seq).performClick();
        MTOSEAnswerQuestionActivity screen = (MTOSEAnswerQuestionActivity) next(detail);
        MTOAnswerSheetManager aem = PracticeTest.sheet(screen);
        assertTrue(aem.answer().isView());
        assertNotNull(findText(screen.getWindow().getDecorView(), "Pick B"));

        TakeTestTest.tap(screen, "A", false);
        // TakeTestTest.QUIZ has three questions, so a count of 3 means the tap on A was not
        // recorded.
        assertEquals("a preview takes no answer", 3, aem.getUnanswers());
        screen.findViewById(R.id.next_button).performClick();
        idle();
        assertEquals(1, aem.getCurPageNo());
        assertNotNull(findText(screen.getWindow().getDecorView(), "Sky is blue"));
        // The row is the parent of the True label; its first child being selected shows the key T
        // stored for this question in QUIZ.
        android.view.ViewGroup trueRow = (android.view.ViewGroup) findText(screen.getWindow().getDecorView(), screen.getString(R.string._true)).getParent();
        assertTrue("the key \"T\" shows as True", trueRow.getChildAt(0).isSelected());
        screen.onBackPressed();
        idle();
        assertEquals(0, Globals.examManager().localGetExamAnswers(examId).length);
    }
}
