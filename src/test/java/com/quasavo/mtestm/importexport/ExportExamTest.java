/*
 * Robolectric tests for getting a library exam out of the app. One test exports it through the
 * detail screen's view model, catches the share intent, imports the shared zip back and compares
 * the two exams question by question, including the attached image. The other drives the print
 * screen, whose PDF creation is replaced by a subclass that keeps the generated HTML, and checks
 * that HTML for the questions, the image and the correct answers. Both start from libraryExam(),
 * built from the BIOLOGY sheet.
 */
package com.quasavo.mtestm.importexport;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.quasavo.mtestm.AppTestBase;
import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.activity.BulidPDFActivity;
import com.quasavo.mtestm.activity.LocalExamDetailActivity;
import com.quasavo.mtestm.common.MTOExam;
import com.quasavo.mtestm.common.MTOQuestion;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;

/** A library exam exported to Excel (with its media as a zip) imports back the same; its PDF holds it. */
public class ExportExamTest extends AppTestBase {
    /** BIOLOGY with an image in the first question, imported from a zip and saved in the library. */
    static MTOExam libraryExam() throws Exception {
        // The rows are cloned, so replacing row 4 leaves the shared Sheets.BIOLOGY array as it
        // was; the new row puts an [img:cell.png] token in the question text.
        String[][] rows = Sheets.BIOLOGY.clone();
        rows[4] = new String[]{"1", "Which is an organelle? [img:cell.png]", "B", "2", "Mitochondria.", "Atom",
                "Mitochondrion", "Planet"};
        File workbook = Sheets.workbook(ImportFileTest.cache("biology.xls"), rows);
        // Zips the workbook together with cell.png, imports the zip and saves it as a new exam.
        return ImportFileTest.saveAsNewExam(ImportFileTest.importScreen(
                Sheets.zip(ImportFileTest.cache("biology.zip"), workbook, "cell.png")), 0);
    }

    /**
     * Overrides createPDF so no PDF is written and the HTML it is handed is kept in html; html
     * stays null until the export button runs.
     */
    public static class PrintScreen extends BulidPDFActivity {
        String html;

        @Override
        public void createPDF(String html, String pdfPath, String title) {
            this.html = html;
        }
    }

    @Test
    public void exportedExamSharesAFileThatImportsBackTheSameExam() throws Exception {
        MTOExam exam = libraryExam();
        // Maps the zip extension to application/zip so the share intent gets that type.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("zip", "application/zip");
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // Registers an activity with an ACTION_SEND filter for any type, so the export's share
        // intent has an activity to resolve to.
        ComponentName mail = new ComponentName("org.example.mail", "org.example.mail.Send");
        packages.addActivityIfNotPresent(mail);
        IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
        send.addCategory(Intent.CATEGORY_DEFAULT);
        send.addDataType("*/*");
        packages.addIntentFilterForActivity(mail, send);

        LocalExamDetailActivity detail = open(LocalExamDetailActivity.class,
                new Intent().putExtra("ARG_EXAM_ID", exam.Id()));
        // Exports without going through the menu; idle() lets the export finish before the started
        // activity is read.
        detail.getViewModel().exportExam();
        idle();
        Intent share = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("application/zip", share.getType());
        Uri uri = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The exported file is found in the cache's export folder by the URI's last path segment.
        File exported = new File(ImportFileTest.cache("export"), uri.getLastPathSegment());
        assertEquals("Biology.zip", exported.getName());

        // The exported zip is imported like any other file, saved as a new exam and then compared
        // field by field.
        MTOExam back = ImportFileTest.saveAsNewExam(ImportFileTest.importScreen(exported), 0);
        assertEquals(exam.title(), back.title());
        assertEquals(exam.questionsCount(), back.questionsCount());
        assertEquals(exam.duration(), back.duration());
        for (int no = 0; no < exam.questionsCount(); no++) {
            MTOQuestion a = Globals.examManager().localGetExamQuestion(exam.Id(), no);
            MTOQuestion b = Globals.examManager().localGetExamQuestion(back.Id(), no);
            assertEquals(a.type(), b.type());
            // Scores are floats and are compared within 0.001.
            assertEquals(a.getScore(), b.getScore(), 0.001);
            assertArrayEquals(a.getFillInBlankAnswers(), b.getFillInBlankAnswers());
            assertEquals(a.getAllOptionNoes().length, b.getAllOptionNoes().length);
            assertEquals(a.descs().length, b.descs().length);
        }
        // The image came through the round trip with content.
        assertTrue(new File(Globals.examManager().localGetExamAttachedFile(back.Id(), "cell.png")).length() > 0);
    }

    @Test
    public void printedExamHoldsItsQuestionsAndChosenAnswers() throws Exception {
        MTOExam exam = libraryExam();
        PrintScreen print = open(PrintScreen.class, new Intent().putExtra("ARG_EXAM_ID", exam.Id()));
        // Ticks the correct-answers box before export so the HTML gets each question's correct
        // answer.
        print.findViewById(R.id.cb_export_correct_answers).performClick();
        print.findViewById(R.id.btn_export_pdf).performClick();
        idle();
        assertTrue(print.html, print.html.contains("<h3>Part one</h3>"));
        assertTrue(print.html.contains("<img src=\"cell.png\">"));
        assertTrue(print.html.contains("B. Mitochondrion"));
        // The label is read from the app's string resource, so the check follows the text if it
        // changes.
        assertTrue(print.html.contains(print.getString(R.string.question_correct_answer) + ": AC"));
        assertTrue(print.html.contains("100; 0"));
    }
}
