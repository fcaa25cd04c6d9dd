/*
 * Covers the question bank from several entry points: questions added from an exam, a user's own
 * question, material questions, notes and favourites, and batch adds. EXAM is a shared
 * two-question exam worth 50 points per question, made of a two-option question followed by a
 * statement question, both with answer '1'. The helpers signIn, addCategory and addFromExam are
 * also used by the other udb tests, which call them in that order: sign in, create any categories,
 * then add questions. addFromExam goes through the same screens a user would, including the
 * category chooser, whose result is handed back to the adding screen.
 */
package com.quasavo.mtestm.udb;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.quasavo.mtestm.AppTestBase;
import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.activity.editexam.EditUDBQuestionActivity;
import com.quasavo.mtestm.activity.udb.UDBAddQuestionActivity;
import com.quasavo.mtestm.activity.udb.UDBBatchAddQuestionsActivity;
import com.quasavo.mtestm.activity.udb.UDBChooseCategoryActivity;
import com.quasavo.mtestm.activity.udb.UDBEditCategoryActivity;
import com.quasavo.mtestm.activity.udb.UDBEditQuestionNoteActivity;
import com.quasavo.mtestm.activity.udb.UDBHomeActivity;
import com.quasavo.mtestm.activity.udb.UDBSearchQuestionActivity;
import com.quasavo.mtestm.common.AnsweringExams;
import com.quasavo.mtestm.common.MTOAccount;
import com.quasavo.mtestm.common.MTOEditExamItem;
import com.quasavo.mtestm.common.MTOError;
import com.quasavo.mtestm.common.MTOQuestion;
import com.quasavo.mtestm.common.MTOInteger;
import com.quasavo.mtestm.viewmodel.editexam.EditUDBQuestionViewModel;
import com.quasavo.mtestm.viewmodel.udb.UDBSearchQuestionViewModel;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The question bank from its home, its categories, a question added from an exam, and search. */
public class QuestionBankTest extends AppTestBase {
    static final String EXAM = "{title:'Verbs', version:'1.0', hasScore:true, questions:["
            + "{no:1, type:1, score:50, optionsCount:2, descs:[{type:0, no:0, text:'Past tense of go'}],"
            + " optionDescs:[{type:0, no:1, text:'went'},{type:0, no:2, text:'goed'}], answers:[{answer:'1'}]},"
            + "{no:2, type:4, score:50, descs:[{type:0, no:0, text:'Run is a verb'}], answers:[{answer:'1'}]}]}";

    /**
     * Registers and then logs in with the same fixed password; a nonzero status from login fails
     * the calling test. Unlike the social helper, it neither logs out first nor returns an id.
     */
    static void signIn(String name) {
        MTOAccount account = Globals.account();
        account.setName(name);
        account.setUserName(name + "@example.com");
        account.userRegister("Secret-123");
        MTOInteger status = new MTOInteger();
        account.login("Secret-123", status);
        assertEquals(0, status.value);
    }

    /** Adds a category on the edit-category screen as the bank home's menu opens it. */
    static void addCategory(String title, int parentId) {
        UDBEditCategoryActivity edit = open(UDBEditCategoryActivity.class, new Intent());
        edit.getViewModel().addCategory(title, parentId);
        idle();
    }

    /** Adds question no of the exam to the bank through UDBAddQuestionActivity, choosing the category at row. */
    static Activity addFromExam(String examId, int questionNo, int categoryRow) {
        // Add mode 0 with an exam id and a question number adds that single question.
        Intent intent = new Intent();
        intent.putExtra("ARG_UDB_ADD_MODE", 0);
        intent.putExtra("ARG_EXAM_ID", examId);
        intent.putExtra("ARG_QUESTION_NO", questionNo);
        UDBAddQuestionActivity add = open(UDBAddQuestionActivity.class, intent);
        // A negative row skips the chooser and leaves the question uncategorised. Otherwise the
        // row is clicked in the chooser, and its result code and intent are delivered to the add
        // screen with receiveResult, as on a real return.
        if (categoryRow >= 0) {
            add.findViewById(R.id.layout_category).performClick();
            Intent chooseIntent = shadowOf(add).getNextStartedActivity();
            UDBChooseCategoryActivity choose = open(UDBChooseCategoryActivity.class, chooseIntent);
            ListView list = choose.findViewById(R.id.list_view_main);
            list.performItemClick(null, categoryRow, 0);
            shadowOf(add).receiveResult(chooseIntent, shadowOf(choose).getResultCode(), shadowOf(choose).getResultIntent());
        }
        // idle lets the save finish before the activity is returned, so callers can read its
        // result code.
        add.findViewById(R.id.button_done).performClick();
        idle();
        return add;
    }

