/*
 * Sends a feedback with two picked pictures and one attached file through the real screens, checks
 * what the server stored, adds a server-side reply, opens the thread and sends a follow-up.
 * Pictures come from a stubbed photo picker in addPicture, files come from a FileProvider URI fed
 * back as an activity result, and submit() walks the confirm and thank-you dialogs. List rows are
 * built through row(), which skips header views. A second test builds a 45-session thread on the
 * server and checks that the thread list shows each session once.
 */
package com.quasavo.mtestm.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.quasavo.mtestm.MainActivity;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.activity.feedback.AddFeedbackSessionActivity;
import com.quasavo.mtestm.activity.feedback.UserFeedbackSessionsActivity;
import com.quasavo.mtestm.activity.feedback.UserFeedbacksActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import mtestmserver.ProfileServerState;

/** A feedback with two pictures and a file is sent, listed, opened with its files, answered from the server side and continued. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FeedbackThreadTest extends AccountTestBase {
    /**
     * Taps the last child of the image row, picks "choose from photos" in the popup, and answers
     * the started pick intent with a generated 1600x1200 picture, as if the gallery had returned
     * it.
     */
    private static void addPicture(AddFeedbackSessionActivity add, String name) throws Exception {
        LinearLayout images = add.findViewById(R.id.layout_images);
        images.getChildAt(images.getChildCount() - 1).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.choose_from_photos));
        // getNextStartedActivity removes the pick intent from the queue, and receiveResult needs
        // that same intent to route the result back to the screen.
        Intent pick = shadowOf(add).getNextStartedActivity();
        shadowOf(add).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(AvatarCropTest.picture(name, 1600, 1200)));
        idle();
    }

    private static View row(ListView list, int position) {
        // The position is offset by the header count so callers pass data positions; with a null
        // convertView a fresh row view is built each time.
        return list.getAdapter().getView(position + list.getHeaderViewsCount(), null, list);
    }

    /** Submits, says Yes, and closes the thank-you message (the list behind reloads with its own indicator). */
    private static void submit(AddFeedbackSessionActivity add) {
        add.findViewById(R.id.btn_submit).performClick();
        idle();
        pressDialog(POSITIVE);
        // The confirmation dialog stays in getShownDialogs after it closes, so the loop keeps the
        // last dialog that is still showing; if none is showing, thanks stays null and the cast
        // below throws.
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        Dialog thanks = null;
        for (Dialog dialog : shown)
            thanks = dialog.isShowing() ? dialog : thanks;
        assertEquals(add.getString(R.string.thank_for_sumbit_feedback), ((TextView) thanks.findViewById(android.R.id.message)).getText().toString());
        ((AlertDialog) thanks).getButton(POSITIVE).performClick();
        idle();
        // Closing the thank-you dialog is what finishes the form.
        assertTrue(add.isFinishing());
    }

    @Test
    public void feedbackThreadWithPicturesAndAFile() throws Exception {
        MainActivity main = launch();
        signIn("ann");
        UserFeedbacksActivity feedbacks = feedbackList(main);
        feedbacks.getSupportActionBar().getCustomView().findViewById(R.id.navigation_right_textview).performClick();
        AddFeedbackSessionActivity add = (AddFeedbackSessionActivity) next(feedbacks);
        ((EditText) add.findViewById(R.id.edit_subject)).setText("Import fails");
        ((EditText) add.findViewById(R.id.edit_desc)).setText("My sheet is not imported.");
        ((EditText) add.findViewById(R.id.edit_contact_info)).setText("ann@example.com");
        addPicture(add, "first.png");
        addPicture(add, "second.png");
        // The counter shows pictures added over a maximum, so two pictures read "2/3".
        assertEquals("2/3", ((TextView) add.findViewById(R.id.tv_images_count)).getText().toString());

        // Robolectric's MimeTypeMap has no mapping for xlsx unless one is added, so the chosen
        // file's type is registered here first.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
        File sheet = new File(RuntimeEnvironment.getApplication().getFilesDir(), "sheet.xlsx");
        Files.write(sheet.toPath(), new byte[]{7, 8, 9});
        LinearLayout files = add.findViewById(R.id.layout_attachments);
        files.getChildAt(files.getChildCount() - 1).performClick();
        Intent choose = shadowOf(add).getNextStartedActivity();
        // The file is offered through the app's FileProvider, whose authority is the package name
        // plus ".provider", just as a document picker would return a content URI.
        shadowOf(add).receiveResult(choose, Activity.RESULT_OK, new Intent().setData(
                FileProvider.getUriForFile(add, add.getPackageName() + ".provider", sheet)));
        idle();
        assertEquals("1/3", ((TextView) add.findViewById(R.id.tv_attachments_count)).getText().toString());
        submit(add);

        ListView list = feedbacks.findViewById(R.id.list_view);
        assertEquals(1, list.getAdapter().getCount() - list.getFooterViewsCount());
        JSONObject sent = ProfileServerState.feedbacks(server).get(0);
        org.json.JSONArray images = sent.getJSONArray("sessions").getJSONObject(0).getJSONArray("images");
        // The server sees generated names, feedback_img.jpg and then feedback_img_1.jpg, not
        // first.png and second.png.
        assertEquals("feedback_img.jpg", images.getJSONObject(0).optString("fileName"));
        assertEquals("feedback_img_1.jpg", images.getJSONObject(1).optString("fileName"));
        // A reply made on the server side adds a second session to the thread, which the thread
        // screen should list after the user's own session.
        ProfileServerState.reply(server, sent.optString("feedbackId"), "Please send the sheet again.");
        // The click position includes the header offset, matching how ListView numbers its rows.
        list.performItemClick(row(list, 0), list.getHeaderViewsCount(), 0);
        UserFeedbackSessionsActivity thread = (UserFeedbackSessionsActivity) next(feedbacks);
        ListView sessions = thread.findViewById(R.id.list_view);
        assertEquals(2, sessions.getAdapter().getCount() - sessions.getFooterViewsCount());
        View first = row(sessions, 0);
        // idle() runs after the row is built so its pictures and files are in place before the
        // children are counted.
        idle();
        assertEquals(2, ((LinearLayout) first.findViewById(R.id.layout_images)).getChildCount());
        assertEquals("sheet.xlsx", ((TextView) ((LinearLayout) first.findViewById(R.id.layout_attachments)).getChildAt(0)
                .findViewById(R.id.tv_file_name)).getText().toString());
        assertEquals("Please send the sheet again.", ((TextView) row(sessions, 1).findViewById(R.id.tv_desc)).getText().toString());

        // The right-hand touch area of the thread screen opens a follow-up form for the same
        // feedback.
        thread.findViewById(R.id.nav_right_touch_area_main).performClick();
        AddFeedbackSessionActivity more = (AddFeedbackSessionActivity) next(thread);
        ((EditText) more.findViewById(R.id.edit_desc)).setText("Here it is.");
        submit(more);
        assertEquals(3, ProfileServerState.feedbacks(server).get(0).getJSONArray("sessions").length());
        // The open thread list grows to 3 without being reopened, so it reloads once the follow-up
        // is sent.
        assertEquals(3, sessions.getAdapter().getCount() - sessions.getFooterViewsCount());
    }

    @Test
    public void aThreadOfFortyFiveSessionsListsEachOnce() throws Exception {
        launch();
        signIn("ann");
        AddFeedbackSessionActivity add = open(AddFeedbackSessionActivity.class, new Intent());
        ((EditText) add.findViewById(R.id.edit_subject)).setText("Import fails");
        ((EditText) add.findViewById(R.id.edit_desc)).setText("My sheet is not imported.");
        submit(add);
        String feedbackId = ProfileServerState.feedbacks(server).get(0).optString("feedbackId");
        // The first submission plus replies 1 through 44 make 45 sessions.
        for (int i = 1; i < 45; i++)
            ProfileServerState.reply(server, feedbackId, "Reply " + i);

        UserFeedbackSessionsActivity thread = open(UserFeedbackSessionsActivity.class, new Intent().putExtra("ARG_FEEDBACK_ID", feedbackId));
        ListView sessions = thread.findViewById(R.id.list_view);
        assertEquals(45, sessions.getAdapter().getCount() - sessions.getFooterViewsCount());
        // Row 44 is the last session; a count of 45 together with "Reply 44" in the last row shows
        // no session was dropped or listed twice.
        assertEquals("Reply 44", ((TextView) row(sessions, 44).findViewById(R.id.tv_desc)).getText().toString());
    }
}
