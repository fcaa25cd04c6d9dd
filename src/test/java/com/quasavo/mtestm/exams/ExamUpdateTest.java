/*
 * Drives real screens and exam-manager calls on one device, switching between an author's and a
 * reader's account with signIn. The first test links two published versions through a shared
 * mtestmId. The reader then fetches the newer version, favorites a question and uploads the
 * question logs, and a fresh download gets the favorite back once its detail screen opens. The
 * other two tests edit one question, section or level of a published exam in place, check the
 * reader's copy, and check that an edit the server does not take waits for a new version.
 */
package com.quasavo.mtestm.exams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.activity.LocalExamActivity;
import com.quasavo.mtestm.activity.LocalExamDetailActivity;
import com.quasavo.mtestm.activity.ServerExamDetailActivity;
import com.quasavo.mtestm.activity.answersheetv2.MTOSEAnswerQuestionActivity;
import com.quasavo.mtestm.activity.editexam.EditOneQuestionActivity;
import com.quasavo.mtestm.activity.editexam.EditOneSectionActivity;
import com.quasavo.mtestm.activity.levelexam.LELocalExamDetailActivity;
import com.quasavo.mtestm.activity.levelexam.LEUpdateOneLevelActivity;
import com.quasavo.mtestm.common.AnsweringExams;
import com.quasavo.mtestm.common.MTOAnswerSheetManager;
import com.quasavo.mtestm.common.MTOEditExamOneQuestion;
import com.quasavo.mtestm.common.MTOEditExamOneSection;
import com.quasavo.mtestm.common.MTOExam;
import com.quasavo.mtestm.common.MTOExamLevel;
import com.quasavo.mtestm.common.MTOInteger;
import com.quasavo.mtestm.common.MTOString;
import com.quasavo.mtestm.viewmodel.LocalExamViewModel;

import org.junit.Test;

/** A downloaded exam's new version is fetched from its server detail, and the user's question logs come down with it;
 *  the author's edits of one question, section or level of a published exam reach the readers' copies. */
public class ExamUpdateTest extends ExamsTestBase {
    /**
     * Second version of the exam: one section with two questions, where localExam gives the first
     * version one question and no sections, so the version, question count and section count after
     * the download show which version arrived. It has no mtestmId of its own; the test inserts the
     * first version's one.
     */
    private static final String NEW_VERSION = "{title:'Rivers', version:'2.0', desc:'About rivers', hasSection:true,"
            + " sections:[{no:1, title:'Europe', descs:[]}], questions:["
            + "{no:1, sectionNo:1, type:4, score:5, descs:[{type:0, no:1, text:'The Rhine is long'}], answers:[{answer:'T'}]},"
            + "{no:2, sectionNo:1, type:4, score:5, descs:[{type:0, no:1, text:'The Seine is in Spain'}], answers:[{answer:'F'}]}]}";

