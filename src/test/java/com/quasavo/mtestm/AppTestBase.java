package com.quasavo.mtestm;

import android.app.Activity;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import mtestmserver.MTestMServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app as the program joins it: the replacement server on a free port of this machine
 * (mtestm.server points the core at it), the core started from the launcher, screens opened with
 * the intents their callers build, and the screens' AsyncTasks waited for.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /** Tasks handed to TASKS and not yet run through (a worker's active count misses a task just taken off the queue). */
    private static final AtomicInteger PENDING = new AtomicInteger();
    private static final ThreadPoolExecutor TASKS =
            new ThreadPoolExecutor(4, 4, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<>()) {
                @Override
                public void execute(Runnable command) {
                    PENDING.incrementAndGet();
                    super.execute(command);
                }

                @Override
                protected void afterExecute(Runnable r, Throwable t) {
                    PENDING.decrementAndGet();
                }
            };
    protected MTestMServer server;

    @Before
    public void startServer() throws Exception {
        server = MTestMServer.start(0);
        System.setProperty("mtestm.server", "http://127.0.0.1:" + server.port());
        Globals.setAccount(null);
        Globals.setExamManager(null);
        Globals.setContactManager(null);
        ShadowPausedAsyncTask.overrideExecutor(TASKS);
    }

    @After
    public void stopServer() {
        idle();
        server.stop();
        System.clearProperty("mtestm.server");
    }

    /** Launches the launcher activity, follows it to MainActivity and returns that. */
    public static MainActivity launch() {
        return launch(RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName()));
    }

    /** Starts the launcher activity with an intent from outside (link, notification, file) and follows it to MainActivity. */
    public static MainActivity launch(Intent outside) {
        Activity splash = Robolectric.buildActivity(com.quasavo.mtestmen.SplashActivity.class, outside).setup().get();
        idle();
        Intent next = shadowOf(splash).getNextStartedActivity();
        return open(MainActivity.class, next);
    }

    /** Opens a screen with the intent its caller builds and waits for its first work. */
    public static <T extends Activity> T open(Class<T> screen, Intent intent) {
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        idle();
        return activity;
    }

    /** Waits until the screens' background tasks are done and the main looper has run what they posted. */
    public static void idle() {
        long end = System.currentTimeMillis() + 20000;
        do {
            ShadowLooper.idleMainLooper();
            while (PENDING.get() > 0 && System.currentTimeMillis() < end) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
            ShadowLooper.idleMainLooper();
        } while ((PENDING.get() > 0 || !shadowOf(android.os.Looper.getMainLooper()).isIdle())
                && System.currentTimeMillis() < end);
    }

    /** The next screen the activity started, opened as Android would open it. */
    public static Activity next(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        return intent == null ? null : open(resolve(intent), intent);
    }

    /** The shown text view under view that reads text, or null. */
    public static android.view.View findText(android.view.View view, String text) {
        if (view instanceof android.widget.TextView && text.contentEquals(((android.widget.TextView) view).getText()) && view.isShown())
            return view;
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            android.view.View found = findText(((android.view.ViewGroup) view).getChildAt(i), text);
            if (found != null)
                return found;
        }
        return null;
    }

    /** The view of an answer sheet screen's current page. */
    public static android.view.View page(Activity sheet) {
        com.quasavo.mtestm.activity.LockableViewPager pager = ((com.quasavo.mtestm.activity.answersheetv2.MTOAnswerQuestionActivity) sheet).mVPQuestion;
        return ((com.quasavo.mtestm.adapter.SmartFragmentStatePagerAdapter) pager.getAdapter()).getRegisteredFragment(pager.getCurrentItem()).getView();
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> resolve(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }
}
