/*
 * Uses a three-question exam in which questions 0 and 1 share the material "Cells" under mainId
 * '0' and question 2 is true/false. One test saves a note with highlights on the note screen and
 * reads it back through the exam manager. It then adds a wrong and a favourite and checks the
 * detail screen's counts. The other test edits question 1 through EditOneQuestionActivity, handing
 * it an MTOEditExamOneQuestion by instance handle. It checks that the shared material and the
 * untouched question are stored correctly.
 */
package com.quasavo.mtestm.library;

import android.content.Intent;

import com.quasavo.mtestm.AppTestBase;
import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.activity.EditQuestionNoteActivity;
import com.quasavo.mtestm.activity.LocalExamDetailActivity;
import com.quasavo.mtestm.activity.editexam.EditOneQuestionActivity;
import com.quasavo.mtestm.common.AnsweringExams;
import com.quasavo.mtestm.common.MTODescHL;
import com.quasavo.mtestm.common.MTOEditExamOneQuestion;
import com.quasavo.mtestm.common.MTOInteger;
import com.quasavo.mtestm.common.MTOQuestion;
import com.quasavo.mtestm.common.MTOQuestionHighLight;
import com.quasavo.mtestm.common.MTOString;
import com.quasavo.mtestm.viewmodel.EditQuestionNoteViewModel;
import com.quasavo.mtestm.viewmodel.LocalExamDetailViewModel;
import com.quasavo.mtestm.viewmodel.editexam.EditOneQuestionViewModel;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/** The exam detail's mark counts, a note with highlights, one question edited while answering. */
public class QuestionNoteTest extends AppTestBase {
    /**
     * Questions 0 and 1 share mainId '0' and the same main description, which puts them in one
     * material group.
     */
    static final String EXAM = "{title:'Bio', version:'1.0', duration:600, questions:["
            + "{no:0, type:0, mainId:'0', mainDescs:[{type:0, no:0, text:'Cells'}], descs:[{type:0, no:0, text:'What is a cell?'}]},"
            + "{no:1, type:0, mainId:'0', mainDescs:[{type:0, no:0, text:'Cells'}], descs:[{type:0, no:0, text:'Name one organelle'}]},"
            + "{no:2, type:4, descs:[{type:0, no:0, text:'DNA is a protein'}], answers:[{answer:'F'}]}]}";

    /** A note with two overlapping highlights saved on the note screen; the detail counts wrongs, favourites and notes. */
    @Test
    public void noteAndHighlightThenDetailCounts() {
        launch();
        String id = AnsweringExams.create(EXAM);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditQuestionNoteActivity.class);
        intent.putExtra("ARG_EXAM_ID", id);
        intent.putExtra("ARG_QUESTION_NO", 1);
        EditQuestionNoteViewModel vm = open(EditQuestionNoteActivity.class, intent).getViewModel();
        String descId = vm.getQuestion().descId();
        // Read the last two arguments as start and length. The two highlights then merge to cover
        // 0 to 7, and removing 1 character at 3 splits that into 0–3 and 4–7: two pieces of total
        // length 6, as asserted below.
        vm.highlight(descId, 0, 0, 0, 4);
        vm.highlight(descId, 0, 0, 2, 5);
        vm.unhighlight(descId, 0, 0, 3, 1);
        vm.setNote("mitochondria");
        vm.saveNote();

        MTOInteger noted = new MTOInteger();
        MTOString note = new MTOString();
        MTOString json = new MTOString();
        // The three out-parameters receive the noted flag, the note text and the highlights as
        // JSON.
        Globals.examManager().localGetQuestionNoted(id, 1, noted, note, json);
        assertEquals(1, noted.value);
        assertEquals("mitochondria", note.value);
        MTODescHL[] hls = MTOQuestionHighLight.newWithJsonHL(json.value).getDescHLs(descId, 0, 0);
        assertEquals(2, hls.length);
        assertEquals(6, hls[0].len() + hls[1].len());

        // Question 2 goes to the wrongs and question 0 is favourited, so along with the note on
        // question 1 each count is 1.
        Globals.examManager().localAddToWrongs(id, 2);
        Globals.examManager().localSetQuestionFavorited(id, 0, true);
        intent = new Intent(RuntimeEnvironment.getApplication(), LocalExamDetailActivity.class);
        intent.putExtra("ARG_EXAM_ID", id);
        LocalExamDetailViewModel detail = open(LocalExamDetailActivity.class, intent).getViewModel();
        assertEquals(1, detail.getWrongsCount());
        assertEquals(1, detail.getFavoritesCount());
        assertEquals(1, detail.getNotesCount());
        assertArrayEquals(new int[]{2}, detail.getWrongNoes());
    }

    /** One question of a shared material is edited in place; its material group comes along and the exam is rewritten. */
    @Test
    public void editOneQuestionWhileAnswering() {
        launch();
        String id = AnsweringExams.create(EXAM);
        // Asking for question 1 returns its material group, which starts at question 0 and holds
        // two questions.
        MTOEditExamOneQuestion one = Globals.examManager().localGetEditExamOneQuestion(id, 1);
        assertEquals(0, one.questionNo());
        assertEquals(2, one.questionsCount());
        one.setWeakReference(true);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EditOneQuestionActivity.class);
        // The editor finds the object through its instance handle, and ARG_QUESTION_NO picks
        // question 1 within the group.
        intent.putExtra("ARG_EDIT_QUESTION_HANDLE", one.getInstanceHandle());
        intent.putExtra("ARG_QUESTION_NO", 1);
        EditOneQuestionViewModel vm = open(EditOneQuestionActivity.class, intent).getViewModel();
        vm.getItem().updateDesc(0, MTOQuestion.MTDescType_Text, "Name two organelles");
        // The main description is changed once, but it is shared, so question 0 also reads "Living
        // cells" after saving.
        vm.getItem().updateMainDesc(0, MTOQuestion.MTDescType_Text, "Living cells");
        assertEquals(true, vm.isModified());
        vm.saveEditQuestion();
        idle();

        MTOQuestion first = Globals.examManager().localGetExamQuestion(id, 0);
        MTOQuestion second = Globals.examManager().localGetExamQuestion(id, 1);
        assertEquals("Name two organelles", second.descs()[0].textDesc());
        assertEquals("Living cells", first.mainDescs()[0].textDesc());
        assertEquals(first.mainDescId(), second.mainDescId());
        // Question 2 lies outside the group and keeps its text after the exam is rewritten.
        assertEquals("DNA is a protein", Globals.examManager().localGetExamQuestion(id, 2).descs()[0].textDesc());
    }
}
