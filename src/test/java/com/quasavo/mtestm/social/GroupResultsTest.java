/*
 * Tests what a calling screen shows after the screen it started for a result finishes. forResult
 * taps the control that starts the child screen and runs the test's steps on it. It then hands the
 * child's result code and intent back to the caller through Robolectric, which does not pass
 * results between activities by itself. Each test signs in users, joins bob to ann's group and
 * then checks what the caller's views show.
 */
package com.quasavo.mtestm.social;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.MainActivity;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.activity.MyCreatedGroupActivity;
import com.quasavo.mtestm.activity.MyCreatedGroupMemberActivity;
import com.quasavo.mtestm.activity.MyJoinedGroupInformationActivity;

import org.junit.Test;

/** A pending application, approving a member, changing the alias: what the calling screens show afterwards. */
public class GroupResultsTest extends SocialTestBase {
    /** Opens the screen the from-screen starts for a result, and hands back to it what that screen finished with. */
    private static <T extends Activity> T forResult(Activity from, Runnable tap, java.util.function.Consumer<T> use) {
        tap.run();
        idle();
        // peek leaves the start request queued, so next(from) can still open the screen. The
        // intent is kept because receiveResult uses it to match the original request.
        Intent started = shadowOf(from).peekNextStartedActivityForResult().intent;
        @SuppressWarnings("unchecked")
        T screen = (T) next(from);
        use.accept(screen);
        idle();
        // Delivering the result runs the caller's result handling, which refreshes the views the
        // tests check afterwards.
        shadowOf(from).receiveResult(started, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        idle();
        return screen;
    }

    @Test
    public void pendingApplicationIsNotAJoinedGroup() {
        MainActivity main = launch();
        signIn("ann");
        String groupId = groupId(createGroup("Class 1A", "", 1));
        signIn("bob");
        // With joining way 1 the join returns 0, but bob is only an applicant.
        assertEquals(0, Globals.examManager().joinMTGroup(groupId, "Bob of 1A"));

        // bob's groups tab stays empty, because a pending application does not count as a joined
        // group.
        assertEquals(0, rows(groupsTab(main)));
    }

    @Test
    public void approvedMemberIsCountedOnReturn() {
        launch();
        signIn("ann");
        String groupId = groupId(createGroup("Class 1A", "", 1));
        signIn("bob");
        Globals.examManager().joinMTGroup(groupId, "Bob of 1A");
        signIn("ann");
        MyCreatedGroupActivity group = open(MyCreatedGroupActivity.class, new Intent().putExtra("group_id", groupId));
        // Before approval the creator is the only member, so the count shows "1".
        assertEquals("1", ((TextView) group.findViewById(R.id.tv_value_group_member)).getText().toString());

        forResult(group, () -> group.findViewById(R.id.tv_value_group_member).performClick(), (MyCreatedGroupMemberActivity members) -> {
            members.getViewModel().agreeJoining(0);
            idle();
            // Going back finishes the member screen with whatever result it sets; forResult then
            // passes that result to the group screen.
            members.onBackPressed();
        });

        // The count shows "2" only because the returned result refreshed the group screen.
        assertEquals("2", ((TextView) group.findViewById(R.id.tv_value_group_member)).getText().toString());
    }

    @Test
    public void changedAliasIsShownOnReturn() {
        launch();
        signIn("ann");
        String groupId = groupId(createGroup("Class 1A", "", 0));
        signIn("bob");
        Globals.examManager().joinMTGroup(groupId, "");
        MyJoinedGroupInformationActivity info = open(MyJoinedGroupInformationActivity.class, new Intent().putExtra("group_id", groupId));

        // The alias screen saves when its right navigation area is tapped; the changed alias must
        // show on the info screen after the result is handed back.
        forResult(info, () -> info.findViewById(R.id.layout_my_member_alias).performClick(), (Activity alias) -> {
            ((EditText) alias.findViewById(R.id.tv_member_alias)).setText("Bobby");
            alias.findViewById(R.id.navigation_right_touch_area).performClick();
        });

        assertEquals("Bobby", ((TextView) info.findViewById(R.id.tv_group_member_alias)).getText().toString());
    }
}
