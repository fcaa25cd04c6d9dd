/*
 * Tests the groups tab and joining rules. It covers listing a created group, joining one by public
 * id through the groups tab and the alias dialog, and the rules each joining way applies. It also
 * checks server-side refusals for a short name, for a member editing or dismissing someone else's
 * group, and for an unknown public id. Return codes are compared with 0 or -400, and the manager's
 * last error code is read after each refusal.
 */
package com.quasavo.mtestm.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.widget.EditText;
import android.widget.ListView;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.MainActivity;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.activity.JoiningGroupInformationActivity;
import com.quasavo.mtestm.common.MTOExamManager;
import com.quasavo.mtestm.common.MTOGroupMember;
import com.quasavo.mtestm.fragment.ShareExamFragment;
import com.quasavo.mtestm.model.GroupMain;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Groups overview, create a group, join a group by its public id. */
public class GroupsTest extends SocialTestBase {
    @Test
    public void createdGroupIsListedOnTheGroupsTab() {
        MainActivity main = launch();
        signIn("ann");
        String publicId = createGroup("Class 1A", "Maths homework", 0);

        ListView list = groupsTab(main);
        // The public id that users join by is six characters long.
        assertEquals(6, publicId.length());
        assertEquals(1, rows(list));
        // The groups tab adapter holds GroupMain rows, whose fields give the name and public id.
        GroupMain row = (GroupMain) list.getAdapter().getItem(0);
        assertEquals("Class 1A", row.mGroupName);
        assertEquals(publicId, row.mGroupPublicId);
    }

    @Test
    public void secondUserJoinsByPublicIdAndSetsAlias() {
        MainActivity main = launch();
        String ann = signIn("ann");
        String publicId = createGroup("Class 1A", "", 0);
        signIn("bob");
        groupsTab(main);
        // The groups tab is the fragment tagged "share-exam-fragment"; its view model handles
        // joining.
        ShareExamFragment tab = (ShareExamFragment) main.getSupportFragmentManager().findFragmentByTag("share-exam-fragment");

        // Looking up the public id opens the joining information screen, taken below as the next
        // activity of the fragment's host.
        tab.getViewModel().getMTGroupForJoiningHandle(publicId);
        idle();
        JoiningGroupInformationActivity joining = (JoiningGroupInformationActivity) next(tab.getActivity());
        joining.findViewById(R.id.btn_join).performClick();
        idle();
        // Tapping join opens a dialog for the member alias; tv_ok confirms the join with it.
        android.app.Dialog aliasDialog = ShadowDialog.getLatestDialog();
        ((EditText) aliasDialog.findViewById(R.id.edit_group_member_alias)).setText("Bobby");
        aliasDialog.findViewById(R.id.tv_ok).performClick();
        idle();

        ListView list = groupsTab(main);
        assertEquals(1, rows(list));
        GroupMain row = (GroupMain) list.getAdapter().getItem(0);
        assertEquals("Class 1A", row.mGroupName);
        // The row's mMaster is the creator's name as bob sees it.
        assertEquals("ann", row.mMaster);
        signIn("ann");
        // ann signs back in before the member list is read. The creator is listed first and bob
        // second, under the alias he chose.
        MTOGroupMember[] members = Globals.examManager().getMTGroupMembers(row.mGroupId, "", false, 0, 30);
        assertEquals(2, members.length);
        assertEquals("Bobby", members[1].name());
        assertEquals(ann, members[0].Id());
    }

    @Test
    public void joiningRulesFollowTheGroupsJoiningWay() {
        launch();
        signIn("ann");
        MTOExamManager manager = Globals.examManager();
        String byApproval = groupId(createGroup("Approval", "", 1));
        // Joining way 1 needs the creator's approval, and joining way 2 refuses joins.
        String closed = groupId(createGroup("Closed", "", 2));
        String bob = signIn("bob");

        // The join by approval returns 0, but bob is only an applicant, so he sees no members.
        assertEquals(0, manager.joinMTGroup(byApproval, "I am in 1A"));
        assertEquals(-400, manager.joinMTGroup(closed, ""));
        // The refused join records error code 308 on the manager.
        assertEquals(308, manager.getError().getErrorCode());
        assertEquals(0, manager.getMTGroupMembers(byApproval, "", false, 0, 30).length);

        signIn("ann");
        MTOGroupMember applicant = manager.getMTGroupMembers(byApproval, "", false, 0, 30)[0];
        assertEquals(bob, applicant.Id());
        // The creator sees bob as an applicant with status 1, together with the message he sent
        // with his request.
        assertEquals(1, applicant.status());
        assertEquals("I am in 1A", applicant.verificationMessage());
        assertEquals(0, manager.approveJoiningMTGroup(byApproval, bob));
        // After approval the group counts both members.
        assertEquals(2, manager.getCreatedMTGroup(byApproval).memberCount());
    }

    @Test
    public void serverChecksNamesAndWhoMayChangeAGroup() {
        launch();
        signIn("ann");
        MTOExamManager manager = Globals.examManager();
        // A one-letter name is refused with error code 304; out() provides the two values that
        // createMTGroup fills in.
        assertEquals(-400, manager.createMTGroup("A", "", 0, out(), out()));
        assertEquals(304, manager.getError().getErrorCode());
        String groupId = groupId(createGroup("Class 1A", "", 0));
        signIn("bob");
        manager.joinMTGroup(groupId, "");

        // bob is a member, not the creator, so renaming is refused with 303 and dismissing the
        // group is refused as well.
        assertEquals(-400, manager.updateMTGroup(groupId, "Mine now", "", 0));
        assertEquals(303, manager.getError().getErrorCode());
        assertEquals(-400, manager.dismissMTGroup(groupId));
        // An unknown public id gives null and error code 306.
        assertNull(manager.getMTGroupForJoining("000000"));
        assertEquals(306, manager.getError().getErrorCode());
    }
}
