/*
 * Robolectric tests for importing a workbook or zip opened from another app, together with static
 * helpers that ImportChannelsTest also uses. importScreen launches MainActivity with ACTION_VIEW
 * on a file and polls, via waitForImport, until ImportMainActivity shows its content. openSheet
 * and save then drive one sheet's save screen: the save button, a popup menu item, and the folder
 * chooser's result. The tests check per-row error reports, media carried in a zip, combining
 * sheets, overwriting an exam, a file that is not a workbook, and level defaults, the last read
 * back from an exported workbook.
 */
package com.quasavo.mtestm.importexport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.quasavo.mtestm.AppTestBase;
import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.activity.ImportMainActivity;
import com.quasavo.mtestm.activity.ImportSaveExamActivity;
import com.quasavo.mtestm.common.MTOExam;
import com.quasavo.mtestm.common.MTOExportExamTask;
import com.quasavo.mtestm.common.MTOFolderItem;
import com.quasavo.mtestm.common.MTOImportSheetResult;
import com.quasavo.mtestm.common.MTOLocalDB;
import com.quasavo.mtestm.common.MTOQuestion;
import com.quasavo.mtestm.model.Folder;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;

/** A file opened from another app is imported, its sheets reviewed and saved; then the rules of the sheet format. */
public class ImportFileTest extends AppTestBase {
    /**
     * Every call with the same name returns the same path, so tests that reuse a name overwrite
     * the earlier file.
     */
    static File cache(String name) {
        return new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
    }

    /** The import screen as MainActivity opens it for a file from another app, after its import ended. */
    static ImportMainActivity importScreen(File file) {
        // MainActivity must start ImportMainActivity for the view intent; otherwise the cast
        // throws.
        Activity main = launch(new Intent(Intent.ACTION_VIEW, Uri.fromFile(file)));
        return waitForImport((ImportMainActivity) next(main));
    }

    static ImportMainActivity waitForImport(ImportMainActivity screen) {
        // This polls for up to 20 seconds of wall time, idling the main looper on each pass. The
        // screen is returned even on timeout, so an import that never ends shows up as failing
        // assertions later.
        long end = System.currentTimeMillis() + 20000;
        while (screen.findViewById(R.id.import_content_layout).getVisibility() != View.VISIBLE
                && System.currentTimeMillis() < end)
            idle();
        return screen;
    }

    static ImportSaveExamActivity openSheet(ImportMainActivity screen, int sheet) {
        ListView list = screen.findViewById(R.id.list_view);
        // The list row position is used as the sheet index, matching the getSheetResult(sheet)
        // calls that the callers make.
        list.performItemClick(null, sheet, sheet);
        return (ImportSaveExamActivity) next(screen);
    }

