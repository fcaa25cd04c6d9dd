/*
 * Robolectric tests for syncing a user's per-question marks (wrong, favourite, mastered) between
 * device and server. Marks are set straight on an answer sheet built the way the exam detail
 * builds it. They are uploaded by the Settings sync row or by logging out, and checked in the
 * server's question-log state or on a clean install that wipes the app's data, launches again and
 * downloads the exam. The local results are read through the exam manager's per-exam counts.
 */
package com.quasavo.mtestm.exams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.account.AccountTestBase;
import com.quasavo.mtestm.activity.LocalExamDetailActivity;
import com.quasavo.mtestm.activity.SettingsActivity;
import com.quasavo.mtestm.activity.answersheetv2.MTOSEAnswerQuestionActivity;
import com.quasavo.mtestm.common.AnsweringExams;
import com.quasavo.mtestm.common.MTOAnswerSheetManager;
import com.quasavo.mtestm.common.MTOBaseASItemIndexPath;
import com.quasavo.mtestm.common.MTOExamAnswer;
import com.quasavo.mtestm.common.MTOInteger;
import com.quasavo.mtestm.common.MTOSingleExamASInterface;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import mtestmserver.QuestionLogServerState;

/**
 * Settings -> sync wrong / favourite / noted / mastered questions brings an exam's marks to a clean install;
 * a cleared set stays cleared there; the "include wrong logs" switch decides whether wrong flags are uploaded.
 */
