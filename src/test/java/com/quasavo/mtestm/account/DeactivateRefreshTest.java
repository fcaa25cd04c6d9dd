/*
 * Signs ann in, opens her profile from the account tab and deactivates her account with her
 * password, confirming the dialog. It then checks the same tab object again: the header must be
 * gone and the first menu row must be the login item.
 */
package com.quasavo.mtestm.account;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.quasavo.mtestm.MainActivity;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.activity.DeactivateAccountActivity;
import com.quasavo.mtestm.activity.MyProfileActivity;
import com.quasavo.mtestm.fragment.AccountMainFragment;
import com.quasavo.mtestm.viewmodel.AccountMainViewModel;

import org.junit.Test;

/** After deactivation the account tab shows the signed-out rows, as after logging out. */
public class DeactivateRefreshTest extends AccountTestBase {
    @Test
    public void accountTabIsSignedOutAfterDeactivation() {
        MainActivity main = launch();
        signIn("ann");
        AccountMainFragment tab = accountTab(main);
        // The header row is visible while a user is signed in, which sets the contrast for the
        // check after deactivation.
        assertEquals(View.VISIBLE, tab.getView().findViewById(R.id.header_layout).getVisibility());
        clickMenu(tab, 8);
        MyProfileActivity profile = (MyProfileActivity) next(main);
        profile.findViewById(R.id.deactivate_account).performClick();
        DeactivateAccountActivity deactivate = (DeactivateAccountActivity) next(profile);
        ((EditText) deactivate.findViewById(R.id.edit_password)).setText(PASSWORD);
        deactivate.findViewById(R.id.button_continue).performClick();
        idle();
        // The positive button of the dialog shown after continue completes the deactivation.
        pressDialog(POSITIVE);

        // The tab is not fetched again, so this passes only if the existing fragment refreshed
        // itself.
        assertEquals(View.GONE, tab.getView().findViewById(R.id.header_layout).getVisibility());
        ListView list = tab.getView().findViewById(R.id.list_view_main);
        // The first menu row must be the login item.
        assertEquals(AccountMainViewModel.SettingItem_Login, list.getAdapter().getItemId(0));
    }
}
