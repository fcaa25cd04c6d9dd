/*
 * Robolectric tests for sharing a published exam with other users. A share goes out either through
 * the send screen, with the contact picker answered by the test, or straight through the exam
 * manager. The tests then read the sender's sent list, its recipient list and each recipient's
 * received list. The contact switches on a user's profile, "hide shares from this user" and "don't
 * send my shares to this user", decide which shares arrive. Users switch with signIn(), which
 * returns the id used as a recipient.
 */
package com.quasavo.mtestm.exams;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.activity.SendExamActivity;
import com.quasavo.mtestm.activity.SentExamActivity;
import com.quasavo.mtestm.activity.ShareExamActivity;
import com.quasavo.mtestm.activity.ShareRecipientsActivity;
import com.quasavo.mtestm.activity.UserProfileActivity;
import com.quasavo.mtestm.common.MTOReceivedExam;
import com.quasavo.mtestm.model.ServerExam;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

public class ShareTest extends ExamsTestBase {
    /** Bob sends his exam to the users through the send screen as the exam detail opens it. */
    private static void send(String serverId, String message, String... recipientIds) {
        // The send screen takes the exam as a ServerExam built from the manager's copy.
        Intent intent = new Intent().putExtra("ARG_SERVER_EXAM", new ServerExam(Globals.examManager().getExam(serverId)));
        SendExamActivity send = open(SendExamActivity.class, intent);
        send.findViewById(R.id.button_add).performClick();
        // The add button starts the contact picker for a result; the test answers it at once with
        // RESULT_OK and the chosen ids, so the picker never runs.
        Intent choose = shadowOf(send).getNextStartedActivityForResult().intent;
        shadowOf(send).receiveResult(choose, Activity.RESULT_OK, new Intent()
                .putExtra("ARG_SELECTED_CONTACTIDS", recipientIds).putExtra("ARG_SELECTED_CONTACTNAMES", "friends"));
        ((EditText) send.findViewById(R.id.edit_message)).setText(message);
        // Sends, then idle() lets the send finish before the caller reads any list.
        send.findViewById(R.id.navigation_send).performClick();
        idle();
    }

    @Test
    public void sentExamIsReceivedAndListedWithItsRecipients() throws Exception {
        launch();
        String ann = signIn("ann");
        String carl = signIn("carl");
        signIn("bob");
        String id = localExam("Rivers");
        publish(id, true);

        // One send to two recipients.
        send(serverId(id), "For you", ann, carl);

        SentExamActivity sent = open(SentExamActivity.class, new Intent());
        // Bob's sent list holds one row for the send, whatever the number of recipients, and his
        // own received list stays empty.
        assertEquals(1, rows(sent.findViewById(R.id.list_view_main)));
        MTOReceivedExam[] none = Globals.examManager().getReceivedExams(0, 20);
        assertEquals(0, none.length);
        signIn("ann");
        ListView received = open(ShareExamActivity.class, new Intent()).findViewById(R.id.list_view_main);
        assertEquals(1, rows(received));
        MTOReceivedExam exam = Globals.examManager().getReceivedExams(0, 20)[0];
        assertEquals("For you", exam.message());
        assertEquals("bob", exam.senderName());
        assertEquals("Rivers", Globals.examManager().getExam(exam.serverId()).title());
        signIn("bob");
        // The thread id ties bob's send to its recipient list, which holds ann and carl.
        Intent recipients = new Intent().putExtra("ARG_THREAD_ID", exam.threadId());
        assertEquals(2, rows(open(ShareRecipientsActivity.class, recipients).findViewById(R.id.list_view_main)));
    }

