/*
 * Sets up a server with four public exams for the discovery screens. Two are the operator's, plus
 * Rivers and Mountains; Lakes is published as private. Rivers has one download. The tests open the
 * discovery tab and the top, latest, search, guess-you-like and promotion screens. They count list
 * rows and check titles. They also check that a search view rebuilt in search mode can cancel, and
 * that a refresh during a page fetch stops the spinner.
 */
package com.quasavo.mtestm.exams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.MainActivity;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.activity.ExamsPromotionActivity;
import com.quasavo.mtestm.activity.GYLExamActivity;
import com.quasavo.mtestm.activity.SearchServerExamActivity;
import com.quasavo.mtestm.activity.TopExamActivity;
import com.quasavo.mtestm.common.MTODownloadExamTask;
import com.quasavo.mtestm.common.MTOExam;
import com.quasavo.mtestm.common.MTOLocalDB;
import com.quasavo.mtestm.fragment.HomeFragment;
import com.quasavo.mtestm.fragment.SearchExamFragment;
import com.quasavo.mtestm.util.SerializableManager;
import com.quasavo.mtestm.viewmodel.TopExamViewModel;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;

public class DiscoveryTest extends ExamsTestBase {
    /** Bob publishes Rivers (science, downloaded once by Ann) and Mountains; Carl's private Lakes stays unlisted.
     *  The operator's World Capitals and Times Tables (category 21, as Rivers) are listed too. */
    private MainActivity published() throws Exception {
        MainActivity main = launch();
        signIn("carl");
        // Published as private, so no listing or search below should show Lakes.
        publish(localExam("Lakes"), true);
        signIn("bob");
        String rivers = localExam("Rivers");
        MTOExam exam = Globals.examManager().localGetExam(rivers);
        // The category is set in the local record before publishing, so the server copy carries
        // category 21.
        exam.setCategoryId(21);
        Globals.examManager().localUpdateExam(exam);
        publish(rivers, false);
        publish(localExam("Mountains"), false);
        signIn("ann");
        // The search record and the download give Rivers its single download, which puts it first
        // in the top list.
        Globals.examManager().addSearchedExam(serverId(rivers));
        MTODownloadExamTask download = new MTODownloadExamTask(MTOLocalDB.getInstance().getInstanceHandle(),
                Globals.account().getInstanceHandle());
        download.download(serverId(rivers));
        // The download must finish with status 0 before the screens are opened.
        assertEquals(0, download.waitTillFinish());
        return main;
    }

    private static String title(ListView list, int row) {
        // Each adapter row is a map, and its "title" entry is the text shown.
        return String.valueOf(((java.util.Map<?, ?>) list.getAdapter().getItem(row)).get("title"));
    }

    @Test
    public void discoveryTabShowsPublicExams() throws Exception {
        MainActivity main = published();

        main.findViewById(R.id.rb_searchexam).performClick();
        idle();

        ListView top = main.findViewById(R.id.list_view_top_exams);
        // Four rows: the two operator exams plus Rivers and Mountains, with the private Lakes left
        // out.
        assertEquals(4, rows(top));
    }

    @Test
    public void topAndLatestListsOrderByDownloadsAndTime() throws Exception {
        published();
        Intent intent = new Intent().putExtra("ARG_QUERY_MODE", TopExamViewModel.QUERY_MODE_TOP);
        ListView top = open(TopExamActivity.class, intent).findViewById(R.id.list_view_main);
        intent.putExtra("ARG_QUERY_MODE", TopExamViewModel.QUERY_MODE_LATEST);
        ListView latest = open(TopExamActivity.class, intent).findViewById(R.id.list_view_main);

        assertEquals(4, rows(top));
        // Rivers leads the top list as the only downloaded exam; Mountains, published last, leads
        // the latest list. Titles carry the " v1.0" suffix.
        assertEquals("Rivers v1.0", title(top, 0));
        assertEquals("Mountains v1.0", title(latest, 0));
    }

