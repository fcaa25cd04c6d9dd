/*
 * Tests run the feedback, notice and complaint screens under Robolectric against a local test
 * server, then check the outcome through Globals.examManager() or through AccountServerState. Each
 * test launches the main screen and signs in before it opens any screen that talks to the server.
 * Every click that sends a request is followed by idle() before anything is asserted, and a
 * confirmation is answered with pressDialog(POSITIVE) where the flow asks for one. Server state is
 * set up with AccountServerState before or during a test to force a given case, such as notices
 * added after a screen is open.
 */
package com.quasavo.mtestm.account;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.MainActivity;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.activity.AddComplainActivity;
import com.quasavo.mtestm.activity.UserNoticesActivity;
import com.quasavo.mtestm.activity.feedback.AddFeedbackSessionActivity;
import com.quasavo.mtestm.activity.feedback.UserFeedbacksActivity;
import com.quasavo.mtestm.common.MTOFeedback;
import com.quasavo.mtestm.common.MTOFeedbackSession;
import com.quasavo.mtestm.common.MTOFeedbackSessionAttachment;
import com.quasavo.mtestm.common.MTOInteger;
import com.quasavo.mtestm.common.MTOLong;
import com.quasavo.mtestm.common.MTOUser;
import com.quasavo.mtestm.common.MTOUserNotice;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;

import mtestmserver.AccountServerState;

