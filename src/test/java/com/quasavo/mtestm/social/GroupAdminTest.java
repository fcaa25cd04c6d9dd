/*
 * Tests group administration by the creator and by a member, mixing screens with direct exam
 * manager calls. The creator dissolves a group, approves an applicant and makes him administrator,
 * removes him, and publishes a notice. The creator also shares an exam and sets an alias; bob, as
 * a member, reads notices and shares, sees the alias and leaves. Many steps switch accounts with
 * signIn, and each call after a switch runs as the account signed in last. Refused calls are
 * checked as -400, with the manager's error code where a test reads it.
 */
package com.quasavo.mtestm.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.MainActivity;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.activity.CreateGroupNoticeActivity;
import com.quasavo.mtestm.activity.GroupNoticesActivity;
import com.quasavo.mtestm.activity.MyCreatedGroupActivity;
import com.quasavo.mtestm.activity.MyCreatedGroupMemberActivity;
import com.quasavo.mtestm.activity.MyJoinedGroupActivity;
import com.quasavo.mtestm.activity.PublishExamActivity;
import com.quasavo.mtestm.activity.ShareExamHistoryActivity;
import com.quasavo.mtestm.activity.UpdateGroupMemberAliasActivity;
import com.quasavo.mtestm.common.MTOExamManager;
import com.quasavo.mtestm.common.MTOGroupMember;
import com.quasavo.mtestm.common.MTOGroupNotice;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Administer a group, members, a joined group, notices, shares, alias. */
public class GroupAdminTest extends SocialTestBase {
    /**
     * The group screens read the group's id from the "group_id" extra.
     */
    private static Intent groupIntent(String groupId) {
        return new Intent().putExtra("group_id", groupId);
    }

    @Test
    public void creatorSeesTheGroupAndDismissesIt() {
        MainActivity main = launch();
        signIn("ann");
        String publicId = createGroup("Class 1A", "Maths", 0);
        // createGroup gives the public id that users join by, and groupId turns it into the id the
        // screens and manager calls use.
        String groupId = groupId(publicId);
        MyCreatedGroupActivity group = open(MyCreatedGroupActivity.class, groupIntent(groupId));
        assertEquals("Class 1A", ((TextView) group.findViewById(R.id.tv_value_name)).getText().toString());

        // Dissolving asks for confirmation; the dialog's tv_ok confirms it.
        group.findViewById(R.id.tv_dissolve_group).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_ok).performClick();
        idle();

