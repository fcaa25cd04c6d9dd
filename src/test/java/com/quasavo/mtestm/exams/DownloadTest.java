/*
 * Tests the server-exam detail and download screens, using exams published by one user and read by
 * another. publishedByBob publishes Rivers, deletes the author's local copy and returns the server
 * id. The tests check several things: a download files the exam with its media and counts, the
 * downloaded list survives state restore, and a private exam is hidden from others. They also
 * check that favourites toggle and survive a refresh during a page fetch, and that local detail
 * screens still open with the server stopped.
 */
package com.quasavo.mtestm.exams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.activity.DownloadedExamActivity;
import com.quasavo.mtestm.activity.LocalExamDetailActivity;
import com.quasavo.mtestm.activity.ServerExamDetailActivity;
import com.quasavo.mtestm.activity.ServerFavoriteExamActivity;
import com.quasavo.mtestm.activity.answersheetv2.MTOLEAnswerQuestionActivity;
import com.quasavo.mtestm.activity.answersheetv2.MTOSEAnswerQuestionActivity;
import com.quasavo.mtestm.activity.levelexam.LELocalExamDetailActivity;
import com.quasavo.mtestm.common.AnsweringExams;
import com.quasavo.mtestm.common.MTOExam;
import com.quasavo.mtestm.common.MTOInteger;
import com.quasavo.mtestm.common.MTOString;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class DownloadTest extends ExamsTestBase {
    /**
     * Opens the server detail screen for the server id passed in the intent.
     */
    private static ServerExamDetailActivity detail(String serverId) {
        Intent intent = new Intent();
        intent.putExtra("ARG_SERVER_ID", serverId);
        return open(ServerExamDetailActivity.class, intent);
    }

    private String publishedByBob(boolean isPrivate) throws Exception {
        launch();
        signIn("bob");
        String id = localExam("Rivers");
        publish(id, isPrivate);
        String serverId = serverId(id);
        // Once the author's local record is deleted, only the server copy remains.
        Globals.examManager().localDeleteExam(id);
        return serverId;
    }

    @Test
    public void downloadedExamIsFiledInTheLibraryWithItsMedia() throws Exception {
        String serverId = publishedByBob(false);
        signIn("ann");
        assertEquals("Rivers", ((TextView) detail(serverId).findViewById(R.id.value_title)).getText().toString());

        // The download returns the id of the new local record.
        String localId = download(serverId);
        MTOExam exam = Globals.examManager().localGetExam(localId);
        assertEquals("Rivers", exam.title());
        assertEquals(1, exam.questionsCount());
        // A downloaded exam is not counted as a local (self-made) one.
        assertFalse(exam.isLocal());
        // Media is stored under exams/<local id>/, and the file keeps the bytes that were
        // published.
        File image = new File(Globals.getRootPathOnInternal(), "exams/" + localId + "/map.png");
        assertEquals("PNG of a map", new String(Files.readAllBytes(image.toPath()), StandardCharsets.UTF_8));
        assertEquals(1, Globals.examManager().getExamStatisticsLoginUser(serverId, new MTOInteger()).downloaded());
        assertEquals(1, rows(open(DownloadedExamActivity.class, new Intent()).findViewById(R.id.list_view_main)));
        // When the download has finished, no uncompleted download is left behind.
        assertFalse(Globals.examManager().existUncompletedExamDownload(new MTOString()));
    }

    @Test
    public void downloadedListRestoredAfterProcessDeathShowsItsExams() throws Exception {
        String serverId = publishedByBob(false);
        signIn("ann");
        download(serverId);
        ActivityController<DownloadedExamActivity> first = Robolectric.buildActivity(DownloadedExamActivity.class, new Intent()).setup();
        idle();
        Bundle state = new Bundle();
        // The saved state bundle is fed into a new activity, which mimics recreation after the
        // process has died; the list must still show the one exam.
        first.saveInstanceState(state);

        DownloadedExamActivity restored = Robolectric.buildActivity(DownloadedExamActivity.class, new Intent()).setup(state).get();
        idle();
        assertEquals(1, rows(restored.findViewById(R.id.list_view_main)));
    }

    @Test
    public void privateExamOfAnotherUserIsNotShown() throws Exception {
        String serverId = publishedByBob(true);
        signIn("ann");

        detail(serverId);

        // For a non-author, the detail screen only shows a dialog saying the exam is private.
        assertEquals("This exam is private.", dialogMessage());
        signIn("bob");
        detail(serverId);
        // The author can still open it, and the exam reports itself as private.
        assertTrue(Globals.examManager().getExam(serverId).isPrivate());
    }

    @Test
    public void favouriteFromTheDetailShowsInTheFavourites() throws Exception {
        String serverId = publishedByBob(false);
        signIn("ann");
        ServerExamDetailActivity detail = detail(serverId);

        // addFavorite toggles: the first call adds a favourite (count 1), and the second removes
        // it (count 0).
        detail.getViewModel().addFavorite();
        idle();

        assertEquals(1, rows(open(ServerFavoriteExamActivity.class, new Intent()).findViewById(R.id.list_view_main)));
        assertEquals(1, Globals.examManager().getExamStatisticsLoginUser(serverId, new MTOInteger()).favorited());
        detail.getViewModel().addFavorite();
        idle();
        assertEquals(0, rows(open(ServerFavoriteExamActivity.class, new Intent()).findViewById(R.id.list_view_main)));
        assertEquals(0, Globals.examManager().getExamStatisticsLoginUser(serverId, new MTOInteger()).favorited());
    }

    @Test
    public void refreshDuringAPageFetchOfTheFavouritesStillRuns() throws Exception {
        String serverId = publishedByBob(false);
        signIn("ann");
        ServerFavoriteExamActivity favourites = open(ServerFavoriteExamActivity.class, new Intent());
        // The favourites screen is opened while the list is still empty; the favourite is added
        // after that.
        assertEquals(0, rows(favourites.findViewById(R.id.list_view_main)));
        detail(serverId).getViewModel().addFavorite();
        idle();

        SwipeRefreshLayout swipe = favourites.findViewById(R.id.swipe_refresh_layout);
        swipe.setRefreshing(true);
        // A page fetch is started first, then a refresh; the spinner must stop, and the list must
        // show the new favourite.
        favourites.getViewModel().loadMore();
        favourites.getViewModel().onRefresh();
        idle();
        assertFalse(swipe.isRefreshing());
        assertEquals(1, rows(favourites.findViewById(R.id.list_view_main)));
    }

    @Test
    public void detailsWithoutTheServerStayOpenOnLocalData() throws Exception {
        String rivers = publishedByBob(false);
        // A level exam with one question and one level covering question 0, published and then
        // deleted locally like Rivers.
        String levels = AnsweringExams.create("{title:'Levels', version:'1.0', desc:'About levels', isLevelExam:true, questions:["
                + "{no:0, type:4, score:1, descs:[{type:0, no:0, text:'Sky is blue'}], answers:[{answer:'T'}]}],"
                + " levels:[{no:0, title:'First', answerMode:0, selectRule:0, ruleMaxWrongs:0, startQuestionNo:0, questionsCount:1}]}");
        publish(levels, false);
        String levelsServerId = serverId(levels);
        Globals.examManager().localDeleteExam(levels);
        signIn("ann");
        String lakes = localExam("Lakes");
        // The reader's own published exam is checked below next to the downloaded copy.
        publish(lakes, false);
        String copy = download(rivers);
        String levelsCopy = download(levelsServerId);
        // With the server down, each detail screen must stay open, show the no-internet sync
        // message and still start answering.
        server.stop();

        for (String exam : new String[]{lakes, copy}) {
            LocalExamDetailActivity detail = open(LocalExamDetailActivity.class, new Intent().putExtra("ARG_EXAM_ID", exam));
            assertFalse(detail.isFinishing());
            assertEquals(detail.getString(R.string.no_internet_sync_questions), dialogMessage());
            detail.findViewById(R.id.layout_exam_practice_seq).performClick();
            assertTrue(next(detail) instanceof MTOSEAnswerQuestionActivity);
        }
        LELocalExamDetailActivity detail = open(LELocalExamDetailActivity.class, new Intent().putExtra("ARG_EXAM_ID", levelsCopy));
        assertFalse(detail.isFinishing());
        assertEquals(detail.getString(R.string.no_internet_sync_questions), dialogMessage());
        // For the level exam, the start button opens the level answering screen.
        detail.findViewById(R.id.button_start).performClick();
        assertTrue(next(detail) instanceof MTOLEAnswerQuestionActivity);
    }
}
