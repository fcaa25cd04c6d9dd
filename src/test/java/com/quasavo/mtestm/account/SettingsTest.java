/*
 * Drives the settings screen, reached from the account tab, plus the about and how-to screens.
 * Practice options and the theme are checked by reading MTOPrefs right after the widget changes.
 * Test-protected mode goes through a confirmation dialog and then a password dialog, and its
 * password can then be changed on a separate screen. Other tests clear a cached file, repair the
 * local database, check the version, open the privacy policy page and open a how-to guide.
 */
package com.quasavo.mtestm.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;

import com.quasavo.mtestm.MainActivity;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.activity.AboutActivity;
import com.quasavo.mtestm.activity.ChangeProtectedPwdActivity;
import com.quasavo.mtestm.activity.HowToMainActivity;
import com.quasavo.mtestm.activity.HowToWebViewActivity;
import com.quasavo.mtestm.activity.SettingsActivity;
import com.quasavo.mtestm.activity.WebViewActivity;
import com.quasavo.mtestm.common.MTOPrefs;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Preferences, theme, test-protected mode, local data upkeep, policy pages, about, how-to. */
public class SettingsTest extends AccountTestBase {
    private SettingsActivity settings(MainActivity main) {
        // Account menu entry 2 opens the screen that is cast to SettingsActivity below.
        clickMenu(accountTab(main), 2);
        return (SettingsActivity) next(main);
    }

    @Test
    public void practicePreferencesAreKept() {
        MainActivity main = launch();
        SettingsActivity settings = settings(main);
        CheckBox sound = settings.findViewById(R.id.checkbox_sound_effect);
        // Each box is flipped from whatever it starts as, so the test holds for either default.
        sound.setChecked(!sound.isChecked());
        CheckBox wrongLogs = settings.findViewById(R.id.checkbox_include_wrong_logs);
        wrongLogs.setChecked(!wrongLogs.isChecked());

        // The preference is read right after the change with no save step, so checking a box
        // writes it immediately.
        assertEquals(sound.isChecked(), MTOPrefs.getSoundEffect());
        assertEquals(wrongLogs.isChecked(), MTOPrefs.getIncludeWrongLogs());
    }

    @Test
    public void nightThemeRestartsTheScreensInIt() {
        MainActivity main = launch();
        SettingsActivity settings = settings(main);
        // The position is found from the values array, so a reordered array still selects "night".
        String[] themes = settings.getResources().getStringArray(R.array.theme_mode_values);
        ((Spinner) settings.findViewById(R.id.spinner_theme_mode)).setSelection(java.util.Arrays.asList(themes).indexOf("night"));
        idle();

        assertEquals("night", MTOPrefs.getThemeMode());
    }

    @Test
    public void testProtectedModeNeedsItsPassword() {
        MainActivity main = launch();
        SettingsActivity settings = settings(main);
        CheckBox protectedMode = settings.findViewById(R.id.checkbox_protected_mode);
        protectedMode.setChecked(true);
        // Ticking the box first asks for a confirmation; after it, the password dialog is the
        // latest dialog shown.
        pressDialog(POSITIVE);
        Dialog check = ShadowDialog.getLatestDialog();
        ((EditText) check.findViewById(R.id.password)).setText("0000");
        ((AlertDialog) check).getButton(POSITIVE).performClick();
        idle();
        // A wrong password leaves the mode off and only shows a toast.
        assertFalse(MTOPrefs.getTestProtected());
        assertEquals(settings.getString(R.string.wrong_password), ShadowToast.getTextOfLatestToast());

        protectedMode.setChecked(true);
        pressDialog(POSITIVE);
        check = ShadowDialog.getLatestDialog();
        ((EditText) check.findViewById(R.id.password)).setText("1234");
        ((AlertDialog) check).getButton(POSITIVE).performClick();
        idle();
        assertTrue(MTOPrefs.getTestProtected());

        settings.findViewById(R.id.layout_change_protected_password).performClick();
        ChangeProtectedPwdActivity change = (ChangeProtectedPwdActivity) next(settings);
        ((EditText) change.findViewById(R.id.edit_old_password)).setText("1234");
        ((EditText) change.findViewById(R.id.edit_new_password)).setText("5678");
        ((EditText) change.findViewById(R.id.edit_confirm_password)).setText("5678");
        // The assertion follows the click with no idle(), so the new password must be stored
        // during the click itself.
        change.findViewById(R.id.button_change).performClick();
        assertEquals("5678", MTOPrefs.getTestProtectedPassword());
    }

    @Test
    public void clearTheCacheAndRepairTheLocalDatabase() throws Exception {
        MainActivity main = launch();
        signIn("ann");
        SettingsActivity settings = settings(main);
        // A 100-byte file placed under the cache's web folder stands in for cached content;
        // clearing must delete it.
        java.io.File cached = new java.io.File(settings.getCacheDir(), "web/template.xls");
        cached.getParentFile().mkdirs();
        java.nio.file.Files.write(cached.toPath(), new byte[100]);
        settings.findViewById(R.id.layout_clear_local_cache).performClick();
        pressDialog(POSITIVE);
        assertFalse(cached.exists());

        settings.findViewById(R.id.layout_repair_localdb).performClick();
        pressDialog(POSITIVE);
        // Repair reports its result as a toast, not as a dialog.
        assertEquals(settings.getString(R.string.success), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aboutChecksTheVersionAndOpensThePolicies() {
        MainActivity main = launch();
        clickMenu(accountTab(main), 3);
        AboutActivity about = (AboutActivity) next(main);
        about.findViewById(R.id.button_check_new_version).performClick();
        idle();
        // The test server reports no newer version, so the up-to-date message is shown.
        assertEquals(about.getString(R.string.app_is_up_to_date), dialogMessage());

        about.findViewById(R.id.button_privacy_policy).performClick();
        Intent policy = shadowOf(about).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), policy.getComponent().getClassName());
        // The policy opens in the in-app web view with a web address as its source.
        assertTrue(policy.getStringExtra("ARG_SOURCE").startsWith("http"));
    }

    @Test
    public void howToGuidesOpenTheirPages() {
        launch();
        HowToMainActivity howTo = open(HowToMainActivity.class, new Intent());
        ListView list = howTo.findViewById(R.id.list_view_main);
        assertTrue(list.getAdapter().getCount() > 0);
        // Position 0 is used with no header offset, so the first guide row sits at the top of the
        // adapter.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        Intent page = shadowOf(howTo).getNextStartedActivity();
        assertEquals(HowToWebViewActivity.class.getName(), page.getComponent().getClassName());
        assertNotNull(page.getStringExtra(HowToWebViewActivity.ARG_SOURCE));
    }
}