        // After dissolving, the screen finishes, the creator's groups tab is empty and the public
        // id no longer finds a group.
        assertTrue(group.isFinishing());
        assertEquals(0, rows(groupsTab(main)));
        assertNull(Globals.examManager().getMTGroupForJoining(publicId));
    }

    @Test
    public void creatorApprovesAnApplicantAndKicksOutAMember() {
        launch();
        signIn("ann");
        // Joining way 1 is used so that bob becomes an applicant who needs approval rather than a
        // member.
        String groupId = groupId(createGroup("Class 1A", "", 1));
        String bob = signIn("bob");
        Globals.examManager().joinMTGroup(groupId, "Bob of 1A");
        signIn("ann");

        MyCreatedGroupMemberActivity members = open(MyCreatedGroupMemberActivity.class, groupIntent(groupId));
        ListView list = members.findViewById(R.id.lv_group_member);
        // The member list has two rows, ann and bob, with bob at index 0, which agreeJoining(0)
        // then approves.
        assertEquals(2, rows(list));
        assertEquals(bob, members.getViewModel().getContactId(0));
        members.getViewModel().agreeJoining(0);
        idle();
        MTOExamManager manager = Globals.examManager();
        // The member count goes from 1 to 2 once bob is approved.
        assertEquals(2, manager.getCreatedMTGroup(groupId).memberCount());

        assertEquals(0, manager.setMTGroupAdministrator(groupId, bob, true));
        // The member search "Bob" returns bob first, and he is now an administrator.
        assertTrue(manager.getMTGroupMembers(groupId, "Bob", false, 0, 30)[0].isAdmin());
        // Row 0 is still bob; removing him brings the count back to 1.
        members.getViewModel().deleteMember(0);
        idle();
        assertEquals(1, manager.getCreatedMTGroup(groupId).memberCount());
        // The creator cannot kick out their own account.
        assertEquals(-400, manager.kickOutMTGroup(groupId, Globals.account().userId()));
    }

    @Test
    public void noticesReachMembersAsUnread() {
        launch();
        signIn("ann");
        String groupId = groupId(createGroup("Class 1A", "", 0));
        // The notice screens take the group id under "ARG_GROUP_ID", not "group_id".
        CreateGroupNoticeActivity create = open(CreateGroupNoticeActivity.class, new Intent().putExtra("ARG_GROUP_ID", groupId));
        ((EditText) create.findViewById(R.id.edit_bulletin_title)).setText("Test on Friday");
        ((EditText) create.findViewById(R.id.edit_bulletin_content)).setText("Chapters 1 to 3.");
        ((CheckBox) create.findViewById(R.id.checkbox_top_bulletin)).setChecked(true);
        create.findViewById(R.id.button_publish).performClick();
        idle();
        GroupNoticesActivity notices = open(GroupNoticesActivity.class,
                new Intent().putExtra("ARG_GROUP_ID", groupId).putExtra("ARG_CAN_EDIT", true));
        assertEquals(1, rows(notices.findViewById(R.id.list_view_main)));

        signIn("bob");
        MTOExamManager manager = Globals.examManager();
        // bob has not joined yet, so he gets no notices and the manager records error code 302.
        assertEquals(0, manager.getMTGroupNotices(groupId, 0, 10).length);
        assertEquals(302, manager.getError().getErrorCode());
        manager.joinMTGroup(groupId, "");
        // The notice was published before bob joined, yet it counts as unread for him once he is a
        // member.
        MTOGroupNotice[] unread = manager.getMTUnreadGroupNotices(0, 20);
        assertEquals(1, unread.length);
        assertEquals("Test on Friday", unread[0].title());
        assertEquals("Class 1A", unread[0].groupName());
        // As a member, bob cannot delete the creator's notice, but he can mark it read. Marking it
        // read empties his unread list, and the group's own list then shows it as read.
        assertEquals(-400, manager.deleteMTGroupNotice(unread[0].Id()));
        assertEquals(0, manager.readMTUnreadGroupNotice(unread[0].Id()));
        assertEquals(0, manager.getMTUnreadGroupNotices(0, 20).length);
        assertTrue(manager.getMTGroupNotices(groupId, 0, 10)[0].isRead());
    }

    @Test
    public void sharedExamShowsInTheGroupsShareLists() {
        MainActivity main = launch();
        signIn("ann");
        String groupId = groupId(createGroup("Class 1A", "", 0));
        String examId = localExam("Fractions");
        // The share screen takes the local exam id, while manager calls such as createMTGroupShare
        // and deleteMTGroupShare take the id returned by publish.
        String exam = publish(examId);
        // The groups tab is shown so that ann's groups are loaded before the share screen opens.
        groupsTab(main);
        PublishExamActivity share = open(PublishExamActivity.class, new Intent().putExtra("ARG_GROUP_ID", groupId)
                .putExtra("ARG_EXAMID", examId).putExtra("ARG_EXAMTITLE", "Fractions"));
        ((EditText) share.findViewById(R.id.edit_remark)).setText("Try this");
        share.findViewById(R.id.btn_publish).performClick();
        idle();
        MTOExamManager manager = Globals.examManager();
        ShareExamHistoryActivity history = open(ShareExamHistoryActivity.class,
                groupIntent(groupId).putExtra("group_name", "Class 1A"));
        assertEquals(1, rows(history.findViewById(R.id.list_view_main)));

        signIn("bob");
        // Before joining, bob's attempt to share the exam into the group is refused.
        assertEquals(-400, manager.createMTGroupShare(new String[]{groupId}, exam, ""));
        manager.joinMTGroup(groupId, "");
        MyJoinedGroupActivity joined = open(MyJoinedGroupActivity.class, groupIntent(groupId)
                .putExtra("group_name", "Class 1A").putExtra("unread_share_count", 1));
        // Showing the share list marks the group's shares as seen, so the unread share count drops
        // to 0.
        joined.findViewById(R.id.button_share).performClick();
        idle();
        ListView shares = joined.findViewById(R.id.list_view_share);
        assertEquals(1, rows(shares));
        assertEquals(0, manager.getJoinedMTGroup(groupId).unreadShareCount());
        signIn("ann");
        // The creator can delete the share, after which the group lists none.
        assertEquals(0, manager.deleteMTGroupShare(groupId, exam));
        assertEquals(0, manager.getMTGroupShares(groupId, 0, 20).length);
    }

    @Test
    public void sharingAnExamNoLongerOnTheDeviceSaysSoInsteadOfThanking() {
        MainActivity main = launch();
        signIn("ann");
        String groupId = groupId(createGroup("Class 1A", "", 0));
        String examId = localExam("Fractions");
        publish(examId);
        groupsTab(main);
        PublishExamActivity share = open(PublishExamActivity.class, new Intent().putExtra("ARG_GROUP_ID", groupId)
                .putExtra("ARG_EXAMID", examId).putExtra("ARG_EXAMTITLE", "Fractions"));
        // The exam is deleted locally after the share screen has opened and before publish is
        // tapped, so the screen finds no local exam.
        Globals.examManager().localDeleteExam(examId);
        share.findViewById(R.id.btn_publish).performClick();
        idle();
        assertEquals(share.getString(R.string.not_found_exam_local),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void memberChangesAliasAndLeaves() {
        launch();
        signIn("ann");
        String groupId = groupId(createGroup("Class 1A", "", 0));
        // The alias screen gets the current alias through "member_alias".
        UpdateGroupMemberAliasActivity alias = open(UpdateGroupMemberAliasActivity.class,
                groupIntent(groupId).putExtra("member_alias", "ann"));
        ((EditText) alias.findViewById(R.id.tv_member_alias)).setText("Ms Ann");
        // The right navigation area saves the alias.
        alias.findViewById(R.id.navigation_right_touch_area).performClick();
        idle();
        MyCreatedGroupActivity group = open(MyCreatedGroupActivity.class, groupIntent(groupId));
        assertEquals("Ms Ann", ((TextView) group.findViewById(R.id.tv_member_alias)).getText().toString());

        signIn("bob");
        MTOExamManager manager = Globals.examManager();
        manager.joinMTGroup(groupId, "");
        // Members see the creator's alias as the group's creator name.
        assertEquals("Ms Ann", manager.getJoinedMTGroup(groupId).creatorName());
        // A whitespace-only alias is refused.
        assertEquals(-400, manager.updateMTGroupMemberAlias(groupId, " "));
        assertEquals(0, manager.exitMTGroup(groupId));
        assertNull(manager.getJoinedMTGroup(groupId));
        signIn("ann");
        // The creator cannot leave their own group; the group is still there and not marked
        // rejected.
        assertEquals(-400, manager.exitMTGroup(groupId));
        assertFalse(manager.getCreatedMTGroup(groupId).rejected());
    }
}
