package com.quasavo.mtestm.answering;

import com.quasavo.mtestm.AppTestBase;
import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.activity.LocalExamDetailActivity;
import com.quasavo.mtestm.activity.answersheetv2.MTOSEAnswerQuestionActivity;
import com.quasavo.mtestm.common.AnsweringExams;
import com.quasavo.mtestm.common.MTOPrefs;
import com.quasavo.mtestm.common.MTOAnswerSheetManager;
import com.quasavo.mtestm.common.MTOInteger;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** C7: marking a question favourite and mastered from its page while practising. */
public class QuestionToolsTest extends AppTestBase {
    @Test
    public void favouriteAndMasterFromThePage() {
        launch();
        MTOPrefs.setPracticeChoiceRandomization(false);
        String examId = AnsweringExams.create(TakeTestTest.QUIZ);
        LocalExamDetailActivity detail = PracticeTest.detail(examId);
        detail.findViewById(R.id.layout_exam_practice_seq).performClick();
        MTOSEAnswerQuestionActivity screen = (MTOSEAnswerQuestionActivity) next(detail);
        MTOAnswerSheetManager aem = PracticeTest.sheet(screen);

        TakeTestTest.tap(screen, screen.getString(R.string.favorites_count), false);
        TakeTestTest.tap(screen, screen.getString(R.string.mastered_count), false);
        assertTrue(aem.getItemAtIndex(0).favorited());
        assertTrue(aem.getItemAtIndex(0).mastered());
        MTOInteger favorited = new MTOInteger();
        Globals.examManager().localGetQuestionFavorited(examId, 0, favorited);
        assertEquals(1, favorited.value);
        assertEquals(1, Globals.examManager().localGetExamMasteredCount(examId));
    }
}
