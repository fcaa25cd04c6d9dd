/*
 * Checks that choosing the night theme on the settings screen rebuilds the open main and settings
 * screens in that theme. The test opens settings from the account tab's menu and selects the
 * spinner entry whose value is "night". After the looper runs, it looks up the new screen
 * instances in the application's activity list. It then compares their colours with those resolved
 * directly from the night style.
 */
package com.quasavo.mtestm.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import android.app.Activity;
import android.content.res.TypedArray;
import android.view.ContextThemeWrapper;
import android.widget.Spinner;

import com.quasavo.mtestm.MTestMApplication;
import com.quasavo.mtestm.MainActivity;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.activity.SettingsActivity;

import org.junit.Test;

import java.util.Arrays;

/** Theme: the settings screen's switch recreates the open screens in the chosen theme. */
public class ThemeTest extends AccountTestBase {
    /**
     * Resolves the attribute from the AppThemeNight style laid over the given screen, whatever
     * theme the screen has, and falls back to 0 when no colour resolves. The colour is read before
     * the typed array is recycled.
     */
    private static int nightColor(Activity screen, int attr) {
        TypedArray values = new ContextThemeWrapper(screen, R.style.AppThemeNight).getTheme().obtainStyledAttributes(new int[]{attr});
        int color = values.getColor(0, 0);
        values.recycle();
        return color;
    }

    /** The open screen of the class, as the app keeps its list of screens. */
    private static <T extends Activity> T openScreen(Class<T> screen) {
        // Returns the first listed activity of the class. The AssertionError fails the test when
        // no screen of that class is open after recreation.
        for (Activity activity : MTestMApplication.getInstance().mActivities) {
            if (screen.isInstance(activity))
                return screen.cast(activity);
        }
        throw new AssertionError("no open " + screen.getSimpleName());
    }

    @Test
    public void nightThemeRecreatesTheOpenScreensInIt() {
        MainActivity main = launch();
        clickMenu(accountTab(main), 2);
        SettingsActivity settings = (SettingsActivity) next(main);
        String[] themes = settings.getResources().getStringArray(R.array.theme_mode_values);
        ((Spinner) settings.findViewById(R.id.spinner_theme_mode)).setSelection(Arrays.asList(themes).indexOf("night"));
        idle();

        MainActivity newMain = openScreen(MainActivity.class);
        SettingsActivity newSettings = openScreen(SettingsActivity.class);
        // A different main instance shows the screen was recreated, not just restyled.
        assertNotSame(main, newMain);
        // The old main serves only as context; the night style alone fixes the expected colour.
        assertEquals(nightColor(main, R.attr.mt_bg2), newMain.getAttrColor(R.attr.mt_bg2));
        assertEquals(nightColor(main, R.attr.navigation_background_color), newSettings.getWindow().getStatusBarColor());
        // The new settings screen shows the night entry still selected after recreation.
        assertEquals(Arrays.asList(themes).indexOf("night"), ((Spinner) newSettings.findViewById(R.id.spinner_theme_mode)).getSelectedItemPosition());
    }
}