/** Feedback threads with attachments, notices, complaints. */
public class FeedbackTest extends AccountTestBase {
    @Test
    public void feedbackWithAnImageReachesTheServerAndComesBack() throws Exception {
        MainActivity main = launch();
        signIn("ann");
        UserFeedbacksActivity feedbacks = feedbackList(main);
        // The add button is the right-hand text view inside the action bar's custom view, not a
        // menu item, so it is found and clicked directly.
        feedbacks.getSupportActionBar().getCustomView().findViewById(R.id.navigation_right_textview).performClick();
        AddFeedbackSessionActivity add = (AddFeedbackSessionActivity) next(feedbacks);
        File image = new File(RuntimeEnvironment.getApplication().getCacheDir(), "feedback_img.jpg");
        // Three known bytes are written so that the downloaded attachment at the end can be
        // compared byte for byte.
        Files.write(image.toPath(), new byte[]{1, 2, 3});
        // The image is handed to the view model by name and absolute path, which skips the picker
        // screen entirely.
        add.getViewModel().addImage(image.getName(), image.getAbsolutePath());
        ((EditText) add.findViewById(R.id.edit_subject)).setText("Import fails");
        ((EditText) add.findViewById(R.id.edit_desc)).setText("My sheet is not imported.");
        add.findViewById(R.id.btn_submit).performClick();
        idle();
        // Submitting shows a confirmation first; the feedback is only sent once it is answered
        // with the positive button.
        pressDialog(POSITIVE);

        // The MTOInteger holder is created only to satisfy the call and is discarded; only the
        // returned array is checked.
        MTOFeedback[] mine = Globals.examManager().getUserFeedbacks(0, 0, 20, new MTOInteger());
        assertEquals(1, mine.length);
        assertEquals("Import fails", mine[0].subject());
        // The feedback id from the listed feedback ties this session query to the thread that was
        // just created.
        MTOFeedbackSession[] sessions = Globals.examManager().getUserFeedbackSessions(mine[0].feedbackId(), 0, 0, 40, new MTOInteger(), new MTOLong());
        assertEquals("My sheet is not imported.", sessions[0].description());
        MTOFeedbackSessionAttachment attachment = sessions[0].getImage(0);
        File folder = new File(RuntimeEnvironment.getApplication().getCacheDir(), "feedback_session");
        // A return value of 0 means success, and the download has to finish before localFilePath()
        // can point at a file to read.
        assertEquals(0, Globals.examManager().downloadFeedbackSessionAttachment(folder.getPath(), mine[0].feedbackId(), sessions[0].sessionId(), attachment));
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(new File(attachment.localFilePath()).toPath()));
    }

    @Test
    public void feedbackRulesAndOwnership() {
        launch();
        signIn("ann");
        AddFeedbackSessionActivity add = open(AddFeedbackSessionActivity.class, new Intent());
        ((EditText) add.findViewById(R.id.edit_subject)).setText("Subject");
        // With a subject but an empty description, submitting must stop at a validation message,
        // and no confirmation is shown.
        add.findViewById(R.id.btn_submit).performClick();
        idle();
        assertEquals(add.getString(R.string.feedback_desc_cannot_empty), dialogMessage());

        ((EditText) add.findViewById(R.id.edit_desc)).setText("Text");
        add.findViewById(R.id.btn_submit).performClick();
        idle();
        pressDialog(POSITIVE);
        // The id is kept so that a second account can later ask for this same thread.
        String feedbackId = Globals.examManager().getUserFeedbacks(0, 0, 20, new MTOInteger())[0].feedbackId();

        signIn("bob");
        // Each account sees only its own feedbacks, so the second account's list is empty.
        assertEquals(0, Globals.examManager().getUserFeedbacks(0, 0, 20, new MTOInteger()).length);
        // The return value is ignored; the failure is read afterwards from getError().
        Globals.examManager().getUserFeedbackSessions(feedbackId, 0, 0, 40, new MTOInteger(), new MTOLong());
        assertEquals("This feedback does not exist.", Globals.examManager().getError().getLocalizedMessage());
    }

    @Test
    public void noticesAreListedAndMarkedRead() throws Exception {
        // Both notices are stored before launch so that the first page load already contains them.
        AccountServerState.addNotice(server, "Maintenance", "The server restarts at noon.");
        AccountServerState.addNotice(server, "New version", "Version 1.2.136 is out.");
        MainActivity main = launch();
        signIn("ann");
        accountTab(main).getView().findViewById(R.id.user_notice_layout).performClick();
        UserNoticesActivity notices = (UserNoticesActivity) next(main);

        ListView list = notices.findViewById(R.id.list_view_main);
        // The adapter count includes footer views such as a load-more row, so they are subtracted
        // to get the number of data rows.
        assertEquals(2, list.getAdapter().getCount() - list.getFooterViewsCount());
        MTOInteger unread = new MTOInteger();
        // The holder comes back filled with the unread count, 2 here because nothing has been
        // opened yet.
        Globals.examManager().getUserNotices(0, 20, unread);
        assertEquals(2, unread.value);
        // Reading one notice drops the count to 1, and reading all of them drops it to 0.
        Globals.examManager().readUserNotice("1", unread);
        assertEquals(1, unread.value);
        Globals.examManager().readAllUserNotices(unread);
        assertEquals(0, unread.value);
    }

    @Test
    public void noticesPulledDuringAPageLoadShowTheFreshFirstPage() throws Exception {
        AccountServerState.addNotice(server, "Maintenance", "The server restarts at noon.");
        launch();
        signIn("ann");
        UserNoticesActivity notices = open(UserNoticesActivity.class, new Intent());
        // This notice is added after the screen has loaded, so only a refresh can bring it in.
        AccountServerState.addNotice(server, "New version", "Version 1.2.136 is out.");

        SwipeRefreshLayout swipe = notices.findViewById(R.id.swipe_refresh_layout);
        // The refresh indicator is turned on and a page load is started, then a refresh runs
        // before idle(), so both requests are pending at once.
        swipe.setRefreshing(true);
        notices.getViewModel().loadMore();
        notices.onRefresh();
        idle();

        ListView list = notices.findViewById(R.id.list_view_main);
        // Two rows rather than three or one show that the refresh replaced the list instead of
        // being merged with the page load.
        assertEquals(2, list.getAdapter().getCount() - list.getFooterViewsCount());
        // The notice added last is expected at the top of the refreshed first page.
        assertEquals("New version", ((MTOUserNotice) list.getAdapter().getItem(0)).title());
        assertFalse(swipe.isRefreshing());
    }

    @Test
    public void complaintAboutAUserIsSentWithItsCategory() {
        launch();
        // signIn returns a string that is used as the user id for getUserHome and is later
        // expected inside the complaint's info text.
        String bob = signIn("bob");
        signIn("ann");
        MTOUser user = Globals.examManager().getUserHome(bob);
        // Complaint type 2 and the target user's instance handle are passed as extras, the same
        // way a screen that opens this one would pass them.
        Intent intent = new Intent().putExtra("ARG_COMPLAIN_TYPE", 2).putExtra("ARG_COMPLAIN_USER_HANDLE", user.getInstanceHandle());
        AddComplainActivity complain = open(AddComplainActivity.class, intent);
        complain.onClickCategory(0);
        ((EditText) complain.findViewById(R.id.edit_text_comment)).setText("Spam");
        complain.findViewById(R.id.btn_submit).performClick();
        idle();

        assertEquals(1, AccountServerState.complains(server).size());
        // The server stores the type exactly as it was sent in the extra.
        assertEquals(2, AccountServerState.complains(server).get(0).optInt("type"));
        assertEquals("Spam", AccountServerState.complains(server).get(0).optString("comment"));
        assertTrue(AccountServerState.complains(server).get(0).optString("info").contains(bob));
    }

    @Test
    public void complaintScreenRestoredDuringASubmissionStillSends() {
        launch();
        String bob = signIn("bob");
        signIn("ann");
        MTOUser user = Globals.examManager().getUserHome(bob);
        Intent intent = new Intent().putExtra("ARG_COMPLAIN_TYPE", 2).putExtra("ARG_COMPLAIN_USER_HANDLE", user.getInstanceHandle());
        // The controller is built directly instead of through open() so that its instance state
        // can be saved below.
        ActivityController<AddComplainActivity> first = Robolectric.buildActivity(AddComplainActivity.class, intent).setup();
        idle();
        first.get().onClickCategory(0);
        ((EditText) first.get().findViewById(R.id.edit_text_comment)).setText("Spam");
        // The state is saved right after the click and before idle(), while the submission is
        // still pending.
        first.get().findViewById(R.id.btn_submit).performClick();
        Bundle state = new Bundle();
        first.saveInstanceState(state);
        idle();

        // A new instance restored from that bundle submits again, and both complaints are expected
        // to reach the server.
        AddComplainActivity restored = Robolectric.buildActivity(AddComplainActivity.class, intent).setup(state).get();
        idle();
        restored.findViewById(R.id.btn_submit).performClick();
        idle();

        assertEquals(2, AccountServerState.complains(server).size());
    }
}
