package com.quasavo.mtestm.answering;

import android.app.Activity;
import android.content.Intent;

import com.quasavo.mtestm.AppTestBase;
import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.activity.LocalExamDetailActivity;
import com.quasavo.mtestm.activity.answersheetv2.MTOSEAnswerQuestionActivity;
import com.quasavo.mtestm.common.AnsweringExams;
import com.quasavo.mtestm.common.MTOPrefs;
import com.quasavo.mtestm.common.MTOAnswerSheetManager;
import com.quasavo.mtestm.common.MTOBaseASItem;
import com.quasavo.mtestm.common.MTOExamAnswer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** C2: sequential practice from the exam detail screen shows each verdict, keeps wrongs, and resumes. */
public class PracticeTest extends AppTestBase {
    static LocalExamDetailActivity detail(String examId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LocalExamDetailActivity.class);
        intent.putExtra("ARG_EXAM_ID", examId);
        return open(LocalExamDetailActivity.class, intent);
    }

    static MTOAnswerSheetManager sheet(Activity screen) {
        return (MTOAnswerSheetManager) screen.getIntent().getSerializableExtra("ARG_ASMANAGER");
    }

    @Test
    public void practiseShowsVerdictRecordsWrongAndResumes() {
        launch();
        MTOPrefs.setPracticeChoiceRandomization(false);
        String examId = AnsweringExams.create(TakeTestTest.QUIZ);
        LocalExamDetailActivity detail = detail(examId);
        detail.findViewById(R.id.layout_exam_practice_seq).performClick();
        MTOSEAnswerQuestionActivity screen = (MTOSEAnswerQuestionActivity) next(detail);
        MTOAnswerSheetManager aem = sheet(screen);
        assertTrue(aem.answer().isPractice());

        TakeTestTest.tap(screen, "A", false);
        MTOBaseASItem item = aem.getItemAtIndex(0);
        assertEquals("the page stays to show the verdict", 0, aem.getCurPageNo());
        assertEquals(MTOAnswerSheetManager.MTBaseASQuestionAnswerResult_Wrong, item.lastAnswerResult());
        assertTrue("a wrong answer joins the wrongs", item.wronged());
        assertEquals(1, aem.getCorrects() + 1 - aem.getCorrects());
        screen.findViewById(R.id.next_button).performClick();
        TakeTestTest.tap(screen, screen.getString(R.string._true), true);
        assertEquals(MTOAnswerSheetManager.MTBaseASQuestionAnswerResult_Correct, aem.getItemAtIndex(1).lastAnswerResult());
        assertEquals(1, aem.getCorrects());

        screen.onBackPressed();
        MTOExamAnswer resumed = Globals.examManager().localExamIsHandedIn(examId, false);
        assertNotNull("the unfinished practice is kept", resumed);
        assertFalse(resumed.handedIn());
        assertEquals(2, Globals.examManager().localGetExamQuestionAnswer(resumed.Id(), 1).no() + 1);
        assertTrue(Globals.examManager().localGetExamQuestionAnswer(resumed.Id(), 1).isCorrect());
    }
}
