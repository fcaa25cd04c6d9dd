/*
 * Exercises category editing, category choosing and the bank settings through the real activities
 * and their view models. Each test calls launch, signs a user in with QuestionBankTest.signIn, and
 * builds its data with the QuestionBankTest helpers before opening screens. Edits made on the
 * edit-category view model are only asserted as stored after saveEditAction followed by idle.
 * titles flattens the model's current level into one string, so one comparison covers order, names
 * and which entries have subcategories. wrongsTile reopens the bank home on each call, so the
 * count it returns reflects the latest state.
 */
package com.quasavo.mtestm.udb;

import android.app.Dialog;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.quasavo.mtestm.AppTestBase;
import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.activity.udb.UDBChooseCategoryActivity;
import com.quasavo.mtestm.activity.udb.UDBEditCategoryActivity;
import com.quasavo.mtestm.activity.udb.UDBHomeActivity;
import com.quasavo.mtestm.activity.udb.UDBSettingsActivity;
import com.quasavo.mtestm.common.AnsweringExams;
import com.quasavo.mtestm.common.MTOExamAnswer;
import com.quasavo.mtestm.common.MTOUDBASInterface;
import com.quasavo.mtestm.common.MTOUDBQuestionCategory;
import com.quasavo.mtestm.common.UDBSessions;
import com.quasavo.mtestm.model.UDBQuestionNo;
import com.quasavo.mtestm.viewmodel.udb.UDBEditCategoryViewModel;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Categories and settings of the question bank, kept by the server. */
public class BankCategoriesTest extends AppTestBase {
    /**
     * Walks items from index 0 until getItem returns null, adding "+" to each title that has
     * subcategories; a level of Verbs with a child and Names without yields "Verbs+ Names", and an
     * empty level yields "".
     */
    static String titles(UDBEditCategoryViewModel model) {
        StringBuilder titles = new StringBuilder();
        for (int i = 0; model.getItem(i) != null; i++)
            titles.append(model.getItem(i).title()).append(model.getItem(i).hasSub() ? "+" : "").append(' ');
        return titles.toString().trim();
    }

    @Test
    public void categoriesAreAddedReorderedRenamedAndDeletedWithTheirQuestions() {
        launch();
        QuestionBankTest.signIn("bob");
        UDBEditCategoryActivity edit = open(UDBEditCategoryActivity.class, new Intent());
        UDBEditCategoryViewModel model = edit.getViewModel();
        model.addCategory("Nouns", 0);
        idle();
        model.addCategory("Verbs", 0);
        idle();
        // Irregular goes under the item at index 1 (Verbs) by its Id, which gives Verbs its "+";
        // the whitespace-only title is expected not to appear at all.
        model.addCategory("Irregular", model.getItem(1).Id());
        idle();
        model.addCategory("  ", 0);
        idle();
        assertEquals("Nouns Verbs+", titles(model));

        // Moving index 1 to 0 puts Verbs first, so index 1 is then Nouns, and that is the item
        // renamed to Names.
        model.moveCategory(1, 0);
        model.updateCategoryTitle(1, "Names");
        model.saveEditAction();
        idle();
        assertEquals("Verbs+ Names", titles(model));
        // Selecting Verbs descends into its level, so titles now lists only its child.
        model.didSelectItem(0);
        assertEquals("Irregular", titles(model));

        String examId = AnsweringExams.create(QuestionBankTest.EXAM);
        // Question 1 is filed under chooser row 1 and question 2 is left uncategorised with -1;
        // the home's category list is then expected to hold 4 rows.
        QuestionBankTest.addFromExam(examId, 1, 1);
        QuestionBankTest.addFromExam(examId, 2, -1);
        UDBHomeActivity home = open(UDBHomeActivity.class, new Intent());
        assertEquals(4, ((ListView) home.findViewById(R.id.lv_category)).getAdapter().getCount());

        // Back at the top level, index 0 is Verbs with one subcategory and index 1 is Names, which
        // holds the question filed through row 1.
        model.backToParent();
        model.genCategoryTotal(0);
        assertEquals(1, model.getCategoryTotalSubcategories());
        model.genCategoryTotal(1);
        assertEquals(1, model.getCategoryTotalQuestion());
        // Deleting Names is expected to drop the question filed under it, while the uncategorised
        // question 2 stays in the bank.
        model.deleteCategory(1);
        idle();
        assertEquals("Verbs+", titles(model));
        assertFalse(Globals.examManager().udbLocalIsUDBQuestion(examId, 1));
        assertTrue(Globals.examManager().udbLocalIsUDBQuestion(examId, 2));
    }