    @Test
    public void newVersionIsFetchedAndQuestionLogsComeDown() throws Exception {
        launch();
        signIn("bob");
        String bobs = localExam("Rivers");
        publish(bobs, false);
        String first = serverId(bobs);
        String mtestmId = Globals.examManager().localGetExam(bobs).mtestmId();
        // The author's published local exam is deleted before the reader's download, whose check
        // expects exactly one local exam with that server id.
        Globals.examManager().localDeleteExam(bobs);
        signIn("ann");
        // Local exams first, so that the copy's local id is the server id of the new version.
        while (Long.parseLong(localExam("Lakes")) < Long.parseLong(first))
            ;
        String copy = download(first);
        signIn("bob");
        // The replace turns "{title:" into "{mtestmId:'…', title:", so the new exam shares the
        // first version's mtestmId and its upload becomes that exam's next version, as the
        // statistics check below confirms.
        String edited = AnsweringExams.create(NEW_VERSION.replace("{title:", "{mtestmId:'" + mtestmId + "', title:"));
        publish(edited, false);
        String second = serverId(edited);
        Globals.examManager().localDeleteExam(edited);
        assertEquals(second, copy);
        assertEquals(second, Globals.examManager().getExamStatisticsLoginUser(first, new com.quasavo.mtestm.common.MTOInteger()).latestServerId());

        signIn("ann");
        // The copy's local id equals the second server id, yet finding by that server id counts 0,
        // so local ids and server ids are matched separately and download(second) makes a new
        // local exam.
        assertEquals("the copy's local id " + copy + " is no server id", 0,
                Globals.examManager().localFindServerId(second, new MTOString()));
        String updated = download(second);
        MTOExam exam = Globals.examManager().localGetExam(updated);
        assertEquals("2.0", exam.version());
        assertEquals(2, exam.questionsCount());
        assertEquals(1, Globals.examManager().localGetExamSections(updated, new com.quasavo.mtestm.common.MTOInteger()).length);

        LocalExamDetailActivity detail = open(LocalExamDetailActivity.class, new Intent().putExtra("ARG_EXAM_ID", updated));
        detail.findViewById(R.id.layout_exam_practice_seq).performClick();
        MTOSEAnswerQuestionActivity screen = (MTOSEAnswerQuestionActivity) next(detail);
        MTOAnswerSheetManager aem = (MTOAnswerSheetManager) screen.getIntent().getSerializableExtra("ARG_ASMANAGER");
        // An item of type 1 is stepped over with the next button, so the favorite below goes to
        // the item after it; the current index path is read again after the click.
        if (aem.getItemAtIndexPath(aem.getCurItemIndexPath()).type() == 1)
            screen.findViewById(R.id.next_button).performClick();
        assertEquals(0, aem.setQuestionFavorited(aem.getCurItemIndexPath(), true));
        screen.onBackPressed();
        idle();
        assertEquals(0, Globals.examManager().uploadQuestionLogsV2(true));
        // Deleting the local exam drops its local favorites, so the fresh download below starts at
        // 0 and the later count of 1 can only come from the uploaded logs.
        Globals.examManager().localDeleteExam(updated);

        String again = download(second);
        assertEquals(0, Globals.examManager().localGetExamFavoritedCount(again));
        // Apart from the count check, opening the detail screen is the only step here, so it is
        // what brings the uploaded question logs down and moves the favorite count from 0 to 1.
        open(LocalExamDetailActivity.class, new Intent().putExtra("ARG_EXAM_ID", again));

        assertEquals(1, Globals.examManager().localGetExamFavoritedCount(again));
        assertTrue(Globals.examManager().localGetExam(again).questionsCount() == 2);
    }

    /**
     * The author edits the text of question 0 and the title of section 0 in place; the reader's
     * copy picks both up when its detail screen opens, and a question save made while signed out
     * fails and flags the exam for upgrade.
     */
    @Test
    public void editedQuestionAndSectionReachTheReadersCopy() throws Exception {
        launch();
        signIn("bob");
        // One section numbered 0 holding question 0 alone (startQuestionNo 0, questionsCount 1),
        // so index 0 in each editor call below is that section and that question.
        String bobs = AnsweringExams.create("{title:'Rivers', version:'1.0', desc:'About rivers', hasSection:true,"
                + " sections:[{no:0, title:'Europe', descs:[], startQuestionNo:0, questionsCount:1}], questions:["
                + "{no:0, sectionNo:0, type:4, score:5, descs:[{type:0, no:0, text:'The Rhine is long'}], answers:[{answer:'T'}]}]}");
        String copy = readersCopy(bobs);

        MTOEditExamOneQuestion one = Globals.examManager().localGetEditExamOneQuestion(bobs, 0);
        // The editor receives only the object's instance handle through the intent, so the object
        // is fetched here and marked with setWeakReference(true) before its handle is passed; the
        // section and level editors follow the same order.
        one.setWeakReference(true);
        EditOneQuestionActivity question = open(EditOneQuestionActivity.class, new Intent().putExtra("ARG_EDIT_QUESTION_HANDLE",
                one.getInstanceHandle()));
        EditText stem = question.findViewById(R.id.et_desc_text);
        assertEquals("The Rhine is long", stem.getText().toString());
        stem.setText("The Rhine is very long");
        question.findViewById(R.id.navigation_save).performClick();
        // Save first asks for confirmation; the positive button runs it, after which the latest
        // dialog carries the result message.
        pressDialog(AlertDialog.BUTTON_POSITIVE);
        assertEquals(question.getString(R.string.saved_success), dialogMessage());
        MTOEditExamOneSection oneSection = Globals.examManager().localGetEditExamOneSection(bobs, 0);
        oneSection.setWeakReference(true);
        EditOneSectionActivity section = open(EditOneSectionActivity.class, new Intent().putExtra("ARG_EDIT_SECTION_HANDLE",
                oneSection.getInstanceHandle()));
        ((EditText) section.findViewById(R.id.et_section_title)).setText("Rivers of Europe");
        section.findViewById(R.id.navigation_save).performClick();
        pressDialog(AlertDialog.BUTTON_POSITIVE);
        assertEquals(section.getString(R.string.saved_success), dialogMessage());
        LocalExamViewModel library = open(LocalExamActivity.class, new Intent()).getViewModel();
        assertEquals(bobs, library.getItem(0).getExam().Id());
        assertFalse(library.canPublishItem(0));
        assertTrue(library.canShareItem(0));

        signIn("ann");
        // Besides signing in, opening the reader's detail screen is the only step between the
        // author's saves and these checks, so it is what brings the edited question and section
        // into the copy.
        open(LocalExamDetailActivity.class, new Intent().putExtra("ARG_EXAM_ID", copy));
        assertEquals("The Rhine is very long", Globals.examManager().localGetExamQuestion(copy, 0).descs()[0].textDesc());
        assertEquals("Rivers of Europe", Globals.examManager().localGetExamSections(copy, new MTOInteger())[0].sectionTitle());
        // Signed out, the edit stays local and waits for a new version.
        Globals.account().logout();
        MTOEditExamOneQuestion offline = Globals.examManager().localGetEditExamOneQuestion(bobs, 0);
        // The update returns a nonzero result here, and the exam is then flagged by shouldUpgrade.
        assertTrue(Globals.examManager().updateEditExamOneQuestion(offline, new MTOInteger()) != 0);
        assertTrue(Globals.examManager().localGetExam(bobs).shouldUpgrade());
    }

