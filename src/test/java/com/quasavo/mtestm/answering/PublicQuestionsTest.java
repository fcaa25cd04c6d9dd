/*
 * Publishes a local copy of TakeTestTest.QUIZ while signed in, then previews it from the server by
 * its serverId. The preview's question count is checked against the three quiz questions. Item 1
 * is opened on the public-question screen, and that question is favourited through the exam
 * manager. The favourite is then read back from the store and from the sheet's public-question
 * interface, and both must show it.
 */
package com.quasavo.mtestm.answering;

import android.content.Intent;
import android.widget.ListView;

import com.quasavo.mtestm.AppTestBase;
import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.activity.PreviewServerQuestionsActivity;
import com.quasavo.mtestm.activity.UploadExamActivity;
import com.quasavo.mtestm.activity.answersheetv2.MTOPQAnswerQuestionActivity;
import com.quasavo.mtestm.common.AnsweringExams;
import com.quasavo.mtestm.common.MTOAnswerSheetManager;
import com.quasavo.mtestm.common.MTOInteger;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A published exam's questions previewed from the server, opened on the public-question sheet and favourited. */
public class PublicQuestionsTest extends AppTestBase {
    @Test
    public void previewServerQuestionsAndFavouriteOne() {
        launch();
        ExamRankTest.signIn("ann");
        String examId = AnsweringExams.create(TakeTestTest.QUIZ.replace("{title:'Quiz'", "{desc:'A quiz', title:'Quiz'"));
        Intent publish = new Intent(RuntimeEnvironment.getApplication(), UploadExamActivity.class);
        publish.putExtra("ARG_EXAM_ID", examId);
        UploadExamActivity upload = open(UploadExamActivity.class, publish);
        ((android.widget.Spinner) upload.findViewById(R.id.spinner_sharetype)).setSelection(0);
        upload.findViewById(R.id.navigation_upload).performClick();
        idle();
        TakeTestTest.confirm();
        String serverId = Globals.examManager().localGetExam(examId).serverId();
        // A non-empty serverId shows the upload took effect; if it is empty, the failure message
        // is the latest dialog's text, so the reason appears in the test output.
        assertTrue(((android.widget.TextView) org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString(), !serverId.isEmpty());

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PreviewServerQuestionsActivity.class);
        intent.putExtra("ARG_SERVER_ID", serverId);
        PreviewServerQuestionsActivity preview = open(PreviewServerQuestionsActivity.class, intent);
        ListView list = preview.findViewById(R.id.list_view_main);
        // All 3 quiz questions are held by the public-question manager once the preview opens.
        assertEquals(3, Globals.examManager().pqManagerQuestionsCount());
        shadowOf(list).performItemClick(1);
        MTOPQAnswerQuestionActivity screen = (MTOPQAnswerQuestionActivity) next(preview);
        MTOAnswerSheetManager aem = PracticeTest.sheet(screen);
        // Clicking list item 1 lands on page 1, the 'Sky is blue' question.
        assertEquals(1, aem.getCurPageNo());
        assertNotNull(findText(screen.getWindow().getDecorView(), "Sky is blue"));

        // Index 1 is favourited, with a return of 0 expected; the sheet looks the same question up
        // by the string key "1".
        assertEquals(0, Globals.examManager().pqManagerSetQuestionFavorited(1, true));
        MTOInteger favorited = new MTOInteger();
        Globals.examManager().pqManagerGetQuestionFavorited(1, favorited);
        assertEquals(1, favorited.value);
        assertTrue(aem.publicQuestionASInterface().getPublicQuestion("1").isFavorited());
    }
}