    /** Bob reorders and renames, turns his phone, then saves; the edits stay shown and are stored. */
    @Test
    public void unsavedEditsOutliveATurnAndAreSaved() {
        launch();
        QuestionBankTest.signIn("bob");
        QuestionBankTest.addCategory("Nouns", 0);
        QuestionBankTest.addCategory("Verbs", 0);
        // An ActivityController is built here instead of using open, so that recreate can mimic a
        // turn while the view model holds unsaved edits.
        ActivityController<UDBEditCategoryActivity> edit = Robolectric.buildActivity(UDBEditCategoryActivity.class, new Intent()).setup();
        idle();
        edit.get().getViewModel().moveCategory(1, 0);
        edit.get().getViewModel().updateCategoryTitle(1, "Names");
        edit.recreate();
        idle();
        ListView list = edit.get().findViewById(R.id.list_view_main);
        // The adapter is read after recreate and before any save, so the rename must have survived
        // in the shown data.
        assertEquals("Names", ((MTOUDBQuestionCategory) list.getAdapter().getItem(1)).title());
        edit.get().getViewModel().saveEditAction();
        idle();
        // A freshly opened activity reads what was stored, so this checks the save and not the
        // in-memory state.
        assertEquals("Verbs Names", titles(open(UDBEditCategoryActivity.class, new Intent()).getViewModel()));
    }

    @Test
    public void choosingForAQuestionWhoseCategoryIsGoneStartsAtTheTop() {
        launch();
        QuestionBankTest.signIn("ivy");
        QuestionBankTest.addCategory("Nouns", 0);
        Intent intent = new Intent();
        // 99 names a category that was never created; the chooser is expected to fall back to
        // parent 0 and list the single top-level category.
        intent.putExtra("ARG_CATEGORY_ID", 99);
        UDBChooseCategoryActivity choose = open(UDBChooseCategoryActivity.class, intent);
        assertEquals(0, choose.getViewModel().getParentId());
        assertEquals(1, ((ListView) choose.findViewById(R.id.list_view_main)).getAdapter().getCount());
    }

    @Test
    public void aTooLongCountInTheDeleteCheckKeepsTheCategory() {
        launch();
        QuestionBankTest.signIn("bob");
        UDBEditCategoryActivity edit = open(UDBEditCategoryActivity.class, new Intent());
        UDBEditCategoryViewModel model = edit.getViewModel();
        model.addCategory("Nouns", 0);
        idle();
        model.genCategoryTotal(0);
        // The title dialog is opened directly after genCategoryTotal has filled the totals for
        // index 0, and an eleven-character entry is typed into it.
        edit.inputCategoryTitle(4, 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.edit_title)).setText("12345678901");
        dialog.findViewById(R.id.tv_ok).performClick();
        idle();

        // The dialog staying open and the unchanged title show that the input was rejected.
        assertTrue(dialog.isShowing());
        assertEquals("Nouns", titles(model));
    }

    static String wrongsTile() {
        UDBHomeActivity home = open(UDBHomeActivity.class, new Intent());
        return ((TextView) home.findViewById(R.id.tv_wrongs_count)).getText().toString();
    }

    @Test
    public void settingsRuleWhenAPractisedQuestionBecomesWrongAndTheResultsReachTheServer() {
        launch();
        QuestionBankTest.signIn("cy");
        QuestionBankTest.addFromExam(AnsweringExams.create(QuestionBankTest.EXAM), 1, -1);
        UDBSettingsActivity settings = open(UDBSettingsActivity.class, new Intent());
        // Auto-adding wrongs is expected to be on by default; both spinners are set before the
        // left touch area closes the screen.
        assertTrue(((CheckBox) settings.findViewById(R.id.checkbox_auto_add_wrongs)).isChecked());
        ((Spinner) settings.findViewById(R.id.spinner_cont_wrong)).setSelection(1);
        ((Spinner) settings.findViewById(R.id.spinner_cont_correct)).setSelection(0);
        idle();
        settings.findViewById(R.id.navigation_left_touch_area).performClick();
        idle();
        assertTrue(settings.isFinishing());

        // A practice session is built over the first bank question as number 1, with the exam
        // answer's id set to "-2"; its wrong-info key is the question id followed by "_1".
        ArrayList<UDBQuestionNo> nos = new ArrayList<>();
        nos.add(new UDBQuestionNo(Globals.examManager().udbLocalSearchQuestionNo("")[0].questionId(), 1));
        MTOExamAnswer answer = new MTOExamAnswer();
        answer.setExamId("-2");
        MTOUDBASInterface session = new MTOUDBASInterface(Globals.examManager(), answer, nos);
        // With the wrong-count spinner at index 1, the first wrong answer leaves the tile at 0 and
        // the second raises it to 1, while the session records 2 wrong times.
        UDBSessions.answered(session, 0, false);
        assertEquals("0", wrongsTile());
        UDBSessions.answered(session, 0, false);
        assertEquals("1", wrongsTile());
        assertEquals(2, session.getQuestionWrongInfo(nos.get(0).questionId() + "_1").wrongTimes());

        // Clearing local bank data still shows 1, so the count comes back from the server; one
        // correct answer in a new session then drops it to 0, and a second clear confirms 0.
        Globals.examManager().udbLocalDeleteAllUDBQuestions();
        assertEquals("1", wrongsTile());
        UDBSessions.answered(new MTOUDBASInterface(Globals.examManager(), answer, nos), 0, true);
        assertEquals("0", wrongsTile());
        Globals.examManager().udbLocalDeleteAllUDBQuestions();
        assertEquals("0", wrongsTile());
    }
}
