/*
 * Covers two actions on a public question: adding it to the local question bank, and saving a note
 * on it. Both tests start from openPublicQuestion, which signs in, publishes a copy of
 * TakeTestTest.QUIZ, opens the server preview and returns the public-question screen. Each test
 * then takes the sheet manager through PracticeTest.sheet and opens the bank or note activity with
 * the index of the sheet item at 1. After idle, the sheet and the exam manager's stored state are
 * compared.
 */
package com.quasavo.mtestm.answering;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import com.quasavo.mtestm.AppTestBase;
import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.activity.PQEditQuestionNoteActivity;
import com.quasavo.mtestm.activity.PreviewServerQuestionsActivity;
import com.quasavo.mtestm.activity.UploadExamActivity;
import com.quasavo.mtestm.activity.answersheetv2.MTOPQAnswerQuestionActivity;
import com.quasavo.mtestm.activity.udb.UDBAddQuestionActivity;
import com.quasavo.mtestm.activity.udb.UDBEditCategoryActivity;
import com.quasavo.mtestm.common.AnsweringExams;
import com.quasavo.mtestm.common.MTOAnswerSheetManager;
import com.quasavo.mtestm.common.MTOInteger;
import com.quasavo.mtestm.common.MTOString;
import com.quasavo.mtestm.common.MTOUDBQuestionNo;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A public question added to the question bank from its page, and a note saved on that page. */
public class PublicQuestionBankTest extends AppTestBase {
    /**
     * Publishes QUIZ and opens item 1 of its server preview, the true/false 'Sky is blue'
     * question, on the public-question screen; every test here begins with it.
     */
    private static MTOPQAnswerQuestionActivity openPublicQuestion() {
        launch();
        ExamRankTest.signIn("ann");
        // The replace puts a desc of 'A quiz' before the title; the rest of the quiz text is
        // unchanged.
        String examId = AnsweringExams.create(TakeTestTest.QUIZ.replace("{title:'Quiz'", "{desc:'A quiz', title:'Quiz'"));
        Intent publish = new Intent(RuntimeEnvironment.getApplication(), UploadExamActivity.class);
        publish.putExtra("ARG_EXAM_ID", examId);
        UploadExamActivity upload = open(UploadExamActivity.class, publish);
        ((android.widget.Spinner) upload.findViewById(R.id.spinner_sharetype)).setSelection(0);
        upload.findViewById(R.id.navigation_upload).performClick();
        idle();
        // confirm presses the positive button of the latest dialog after the upload; the exam's
        // serverId is read only after that.
        TakeTestTest.confirm();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PreviewServerQuestionsActivity.class);
        intent.putExtra("ARG_SERVER_ID", Globals.examManager().localGetExam(examId).serverId());
        PreviewServerQuestionsActivity preview = open(PreviewServerQuestionsActivity.class, intent);
        // Clicking item 1 of the preview list opens the public-question screen that is returned
        // below.
        shadowOf((ListView) preview.findViewById(R.id.list_view_main)).performItemClick(1);
        return (MTOPQAnswerQuestionActivity) next(preview);
    }

    @Test
    public void addedToTheBankUnderTheChosenCategoryAndDifficulty() {
        MTOPQAnswerQuestionActivity screen = openPublicQuestion();
        MTOAnswerSheetManager aem = PracticeTest.sheet(screen);
        UDBEditCategoryActivity category = open(UDBEditCategoryActivity.class, new Intent());
        // Science is created before the add screen opens so it can be chosen there; the test later
        // expects its stored category id to be 1.
        category.getViewModel().addCategory("Science", 0);
        idle();
        // Page number 1 is the second question, which is not yet marked as in the bank.
        assertFalse(aem.isQuestionAddedToUDB(aem.getItemIndexPathAtNo(1)));

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UDBAddQuestionActivity.class);
        // Add mode 2 and the public-question index of sheet item 1 open the add screen on that
        // question.
        intent.putExtra("ARG_UDB_ADD_MODE", 2);
        intent.putExtra("ARG_PQINDEX", aem.getItemAtIndex(1).index());
        UDBAddQuestionActivity add = open(UDBAddQuestionActivity.class, intent);
        add.getViewModel().setCategory(1, "Science");
        add.getViewModel().setDifficultyLevel(2);
        add.findViewById(R.id.button_done).performClick();
        idle();

        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        // After done, the sheet and the public-question flag for index 1 (value 1) both report the
        // question as added.
        assertTrue(aem.isQuestionAddedToUDB(aem.getItemIndexPathAtNo(1)));
        MTOInteger isUDB = new MTOInteger();
        Globals.examManager().pqManagerGetQuestionIsUDB(1, isUDB);
        assertEquals(1, isUDB.value);
        // The question is found once in the bank by its text, and its stored category and
        // difficulty are the 1 and 2 set on the add screen.
        MTOUDBQuestionNo[] found = Globals.examManager().udbLocalSearchQuestionNo("Sky is blue");
        assertEquals(1, found.length);
        MTOInteger categoryId = new MTOInteger();
        MTOInteger difficulty = new MTOInteger();
        Globals.examManager().udbLocalGetQuestionProperties(found[0].questionId(), categoryId, difficulty,
                new MTOInteger(), new MTOString(), new MTOInteger(), new MTOInteger());
        assertEquals(1, categoryId.value);
        assertEquals(2, difficulty.value);
    }

    @Test
    public void savedNoteShowsOnThePage() {
        MTOPQAnswerQuestionActivity screen = openPublicQuestion();
        MTOAnswerSheetManager aem = PracticeTest.sheet(screen);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PQEditQuestionNoteActivity.class);
        intent.putExtra("ARG_PQ_INDEX", aem.getItemAtIndex(1).index());
        PQEditQuestionNoteActivity note = open(PQEditQuestionNoteActivity.class, intent);

        note.getViewModel().setNote("Think of the sky");
        note.getViewModel().saveNote();
        idle();
        // The sheet item is reloaded after the save, so noted and noteBody are read from the
        // stored note and not from the item as first loaded.
        aem.reloadItem(aem.getItemIndexPathAtNo(1));

        assertTrue(aem.getItemAtIndex(1).noted());
        assertEquals("Think of the sky", aem.getItemAtIndex(1).noteBody());
    }
}