    /** bob deletes one of his 21 sent shares, scrolls to the next page and turns his phone: each other share shows once. */
    @Test
    public void deletedShareStaysGoneAfterLoadMoreAndTurn() throws Exception {
        launch();
        String ann = signIn("ann");
        signIn("bob");
        String id = localExam("Rivers");
        publish(id, false);
        List<String> left = new ArrayList<>();
        // The 21 shares to ann go straight through sendExam; left is built newest first, the order
        // the sent list shows.
        for (int i = 1; i <= 21; i++) {
            Globals.examManager().sendExam(serverId(id), "Share " + i, new String[]{ann});
            left.add(0, "Share " + i);
        }
        // ActivityController is used instead of open() so recreate() can replay a configuration
        // change such as turning the phone.
        ActivityController<SentExamActivity> sent = Robolectric.buildActivity(SentExamActivity.class, new Intent()).setup();
        idle();
        ListView list = sent.get().findViewById(R.id.list_view_main);
        // Row 0 is the newest share, Share 21; its delete button asks for confirmation.
        list.getAdapter().getView(0, null, list).findViewById(R.id.delete).performClick();
        pressDialog(AlertDialog.BUTTON_POSITIVE);
        left.remove("Share 21");
        // Loads the next page after the delete, then recreates; the rebuilt list must hold the
        // other 20 shares once each, newest first, without Share 21.
        sent.get().onLoadMore();
        idle();
        sent.recreate();
        idle();
        list = sent.get().findViewById(R.id.list_view_main);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < rows(list); i++)
            shown.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.value_message)).getText().toString());
        assertEquals(left, shown);
    }

    /** A user's page as their home page opens it. */
    private static UserProfileActivity profile(String userId) {
        return open(UserProfileActivity.class, new Intent().putExtra("ARG_CONTACT_ID", userId));
    }

    /**
     * Row count of the signed-in user's received-shares screen.
     */
    private static int received() {
        return rows(open(ShareExamActivity.class, new Intent()).findViewById(R.id.list_view_main));
    }

    /** "hide exams this user sends me" (on a contact and on a non-contact) and "don't send my exams to this user". */
    @Test
    public void contactSwitchesHideAndHoldBackShares() throws Exception {
        launch();
        // Yuri, walt and zoe sign in first to get their ids; zoe, signed in last, publishes
        // Rivers.
        String yuri = signIn("yuri");
        String walt = signIn("walt");
        String zoe = signIn("zoe");
        String id = localExam("Rivers");
        publish(id, false);
        String xena = signIn("xena");
        // Xena adds yuri as a contact and sets both switches on his profile; leaving with back is
        // what the test relies on to keep them.
        UserProfileActivity profile = profile(yuri);
        profile.findViewById(R.id.button_add).performClick();
        idle();
        ((CheckBox) profile.findViewById(R.id.dont_send_shares)).setChecked(true);
        ((CheckBox) profile.findViewById(R.id.hide_shares)).setChecked(true);
        profile.onBackPressed();
        idle();
        // Walt is not added as a contact; only the hide switch is set.
        profile = profile(walt);
        ((CheckBox) profile.findViewById(R.id.hide_shares)).setChecked(true);
        profile.onBackPressed();
        idle();
        // Reopening walt's profile shows that the hide switch was kept and the add layout is still
        // visible, as walt is still not a contact.
        profile = profile(walt);
        assertTrue(((CheckBox) profile.findViewById(R.id.hide_shares)).isChecked());
        assertEquals(View.VISIBLE, profile.findViewById(R.id.layout_add).getVisibility());

        for (String sender : new String[]{"yuri", "walt", "zoe"}) {
            signIn(sender);
            send(serverId(id), "From " + sender, xena);
        }
        signIn("xena");
        // Only zoe's share reaches xena; yuri's and walt's are hidden by her switches.
        assertEquals(1, received());
        assertEquals("From zoe", Globals.examManager().getReceivedExams(0, 20)[0].message());

        // Xena sends to yuri and zoe; "don't send" on yuri leaves one recipient in the thread, and
        // yuri receives nothing.
        send(serverId(id), "For you", yuri, zoe);
        Intent recipients = new Intent().putExtra("ARG_THREAD_ID", Globals.examManager().getSentExams(0, 20)[0].threadId());
        assertEquals(1, rows(open(ShareRecipientsActivity.class, recipients).findViewById(R.id.list_view_main)));
        signIn("yuri");
        assertEquals(0, received());
        signIn("zoe");
        assertEquals(1, received());
    }

    @Test
    public void sendingNeedsRecipientsThatExist() throws Exception {
        launch();
        signIn("bob");
        String id = localExam("Rivers");
        publish(id, false);

        // User id "999" is not among the signed-in users, so sendExam returns -400 with error code
        // 41 and nothing is listed as sent.
        assertEquals(-400, Globals.examManager().sendExam(serverId(id), "", new String[]{"999"}));
        assertEquals(41, Globals.examManager().getError().getErrorCode());
        assertEquals(0, rows(open(SentExamActivity.class, new Intent()).findViewById(R.id.list_view_main)));
    }
}
