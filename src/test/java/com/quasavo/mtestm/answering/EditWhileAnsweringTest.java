/*
 * Checks that editing the current question from an open practice page and saving it changes the
 * text shown on that page. The test starts a sequential practice and calls the screen's private
 * updateQuestion method by reflection. It takes the edit screen's intent from the activity started
 * for a result and edits through the session object named in that intent, not through the edit
 * screen. It saves with the exam manager and then delivers RESULT_OK back to the practice screen.
 */
package com.quasavo.mtestm.answering;

import android.app.Activity;
import android.content.Intent;

import com.quasavo.mtestm.AppTestBase;
import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.activity.LocalExamDetailActivity;
import com.quasavo.mtestm.activity.answersheetv2.MTOSEAnswerQuestionActivity;
import com.quasavo.mtestm.activity.editexam.EditOneQuestionActivity;
import com.quasavo.mtestm.common.AnsweringExams;
import com.quasavo.mtestm.common.MTOEditExamItem;
import com.quasavo.mtestm.common.MTOEditExamOneQuestion;
import com.quasavo.mtestm.common.MTOInteger;
import com.quasavo.mtestm.common.MTOPrefs;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** A question edited from its page while practising (More, Update, saved) shows its new stem on return. */
public class EditWhileAnsweringTest extends AppTestBase {
    @Test
    public void savedEditShowsOnTheOpenPage() throws Exception {
        launch();
        MTOPrefs.setPracticeChoiceRandomization(false);
        String examId = AnsweringExams.create(TakeTestTest.QUIZ);
        LocalExamDetailActivity detail = PracticeTest.detail(examId);
        detail.findViewById(R.id.layout_exam_practice_seq).performClick();
        MTOSEAnswerQuestionActivity screen = (MTOSEAnswerQuestionActivity) next(detail);
        // The first page shows the quiz's stem "Pick B" before the edit.
        assertNotNull(findText(screen.getWindow().getDecorView(), "Pick B"));

        // getDeclaredMethod reaches the private method, and setAccessible lets it be invoked.
        java.lang.reflect.Method update = MTOSEAnswerQuestionActivity.class.getDeclaredMethod("updateQuestion");
        update.setAccessible(true);
        update.invoke(screen);
        // Robolectric records the activity started for a result; its intent carries the edit
        // session's handle.
        Intent edit = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(EditOneQuestionActivity.class.getName(), edit.getComponent().getClassName());
        // The session is rebuilt from the handle; a missing extra would yield 0.
        MTOEditExamOneQuestion session = new MTOEditExamOneQuestion(edit.getLongExtra("ARG_EDIT_QUESTION_HANDLE", 0));
        MTOEditExamItem item = session.getItem(0);
        // The question's text "Pick B" is replaced with "Pick C" and written back into the session
        // before saving.
        item.updateDesc(0, 0, "Pick C");
        session.updateItem(item, 0);
        assertEquals(0, Globals.examManager().updateEditExamOneQuestion(session, new MTOInteger()));
        // Returning RESULT_OK makes the practice screen reload the page, so the new text appears
        // and the old one is gone.
        shadowOf(screen).receiveResult(edit, Activity.RESULT_OK, new Intent());
        idle();

        assertNotNull(findText(screen.getWindow().getDecorView(), "Pick C"));
        assertNull(findText(screen.getWindow().getDecorView(), "Pick B"));
    }
}
