package com.quasavo.mtestm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import com.quasavo.mtestm.activity.WebViewForAnyURLActivity;
import com.quasavo.mtestm.common.MTOPrefs;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

/** A start an hour after the last in-house ad shows the server's ad with its countdown; skip and tap leave it. */
public class SplashAdTest extends AppTestBase {
    @Test
    public void splashShowsTheInHouseAdWithCountdownSkipAndTap() throws Exception {
        launch(); // fetches the server's daily answer with its ads
        launch(); // the first start that knows the ad only notes the time

        Activity splash = startAnHourLater();
        TextView skip = splash.findViewById(R.id.skip_view);
        assertEquals(String.format(Locale.US, splash.getString(R.string.click_to_skip_seconds), 5), skip.getText().toString());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(String.format(Locale.US, splash.getString(R.string.click_to_skip_seconds), 4), skip.getText().toString());
        skip.performClick();
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());

        splash = startAnHourLater();
        splash.findViewById(R.id.splash_imageview).performClick();
        Intent page = shadowOf(splash).getNextStartedActivity();
        assertEquals(WebViewForAnyURLActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("Welcome", page.getStringExtra("ARG_TITLE"));
        assertTrue(page.getStringExtra("ARG_SOURCE"), page.getStringExtra("ARG_SOURCE").matches("http://127\\.0\\.0\\.1:\\d+/site/welcome\\.html"));
        assertEquals(MainActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    /** Starts from the launcher as if the last in-house ad was two hours ago; returns the splash once its image is drawn. */
    private static Activity startAnHourLater() throws Exception {
        MTOPrefs.setLastMTestMSplashAdTime(MTOPrefs.getLastMTestMSplashAdTime() - 2 * 3600 * 1000L);
        Activity splash = Robolectric.buildActivity(com.quasavo.mtestmen.SplashActivity.class, RuntimeEnvironment.getApplication()
                .getPackageManager().getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName())).setup().get();
        idle();
        ImageView ad = splash.findViewById(R.id.splash_imageview);
        assertNotNull(ad);
        for (long end = System.currentTimeMillis() + 10000; ad.getDrawable() == null && System.currentTimeMillis() < end; Thread.sleep(20))
            ShadowLooper.idleMainLooper();
        assertNotNull(ad.getDrawable());
        return splash;
    }
}
