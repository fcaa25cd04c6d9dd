/*
 * Tests contacts and group membership through the screens rather than through the managers alone.
 * In the first test bob searches for ann and carl on the add screen and adds each one. He then
 * filters his contact list, cancels the search and deletes carl in edit mode. In the second test
 * the creator opens bob's home page from the member list and ticks the administrator box. The row
 * helper binds a list row, and the search helper submits a query and waits for the work it starts.
 */
package com.quasavo.mtestm.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.activity.AddContactsActivity;
import com.quasavo.mtestm.activity.MyContactsActivity;
import com.quasavo.mtestm.activity.MyCreatedGroupMemberActivity;
import com.quasavo.mtestm.activity.UserHomeActivity;

import org.junit.Test;

/** Contacts through their screens, the administrator switch on a member's home page. */
public class ContactScreensTest extends SocialTestBase {
    /** The row view of a list position, as the list binds it. */
    private static View row(ListView list, int position) {
        // Adapter positions count header views, so the header count is added and position 0 means
        // the first data row. Passing null as the recycled view asks for a newly bound row, so its
        // fields reflect the current data.
        return list.getAdapter().getView(position + list.getHeaderViewsCount(), null, list);
    }

    private static void search(android.app.Activity screen, String query) {
        ((SearchView) screen.findViewById(R.id.search_view)).setQuery(query, true);
        idle();
    }

    @Test
    public void userSearchesAddsAndDeletesContactsInTheirScreens() {
        launch();
        signIn("ann");
        // signIn returns the user id. All three users are signed in once so that they exist; bob,
        // signed in last, is the account that searches and adds.
        String carl = signIn("carl");
        signIn("bob");
        MyContactsActivity contacts = open(MyContactsActivity.class, new Intent());
        contacts.findViewById(R.id.navigation_add_area).performClick();
        AddContactsActivity add = (AddContactsActivity) next(contacts);
        ListView found = add.findViewById(R.id.list_view_main);
        // Each name must match exactly one user. After add is tapped, the same row is bound again
        // and must show the added mark.
        for (String name : new String[]{"ann", "carl"}) {
            search(add, name);
            assertEquals(1, rows(found));
            assertEquals(name, ((TextView) row(found, 0).findViewById(R.id.value_name)).getText().toString());
            row(found, 0).findViewById(R.id.button_add).performClick();
            idle();
            assertEquals(View.VISIBLE, row(found, 0).findViewById(R.id.value_added).getVisibility());
        }

        // The contacts screen is opened again so that its list is loaded after both adds.
        contacts = open(MyContactsActivity.class, new Intent());
        ListView list = contacts.findViewById(R.id.list_view_main);
        assertEquals(2, rows(list));
        // A partial name is enough: "car" leaves only carl's row.
        search(contacts, "car");
        assertEquals(1, rows(list));
        contacts.findViewById(R.id.button_search_cancel).performClick();
        idle();
        // In edit mode the rows get checkboxes. Row 1 is carl, because ann is the only row left
        // after the delete.
        contacts.findViewById(R.id.navigation_edit_area).performClick();
        ((CheckBox) row(list, 1).findViewById(R.id.checkbox)).performClick();
        contacts.findViewById(R.id.textview_delete).performClick();
        idle();
        assertEquals(1, rows(list));
        assertEquals("ann", ((TextView) row(list, 0).findViewById(R.id.value_name)).getText().toString());
        // A null local contact shows that the delete reached the contact store and not just the
        // list.
        assertNull(Globals.contactManager().localGetContact(carl));
    }

    @Test
    public void creatorMakesAMemberAdministratorOnTheirHomePage() {
        launch();
        signIn("ann");
        String groupId = groupId(createGroup("Class 1A", "", 0));
        String bob = signIn("bob");
        // bob joins while signed in. The group's joining way is 0, and the member screen below
        // expects him listed as a member with no approval step.
        Globals.examManager().joinMTGroup(groupId, "");
        signIn("ann");
        MyCreatedGroupMemberActivity members = open(MyCreatedGroupMemberActivity.class, new Intent().putExtra("group_id", groupId));
        ListView list = members.findViewById(R.id.lv_group_member);
        // The order of the two members is not fixed here, so bob's row is chosen by comparing the
        // contact id at position 0.
        int index = bob.equals(members.getViewModel().getContactId(0)) ? 0 : 1;
        row(list, index).findViewById(R.id.layout_main).performClick();
        UserHomeActivity home = (UserHomeActivity) next(members);
        CheckBox isAdmin = home.findViewById(R.id.value_is_admin);
        // The group info section shows because the page was opened from the creator's member list
        // with a group in context.
        assertEquals(View.VISIBLE, home.findViewById(R.id.layout_group_info).getVisibility());
        assertFalse(isAdmin.isChecked());

        isAdmin.performClick();
        idle();
        assertTrue(isAdmin.isChecked());
        // Searching the members for "bob" and reading isAdmin shows that ticking the checkbox was
        // stored by the exam manager, not only drawn.
        assertTrue(Globals.examManager().getMTGroupMembers(groupId, "bob", false, 0, 30)[0].isAdmin());
    }
}