    @Test
    public void examQuestionAddedToTheBankShowsOnItsHomeAndInSearch() {
        launch();
        String examId = AnsweringExams.create(EXAM);
        signIn("ann");
        addCategory("Grammar", 0);
        // Row 0 is Grammar, the only category, so the add is expected to succeed with RESULT_OK.
        Activity add = addFromExam(examId, 1, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());

        UDBHomeActivity home = open(UDBHomeActivity.class, new Intent());
        // The footer expects 1 question in total and 0 originals; the category list is expected to
        // hold 2 rows.
        assertEquals(home.getString(R.string.n_total_n_original, 1, 0),
                ((TextView) home.findViewById(R.id.tv_footer_text)).getText().toString());
        ListView categories = home.findViewById(R.id.lv_category);
        assertEquals(2, categories.getAdapter().getCount());
        assertTrue(Globals.examManager().udbLocalIsUDBQuestion(examId, 1));

        Intent search = new Intent();
        // The mixed-case text "past TENSE" is still expected to find the question, so search
        // matching ignores case.
        search.putExtra(UDBSearchQuestionViewModel.ARG_SEARCH_TEXT, "past TENSE");
        UDBSearchQuestionActivity found = open(UDBSearchQuestionActivity.class, search);
        ListView hits = found.findViewById(R.id.lv_list);
        assertEquals(1, hits.getAdapter().getCount());
    }

    @Test
    public void ownQuestionIsSavedOnlyWhenCompleteAndCountsAsOriginal() {
        launch();
        signIn("fay");
        addCategory("Mine", 0);
        Intent intent = new Intent();
        intent.putExtra("ARG_IS_NEW_QUESTION", true);
        intent.putExtra("ARG_QUESTION_HAS_MATERIAL", false);
        EditUDBQuestionActivity edit = open(EditUDBQuestionActivity.class, intent);
        MTOEditExamItem item = edit.getViewModel().getEditItem();
        // A question typed as true/false but with no text and no answer is refused, so done leaves
        // the result at RESULT_CANCELED.
        item.setQuestionType(MTOQuestion.MTQuestionType_TrueFalse);
        edit.findViewById(R.id.navigation_update).performClick();
        Intent addIntent = shadowOf(edit).getNextStartedActivity();
        UDBAddQuestionActivity add = open(UDBAddQuestionActivity.class, addIntent);
        // The category is set by id 1 and the title Mine, the only category created.
        add.getViewModel().setCategory(1, "Mine");
        add.findViewById(R.id.button_done).performClick();
        idle();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(add).getResultCode());