    @Test
    public void editedLevelReachesTheReadersCopy() throws Exception {
        launch();
        signIn("bob");
        // Two levels both start at question 0 with one question, so the exam has one question but
        // two levels, which the server detail reports below.
        String bobs = AnsweringExams.create("{title:'Levels', version:'1.0', desc:'About levels', isLevelExam:true, questions:["
                + "{no:0, type:4, score:1, descs:[{type:0, no:0, text:'Sky is blue'}], answers:[{answer:'T'}]}],"
                + " levels:[{no:0, title:'First', answerMode:0, selectRule:0, ruleMaxWrongs:0, startQuestionNo:0, questionsCount:1},"
                + " {no:1, title:'Second', answerMode:0, selectRule:0, ruleMaxWrongs:0, startQuestionNo:0, questionsCount:1}]}");
        String copy = readersCopy(bobs);
        ServerExamDetailActivity server = open(ServerExamDetailActivity.class, new Intent().putExtra("ARG_SERVER_ID", serverId(bobs)));
        assertTrue(((TextView) server.findViewById(R.id.value_info)).getText().toString()
                .startsWith(server.getString(R.string.info_number_of_levels, 2)));

        assertEquals(server.getString(R.string.saved_success), renameLevel(bobs, 0, "Beginners"));
        LocalExamViewModel library = open(LocalExamActivity.class, new Intent()).getViewModel();
        assertEquals(bobs, library.getItem(0).getExam().Id());
        assertFalse(library.canPublishItem(0));
        assertTrue(library.canShareItem(0));

        signIn("ann");
        open(LELocalExamDetailActivity.class, new Intent().putExtra("ARG_EXAM_ID", copy));
        assertEquals("Beginners", Globals.examManager().localGetExamLevel(copy, 0).levelTitle());
        // With the server unreachable, the rename stays local and waits for a new version.
        signIn("bob");
        // Port 1 on the loopback address has no test server behind it, so the rename's server call
        // fails; the next line puts the test server's port back before anything else uses it.
        System.setProperty("mtestm.server", "http://127.0.0.1:1");
        renameLevel(bobs, 1, "Experts");
        System.setProperty("mtestm.server", "http://127.0.0.1:" + this.server.port());
        assertTrue(open(LocalExamActivity.class, new Intent()).getViewModel().canPublishItem(0));
        // readersCopy publishes the pending change as a new version and downloads a fresh reader
        // copy, whose level 1 title shows the rename arrived.
        assertEquals("Experts", Globals.examManager().localGetExamLevel(readersCopy(bobs), 1).levelTitle());
    }

    /** Renames the level through its settings screen; returns the message that the save shows. */
    private static String renameLevel(String examId, int no, String title) {
        MTOExamLevel oneLevel = Globals.examManager().localGetExamLevel(examId, no);
        oneLevel.setWeakReference(true);
        LEUpdateOneLevelActivity level = open(LEUpdateOneLevelActivity.class, new Intent().putExtra("ARG_EXAM_LEVEL_HANDLE",
                oneLevel.getInstanceHandle()));
        ((EditText) level.findViewById(R.id.edit_title)).setText(title);
        // Unlike the question and section editors, no confirmation is pressed; idling lets the
        // save finish so the latest dialog holds its message, which is saved_success when the
        // server takes the rename.
        level.findViewById(R.id.navigation_save).performClick();
        idle();
        return dialogMessage();
    }
}
