/*
 * Publishes local exams through the publish screen and checks the server side: the published
 * contents, the need to sign in, new versions on republishing, trash and recovery, a reader's copy
 * while its exam is trashed, in-place updates of title, duration and description, when the library
 * offers publishing, and the category chooser. Server state is read with exam-manager calls, and
 * list rows are counted with rows.
 */
package com.quasavo.mtestm.exams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.activity.ChooseExamCategoryActivity;
import com.quasavo.mtestm.activity.LocalExamActivity;
import com.quasavo.mtestm.activity.LocalExamDetailActivity;
import com.quasavo.mtestm.activity.PublishedExamActivity;
import com.quasavo.mtestm.activity.ServerExamDetailActivity;
import com.quasavo.mtestm.activity.TrashExamActivity;
import com.quasavo.mtestm.activity.UpdateExamActivity;
import com.quasavo.mtestm.activity.answersheetv2.MTOSEAnswerQuestionActivity;
import com.quasavo.mtestm.activity.editexam.EditExamActivity;
import com.quasavo.mtestm.common.MTODataConverter;
import com.quasavo.mtestm.common.MTOExam;
import com.quasavo.mtestm.common.MTOExamStatistics;
import com.quasavo.mtestm.common.MTOInteger;
import com.quasavo.mtestm.viewmodel.editexam.EditExamViewModel;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class PublishTest extends ExamsTestBase {
    @Test
    public void publishFromTheListPutsTheExamOnTheServer() throws Exception {
        launch();
        signIn("ann");
        String id = localExam("Capitals");

        publish(id, false);

        // The message is also the assertion text, so a failure shows what the publish screen said.
        assertTrue(dialogMessage(), dialogMessage().length() > 0);
        MTOExam exam = Globals.examManager().localGetExam(id);
        assertNotEquals("", exam.serverId());
        MTOExam published = Globals.examManager().getExam(exam.serverId());
        assertEquals("Capitals", published.title());
        assertEquals(1, published.questionsCount());
        Thread failing = new Thread(() -> Globals.examManager().getExam("missing")); // a failed call before the list's good one
        failing.start();
        failing.join();
        ListView list = open(PublishedExamActivity.class, new Intent()).findViewById(R.id.list_view_main);
        assertEquals(1, rows(list));
    }

    @Test
    public void publishingNeedsSignIn() throws Exception {
        // No signIn after launch, so the publish screen runs without an account; it answers with
        // the sign-in message and the exam keeps an empty server id.
        launch();
        String id = localExam("Capitals");

        publish(id, false);

        assertEquals("Please log in.", dialogMessage());
        assertEquals("", Globals.examManager().localGetExam(id).serverId());
    }

    @Test
    public void publishingAgainMakesANewVersion() throws Exception {
        launch();
        signIn("ann");
        String id = localExam("Capitals");
        publish(id, false);
        String first = serverId(id);

        // Publishing the same local exam again gives it a new server id, and the first id's
        // statistics name the new one as latest.
        publish(id, false);

        String second = serverId(id);
        assertNotEquals(first, second);
        MTOExamStatistics statistics = Globals.examManager().getExamStatisticsLoginUser(first, new MTOInteger());
        assertEquals(second, statistics.latestServerId());
        // The operator's two exams and Ann's latest version.
        assertEquals(3, Globals.examManager().queryAllPublicExams(1, 0, 50).length);
        // The user's published list shows one row, the latest version, not one per version.
        ListView list = open(PublishedExamActivity.class, new Intent()).findViewById(R.id.list_view_main);
        assertEquals(1, rows(list));
    }

    @Test
    public void deletedExamGoesToTheTrashAndComesBack() throws Exception {
        launch();
        signIn("ann");
        publish(localExam("Capitals"), false);
        PublishedExamActivity published = open(PublishedExamActivity.class, new Intent());

        // Deleting row 0 moves the exam to the trash: the public count drops from 3 to 2 and the
        // trash shows one row; recovering brings the count back to 3 and empties the trash.
        published.getViewModel().deleteExam(0);
        idle();

        assertEquals(2, Globals.examManager().queryAllPublicExams(1, 0, 50).length);
        TrashExamActivity trash = open(TrashExamActivity.class, new Intent());
        assertEquals(1, rows(trash.findViewById(R.id.list_view_main)));
        trash.getViewModel().recoverExam(0);
        idle();
        assertEquals(3, Globals.examManager().queryAllPublicExams(1, 0, 50).length);
        assertEquals(0, rows(open(TrashExamActivity.class, new Intent()).findViewById(R.id.list_view_main)));
    }

    @Test
    public void readersCopyOfATrashedExamIsNotFoundUntilItIsRecovered() throws Exception {
        launch();
        signIn("bob");
        String bobs = localExam("Capitals");
        String copy = readersCopy(bobs);
        open(PublishedExamActivity.class, new Intent()).getViewModel().deleteExam(0);
        idle();
        // While trashed, the exam can still be fetched by its server id with the author signed in.
        assertEquals("Capitals", Globals.examManager().getExam(serverId(bobs)).title());

        signIn("ann");
        LocalExamDetailActivity detail = open(LocalExamDetailActivity.class, new Intent().putExtra("ARG_EXAM_ID", copy));

        // The reader's detail reports the exam as not found but stays open, the copy's server
        // status becomes 9 and practice is refused; the server detail for the same id also says it
        // is missing.
        assertEquals(detail.getString(R.string.not_found_exam_sync_questions), dialogMessage());
        assertFalse(detail.isFinishing());
        assertEquals(9, Globals.examManager().localGetExam(copy).serverStatus());
        detail.findViewById(R.id.layout_exam_practice_seq).performClick();
        assertEquals(detail.getString(R.string.cannot_access_the_exam), dialogMessage());
        open(ServerExamDetailActivity.class, new Intent().putExtra("ARG_SERVER_ID", serverId(bobs)));
        assertEquals("This exam is not on the server.", dialogMessage());
        signIn("bob");
        // Once the author recovers the exam, the reader's detail opens with no dialog showing and
        // practice starts the answer screen again.
        open(TrashExamActivity.class, new Intent()).getViewModel().recoverExam(0);
        idle();
        signIn("ann");
        detail = open(LocalExamDetailActivity.class, new Intent().putExtra("ARG_EXAM_ID", copy));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        detail.findViewById(R.id.layout_exam_practice_seq).performClick();
        assertTrue(next(detail) instanceof MTOSEAnswerQuestionActivity);
    }

    @Test
    public void updatingThePublishedExamChangesItOnTheServer() throws Exception {
        launch();
        signIn("bob");
        String id = localExam("Capitals");
        String copy = readersCopy(id);
        UpdateExamActivity update = open(UpdateExamActivity.class, new Intent().putExtra("ARG_EXAM_ID", id));

        ((EditText) update.findViewById(R.id.edit_title)).setText("World capitals");
        ((EditText) update.findViewById(R.id.edit_duration)).setText("25");
        ((EditText) update.findViewById(R.id.edit_desc)).setText("Capitals of the world");
        ((EditText) update.findViewById(R.id.edit_updates)).setText("More capitals");
        update.findViewById(R.id.navigation_update).performClick();
        idle();

        assertEquals(update.getString(R.string.update_exam_success), dialogMessage());
        MTOExam published = Globals.examManager().getExam(serverId(id));
        assertEquals("World capitals", published.title());
        // The duration typed as "25" comes back from the server as 1500, that is 25 × 60, while
        // the reopened update screen shows 25 again.
        assertEquals(1500, published.duration());
        assertEquals("Capitals of the world", published.desc());
        UpdateExamActivity reopened = open(UpdateExamActivity.class, new Intent().putExtra("ARG_EXAM_ID", id));
        assertEquals("25", ((EditText) reopened.findViewById(R.id.edit_duration)).getText().toString());
        assertEquals("Capitals of the world", ((EditText) reopened.findViewById(R.id.edit_desc)).getText().toString());
        signIn("ann");
        // Signed in as the reader, updating the author's exam returns -400.
        assertEquals(-400, Globals.examManager().updateExam(Globals.examManager().localGetExam(id)));
        // The reader's copy shows the new duration, description and update notes when its detail
        // opens.
        LocalExamDetailActivity detail = open(LocalExamDetailActivity.class, new Intent().putExtra("ARG_EXAM_ID", copy));
        assertEquals(detail.getString(R.string.info_durations, MTODataConverter.localizedDuration(1500)),
                ((TextView) detail.findViewById(R.id.value_duration)).getText().toString());
        assertEquals("Capitals of the world", ((TextView) detail.findViewById(R.id.value_desc)).getText().toString());
        assertEquals("More capitals", ((TextView) detail.findViewById(R.id.value_updates)).getText().toString());
    }

    @Test
    public void publishedVersionIsNoLongerOfferedForPublishing() throws Exception {
        launch();
        signIn("ann");
        String id = localExam("Capitals");
        publish(id, false);
        EditExamViewModel editor = open(EditExamActivity.class, new Intent().putExtra("ARG_EXAM_ID", id)).getViewModel();
        // A local edit saved after publishing makes the exam publishable again; once that change
        // is published it is not, and a download of the latest version asks for no upgrade.
        editor.setDuration(10);
        editor.save();
        idle();
        assertTrue(open(LocalExamActivity.class, new Intent()).getViewModel().canPublishItem(0));

        publish(id, false);

        assertFalse(open(LocalExamActivity.class, new Intent()).getViewModel().canPublishItem(0));
        String second = serverId(id);
        // The author's local exam is deleted before the download, whose check expects exactly one
        // local exam with the second server id.
        Globals.examManager().localDeleteExam(id);
        signIn("bob");
        assertFalse(Globals.examManager().localGetExam(download(second)).shouldUpgrade());
    }

    @Test
    public void categoryChooserOpensAtTheExamsCategory() throws Exception {
        launch();
        Intent intent = new Intent().putExtra("ARG_COUNTRY_CODE", "").putExtra("ARG_CATEGORY_ID", 21);

        ListView list = open(ChooseExamCategoryActivity.class, intent).findViewById(R.id.list_view_main);

        assertEquals(4, rows(list));
        // Only the category id changes between the two opens; the country code stays empty and the
        // row count stays at 4.
        assertEquals(4, rows(open(ChooseExamCategoryActivity.class, intent.putExtra("ARG_CATEGORY_ID", 0))
                .findViewById(R.id.list_view_main)));
    }
}
