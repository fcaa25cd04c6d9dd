package com.quasavo.mtestm.exams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.activity.DownloadedExamActivity;
import com.quasavo.mtestm.activity.ServerExamDetailActivity;
import com.quasavo.mtestm.activity.ServerFavoriteExamActivity;
import com.quasavo.mtestm.common.MTOExam;
import com.quasavo.mtestm.common.MTOInteger;
import com.quasavo.mtestm.common.MTOString;

import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class DownloadTest extends ExamsTestBase {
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
        Globals.examManager().localDeleteExam(id);
        return serverId;
    }

    @Test
    public void downloadedExamIsFiledInTheLibraryWithItsMedia() throws Exception {
        String serverId = publishedByBob(false);
        signIn("ann");
        assertEquals("Rivers", ((TextView) detail(serverId).findViewById(R.id.value_title)).getText().toString());

        String localId = download(serverId);
        MTOExam exam = Globals.examManager().localGetExam(localId);
        assertEquals("Rivers", exam.title());
        assertEquals(1, exam.questionsCount());
        assertFalse(exam.isLocal());
        File image = new File(Globals.getRootPathOnInternal(), "exams/" + localId + "/map.png");
        assertEquals("PNG of a map", new String(Files.readAllBytes(image.toPath()), StandardCharsets.UTF_8));
        assertEquals(1, Globals.examManager().getExamStatisticsLoginUser(serverId, new MTOInteger()).downloaded());
        assertEquals(1, rows(open(DownloadedExamActivity.class, new Intent()).findViewById(R.id.list_view_main)));
        assertFalse(Globals.examManager().existUncompletedExamDownload(new MTOString()));
    }

    @Test
    public void privateExamOfAnotherUserIsNotShown() throws Exception {
        String serverId = publishedByBob(true);
        signIn("ann");

        detail(serverId);

        assertEquals("This exam is private.", dialogMessage());
        signIn("bob");
        detail(serverId);
        assertTrue(Globals.examManager().getExam(serverId).isPrivate());
    }

    @Test
    public void favouriteFromTheDetailShowsInTheFavourites() throws Exception {
        String serverId = publishedByBob(false);
        signIn("ann");
        ServerExamDetailActivity detail = detail(serverId);

        detail.getViewModel().addFavorite();
        idle();

        assertEquals(1, rows(open(ServerFavoriteExamActivity.class, new Intent()).findViewById(R.id.list_view_main)));
        assertEquals(1, Globals.examManager().getExamStatisticsLoginUser(serverId, new MTOInteger()).favorited());
        detail.getViewModel().addFavorite();
        idle();
        assertEquals(0, rows(open(ServerFavoriteExamActivity.class, new Intent()).findViewById(R.id.list_view_main)));
        assertEquals(0, Globals.examManager().getExamStatisticsLoginUser(serverId, new MTOInteger()).favorited());
    }
}
