/*
 * Builds exams through AnsweringExams with a helper that gives each exam one question, then drives
 * the library view model and the bulk-select screen. Each test checks both the view model's items
 * and the exam manager's stored state. Folders are made on the screen or with localCreateFolder,
 * whose new id comes back in an MTOString. Actions are followed by idle() before results are read,
 * and by two idle() calls after a delete.
 */
package com.quasavo.mtestm.library;

import android.content.Intent;
import android.widget.ListView;

import com.quasavo.mtestm.AppTestBase;
import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.activity.LocalExamActivity;
import com.quasavo.mtestm.activity.LocalExamBSelectActivity;
import com.quasavo.mtestm.activity.LocalMEQuestionsActivity;
import com.quasavo.mtestm.common.AnsweringExams;
import com.quasavo.mtestm.common.MTOExamManager;
import com.quasavo.mtestm.common.MTOExamQuestionNo;
import com.quasavo.mtestm.common.MTOInteger;
import com.quasavo.mtestm.model.Folder;
import com.quasavo.mtestm.viewmodel.LocalExamBSelectViewModel;
import com.quasavo.mtestm.viewmodel.LocalExamViewModel;
import com.quasavo.mtestm.viewmodel.LocalMEQuestionsViewModel;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The local library screen with folders, sorting, delete, bulk move and search. */
public class LibraryTest extends AppTestBase {
    /**
     * The question text holds the title and a word inside <b> tags, for the search test, and the
     * new exam id is returned.
     */
    static String exam(String title, String author, String folderId) {
        return AnsweringExams.create("{title:'" + title + "', author:'" + author + "', version:'1.0', folderId:'" + folderId
                + "', questions:[{no:0, type:0, descs:[{type:0, no:0, text:'About " + title + " <b>roots</b>'}]}]}");
    }

    static LocalExamActivity library() {
        return open(LocalExamActivity.class, new Intent(RuntimeEnvironment.getApplication(), LocalExamActivity.class));
    }

    /** A folder made on the screen, its exams sorted, the folder renamed; blank names refused. */
    @Test
    public void browseFoldersAndSort() {
        launch();
        LocalExamActivity screen = library();
        LocalExamViewModel vm = screen.getViewModel();
        vm.createFolder("Maths");
        // A name made only of spaces is refused, so the list holds just the one folder.
        vm.createFolder("   ");
        idle();
        assertEquals(1, ((ListView) screen.findViewById(R.id.list_view_main)).getAdapter().getCount());
        // getItem(0) is the new root folder, and its id becomes the folderId for the two exams
        // below.
        String folderId = vm.getItem(0).getExamFolder().Id();
        assertEquals("Maths", vm.getItem(0).getExamFolder().name());

        exam("Algebra", "Zed", folderId);
        exam("Geometry", "Amy", folderId);
        vm.selectFolder(folderId, "Maths");
        idle();
        // "Algebra" comes first in the default order. With author ascending, "Amy" sorts before
        // "Zed", which brings "Geometry" first.
        assertEquals("Algebra", vm.getItem(0).getExam().title());
        vm.setOrderBy(MTOExamManager.MTExamOrderBy_AuthorAsc);
        idle();
        assertEquals("Geometry", vm.getItem(0).getExam().title());
        assertEquals(MTOExamManager.MTExamSourceType_Local, Globals.examManager().localGetExamSourceType(vm.getItem(0).getExam()));

        // The rename applies to the selected folder, "Maths", before going back to the root.
        vm.changeFolderName("Shapes");
        vm.backToParent();
        idle();
        assertEquals("Shapes", vm.getItem(0).getExamFolder().name());
        // getExamCount(0) counts the two exams inside the renamed folder.
        assertEquals(2, vm.getExamCount(0));
    }

    /** Deleting a folder takes its sub-folders and exams (with their marks) along; a noted exam is known as such. */
    @Test
    public void deleteFolderAndExam() {
        launch();
        MTOExamManager em = Globals.examManager();
        // Each MTOString is an out-parameter that receives a new folder id.
        com.quasavo.mtestm.common.MTOString outer = new com.quasavo.mtestm.common.MTOString();
        com.quasavo.mtestm.common.MTOString inner = new com.quasavo.mtestm.common.MTOString();
        em.localCreateFolder("", "Outer", outer);
        em.localCreateFolder(outer.value, "Inner", inner);
        String deep = exam("Deep", "Ann", inner.value);
        String top = exam("Top", "Ann", "");
        // Question 0 of "Top" gets a note, which makes hasQuestionNotes(top) true on the screen.
        em.localSetQuestionNoted(top, 0, true, "remember", "");

        LocalExamActivity screen = library();
        LocalExamViewModel vm = screen.getViewModel();
        assertTrue(vm.hasQuestionNotes(top));
        // Deleting "Outer" removes "Inner" and the exam in it as well, so deep is gone afterwards.
        vm.deleteFolder(outer.value);
        idle();
        idle();
        assertNull(em.localGetExam(deep));
        assertEquals("Top", vm.getItem(0).getExam().title());
        // Only "Top" remains at the root, so index 1 gives null.
        assertNull(vm.getItem(1));
        vm.deleteExam(top);
        idle();
        idle();
        assertNull(em.localGetExam(top));
        MTOInteger noted = new MTOInteger();
        // The noted count of the deleted exam reads 0, so its marks went with it.
        em.localGetExamNotedCount(top, noted);
        assertEquals(0, noted.value);
    }