public class SyncQuestionMarksTest extends ExamsTestBase {
    /**
     * Opens Settings, taps the sync row and waits; any toast other than the success string fails
     * the test, so callers can go on as if the sync worked.
     */
    private static void sync() {
        SettingsActivity settings = open(SettingsActivity.class, new Intent());
        settings.findViewById(R.id.layout_sync_wfnm_questions).performClick();
        idle();
        assertEquals(settings.getString(R.string.success), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Deletes depth first, because File.delete does not remove a directory that still has entries;
     * listFiles returns null for a plain file, which ends the recursion.
     */
    private static void delete(File file) {
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++)
            delete(children[i]);
        file.delete();
    }

    /** An answer sheet over the exam's questions, as the exam detail opens it. */
    private static MTOAnswerSheetManager sheet(String examId) {
        // Only the exam id is set on the answer.
        MTOExamAnswer answer = new MTOExamAnswer();
        answer.setExamId(examId);
        MTOAnswerSheetManager sheet = new MTOAnswerSheetManager(new MTOSingleExamASInterface(Globals.examManager(), answer, null));
        // The structure is loaded before the pages are built, and the callers ask for item index
        // paths only after both.
        sheet.loadStruct();
        sheet.initPages();
        return sheet;
    }

    /** The app's data wiped, the app launched again and the user signed in. */
    private static void cleanInstall(String name) {
        // The account and both managers are cleared before the data directory is removed, so no
        // old state is held when launch() runs again.
        Globals.setAccount(null);
        Globals.setExamManager(null);
        Globals.setContactManager(null);
        delete(new File(Globals.getRootPathOnInternal()));
        launch();
        signIn(name);
    }

    /** Account tab -> Log out -> Yes. */
    private static void logOut() {
        AccountTestBase.clickMenu(AccountTestBase.accountTab(launch()), 9);
        pressDialog(AlertDialog.BUTTON_POSITIVE);
        assertFalse(Globals.account().isValid());
    }

    @Test
    public void syncBringsTheWrongAndFavouriteSetsToACleanInstall() throws Exception {
        launch();
        signIn("ann");
        String examId = localExam("Rivers");
        publish(examId, false);
        String serverId = serverId(examId);
        MTOAnswerSheetManager sheet = sheet(examId);
        MTOBaseASItemIndexPath question = sheet.getItemIndexPathAtIndex(0);
        // Marks question 0 wrong and favourite on the local sheet; the sync below uploads both.
        sheet.setQuestionWronged(question, true);
        sheet.setQuestionFavorited(question, true);
        sync();

        cleanInstall("ann");
        // After the clean install the downloaded exam has no marks until a sync fetches them.
        String localId = download(serverId);
        assertEquals(0, Globals.examManager().localGetExamFavoritedCount(localId));
        sync();

        // MTOInteger is an out-parameter that the count call fills.
        MTOInteger wrongs = new MTOInteger();
        Globals.examManager().localGetExamWrongAnswersCount(localId, wrongs);
        assertEquals(1, wrongs.value);
        assertEquals(1, Globals.examManager().localGetExamFavoritedCount(localId));
    }

    /** Each set of a published exam cleared from its More menu; the server and a clean install keep none. */
    @Test
    public void clearedSetsOfAPublishedExamStayClearedOnACleanInstall() throws Exception {
        launch();
        String userId = signIn("ann");
        String examId = AnsweringExams.create("{title:'Rivers', version:'1.0', desc:'About Rivers', questions:[{no:0, type:1, score:5, descs:[{type:0, no:0, text:'Which one?'}],"
                + " optionDescs:[{type:0, no:1, text:'This'}, {type:0, no:2, text:'That'}], answers:[{answer:'1', score:5}]}]}");
        publish(examId, false);
        String serverId = serverId(examId);
        MTOAnswerSheetManager sheet = sheet(examId);
        MTOBaseASItemIndexPath question = sheet.getItemIndexPathAtIndex(0);
        sheet.setQuestionWronged(question, true);
        sheet.setQuestionFavorited(question, true);
        // All three marks are set and synced so that the server holds each flag before the sets
        // are cleared.
        sheet.setQuestionMastered(question, true);
        sync();
        sheet.setQuestionWronged(question, true); // a mark not yet uploaded when the sets are cleared

        // For each set, its count row on the detail opens the answer screen for that set, whose
        // More menu holds the clear item.
        for (int set : new int[]{R.id.layout_wrongs_count, R.id.layout_favorites_count, R.id.layout_mastered_count}) {
            LocalExamDetailActivity detail = open(LocalExamDetailActivity.class, new Intent().putExtra("ARG_EXAM_ID", examId));
            detail.findViewById(set).performClick();
            MTOSEAnswerQuestionActivity screen = (MTOSEAnswerQuestionActivity) next(detail);
            screen.findViewById(R.id.navigation_right_touch_area).performClick();
            RecyclerView menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.popmenu_recyclerview);
            // The popup's RecyclerView is measured and laid out at a fixed 600 x 1200 so it
            // creates its item views; before layout getChildAt would return null.
            menu.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY));
            menu.layout(0, 0, 600, 1200);
            // Child 3 is clicked and confirmed; the screen must finish afterwards.
            menu.getChildAt(3).performClick();
            pressDialog(AlertDialog.BUTTON_POSITIVE);
            assertTrue(screen.isFinishing());
        }
        MTOInteger wrongs = new MTOInteger();
        Globals.examManager().localGetExamWrongAnswersCount(examId, wrongs);
        // The three local counts must add up to 0, including the wrong mark set after the last
        // sync.
        assertEquals(0, wrongs.value + Globals.examManager().localGetExamFavoritedCount(examId) + Globals.examManager().localGetExamMasteredCount(examId));
        // The server must hold none of the three flags right after clearing, with no sync in
        // between.
        for (String flag : new String[]{"wronged", "favorited", "mastered"})
            assertFalse(flag, QuestionLogServerState.flagged(server, userId, flag));
        // A sync after clearing must not bring the marks back, neither here nor on the clean
        // install below.
        sync();

        cleanInstall("ann");
        String localId = download(serverId);
        sync();
        Globals.examManager().localGetExamWrongAnswersCount(localId, wrongs);
        assertEquals(0, wrongs.value + Globals.examManager().localGetExamFavoritedCount(localId) + Globals.examManager().localGetExamMasteredCount(localId));
    }

    /** Log-out on mobile data (the test device's network) uploads the favourite, and the wrong flag only with the switch on;
     *  with it off the detail's sync after signing in again keeps the local wrong set. */
    @Test
    public void logOutUploadsTheWrongFlagsOnlyWithTheIncludeWrongLogsSwitchOn() throws Exception {
        launch();
        String userId = signIn("ann");
        String examId = localExam("Rivers");
        publish(examId, false);
        MTOAnswerSheetManager sheet = sheet(examId);
        MTOBaseASItemIndexPath question = sheet.getItemIndexPathAtIndex(0);
        sheet.setQuestionWronged(question, true);
        sheet.setQuestionFavorited(question, true);
        ((CheckBox) open(SettingsActivity.class, new Intent()).findViewById(R.id.checkbox_include_wrong_logs)).setChecked(false);
        logOut();
        // Log-out uploaded the favourite but held back the wrong flag.
        assertTrue(QuestionLogServerState.flagged(server, userId, "favorited"));
        assertFalse(QuestionLogServerState.flagged(server, userId, "wronged"));

        signIn("ann");
        open(LocalExamDetailActivity.class, new Intent().putExtra("ARG_EXAM_ID", examId)); // its sync keeps the wrong set
        MTOInteger wrongs = new MTOInteger();
        Globals.examManager().localGetExamWrongAnswersCount(examId, wrongs);
        assertEquals(1, wrongs.value);
        // Marks the question wrong again so there is a fresh wrong log to upload, then turns the
        // switch on; the next log-out must upload the wrong flag.
        sheet.setQuestionWronged(question, true);
        ((CheckBox) open(SettingsActivity.class, new Intent()).findViewById(R.id.checkbox_include_wrong_logs)).setChecked(true);
        logOut();
        assertTrue(QuestionLogServerState.flagged(server, userId, "wronged"));
    }
}
