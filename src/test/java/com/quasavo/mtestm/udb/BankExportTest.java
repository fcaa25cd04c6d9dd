/*
 * Checks the bank's PDF export and two guard paths on the bank home. The export test places an
 * image in the exam's media folder and builds the PDF with correct answers through the popup menu.
 * It then reads the HTML loaded into the converter's web view and checks the image copied into the
 * bank root. The second test checks that the home closes when no user is signed in, and that
 * deleting uncategorised questions requires their exact count.
 */
package com.quasavo.mtestm.udb;

import androidx.appcompat.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.quasavo.mtestm.AppTestBase;
import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.activity.udb.UDBBuildPDFActivity;
import com.quasavo.mtestm.activity.udb.UDBHomeActivity;
import com.quasavo.mtestm.common.AnsweringExams;
import com.quasavo.mtestm.util.PdfConverter;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Set;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The bank as a PDF, and the bank home's error path and guarded deletion. */
public class BankExportTest extends AppTestBase {
    @Test
    public void exportWithAnswersRendersTheChosenQuestions() throws Exception {
        launch();
        QuestionBankTest.signIn("dee");
        // Adds an image description naming pic.png after the second question's text, so the
        // exported HTML must carry an img tag for it.
        String examId = AnsweringExams.create(QuestionBankTest.EXAM.replace("text:'Run is a verb'}",
                "text:'Run is a verb'},{type:1, no:0, url:'pic.png'}"));
        File root = new File(Globals.examManager().udbLocalGetRootFolder());
        // The exam's media folder is the sibling "exams" directory of the bank root, under the
        // exam id; the three bytes written here are later expected in the bank's copy.
        File examMedia = new File(new File(root.getParentFile(), "exams"), examId);
        examMedia.mkdirs();
        Files.write(new File(examMedia, "pic.png").toPath(), new byte[]{1, 2, 3});
        QuestionBankTest.addFromExam(examId, 1, -1);
        QuestionBankTest.addFromExam(examId, 2, -1);
        // Local bank data is cleared before the home opens, yet the later assertions still expect
        // both questions and the image in the export.
        Globals.examManager().udbLocalDeleteAllUDBQuestions();
        open(UDBHomeActivity.class, new Intent());

        UDBBuildPDFActivity pdf = open(UDBBuildPDFActivity.class, new Intent());
        pdf.findViewById(R.id.btn_ok).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The popup's click listener is called directly with the correct-answers item, as a tap on
        // that entry would.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.export_questions_correct_answers));
        idle();

        // mWebViews is private, so reflection reads the converter's set and takes its first
        // WebView; the data last loaded into it is the rendered HTML.
        Field field = PdfConverter.class.getDeclaredField("mWebViews");
        field.setAccessible(true);
        WebView view = ((Set<WebView>) field.get(PdfConverter.getInstance())).iterator().next();
        String html = shadowOf(view).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("Past tense of go") && html.contains("Run is a verb"));
        // The recorded answer '1' is expected to show as letter A after the localized
        // correct-answer label.
        assertTrue(html, html.contains(pdf.getString(R.string.question_correct_answer) + ":</b> A"));
        assertTrue(shadowOf(view).getLastLoadDataWithBaseURL().baseUrl.endsWith("/udb/"));
        int questionId = Globals.examManager().udbLocalSearchQuestionNo("verb")[0].questionId();
        // The img path is relative to the question id and the base URL ends in "/udb/", so the
        // file must sit in the bank root under that id with its bytes unchanged.
        assertTrue(html, html.contains("<img src=\"" + questionId + "/pic.png\""));
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(new File(root, questionId + "/pic.png").toPath()));
    }

    @Test
    public void homeClosesWithoutASignedInUserAndDeletesUncategorisedOnlyWithTheirCount() {
        launch();
        // With no one signed in, opening the home shows an alert whose positive button finishes
        // the activity.
        UDBHomeActivity closed = open(UDBHomeActivity.class, new Intent());
        AlertDialog alert = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(alert);
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(closed.isFinishing());

        QuestionBankTest.signIn("eve");
        String examId = AnsweringExams.create(QuestionBankTest.EXAM);
        QuestionBankTest.addFromExam(examId, 1, -1);
        QuestionBankTest.addFromExam(examId, 2, -1);
        UDBHomeActivity home = open(UDBHomeActivity.class, new Intent());
        home.onClickDeleteUncategoryQuestions();
        android.app.Dialog dialog = ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.edit_count)).setText("1");
        dialog.findViewById(R.id.tv_ok).performClick();
        idle();
        assertTrue(dialog.isShowing());
        ((TextView) dialog.findViewById(R.id.edit_count)).setText("2");
        dialog.findViewById(R.id.tv_ok).performClick();
        idle();
        assertEquals(home.getString(R.string.n_total_n_original, 0, 0),
                ((TextView) home.findViewById(R.id.tv_footer_text)).getText().toString());
    }
}