    /** Bulk move of a folder into its own sub-folder is refused; exams move. */
    @Test
    public void bulkMove() {
        launch();
        MTOExamManager em = Globals.examManager();
        com.quasavo.mtestm.common.MTOString a = new com.quasavo.mtestm.common.MTOString();
        com.quasavo.mtestm.common.MTOString b = new com.quasavo.mtestm.common.MTOString();
        em.localCreateFolder("", "A", a);
        em.localCreateFolder(a.value, "B", b);
        String examId = exam("Loose", "Ann", "");

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LocalExamBSelectActivity.class);
        // The select screen opens on the root folder, given as a Folder with an empty id and name,
        // with order 0.
        intent.putExtra("ARG_FOLDER", new Folder("", ""));
        intent.putExtra("ARG_ORDER_BY", 0);
        LocalExamBSelectViewModel vm = open(LocalExamBSelectActivity.class, intent).getViewModel();
        // Index 0 is folder "A". Moving it into its own sub-folder "B" is refused, so the root
        // still lists two items.
        vm.setSelected(0);
        vm.moveSelected(b.value);
        idle();
        assertEquals(2, em.localGetItemsInFolder("", 0).length);

        // Every item is selected and then index 0 is set again, after which the move carries the
        // exam into "B".
        vm.selectAll();
        vm.setSelected(0);
        vm.moveSelected(b.value);
        idle();
        assertEquals(examId, em.localGetItemsInFolder(b.value, 0)[0].getExam().Id());
        assertFalse(em.localIsSubFolder(b.value, a.value));
    }

    /** The "moving" indicator goes away once a bulk move is done. */
    @Test
    public void bulkMoveStopsTheIndicator() {
        launch();
        com.quasavo.mtestm.common.MTOString folder = new com.quasavo.mtestm.common.MTOString();
        Globals.examManager().localCreateFolder("", "A", folder);
        exam("Loose", "Ann", "");

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LocalExamBSelectActivity.class);
        intent.putExtra("ARG_FOLDER", new Folder("", ""));
        intent.putExtra("ARG_ORDER_BY", 0);
        LocalExamBSelectViewModel vm = open(LocalExamBSelectActivity.class, intent).getViewModel();
        // Only the item at index 1, the exam, is moved into folder "A".
        vm.setSelected(1);
        vm.moveSelected(folder.value);
        idle();
        // The latest dialog is the moving indicator, and after idle() it must no longer be
        // showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /** Question search across exams (tags of rich text ignored) and exam search by title. */
    @Test
    public void searchQuestionsAndExams() {
        launch();
        String algebra = exam("Algebra", "Ann", "");
        exam("History", "Bob", "");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LocalMEQuestionsActivity.class);
        // Both exams' questions have "roots" inside tags, but only one has "algebra", so the
        // single hit shows every word must match regardless of case.
        intent.putExtra(LocalMEQuestionsViewModel.ARG_SEARCH_TEXT, "algebra ROOTS");
        LocalMEQuestionsViewModel questions = open(LocalMEQuestionsActivity.class, intent).getViewModel();
        MTOExamQuestionNo[] found = questions.examQuestionNos();
        assertEquals(1, found.length);
        assertEquals(algebra, found[0].examId());
        assertEquals("Algebra", questions.getQuestionSummary(algebra, 0).examTitle());

        LocalExamViewModel vm = library().getViewModel();
        vm.setSearchMode(true);
        idle(); // the folder listing that search mode reloads lands before the search, as when a user types
        vm.didSearch("hist");
        idle();
        assertEquals("History", vm.getItem(0).getExam().title());
        // The latest word comes first, so after "alg" then "hist", index 0 is "hist".
        Globals.examManager().localAddSearchHistoryWord(0, "alg");
        Globals.examManager().localAddSearchHistoryWord(0, "hist");
        assertEquals("hist", Globals.examManager().localGetSearchHistoryWords(0)[0]);
    }
}
