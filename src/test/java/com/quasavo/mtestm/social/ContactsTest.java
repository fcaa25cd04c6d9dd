/*
 * Tests contacts and contact groups, mostly through MTOContactManager and partly through screens.
 * bob finds, adds, syncs, groups, queries and deletes contacts. A contact group is created from
 * its dialog, then renamed, synced and given a member; deleting that contact empties the group.
 * The last test checks that, after switching accounts, the contact chooser shows the signed-in
 * account's contacts. Calls return int codes that are compared with 0 or -400.
 */
package com.quasavo.mtestm.social;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.activity.ChooseContactsActivity;
import com.quasavo.mtestm.activity.MyContactGroupsActivity;
import com.quasavo.mtestm.common.MTOContactManager;
import com.quasavo.mtestm.common.MTOGroupedUserId;
import com.quasavo.mtestm.common.MTOInteger;
import com.quasavo.mtestm.common.MTOUser;
import com.quasavo.mtestm.common.MTOUserGroup;
import com.quasavo.mtestm.model.MyContact;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Contacts, contact groups. */
public class ContactsTest extends SocialTestBase {
    @Test
    public void userFindsAddsAndDeletesContacts() {
        launch();
        String ann = signIn("ann");
        String carl = signIn("carl");
        signIn("bob");
        MTOContactManager contacts = Globals.contactManager();
        // queryContacts searches users by name, here from offset 0 with at most 100 results; "ann"
        // must match exactly one.
        MTOUser[] found = contacts.queryContacts("ann", 0, 100);
        assertEquals(1, found.length);
        assertEquals(0, contacts.addContact(found[0]));
        assertEquals(0, contacts.addContact(contacts.queryContacts("carl", 0, 100)[0]));

        // Syncing is done before the local methods are checked, so that they see both adds.
        assertEquals(0, contacts.syncContacts());
        // Contacts grouped by initial: ann and carl give two groups, the first named "A" with only
        // ann's id.
        MTOGroupedUserId[] byInitial = contacts.localGetAllInitialGroupedContactIds();
        assertEquals(2, byInitial.length);
        assertEquals("A", byInitial[0].name());
        assertArrayEquals(new String[]{ann}, byInitial[0].ids());
        assertEquals(1, contacts.localQueryContacts("car", 0, 1000).length);
        assertEquals(0, contacts.deleteContacts(new String[]{carl}));
        assertNull(contacts.localGetContact(carl));
        assertEquals(1, contacts.localGetAllInitialGroupedContactIds().length);
        // bob searching his own name gets no result, so the signed-in user is left out of contact
        // search.
        assertEquals(0, contacts.queryContacts("bob", 0, 100).length);
    }

    @Test
    public void contactGroupIsCreatedInItsScreenAndKeepsMembers() {
        launch();
        String ann = signIn("ann");
        signIn("bob");
        MTOContactManager contacts = Globals.contactManager();
        // ann is made a contact first, because she is added to the contact group further down.
        contacts.addContact(contacts.queryContacts("ann", 0, 100)[0]);
        MyContactGroupsActivity screen = open(MyContactGroupsActivity.class, new Intent());
        // The create button opens a dialog with a name field; its positive button creates the
        // group.
        screen.findViewById(R.id.textview_creategroup).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.group_name)).setText("Study mates");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ListView list = screen.findViewById(R.id.list_view_main);
        assertEquals(1, rows(list));
        // The list's adapter items are MTOUserGroup values, which give the new group's id.
        String groupId = ((MTOUserGroup) list.getAdapter().getItem(0)).groupId();

        assertEquals(0, contacts.addContactGroupMembers(groupId, new String[]{ann}));
        assertTrue(contacts.localIsContactGroupMember(groupId, ann));
        // The update sends an MTOUserGroup with only id and name set. The name is read back after
        // syncContactGroups, so the test sees the synced value.
        MTOUserGroup renamed = new MTOUserGroup();
        renamed.setGroupId(groupId);
        renamed.setGroupName("Maths mates");
        assertEquals(0, contacts.updateContactGroup(renamed));
        assertEquals(0, contacts.syncContactGroups());
        assertEquals("Maths mates", contacts.localGetContactGroup(groupId).groupName());
        MTOInteger count = new MTOInteger();
        // The member count comes back through the MTOInteger passed in, not as the return value.
        contacts.localGetContactGroupMemberCount(groupId, count);
        assertEquals(1, count.value);
        // Adding the signed-in user's own id to their contact group is refused with -400.
        assertEquals(-400, contacts.addContactGroupMembers(groupId, new String[]{Globals.account().userId()}));
        // Deleting ann as a contact also removes her from the contact group, leaving no member
        // ids.
        assertEquals(0, contacts.deleteContacts(new String[]{ann}));
        assertEquals(0, contacts.localGetContactGroupMemberIds(groupId).length);
        assertEquals(0, contacts.deleteContactGroup(groupId));
        assertEquals(0, contacts.localGetAllContactGroupIds().length);
    }

    /** After one account signs out and another signs in on the same phone, the chooser offers the new account's contacts. */
    @Test
    public void chooserOffersTheSignedInAccountsContacts() {
        launch();
        // xena and yuri each add the other while signed in, so each account has exactly one
        // contact.
        String xena = signIn("xena");
        signIn("yuri");
        Globals.contactManager().addContact(Globals.contactManager().queryContacts("xena", 0, 100)[0]);
        signIn("xena");
        Globals.contactManager().addContact(Globals.contactManager().queryContacts("yuri", 0, 100)[0]);

        // yuri signs in again after xena. The chooser must list yuri's single contact, xena, not
        // the contacts of the account signed in before.
        signIn("yuri");
        ListView chooser = open(ChooseContactsActivity.class, new Intent()).findViewById(R.id.list_view_main);
        assertEquals(1, rows(chooser));
        // getItem takes adapter positions, so the header count points at the first data row.
        assertEquals(xena, ((MyContact) chooser.getAdapter().getItem(chooser.getHeaderViewsCount())).userId);
    }
}
