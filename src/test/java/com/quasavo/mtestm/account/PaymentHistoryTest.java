/*
 * Places an order on the VIP screen through annOrdersVip() and checks how the payment history
 * screen shows it. The first test reads one row's summary, amount and payment method. The second
 * sends the history's first load to an unreachable address, points back at the test server, and
 * checks that onLoadMore() then fills the list.
 */
package com.quasavo.mtestm.account;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.quasavo.mtestm.MainActivity;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.activity.PayDetailsActivity;
import com.quasavo.mtestm.activity.PayVIPUserActivity;

import org.junit.Test;

/** An order made on the VIP screen shows in the payment history, unpaid (billing never pays). */
public class PaymentHistoryTest extends AccountTestBase {
    /** Ann orders the 12-month VIP package from the account tab; billing leaves it unpaid. */
    private MainActivity annOrdersVip() {
        MainActivity main = launch();
        signIn("ann");
        accountTab(main).getView().findViewById(R.id.btn_purchase_vip).performClick();
        PayVIPUserActivity buy = (PayVIPUserActivity) next(main);
        // Package id "2" is chosen through the screen's own callback rather than by tapping a
        // package row.
        buy.onSelectVIPPackageId("2");
        ((CheckBox) buy.findViewById(R.id.cb_read_agreement)).setChecked(true);
        buy.findViewById(R.id.button_pay).performClick();
        idle();
        return main;
    }

    @Test
    public void anUnpaidOrderShowsInThePaymentHistory() {
        MainActivity main = annOrdersVip();

        clickMenu(accountTab(main), 10);
        PayDetailsActivity details = (PayDetailsActivity) next(main);
        ListView list = details.findViewById(R.id.list_view_details);
        assertEquals(1, list.getAdapter().getCount() - list.getFooterViewsCount());
        View row = list.getAdapter().getView(list.getHeaderViewsCount(), null, list);
        // Billing leaves the order unpaid, and the summary shows this with "(unpaid)".
        assertEquals("VIP 12 months (unpaid)", ((TextView) row.findViewById(R.id.tv_summary)).getText().toString());
        assertEquals("24.99", ((TextView) row.findViewById(R.id.tv_amount)).getText().toString());
        assertEquals(details.getString(R.string.pay_method_google), ((TextView) row.findViewById(R.id.tv_pay_method)).getText().toString());
    }

    /** A payment history that failed to load without a network loads when asked again. */
    @Test
    public void aFailedLoadOfThePaymentHistoryCanBeRetried() {
        MainActivity main = annOrdersVip();

        clickMenu(accountTab(main), 10);
        // The server property is changed only around next(main), so the load started while the
        // screen opens goes to a port nothing answers, and every later request goes to the test
        // server.
        System.setProperty("mtestm.server", "http://127.0.0.1:1");
        PayDetailsActivity details = (PayDetailsActivity) next(main);
        System.setProperty("mtestm.server", "http://127.0.0.1:" + server.port());
        ListView list = details.findViewById(R.id.list_view_details);
        // The failed load leaves no data rows, only footers.
        assertEquals(0, list.getAdapter().getCount() - list.getFooterViewsCount());
        // Asking for more again is enough to reload the page; the whole screen does not need
        // restarting.
        details.onLoadMore();
        idle();
        assertEquals(1, list.getAdapter().getCount() - list.getFooterViewsCount());
    }
}
