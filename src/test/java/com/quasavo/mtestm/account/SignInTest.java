/*
 * Covers the account tab's sign-in flows against the test server: registering, logging in and out,
 * refused logins, and password reset mail. loginScreen() opens the login screen from the account
 * tab and keeps the intent that started it, so a test can hand the login result back to the main
 * screen. logIn() fills both fields, ticks the agreement box and submits. Tests that need an
 * existing account call signIn and then log out before launch, so the account exists on the server
 * but no session is active.
 */
package com.quasavo.mtestm.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.MainActivity;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.activity.LoginActivity;
import com.quasavo.mtestm.activity.RegisterActivity;
import com.quasavo.mtestm.activity.ResetPasswordActivity;
import com.quasavo.mtestm.common.MTOPrefs;
import com.quasavo.mtestm.fragment.AccountMainFragment;

import org.junit.Test;

import mtestmserver.AccountServerState;

/** Account tab, log in, log out, register, reset password. */
public class SignInTest extends AccountTestBase {
    /**
     * Set by loginScreen() and used with receiveResult, because the main screen needs the original
     * request intent to accept the login result.
     */
    private Intent loginIntent;

    private LoginActivity loginScreen(MainActivity main) {
        clickMenu(accountTab(main), 1);
        // peek leaves the intent queued, so next(main) can still start the login screen from it.
        loginIntent = shadowOf(main).peekNextStartedActivity();
        return (LoginActivity) next(main);
    }

    private static void logIn(LoginActivity login, String userName, String password) {
        ((EditText) login.findViewById(R.id.edit_username)).setText(userName);
        ((EditText) login.findViewById(R.id.edit_password)).setText(password);
        ((CheckBox) login.findViewById(R.id.cb_read_note)).setChecked(true);
        login.findViewById(R.id.button_login2).performClick();
        idle();
    }

    @Test
    public void registerFromTheLoginScreenCreatesTheUser() {
        MainActivity main = launch();
        LoginActivity login = loginScreen(main);
        login.findViewById(R.id.label_register).performClick();
        RegisterActivity register = (RegisterActivity) next(login);
        ((EditText) register.findViewById(R.id.edit_name)).setText("Ann");
        ((EditText) register.findViewById(R.id.edit_email_address)).setText("ann@example.com");
        ((EditText) register.findViewById(R.id.edit_password)).setText(PASSWORD);
        ((EditText) register.findViewById(R.id.edit_confirm_password)).setText(PASSWORD);
        ((CheckBox) register.findViewById(R.id.cb_read_note)).setChecked(true);
        register.findViewById(R.id.button_register).performClick();
        idle();

        // The dialog after registering names the address the account was created for.
        assertTrue(dialogMessage().contains("ann@example.com"));
        assertEquals("Ann", AccountServerState.user(server, "ann@example.com").optString("name"));
    }

    @Test
    public void logInShowsTheUserOnTheAccountTabAndLogOutEndsIt() {
        signIn("ann");
        Globals.account().logout();
        MainActivity main = launch();
        LoginActivity login = loginScreen(main);
        logIn(login, "ann@example.com", PASSWORD);

        assertTrue(login.isFinishing());
        // The login screen's result is passed to the main screen by hand, and only after that does
        // the account tab show the user.
        shadowOf(main).receiveResult(loginIntent, Activity.RESULT_OK, shadowOf(login).getResultIntent());
        idle();
        assertTrue(Globals.account().isValid());
        assertFalse(MTOPrefs.getUserIsPaid());
        AccountMainFragment tab = accountTab(main);
        assertEquals("ann", ((TextView) tab.getView().findViewById(R.id.value_name)).getText().toString());

        // Account menu entry 9 asks for confirmation, then logs out on the server too, leaving no
        // signed-in token.
        clickMenu(tab, 9);
        pressDialog(POSITIVE);
        assertFalse(Globals.account().isValid());
        assertEquals(0, AccountServerState.signedInTokens(server));
    }

    @Test
    public void logInRulesAndErrors() {
        signIn("ann");
        Globals.account().logout();
        MainActivity main = launch();
        LoginActivity login = loginScreen(main);

        logIn(login, "ann@example.com", "wrong-password");
        assertEquals("Wrong user name or password.", dialogMessage());
        assertFalse(Globals.account().isValid());

        ((CheckBox) login.findViewById(R.id.cb_read_note)).setChecked(false);
        login.findViewById(R.id.button_login2).performClick();
        idle();
        assertEquals(login.getString(R.string.need_agree_privacy_login), dialogMessage());
        assertFalse(Globals.account().isValid());

        // The third-party sign-in path is called directly on the view model, and the server
        // refuses it with a message.
        login.getViewModel().facebookLogin("fb-user", "fb-token");
        idle();
        assertEquals("This sign-in service is not available. Please log in with your e-mail address.", dialogMessage());
        assertFalse(Globals.account().isValid());
    }

    @Test
    public void resetPasswordSendsTheLinkOnlyToAKnownAddress() {
        signIn("ann");
        Globals.account().logout();
        MainActivity main = launch();
        LoginActivity login = loginScreen(main);
        login.findViewById(R.id.label_forgot_password).performClick();
        Activity reset = next(login);
        assertTrue(reset instanceof ResetPasswordActivity);
        EditText email = reset.findViewById(R.id.edit_email_address);

        email.setText("nobody@example.com");
        reset.findViewById(R.id.button_reset).performClick();
        idle();
        assertEquals("No account uses this e-mail address.", dialogMessage());

        email.setText("ann@example.com");
        reset.findViewById(R.id.button_reset).performClick();
        idle();
        // Only the known address receives a reset mail; the unknown one produces a dialog and no
        // mail.
        assertEquals("[ann@example.com]", AccountServerState.resetMails(server).toString());
    }
}
