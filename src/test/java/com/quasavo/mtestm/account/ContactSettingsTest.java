/*
 * Registers bob and signs in ann, then sets an alias, don't-send and hide-shares on bob's contact.
 * It leaves the screen with back and reopens it to see the three values again, and also checks the
 * alias in the contact list. A second test points the server property at an unreachable port
 * before leaving, expects the network alert, and expects the screen to stay open.
 */
package com.quasavo.mtestm.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.quasavo.mtestm.R;
import com.quasavo.mtestm.activity.MyContactsActivity;
import com.quasavo.mtestm.activity.UserHomeActivity;
import com.quasavo.mtestm.activity.UserProfileActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Alias, don't-send and hide-shares set on a contact come back when the screen is reopened; the contact list shows the alias; a save that fails keeps the screen. */
public class ContactSettingsTest extends AccountTestBase {
    private static UserProfileActivity basicInfo(UserHomeActivity home) {
        home.findViewById(R.id.layout_basic_info).performClick();
        return (UserProfileActivity) next(home);
    }

    @Test
    public void contactSettingsAreKept() {
        launch();
        String bob = signIn("bob");
        // bob is registered first and ann last, so ann is the signed-in user looking at bob.
        signIn("ann");
        UserHomeActivity home = open(UserHomeActivity.class, new Intent().putExtra("ARG_USER_ID", bob));
        UserProfileActivity profile = basicInfo(home);
        profile.findViewById(R.id.button_add).performClick();
        idle();
        // Adding the contact hides the add row and reveals the alias row.
        assertEquals(View.GONE, profile.findViewById(R.id.layout_add).getVisibility());
        assertEquals(View.VISIBLE, profile.findViewById(R.id.layout_alias).getVisibility());
        profile.findViewById(R.id.layout_alias).performClick();
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.alias)).setText("Bobby");
        pressDialog(POSITIVE);
        ((CheckBox) profile.findViewById(R.id.dont_send_shares)).setChecked(true);
        ((CheckBox) profile.findViewById(R.id.hide_shares)).setChecked(true);
        // Leaving with back saves the settings, and the screen finishes only after saving;
        // isFinishing shows the save went through.
        profile.onBackPressed();
        idle();
        assertTrue(profile.isFinishing());

        // basicInfo opens a new profile screen, so the values below come back from what was saved.
        profile = basicInfo(home);
        assertEquals(View.GONE, profile.findViewById(R.id.layout_add).getVisibility());
        assertEquals("Bobby", ((TextView) profile.findViewById(R.id.value_alias)).getText().toString());
        assertTrue(((CheckBox) profile.findViewById(R.id.dont_send_shares)).isChecked());
        assertTrue(((CheckBox) profile.findViewById(R.id.hide_shares)).isChecked());

        MyContactsActivity contacts = open(MyContactsActivity.class, new Intent());
        ListView list = contacts.findViewById(R.id.list_view_main);
        // The first data row sits at the index equal to the number of header views.
        View row = list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
        assertEquals("Bobby", ((TextView) row.findViewById(R.id.value_name)).getText().toString());
    }

    @Test
    public void aSettingThatFailsToSaveAlertsAndKeepsTheScreenOpen() {
        launch();
        String bob = signIn("bob");
        signIn("ann");
        UserProfileActivity profile = open(UserProfileActivity.class, new Intent().putExtra("ARG_CONTACT_ID", bob));
        ((CheckBox) profile.findViewById(R.id.hide_shares)).setChecked(true);
        // Port 1 on the loopback address is meant to refuse the connection and make the save fail.
        // The real port is restored right after idling, so later requests reach the server again.
        System.setProperty("mtestm.server", "http://127.0.0.1:1");
        profile.onBackPressed();
        idle();
        System.setProperty("mtestm.server", "http://127.0.0.1:" + server.port());
        assertFalse(profile.isFinishing());
        assertEquals("Cannot reach the server. Please check the network connection.", dialogMessage());
    }
}
