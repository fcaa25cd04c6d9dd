/*
 * Checks the VIP purchase screen and the payment history screen for a signed-in account. The
 * purchase tests open the buy screen from the account tab's button, choose a package, tick the
 * agreement box and press pay. They then inspect the orders held in the test server's state and
 * the locally stored paid flag. In these tests the account does not end up marked as paid, not
 * even after a payment is reported.
 */
package com.quasavo.mtestm.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.widget.CheckBox;
import android.widget.ListView;

import com.quasavo.mtestm.MainActivity;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.activity.PayDetailsActivity;
import com.quasavo.mtestm.activity.PayVIPUserActivity;
import com.quasavo.mtestm.common.MTOPrefs;

import org.junit.Test;

import mtestmserver.AccountServerState;

/** Buy VIP (the billing stand-in never pays), payment history. */
public class VipTest extends AccountTestBase {
    /**
     * The screen is reached through the account tab's purchase button; next(main) returns the
     * activity that main started.
     */
    private PayVIPUserActivity buyScreen(MainActivity main) {
        accountTab(main).getView().findViewById(R.id.btn_purchase_vip).performClick();
        return (PayVIPUserActivity) next(main);
    }

    @Test
    public void buyingVipEndsUnpaid() {
        MainActivity main = launch();
        signIn("ann");
        PayVIPUserActivity buy = buyScreen(main);
        ListView packages = buy.findViewById(R.id.list_view_vip_packages);
        assertEquals(2, packages.getAdapter().getCount());
        // Package id "2" produces the 12-month order checked below.
        buy.onSelectVIPPackageId("2");
        ((CheckBox) buy.findViewById(R.id.cb_read_agreement)).setChecked(true);
        buy.findViewById(R.id.button_pay).performClick();
        idle();

        // Pressing pay once records exactly one order on the server.
        assertEquals(1, AccountServerState.orders(server).size());
        assertEquals(12, AccountServerState.orders(server).get(0).optInt("months"));
        assertFalse(MTOPrefs.getUserIsPaid());
        // No further screen is started after paying, and the paid flag stays false.
        assertNull(shadowOf(buy).getNextStartedActivity());
    }

    @Test
    public void aReportedStorePaymentIsNotTakenAsPaid() {
        MainActivity main = launch();
        signIn("ann");
        PayVIPUserActivity buy = buyScreen(main);
        buy.onSelectVIPPackageId("1");
        ((CheckBox) buy.findViewById(R.id.cb_read_agreement)).setChecked(true);
        buy.findViewById(R.id.button_pay).performClick();
        idle();
        // The payment id comes from the recorded order, so the reported result refers to that
        // order.
        String payId = AccountServerState.orders(server).get(0).optString("payId");

        // A result with code 4, a true flag and a token is handed to the view model. The screen
        // answers with the unknown-result message, and the paid flag stays false.
        buy.getViewModel().payResponseVIPUser(4, payId, true, "purchase-token");
        idle();
        assertEquals(buy.getString(R.string.tip_pay_result_unknown), dialogMessage());
        assertFalse(MTOPrefs.getUserIsPaid());

        ((CheckBox) buy.findViewById(R.id.cb_read_agreement)).setChecked(false);
        buy.findViewById(R.id.button_pay).performClick();
        assertEquals(buy.getString(R.string.need_agree_member_agreement_pay), dialogMessage());
    }

    @Test
    public void paymentHistoryIsEmptyWithoutPurchases() {
        MainActivity main = launch();
        signIn("ann");
        clickMenu(accountTab(main), 10);
        PayDetailsActivity details = (PayDetailsActivity) next(main);
        ListView list = details.findViewById(R.id.list_view_details);
        // Adapter count equal to footer count means the list has no data rows.
        assertEquals(list.getFooterViewsCount(), list.getAdapter().getCount());
    }
}