    /** Save -> "add new exam" -> the folder chooser answers with the given folder. */
    static void save(ImportSaveExamActivity save, int menuItem, Intent chosen) {
        // The save button opens a popup menu, and its listener is called directly with the chosen
        // item. The activity the item starts, a folder chooser, is answered with RESULT_OK and the
        // given extras. The final idle lets the save run.
        save.findViewById(R.id.button_save).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(menuItem));
        shadowOf(save).receiveResult(shadowOf(save).getNextStartedActivity(), Activity.RESULT_OK, chosen);
        idle();
    }

    static MTOExam saveAsNewExam(ImportMainActivity screen, int sheet) {
        // The folder given here has the same id that inLibrary lists, so a saved exam shows up
        // there.
        save(openSheet(screen, sheet), R.id.add_new_exam, new Intent().putExtra("ARG_FOLDER", new Folder("", "")));
        return Globals.examManager().localGetExam(screen.getViewModel().getSheetResult(sheet).examId());
    }

    static boolean inLibrary(String examId) {
        // This is true only when an item in that listing wraps an exam with this id; items without
        // an exam are skipped.
        for (MTOFolderItem item : Globals.examManager().localGetItemsInFolder("", 0))
            if (item.getExam() != null && examId.equals(item.getExam().Id()))
                return true;
        return false;
    }

    @Test
    public void openedWorkbookIsImportedReviewedAndSaved() throws Exception {
        ImportMainActivity screen = importScreen(Sheets.workbook(cache("biology.xlsx"), Sheets.BIOLOGY));

        MTOImportSheetResult result = screen.getViewModel().getSheetResult(0);
        assertTrue(result.isImportSuccess());
        assertEquals("", result.localizedErrorMessage());
        // BIOLOGY has six question rows (types 1, 2, 4, 3, 5 and 7) and two Section rows.
        assertEquals(6, result.questionsCount());
        assertEquals(2, result.sectionsCount());
        // The imported exam is not yet in the library; it only appears there after the save.
        assertFalse(inLibrary(result.examId()));

        MTOExam exam = saveAsNewExam(screen, 0);
        assertEquals("Biology", exam.title());
        assertEquals(6, exam.questionsCount());
        assertTrue(inLibrary(exam.Id()));
        assertTrue(screen.getViewModel().isExamSuccessSaved(exam.Id()));
        // Questions are numbered from 0 in row order. Question 1 is the mammals row, whose answer
        // "AC" becomes options {1, 3}; question 3 is the fill-in row, whose "100||0" splits into
        // two blanks.
        assertArrayEquals(new int[]{1, 3}, Globals.examManager().localGetExamQuestion(exam.Id(), 1).getChoiceAnswers());
        assertArrayEquals(new String[]{"100", "0"},
                Globals.examManager().localGetExamQuestion(exam.Id(), 3).getFillInBlankAnswers());
        assertArrayEquals(new String[]{"T"}, Globals.examManager().localGetExamQuestion(exam.Id(), 2).getTrueFalseAnswers());
        MTOQuestion matching = Globals.examManager().localGetExamQuestion(exam.Id(), 4);
        // Question 4 is the matching row, whose answer "BA" gives {2, 1}; its two items come from
        // the Matching row below it.
        assertArrayEquals(new int[]{2, 1}, matching.getMatchingAnswers());
        assertEquals(2, matching.getAllMatchingNoes().length);
    }

    @Test
    public void aOneMinuteDurationIsSaved() throws Exception {
        ImportMainActivity screen = importScreen(Sheets.workbook(cache("biology.xlsx"), Sheets.BIOLOGY));
        ImportSaveExamActivity save = openSheet(screen, 0);
        ((EditText) save.findViewById(R.id.edit_duration)).setText("1");
        save(save, R.id.add_new_exam, new Intent().putExtra("ARG_FOLDER", new Folder("", "")));
        MTOExam exam = Globals.examManager().localGetExam(screen.getViewModel().getSheetResult(0).examId());
        assertTrue(inLibrary(exam.Id()));
        // The duration field takes minutes and the exam stores seconds: 1 gives 60. The field
        // overrides the sheet's own Duration of 30.
        assertEquals(60, exam.duration());
    }

    @Test
    public void badRowsAreReportedPerSheetAndBlockSaving() throws Exception {
        // Rows are reported 1-based, with the header as row 1. Row 2 has no stem and row 3 no
        // answer. Row 4 is invalid because "C" is past its two options, row 5 because "maybe" is
        // not a true/false answer, and row 7 because of type 9. Row 6 has no score.
        String[][] bad = {
                {"Type", "Question", "Answer", "Score"},
                {"1", "", "A", "1", "", "x", "y"},
                {"1", "Pick one", "", "1", "", "x", "y"},
                {"1", "Pick one", "C", "1", "", "x", "y"},
                {"4", "Sure?", "maybe", "1"},
                {"2", "Pick two", "AB", "", "", "x", "y"},
                {"9", "Unknown type", "A", "1"},
        };
        String[][] emoji = {{"Type"}, {"4", "Happy \uD83D\uDE00?", "T"}};
        String[][] levels = {{"Type"}, {"4", "Before any level", "T"}, {"Level", "One", "", "", "", "0", "60"},
                {"4", "Q", "F"}, {"Level", "Empty", "", "", "", "2"}};
        ImportMainActivity screen = importScreen(Sheets.workbook(cache("bad.xls"), bad, new String[0][], emoji, levels));

        MTOImportSheetResult sheet = screen.getViewModel().getSheetResult(0);
        assertFalse(sheet.isImportSuccess());
        assertArrayEquals(new int[]{2}, sheet.getNoStemRows());
        assertArrayEquals(new int[]{3}, sheet.getNoAnswerRows());
        assertArrayEquals(new int[]{4, 5, 7}, sheet.getInvalidAnswerRows());
        assertArrayEquals(new int[]{6}, sheet.getNoScoreRows());
        // The message shown is the missed-score one for row 6, even though the sheet has errors of
        // other kinds.
        assertEquals(screen.getString(R.string.missed_score, "6"), sheet.localizedErrorMessage());
        openSheet(screen, 0);
        // Clicking a sheet that failed starts no save screen.
        assertNull(shadowOf(screen).getNextStartedActivity());

        // The empty second sheet gets no result, so index 1 holds Sheet3.
        assertEquals("Sheet3", screen.getViewModel().getSheetResult(1).sheetName());
        MTOImportSheetResult withEmoji = screen.getViewModel().getSheetResult(1);
        assertTrue(withEmoji.isImportSuccess());
        // The emoji escape is a surrogate pair, a character that needs four bytes in UTF-8; it is
        // reported with its row, 2.
        assertEquals("2 [\uD83D\uDE00]", withEmoji.getContainsUtf8mb4CharsRows(20, 10));

        MTOImportSheetResult level = screen.getViewModel().getSheetResult(2);
        assertTrue(level.isLevelExam());
        // The rows flagged are row 2, a question before any Level row, and row 5, the last Level
        // row, which has no questions after it.
        assertArrayEquals(new int[]{2, 5}, level.getInvalidLevelRows());
    }

    @Test
    public void zipBringsItsMediaAndMissingFilesAreNamed() throws Exception {
        // The question text references cell.png and column 4 references note.mp3, so the zip must
        // carry both files.
        String[][] sheet = {{"Type"}, {"4", "Is this a cell? [img:cell.png]", "T", "", "[audio:note.mp3]"}};
        File workbook = Sheets.workbook(cache("media.xls"), sheet);
        ImportMainActivity screen = importScreen(Sheets.zip(cache("media.zip"), workbook, "cell.png"));
        MTOImportSheetResult result = screen.getViewModel().getSheetResult(0);
        assertArrayEquals(new String[]{"note.mp3"}, result.getNoFileNames());
        assertEquals(screen.getString(R.string.missed_multimedia_file, "note.mp3"), result.localizedErrorMessage());

        // media.zip is written again, now with both files. The exam's title "media" comes from the
        // workbook's file name, since the sheet has no Title row.
        screen = importScreen(Sheets.zip(cache("media.zip"), workbook, "cell.png", "note.mp3"));
        MTOExam exam = saveAsNewExam(screen, 0);
        assertEquals("media", exam.title());
        // Each zipped media file holds its own name as bytes, so a copied attachment has a length
        // above zero.
        assertTrue(new File(Globals.examManager().localGetExamAttachedFile(exam.Id(), "cell.png")).length() > 0);
    }

    @Test
    public void sheetsCombineIntoOneExamAndAnImportCanOverwriteAnExam() throws Exception {
        String[][] one = {{"Title", "One"}, {"Type"}, {"4", "First", "T", "1"}};
        String[][] two = {{"Title", "Two"}, {"Type"}, {"4", "Second", "F", "1"}, {"4", "Third", "T", "1"}};
        ImportMainActivity screen = importScreen(Sheets.workbook(cache("two.xlsx"), one, two));
        // With two sheets the footer, which holds the combine button, is visible.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.import_footer_layout).getVisibility());
        screen.findViewById(R.id.button_combine).performClick();
        ImportSaveExamActivity save = (ImportSaveExamActivity) next(screen);
        save(save, R.id.add_new_exam, new Intent().putExtra("ARG_FOLDER", new Folder("", "")));
        MTOExam merged = save.getViewModel().getImportedExam();
        assertEquals(3, merged.questionsCount());
        // The combined exam has 1 + 2 = 3 questions and takes its title "two" from the file name,
        // not from either sheet's Title.
        assertEquals("two", merged.title());
        assertTrue(inLibrary(merged.Id()));
        // Saving the combined exam also marks the second sheet's exam as saved.
        assertTrue(screen.getViewModel().isExamSuccessSaved(screen.getViewModel().getSheetResult(1).examId()));

        screen = importScreen(Sheets.workbook(cache("one.xls"), one));
        save = openSheet(screen, 0);
        // update_exam with ARG_EXAMID targets the combined exam. It ends up with the one sheet's
        // single question and its title "One", and the imported exam the save screen held no
        // longer exists.
        save(save, R.id.update_exam, new Intent().putExtra("ARG_FOLDER", new Folder("", ""))
                .putExtra("ARG_EXAMID", merged.Id()).putExtra("ARG_EXAMTITLE", merged.title()));
        MTOExam overwritten = Globals.examManager().localGetExam(merged.Id());
        assertEquals(1, overwritten.questionsCount());
        assertEquals("One", overwritten.title());
        assertNull(Globals.examManager().localGetExam(save.getViewModel().getImportedExamId()));
    }

    @Test
    public void aFileThatIsNoWorkbookFails() throws Exception {
        File text = cache("notes.txt");
        java.nio.file.Files.write(text.toPath(), "not a spreadsheet".getBytes());
        ImportMainActivity screen = importScreen(text);
        // A text file yields no sheet result at all, and the action bar's right-hand text view is
        // shown.
        assertNull(screen.getViewModel().getSheetResult(0));
        assertEquals(View.VISIBLE, screen.getSupportActionBar().getCustomView()
                .findViewById(R.id.navigation_right_textview).getVisibility());
    }

    @Test
    public void levelSettingsOfTheSaveScreenApplyToEveryLevel() throws Exception {
        // The two Level rows carry 600 and 900 in column 6. Applying a level duration of 5 minutes
        // should replace both with 300 seconds, which the exported workbook is read back to prove.
        String[][] levels = {{"Type"}, {"Level", "One", "", "", "", "0", "600"}, {"4", "Q1", "T"},
                {"Level", "Two", "", "", "", "0", "900"}, {"4", "Q2", "F"}};
        ImportSaveExamActivity save = openSheet(importScreen(Sheets.workbook(cache("levels.xls"), levels)), 0);
        assertEquals(View.VISIBLE, save.findViewById(R.id.layout_default_level_settings).getVisibility());
        ((EditText) save.findViewById(R.id.edit_level_duration)).setText("5");
        save.findViewById(R.id.tv_apply_defaultprop).performClick();
        idle();
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals(save.getString(R.string.apply_success), message.getText().toString());

        MTOExportExamTask export = new MTOExportExamTask(
                MTOLocalDB.getInstance().getInstanceHandle(), "", cache("out").getPath(), "en");
        // Both calls return 0 here; the test treats 0 as success for the export and for waiting on
        // it.
        assertEquals(0, export.exportExam(save.getViewModel().getImportedExamId()));
        assertEquals(0, export.waitTillFinish());
        try (Workbook book = WorkbookFactory.create(
                new File(export.exportedFilePath()))) {
            Sheet sheet = book.getSheetAt(0);
            for (int row : new int[]{6, 8}) {
                assertEquals("Level", sheet.getRow(row).getCell(0).getStringCellValue());
                assertEquals("300", sheet.getRow(row).getCell(6).getStringCellValue());
            }
        }
    }
}
