/*
 * Exercises exam authoring through the edit activities and their view models, then reads the
 * results back from Globals.examManager() to check what was persisted. Two helpers open the
 * screens. One opens the exam editor, optionally on an existing exam id. The other opens the
 * question editor, bound to an exam handle and a question position. The tests edit the view models
 * and exam items directly rather than through widgets, except on the update screen. Each test
 * calls launch() first, and every save is followed by idle() before the store is queried.
 */
package com.quasavo.mtestm.library;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.quasavo.mtestm.AppTestBase;
import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.activity.LocalExamDetailActivity;
import com.quasavo.mtestm.activity.UpdateExamActivity;
import com.quasavo.mtestm.activity.editexam.EditExamActivity;
import com.quasavo.mtestm.activity.editexam.EditExamDraftsActivity;
import com.quasavo.mtestm.activity.editexam.EditExamQuestionActivity;
import com.quasavo.mtestm.common.AnsweringExams;
import com.quasavo.mtestm.common.MTOEditExam;
import com.quasavo.mtestm.common.MTOEditExamItem;
import com.quasavo.mtestm.common.MTOExam;
import com.quasavo.mtestm.common.MTOExamManager;
import com.quasavo.mtestm.common.MTOFolderItem;
import com.quasavo.mtestm.common.MTOInteger;
import com.quasavo.mtestm.common.MTOQuestion;
import com.quasavo.mtestm.common.MTOQuestionSection;
import com.quasavo.mtestm.viewmodel.editexam.EditExamDraftsViewModel;
import com.quasavo.mtestm.viewmodel.editexam.EditExamViewModel;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Authoring an exam on the edit screens, editing an existing one, recovering a draft. */
public class EditExamTest extends AppTestBase {
    /**
     * With a null examId no ARG_EXAM_ID is added, and recoverDraft uses this both for a new exam
     * and to see a recovered draft.
     */
    static EditExamActivity editor(String examId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditExamActivity.class);
        if (examId != null)
            intent.putExtra("ARG_EXAM_ID", examId);
        return open(EditExamActivity.class, intent);
    }

    /**
     * The position is the one returned by addQuestion or addQuestionInSection on the same view
     * model whose handle is passed.
     */
    static EditExamQuestionActivity questionEditor(EditExamViewModel vm, int position) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditExamQuestionActivity.class);
        intent.putExtra("ARG_EXAM_HANDLE", vm.getExamHandle());
        intent.putExtra("ARG_QUESTION_POSITION", position);
        return open(EditExamQuestionActivity.class, intent);
    }

    /** A new exam with a single-choice question, made on the edit screens, saved and listed in the library. */
    @Test
    public void createExam() {
        launch();
        EditExamViewModel vm = editor(null).getViewModel();
        vm.setTitle("Arithmetic");
        // Duration is set as 20 here and read back as 1200, so the view model takes minutes and
        // the stored exam holds seconds (20 × 60).
        vm.setDuration(20);
        vm.setHasScore(true);
        int position = vm.addQuestion();
        MTOEditExamItem item = questionEditor(vm, position).getViewModel().getExamItem();
        item.setQuestionType(MTOQuestion.MTQuestionType_SingleChoice);
        item.setOptionCount(2);
        item.updateDesc(0, MTOQuestion.MTDescType_Text, "2 + 2 = ?");
        // Options are numbered from 1 here, so option 1 is "3" and option 2 is "4"; the saved
        // array is 0-based, so optionDescs()[1] reads "4".
        item.updateOptionDesc(1, 0, MTOQuestion.MTDescType_Text, "3");
        item.updateOptionDesc(2, 0, MTOQuestion.MTDescType_Text, "4");
        // The answer is option 2 worth 5 points, and with a single question both fullScore() and
        // the saved maximumScore are 5.
        item.addSingleChoiceAnswer(2, 5f);
        assertTrue(item.isValid(true));
        assertEquals(5f, vm.fullScore(), 0);
        vm.save();
        idle();

        MTOFolderItem[] items = Globals.examManager().localGetItemsInFolder("", MTOExamManager.MTExamOrderBy_NameAsc);
        assertEquals(1, items.length);
        MTOExam exam = items[0].getExam();
        assertEquals("Arithmetic", exam.title());
        assertEquals(1200, exam.duration());
        assertEquals(5, exam.maximumScore());
        MTOQuestion question = Globals.examManager().localGetExamQuestion(exam.Id(), 0);
        assertEquals("2 + 2 = ?", question.descs()[0].textDesc());
        assertEquals("4", question.optionDescs()[1].textDesc());
        assertArrayEquals(new int[]{2}, question.getChoiceAnswers());
        // Saving a finished exam leaves the draft list empty.
        assertEquals(0, Globals.examManager().localGetDraftEditExams().length);
    }

    /** Sections, material, an image in a stem, blanks and matching answers, as the question editor writes them. */
    @Test
    public void editQuestionsWithSectionsAndMedia() throws Exception {
        launch();
        EditExamViewModel vm = editor(null).getViewModel();
        vm.setTitle("Mixed");
        // With sections on, item 0 is a section, which is why the question is added with
        // addQuestionInSection(0) and the title is set on getItem(0).
        vm.setHasSection(true);
        MTOEditExam exam = vm.getExam();
        exam.getItem(0).setSectionTitle("Part A");
        int blanks = vm.addQuestionInSection(0);
        // The picture file holds only three bytes, because this test checks that the file is
        // copied into the exam's attachments, not that it decodes.
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "descimg.jpg");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            out.write(new byte[]{1, 2, 3});
        }
        MTOEditExamItem item = questionEditor(vm, blanks).getViewModel().getExamItem();
        item.setQuestionType(MTOQuestion.MTQuestionType_FillInBlank);
        item.setFillInBlankCount(2);
        // Mode 1 here and mode 2 on the matching item below end up sharing one main description:
        // the saved questions have equal mainDescId, and the second reads "Read this".
        exam.setItemMainDescMode(1, blanks);
        item.updateMainDesc(0, MTOQuestion.MTDescType_Text, "Read this");
        item.updateDesc(0, MTOQuestion.MTDescType_Image, picture.getPath());
        // insertDesc at 0 pushes the image to index 1, so after saving descs()[0] is the text
        // "Fill in:" and descs()[1] is the image.
        item.insertDesc(0, MTOQuestion.MTDescType_Text, "Fill in:");
        item.addFillInBlankAnswer("x", 1f);
        // The blank scores 1 and 2 add up to the saved question score of 3.
        item.addFillInBlankAnswer("y", 2f);

        int matching = vm.addQuestionInSection(0);
        // The matching item is edited on the exam object rather than in an editor, and the
        // question editor opened afterwards still sees the descs set here.
        MTOEditExamItem match = exam.getItem(matching);
        match.setQuestionType(MTOQuestion.MTQuestionType_Matching);
        match.setOptionCount(2);
        match.setMatchingCount(2);
        exam.setItemMainDescMode(2, matching);
        match.updateDesc(0, MTOQuestion.MTDescType_Text, "Match");
        // Answers are kept in call order and saved as {2, 1}.
        match.addMatchingAnswer(2, 1f);
        match.addMatchingAnswer(1, 1f);
        match.updateMatchingDesc(1, 0, MTOQuestion.MTDescType_Text, "Apple");
        match.updateMatchingDesc(1, 1, MTOQuestion.MTDescType_Text, "Pear");
        // The two updateMatchingDesc calls fill entries 0 and 1 under matching 1, giving a count
        // of 2.
        assertEquals(2, questionEditor(vm, matching).getViewModel().getMatchingDescCount(1));
        MTOInteger newNo = new MTOInteger();
        // A new section is inserted before the fill-in-blank question, and newNo reports it as
        // item 1. getItem(blanks) then is that section, titled "Intro", and it takes both
        // questions.
        exam.insertItemBefore(blanks, exam.newSection(), newNo);
        assertEquals(1, newNo.value);
        exam.getItem(blanks).setSectionTitle("Intro");
        vm.save();
        idle();

        String id = Globals.examManager().localGetItemsInFolder("", 0)[0].getExam().Id();
        // The original section, now placed before the inserted one, holds no questions.
        assertEquals(0, Globals.examManager().localGetExamQuestionSection(id, 0).questionsCount());
        MTOQuestionSection section = Globals.examManager().localGetExamQuestionSection(id, 1);
        assertEquals("Intro", section.sectionTitle());
        assertEquals(2, section.questionsCount());
        MTOQuestion first = Globals.examManager().localGetExamQuestion(id, 0);
        assertEquals("Fill in:", first.descs()[0].textDesc());
        // The image url is a name, and localGetExamAttachedFile resolves it to a file path for
        // this exam.
        String file = first.descs()[1].imageDesc().url();
        assertTrue(new File(Globals.examManager().localGetExamAttachedFile(id, file)).exists());
        assertArrayEquals(new String[]{"x", "y"}, first.getFillInBlankAnswers());
        assertEquals(3f, first.getScore(), 0);
        MTOQuestion second = Globals.examManager().localGetExamQuestion(id, 1);
        assertEquals(first.mainDescId(), second.mainDescId());
        assertEquals("Read this", second.mainDescs()[0].textDesc());
        assertArrayEquals(new int[]{2, 1}, second.getMatchingAnswers());
    }

    /** Editing an existing exam keeps its id, folder and question marks. */
    @Test
    public void editExistingExam() {
        launch();
        // AnsweringExams.create takes the exam as lenient JSON with single quotes and unquoted
        // keys, and returns the new id. The answer 'F' is what getTrueFalseAnswer reads below.
        String id = AnsweringExams.create("{title:'Old', version:'1.0', duration:600, folderId:'', questions:["
                + "{no:0, type:4, score:1, descs:[{type:0, no:0, text:'Sky is green'}], answers:[{answer:'F', score:1}]}]}");
        // Question 0 is favourited before editing so that the last check can show the mark
        // survives the save.
        Globals.examManager().localSetQuestionFavorited(id, 0, true);
        EditExamViewModel vm = editor(id).getViewModel();
        assertEquals("Old", vm.getTitle());
        vm.setTitle("New");
        MTOEditExamItem item = vm.getExam().getItem(0);
        MTOInteger answer = new MTOInteger();
        // The stored 'F' comes back as 0 in answer.value, and the score goes into an MTOFloat that
        // is not checked.
        item.getTrueFalseAnswer(answer, new com.quasavo.mtestm.common.MTOFloat());
        assertEquals(0, answer.value);
        item.clearAnswer();
        // After clearAnswer, the true answer is the first one and is read back as "T" at index 0.
        item.addTrueFalseAnswer(true, 1f);
        vm.save();
        idle();

        MTOExam exam = Globals.examManager().localGetExam(id);
        assertEquals("New", exam.title());
        assertEquals("T", Globals.examManager().localGetExamQuestion(id, 0).getTrueFalseAnswers()[0]);
        // Looking the exam up by the same id and still counting one favourite shows the save kept
        // the exam's id and its marks.
        assertEquals(1, Globals.examManager().localGetExamFavoritedCount(id));
    }

    /** Update exam saves a local exam's title, duration and description, signed out. */
    @Test
    public void updateExamSavesTheLocalExam() {
        launch();
        String id = AnsweringExams.create("{title:'Old', version:'1.0', duration:600, desc:'Old desc', folderId:'', questions:["
                + "{no:0, type:4, score:1, descs:[{type:0, no:0, text:'Sky is green'}], answers:[{answer:'F', score:1}]}]}");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UpdateExamActivity.class).putExtra("ARG_EXAM_ID", id);
        UpdateExamActivity update = open(UpdateExamActivity.class, intent);
        ((EditText) update.findViewById(R.id.edit_title)).setText("New");
        ((EditText) update.findViewById(R.id.edit_duration)).setText("25");
        ((EditText) update.findViewById(R.id.edit_desc)).setText("New desc");
        // The fields were filled on the widgets before this click, so the save reads them as typed
        // on the screen.
        update.findViewById(R.id.navigation_update).performClick();
        idle();

        // Both a detail screen and a freshly opened update screen are checked, showing the new
        // values were stored and not only left in the first screen's fields.
        Intent detail = new Intent(RuntimeEnvironment.getApplication(), LocalExamDetailActivity.class).putExtra("ARG_EXAM_ID", id);
        assertEquals("New", ((TextView) open(LocalExamDetailActivity.class, detail).findViewById(R.id.value_title)).getText().toString());
        UpdateExamActivity reopened = open(UpdateExamActivity.class, intent);
        assertEquals("New", ((EditText) reopened.findViewById(R.id.edit_title)).getText().toString());
        // The duration is entered as "25" and shown back as "25" in the same unit on this screen.
        assertEquals("25", ((EditText) reopened.findViewById(R.id.edit_duration)).getText().toString());
        assertEquals("New desc", ((EditText) reopened.findViewById(R.id.edit_desc)).getText().toString());
    }

    /** A draft saved on the edit screen is listed, recovered and reopened in the editor. */
    @Test
    public void recoverDraft() {
        launch();
        EditExamViewModel vm = editor(null).getViewModel();
        vm.setTitle("Unfinished");
        vm.addQuestion();
        // The draft is stored as an exam record with one question, yet the root folder listing
        // stays empty, as the checks below show.
        vm.saveDraft(true);
        idle();

        EditExamDraftsActivity drafts = open(EditExamDraftsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), EditExamDraftsActivity.class));
        EditExamDraftsViewModel draftsVm = drafts.getViewModel();
        MTOExam[] list = Globals.examManager().localGetDraftEditExams();
        assertEquals(1, list.length);
        assertEquals("Unfinished", list[0].title());
        // The draft comes from an exam never saved before, and isNew(0) is true for it.
        assertTrue(draftsVm.isNew(0));
        assertEquals(1, Globals.examManager().localGetExam(list[0].Id()).questionsCount());
        assertEquals(0, Globals.examManager().localGetItemsInFolder("", 0).length);
        // recoverDraftEditExam returns 0 here, and the next editor(null) then opens with the
        // draft's title and its one question.
        assertEquals(0, draftsVm.recoverDraftEditExam(list[0].Id()));

        EditExamViewModel reopened = editor(null).getViewModel();
        assertEquals("Unfinished", reopened.getTitle());
        assertEquals(1, reopened.getExam().questionsCount());
        // After unsave() and idle(), the draft list is empty, the draft's exam record is gone and
        // a new editor no longer starts from "Unfinished".
        reopened.unsave();
        idle();
        assertEquals(0, Globals.examManager().localGetDraftEditExams().length);
        assertEquals(null, Globals.examManager().localGetExam(list[0].Id()));
        assertFalse(editor(null).getViewModel().getTitle().equals("Unfinished"));
    }
}
