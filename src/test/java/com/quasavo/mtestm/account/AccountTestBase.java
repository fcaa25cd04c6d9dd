/*
 * Gives the account tests shared steps: signIn registers and signs in a user through
 * Globals.account(), accountTab and clickMenu drive the account tab's menu, and dialogMessage and
 * pressDialog read and answer the latest dialog. Each UI step idles afterwards, so the next call
 * sees the settled screen.
 */
package com.quasavo.mtestm.account;

import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.ListView;
import android.widget.TextView;

import com.quasavo.mtestm.AppTestBase;
import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.MainActivity;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.activity.AboutActivity;
import com.quasavo.mtestm.activity.feedback.UserFeedbacksActivity;
import com.quasavo.mtestm.common.MTOInteger;
import com.quasavo.mtestm.fragment.AccountMainFragment;

import androidx.appcompat.app.AlertDialog;

import org.robolectric.shadows.ShadowDialog;

/** Helpers of the account tests: users made through the core, the account tab, the last dialog. */
public abstract class AccountTestBase extends AppTestBase {
    /**
     * One password serves registration and login here, and the deactivation test types it again.
     */
    protected static final String PASSWORD = "Secret-123";

    /** Registers (through the core) and signs in a user "<name>@example.com"; returns the user id. */
    protected static String signIn(String name) {
        // Logs out first, so the new user is set up on a signed-out account. After signIn("bob")
        // then signIn("ann"), ann is signed in and bob's id is still known to the caller.
        Globals.account().logout();
        Globals.account().setName(name);
        Globals.account().setUserName(name + "@example.com");
        Globals.account().userRegister(PASSWORD);
        Globals.account().login(PASSWORD, new MTOInteger());
        return Globals.account().userId();
    }

    /**
     * Returns the fragment found by tag, or null if none carries that tag.
     */
    public static AccountMainFragment accountTab(MainActivity main) {
        main.findViewById(R.id.rb_account).performClick();
        idle();
        return (AccountMainFragment) main.getSupportFragmentManager().findFragmentByTag("account-exam-fragment");
    }

    /** Clicks the account menu row of the given type. */
    public static void clickMenu(AccountMainFragment tab, int type) {
        ListView list = tab.getView().findViewById(R.id.list_view_main);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are matched on adapter item id equal to type, not on position; the first match
            // is clicked and the method returns.
            if (list.getAdapter().getItemId(i) == type) {
                // A new row view is built with a null convertView and passed as the clicked view,
                // with the row type as its id.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, type);
                idle();
                return;
            }
        }
        throw new AssertionError("no menu row of type " + type);
    }

    /** Account tab -> About -> Feedback: the user's feedback list. */
    protected static UserFeedbacksActivity feedbackList(MainActivity main) {
        // Menu row type 3 opens About, whose feedback button leads to the feedback list.
        clickMenu(accountTab(main), 3);
        AboutActivity about = (AboutActivity) next(main);
        about.findViewById(R.id.button_feedback).performClick();
        return (UserFeedbacksActivity) next(about);
    }

    /** The message of the dialog shown last (null when none is showing). */
    protected static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Null both when no dialog was ever shown and when the latest one is no longer showing.
        if (dialog == null || !dialog.isShowing())
            return null;
        TextView message = dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    protected static void pressDialog(int which) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Handles both the AppCompat and the framework AlertDialog; any other dialog type throws
        // ClassCastException.
        if (dialog instanceof AlertDialog)
            ((AlertDialog) dialog).getButton(which).performClick();
        else
            ((android.app.AlertDialog) dialog).getButton(which).performClick();
        idle();
    }

    /**
     * Alias of the positive button for pressDialog.
     */
    protected static final int POSITIVE = DialogInterface.BUTTON_POSITIVE;
}
