/*
 * Checks that the home banner holds four pages and that tapping each page opens its screen: a web
 * page on the local server, a server exam's detail, the VIP payment screen, and a promotion list
 * with two exams. The click helper moves to a page and finds its view by title. It then waits for
 * the page's image, empties the queue of started activities and taps. Whatever activity that tap
 * starts is what each assertion inspects.
 */
package com.quasavo.mtestm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.quasavo.mtestm.activity.ExamsPromotionActivity;
import com.quasavo.mtestm.activity.HowToWebViewActivity;
import com.quasavo.mtestm.activity.PayVIPUserActivity;
import com.quasavo.mtestm.activity.ServerExamDetailActivity;
import com.youth.banner.Banner;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

/** The home banner shows the server's carousels, and each kind of link opens its screen. */
public class HomeBannerTest extends AppTestBase {
    @Test
    public void bannersShowTheServersCarouselsAndOpenTheirLinks() throws Exception {
        // The first launch's activity is thrown away and every check runs on the second start, so
        // the carousels must be in place by then.
        launch();
        MainActivity main = launch();
        // The Banner's first child is taken to be its ViewPager, so a change in Banner's child
        // layout breaks this cast.
        ViewPager pages = (ViewPager) ((Banner) main.findViewById(R.id.banner)).getChildAt(0);
        String[] titles = {"Welcome", "Exam of the week", "Become a VIP", "Starter exams"};
        // The count must equal the four titles exactly, so any extra page in the adapter fails
        // here.
        assertEquals(titles.length, pages.getAdapter().getCount());

        Intent web = click(main, pages, 0, titles[0]);
        assertEquals(HowToWebViewActivity.class.getName(), web.getComponent().getClassName());
        // The port is matched with \d+ because the server is not on a fixed port. The actual URL
        // is the failure message.
        assertTrue(web.getStringExtra("ARG_SOURCE"), web.getStringExtra("ARG_SOURCE").matches("http://127\\.0\\.0\\.1:\\d+/site/welcome\\.html"));

        Intent exam = click(main, pages, 1, titles[1]);
        ServerExamDetailActivity detail = open(ServerExamDetailActivity.class, exam);
        assertEquals("World Capitals", ((TextView) detail.findViewById(R.id.value_title)).getText().toString());
        assertTrue(((TextView) detail.findViewById(R.id.value_info)).getText().toString().contains(detail.getString(R.string.info_maximum_scores, "100")));

        assertEquals(PayVIPUserActivity.class.getName(), click(main, pages, 2, titles[2]).getComponent().getClassName());

        Intent promotion = click(main, pages, 3, titles[3]);
        assertEquals(ExamsPromotionActivity.class.getName(), promotion.getComponent().getClassName());
        ListView exams = open(ExamsPromotionActivity.class, promotion).findViewById(R.id.list_view_main);
        // Only data rows are counted: for example, 4 adapter items with one header and one footer
        // give 4 - 1 - 1 = 2.
        assertEquals(2, exams.getAdapter().getCount() - exams.getHeaderViewsCount() - exams.getFooterViewsCount());
    }

    /** Shows the banner's page, waits for its image to be drawn, taps it and returns the screen it started. */
    private static Intent click(Activity main, ViewPager pages, int position, String title) throws Exception {
        // Passing false jumps straight to the page, and idling lets the pager lay out that page's
        // child.
        pages.setCurrentItem(position, false);
        ShadowLooper.idleMainLooper();
        ImageView page = null;
        // The page is found by content description rather than by child index, because a
        // ViewPager's child order need not follow page positions.
        for (int i = 0; i < pages.getChildCount(); i++)
            if (title.contentEquals(pages.getChildAt(i).getContentDescription()))
                page = (ImageView) pages.getChildAt(i);
        assertNotNull(title, page);
        // Polls every 20 ms for up to 10 s, idling the main looper each time so any posted work
        // that sets the drawable can run. It stops as soon as an image is present.
        for (long end = System.currentTimeMillis() + 10000; page.getDrawable() == null && System.currentTimeMillis() < end; Thread.sleep(20))
            ShadowLooper.idleMainLooper();
        assertNotNull(title, page.getDrawable());
        while (shadowOf(main).getNextStartedActivity() != null) ;
        page.performClick();
        idle();
        // Null when the tap started nothing; the callers then fail on getComponent.
        return shadowOf(main).getNextStartedActivity();
    }
}