        // The same edit item gains a description and an answer, after which done succeeds and the
        // footer counts one original question.
        item.updateDesc(0, MTOQuestion.MTDescType_Text, "Water boils at 100 C");
        item.addTrueFalseAnswer(true, 0);
        add.findViewById(R.id.button_done).performClick();
        idle();
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
        UDBHomeActivity home = open(UDBHomeActivity.class, new Intent());
        assertEquals(home.getString(R.string.n_total_n_original, 1, 1),
                ((TextView) home.findViewById(R.id.tv_footer_text)).getText().toString());
        assertEquals(1, Globals.examManager().udbLocalSearchQuestionNo("boils").length);
    }

    @Test
    public void eachItemOfAMaterialQuestionIsReadAtItsOwnPosition() {
        launch();
        Intent intent = new Intent();
        intent.putExtra("ARG_IS_NEW_QUESTION", true);
        intent.putExtra("ARG_QUESTION_HAS_MATERIAL", true);
        // No sign-in is needed because only the view model's items are checked. setQuestionType
        // acts on the current item, so after insertQuestionBelow the second type lands on item 1
        // and item 0 keeps its own.
        EditUDBQuestionViewModel vm = open(EditUDBQuestionActivity.class, intent).getViewModel();
        vm.setQuestionType(MTOQuestion.MTQuestionType_TrueFalse);
        vm.insertQuestionBelow();
        vm.setQuestionType(MTOQuestion.MTQuestionType_ShortAnswer);
        assertEquals(MTOQuestion.MTQuestionType_TrueFalse, vm.getEditItem(0).questionType());
        assertEquals(MTOQuestion.MTQuestionType_ShortAnswer, vm.getEditItem(1).questionType());
    }

    @Test
    public void noteAndFavoriteReachTheServerAndTheHomeTiles() {
        launch();
        signIn("gus");
        addFromExam(AnsweringExams.create(EXAM), 2, -1);
        int questionId = Globals.examManager().udbLocalSearchQuestionNo("verb")[0].questionId();
        Intent intent = new Intent();
        intent.putExtra("ARG_QUESTION_ID", questionId);
        intent.putExtra("ARG_QUESTION_NO", 1);
        UDBEditQuestionNoteActivity note = open(UDBEditQuestionNoteActivity.class, intent);
        ((TextView) note.findViewById(R.id.edit_note)).setText("  remember  ");
        note.findViewById(R.id.navigation_right_touch_area).performClick();
        idle();
        assertEquals(0, Globals.examManager().udbSetQuestionFavorited(questionId, true));

        // After local data is cleared, the home tiles still show one noted and one favourite
        // question, so those counts come from the server.
        Globals.examManager().udbLocalDeleteAllUDBQuestions();
        UDBHomeActivity home = open(UDBHomeActivity.class, new Intent());
        assertEquals("1", ((TextView) home.findViewById(R.id.tv_udb_noted_questions)).getText().toString());
        assertEquals("1", ((TextView) home.findViewById(R.id.tv_favorites_count)).getText().toString());
        assertEquals("0", ((TextView) home.findViewById(R.id.tv_wrongs_count)).getText().toString());
        // An id with no question behind it is expected to get a bad-request code.
        assertEquals(MTOError.MTRetCode_Http_Bad_Request, Globals.examManager().udbSetQuestionFavorited(questionId + 1, true));
    }

    @Test
    public void batchAddTakesTheExamsFavoritesOnceAndNeedsACategory() {
        launch();
        signIn("hal");
        addCategory("Later", 0);
        // A serverId is inserted into the exam JSON so that batch mode 2 can find the exam as S9;
        // both of its questions are favourited locally beforehand.
        String examId = AnsweringExams.create(EXAM.replace("{title:", "{serverId:'S9', title:"));
        Globals.examManager().localSetQuestionFavorited(examId, 1, true);
        Globals.examManager().localSetQuestionFavorited(examId, 2, true);
        Intent intent = new Intent();
        intent.putExtra("ARG_UDB_BATCH_ADD_MODE", 2);
        intent.putExtra("ARG_SERVER_ID", "S9");
        intent.putExtra("ARG_QUESTIONS_COUNT", 2);
        UDBBatchAddQuestionsActivity batch = open(UDBBatchAddQuestionsActivity.class, intent);
        // Done with no category chosen adds nothing to the bank.
        batch.findViewById(R.id.button_done).performClick();
        idle();
        assertEquals(0, Globals.examManager().udbLocalSearchQuestionNo("").length);

        // After the category is set, done and batchAddToUDB both run, yet exactly two questions
        // are expected, and both in category 1, so the favourites are taken once.
        batch.getViewModel().setCategory(1, "Later");
        batch.findViewById(R.id.button_done).performClick();
        idle();
        batch.getViewModel().batchAddToUDB();
        idle();
        assertEquals(2, Globals.examManager().udbLocalSearchQuestionNo("").length);
        assertEquals(2, Globals.examManager().udbLocalGetFullCategory().totalQuestionNoesById(1));
    }
}