    @Test
    public void searchFindsPublicExamsByWord() throws Exception {
        published();
        SearchServerExamActivity search = open(SearchServerExamActivity.class, new Intent().putExtra("ARG_QUERY_STRING", ""));
        EditText word = search.getSupportActionBar().getCustomView().findViewById(R.id.custom_search_view);

        word.setText("rivers");
        // The search action on the keyboard starts the search; idle lets the results arrive.
        word.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        idle();

        ListView found = search.findViewById(R.id.list_view_main);
        assertEquals(1, rows(found));
        word.setText("lakes");
        word.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        idle();
        // The same list now shows 0 rows, because the private Lakes is not found.
        assertEquals(0, rows(found));
    }

    @Test
    public void searchViewMadeAgainInSearchModeCancelsBeforeResultsArrive() throws Exception {
        MainActivity main = launch();
        // Trending words are written to the cache file before the fragment is created.
        SerializableManager.saveSerializable(main, new ArrayList<>(Arrays.asList("rivers")), Globals.getCacheRootPath() + "cache_trendingwords");
        SearchExamFragment search = new SearchExamFragment();
        main.getSupportFragmentManager().beginTransaction().add(android.R.id.content, search).commitNow();
        // Puts the fragment in search mode, with results pending.
        search.getViewModel().didSearch("rivers");
        idle();

        // Detaching and re-attaching rebuilds the fragment's view while it is still in search
        // mode.
        main.getSupportFragmentManager().beginTransaction().detach(search).commitNow();
        main.getSupportFragmentManager().beginTransaction().attach(search).commitNow();
        search.getView().findViewById(R.id.actionbar_searches).findViewById(R.id.navigation_cancel).performClick();
        idle();
        // The cancel button on the rebuilt view must leave search mode.
        assertFalse(search.getViewModel().searchMode());
        main.getSupportFragmentManager().beginTransaction().remove(search).commitNow();
    }

    @Test
    public void guessYouLikeLeavesOutOwnExams() throws Exception {
        published();
        // Four rows for the signed-in reader, but 2 for the author, whose two own exams are left
        // out (4 - 2 = 2).
        assertEquals(4, rows(open(GYLExamActivity.class, new Intent()).findViewById(R.id.list_view_main)));
        signIn("bob");
        assertEquals(2, rows(open(GYLExamActivity.class, new Intent()).findViewById(R.id.list_view_main)));
    }

    @Test
    public void guessYouLikeRefreshDuringAPageFetchStopsTheSpinner() throws Exception {
        published();
        GYLExamActivity gyl = open(GYLExamActivity.class, new Intent());
        SwipeRefreshLayout swipe = gyl.findViewById(R.id.swipe_refresh_layout);

        // A page fetch is in flight when the refresh starts; the spinner must still stop, with 4
        // rows shown.
        gyl.getViewModel().loadMore();
        swipe.setRefreshing(true);
        gyl.onRefresh();
        idle();

        assertFalse(swipe.isRefreshing());
        assertEquals(4, rows(gyl.findViewById(R.id.list_view_main)));
    }

    @Test
    public void promotionBannerOpensTheCategorysExams() throws Exception {
        MainActivity main = published();
        HomeFragment home = (HomeFragment) main.getSupportFragmentManager().findFragmentByTag("local-exam-fragment");

        // The promotion call starts several activities; the loop skips ahead to the
        // ExamsPromotionActivity intent and opens it.
        home.getViewModel().getExamsPromotion("2");
        idle();

        Intent intent = shadowOf(main).getNextStartedActivity();
        while (!intent.getComponent().getClassName().equals(ExamsPromotionActivity.class.getName()))
            intent = shadowOf(main).getNextStartedActivity();
        ListView exams = open(ExamsPromotionActivity.class, intent).findViewById(R.id.list_view_main);
        // The promotion screen lists 2 exams.
        assertEquals(2, rows(exams));
    }
}
