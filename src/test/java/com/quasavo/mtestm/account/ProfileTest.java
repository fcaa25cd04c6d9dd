/*
 * Opens the profile screen from the account tab and runs its sub-screens against the test server:
 * nickname and avatar, changing the password by old password or by e-mailed code, linking an
 * e-mail address, deactivating, and company info. Every sub-screen is reached by clicking a row on
 * the profile screen and taking it with next(profile). Fields are filled with type() before the
 * action button is clicked, and messages are read with dialogMessage() after idle(). A password
 * change is proven by logging out and logging back in with the new password.
 */
package com.quasavo.mtestm.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.widget.EditText;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.MainActivity;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.activity.ChangeEmailActivity;
import com.quasavo.mtestm.activity.CompanyInfoActivity;
import com.quasavo.mtestm.activity.ChangePwdActivity;
import com.quasavo.mtestm.activity.DeactivateAccountActivity;
import com.quasavo.mtestm.activity.MyProfileActivity;
import com.quasavo.mtestm.common.MTOInteger;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import mtestmserver.AccountServerState;

/** Profile and avatar, change password, link e-mail, deactivate, company info. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileTest extends AccountTestBase {
    private MyProfileActivity profile(MainActivity main) {
        // Account menu entry 8 opens the screen that is cast to MyProfileActivity below.
        clickMenu(accountTab(main), 8);
        return (MyProfileActivity) next(main);
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    @Test
    public void nicknameAndAvatarAreSavedOnTheServer() {
        MainActivity main = launch();
        String ann = signIn("ann");
        MyProfileActivity profile = profile(main);
        // The avatar is set through the view model with a 600x400 bitmap instead of the picker,
        // and idle() lets its upload finish.
        profile.getViewModel().changeThumbnail(Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888));
        idle();
        type(profile, R.id.edit_name, "Annie");
        type(profile, R.id.edit_whatsup, "Learning");
        // The name and status are only saved when the screen is left, which is why the back press
        // comes after the typing.
        profile.onBackPressed();
        idle();

        // The name is checked on the server, the status in the local account, and the thumbnail in
        // both places.
        assertEquals("Annie", AccountServerState.user(server, "ann@example.com").optString("name"));
        assertEquals("Learning", Globals.account().desc());
        assertTrue(AccountServerState.hasThumbnail(server, ann));
        assertTrue(Globals.account().hasThumbnail());
        assertTrue(profile.isFinishing());
    }

    @Test
    public void changePasswordNeedsTheOldOne() {
        MainActivity main = launch();
        signIn("ann");
        MyProfileActivity profile = profile(main);
        profile.findViewById(R.id.change_password).performClick();
        ChangePwdActivity change = (ChangePwdActivity) next(profile);
        // The new password and its confirmation stay the same in both attempts, so only the old
        // password decides the outcome.
        type(change, R.id.edit_new_password, "Better-456");
        type(change, R.id.edit_confirm_password, "Better-456");

        type(change, R.id.edit_old_password, "wrong-password");
        change.findViewById(R.id.button_change).performClick();
        idle();
        assertEquals("The password is wrong.", dialogMessage());

        type(change, R.id.edit_old_password, PASSWORD);
        change.findViewById(R.id.button_change).performClick();
        idle();
        // Logging out and back in with the new password shows that the server took the change; the
        // holder passed to login is not read.
        Globals.account().logout();
        Globals.account().login("Better-456", new MTOInteger());
        assertTrue(Globals.account().isValid());
    }

    @Test
    public void changePasswordWithTheEmailedCode() {
        MainActivity main = launch();
        signIn("ann");
        MyProfileActivity profile = profile(main);
        profile.findViewById(R.id.change_password).performClick();
        ChangePwdActivity change = (ChangePwdActivity) next(profile);
        // The mode switch replaces the old-password field with an e-mailed code, and the countdown
        // view is what asks the server to send one.
        change.findViewById(R.id.tv_change_mode).performClick();
        change.findViewById(R.id.tv_email_count_down).performClick();
        idle();
        type(change, R.id.edit_new_password, "Better-456");
        type(change, R.id.edit_confirm_password, "Better-456");

        type(change, R.id.edit_email_verification_code, "000000x");
        change.findViewById(R.id.button_change).performClick();
        idle();
        assertEquals("The verification code is wrong.", dialogMessage());

        // The code is read from the test server's record of the mail it sent.
        type(change, R.id.edit_email_verification_code, AccountServerState.emailCode(server, "ann@example.com"));
        change.findViewById(R.id.button_change).performClick();
        idle();
        Globals.account().logout();
        Globals.account().login("Better-456", new MTOInteger());
        assertTrue(Globals.account().isValid());
    }

    @Test
    public void linkEmailChecksPasswordAndAddress() {
        MainActivity main = launch();
        // The second account is signed in first only so that its address already exists; the
        // account signed in last is the one whose profile is edited.
        signIn("bob");
        signIn("ann");
        MyProfileActivity profile = profile(main);
        profile.findViewById(R.id.layout_modify_email).performClick();
        ChangeEmailActivity change = (ChangeEmailActivity) next(profile);
        type(change, R.id.edit_password, PASSWORD);

        // An address that another account already uses is refused.
        type(change, R.id.edit_email_address, "bob@example.com");
        change.findViewById(R.id.button_change).performClick();
        idle();
        assertEquals("This e-mail address is used by another account.", dialogMessage());

        type(change, R.id.edit_email_address, "ann@school.example");
        change.findViewById(R.id.button_change).performClick();
        idle();
        assertEquals("ann@school.example", Globals.account().emailAddress());
    }

    @Test
    public void deactivateRemovesTheAccountAfterThePasswordCheck() {
        MainActivity main = launch();
        signIn("ann");
        MyProfileActivity profile = profile(main);
        profile.findViewById(R.id.deactivate_account).performClick();
        DeactivateAccountActivity deactivate = (DeactivateAccountActivity) next(profile);

        type(deactivate, R.id.edit_password, "wrong-password");
        deactivate.findViewById(R.id.button_continue).performClick();
        idle();
        assertEquals("The password is wrong.", dialogMessage());

        type(deactivate, R.id.edit_password, PASSWORD);
        deactivate.findViewById(R.id.button_continue).performClick();
        idle();
        // Deactivation asks for a final confirmation after the password check.
        pressDialog(POSITIVE);
        assertFalse(Globals.account().isValid());
        // The server record is gone as well, not just the local sign-in.
        assertEquals(null, AccountServerState.user(server, "ann@example.com"));
        assertTrue(deactivate.isFinishing());
    }

    @Test
    public void companyInfoNeedsACompany() {
        launch();
        signIn("ann");
        // Opening the screen directly for a user with no company shows an error dialog at once.
        open(CompanyInfoActivity.class, new android.content.Intent());
        assertEquals("You are not a member of this company.", dialogMessage());
    }
}
