/*
 * Runs the pay screen for one bundle and the two server steps of buying it. The bundle is rebuilt
 * from a long handle passed in the extras or saved state. payRequestBundle asks the exam manager
 * for a pay id and an order parameter for the chosen method and gives them to the view.
 * payResponseBundle reports the outcome for a pay id and reads back a server status. Each step
 * shows a busy indicator, runs its call on a background executor, then stops the indicator on the
 * UI thread and passes either the error or the result to the view.
 */
package com.quasavo.mtestm.viewmodel.bundle;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.MTestMApplication;
import com.quasavo.mtestm.MainListener;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.common.MTOAccount;
import com.quasavo.mtestm.common.MTOBundle;
import com.quasavo.mtestm.common.MTOError;
import com.quasavo.mtestm.common.MTOExamManager;
import com.quasavo.mtestm.common.MTOInteger;
import com.quasavo.mtestm.common.MTOLong;
import com.quasavo.mtestm.common.MTOPrefs;
import com.quasavo.mtestm.common.MTOString;
import com.quasavo.mtestm.viewinterface.bundle.IPayBundleView;

import eu.inloop.viewmodel.AbstractViewModel;

public class PayBundleViewModel extends AbstractViewModel<IPayBundleView> {
    public final static String ARG_BUNDLE_HANDLE = "ARG_BUNDLE_HANDLE";

    MTOBundle mBundle;
    // 1 = Alipay, 2 = WeChat Pay
    int mPayMethod = 1;

    public PayBundleViewModel() {

    }

    @Override
    public void onCreate(Bundle extras, Bundle savedInstanceState) {
        super.onCreate(extras, savedInstanceState);

        final Context context = MTestMApplication.sContext;

        // The extras must be present; Bundle.getLong gives 0 when the key is absent.
        long handle = extras.getLong(ARG_BUNDLE_HANDLE);
        mBundle = new MTOBundle(handle);
        mBundle.setWeakReference(true);

        // A saved handle replaces the one from the extras, so a recreated screen keeps the bundle
        // that onSaveInstanceState stored under mBundleHandle.
        if (savedInstanceState != null) {
            handle = savedInstanceState.getLong("mBundleHandle");
            mBundle = new MTOBundle(handle);
            mBundle.setWeakReference(true);
        }

        // The method goes back to code 1 on every create, restores included.
        mPayMethod = 1;
    }

    @Override
    public void onBindView(IPayBundleView view) {
        super.onBindView(view);

        // Each bind redraws the page through reloadData.
        reloadData();
    }

    public MTOBundle getBundle() {
        return mBundle;
    }

    public String getUserThumbnail() {
        MTOAccount acc = Globals.account();
        // Null when the account has no thumbnail or when getThumbnail returns anything other than
        // 1.
        if (!acc.hasThumbnail()) {
            return null;
        } else {
            MTOString thumbnail = new MTOString();
            if (acc.getThumbnail(thumbnail) == 1) {
                return thumbnail.value;
            } else {
                return null;
            }
        }
    }

    public String getUserName() {
        return Globals.account().name();
    }

    public String getVIPStatus() {
        String date = MTestMApplication.sContext.getString(R.string.regular_user);
        // Paid wins over previously paid; if neither holds, the regular-user label is kept.
        if(MTOPrefs.getUserIsPaid()) {
            date = MTestMApplication.sContext.getString(R.string.vip_member);
        }
        else if(MTOPrefs.getUserHadBeenPaid()) {
            date = MTestMApplication.sContext.getString(R.string.vip_member_expired);
        }

        return date;
    }


    void showView() {
        if (getView() == null) return;

        boolean hasAlipay = MTOPrefs.getPayAlipayEnabled();
        // The view is told whether the first pay option is enabled; the second flag is always
        // true.
        getView().showPage(hasAlipay, true);
    }

    public void reloadData() {
        // Only redraws; no data is fetched.
        showView();
    }

    public void setAliPay() {
        mPayMethod = 1;
    }

    public void setWxPay() {
        mPayMethod = 2;
    }

    @SuppressLint("StaticFieldLeak")
    public void payRequestBundle() {
        if (getView() != null) {
            getView().startIndicatorWithMessage();
        }

        new AsyncTask<Void, Void, Void>() {
            int ret;

            MTOError error = null;
            String payId;
            // Nothing assigns productId, so the view always receives an empty string.
            String productId = "";
            String orderParam;

            @Override
            protected Void doInBackground(Void... voids) {
                MTOExamManager mgr = Globals.examManager();
                MTOString oparam = new MTOString();
                MTOString pid = new MTOString();

                // A non-zero return means failure and the error comes from the manager; the pay id
                // and order parameter are read only on zero.
                if ((ret = mgr.payRequestBundle(mPayMethod, mBundle.Id(), pid, oparam)) != 0) {
                    error = mgr.getError();
                } else {
                    payId = pid.value;
                    orderParam = oparam.value;
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);

                if (getView() != null) {
                    getView().stopIndicator();
                }

                // The view gets either the alert or the success callback, never both.
                if (error != null) {
                    if (getView() != null) {
                        getView().alertMessage(error);
                    }
                } else if (getView() != null) {
                    // mPayMethod is read when the task finishes, so the view gets whatever method
                    // is set at that moment.
                    getView().payRequestBundleSuccess(mPayMethod, payId, productId, orderParam);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @SuppressLint("StaticFieldLeak")
    public void payResponseBundle(final int payMethod, final String payId, final Boolean success) {
        if (getView() != null) {
            getView().startIndicatorWithMessage();
        }

        new AsyncTask<Void, Void, Void>() {
            int ret;

            MTOError error = null;
            MTOInteger serverStatus = new MTOInteger();

            @Override
            protected Void doInBackground(Void... voids) {
                // give the server time to receive the payment notification
                try {
                    // The pause runs on the worker thread, so the UI stays live; an interrupt only
                    // prints the trace and the query still runs.
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                MTOExamManager mgr = Globals.examManager();
                MTOLong expire = new MTOLong();
                MTOInteger uc = new MTOInteger();
                // serverStatus is filled by this call and read later in onPostExecute; a non-zero
                // return keeps the manager's error instead.
                if ((ret = mgr.payResponseBundle(payId, success, serverStatus)) != 0) {
                    error = mgr.getError();
                } else {
                    int flag = serverStatus.value;
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);

                if (getView() != null) {
                    getView().stopIndicator();
                }

                if (error != null) {
                    if (getView() != null) {
                        getView().alertMessage(error);
                    }
                } else {
                    // 1 = payment verified by the server
                    if(serverStatus.value == 1) {
                        // The callback carries the id of the bundle held here, not one looked up
                        // from payId.
                        MainListener.getInstance().postBundlePurchasedCallback(mBundle.Id());
                    }
                    if (getView() != null) {
                        // The raw status goes to the view in every non-error case, so it also sees
                        // statuses other than 1.
                        getView().payResponseBundleSuccess(payMethod, payId, success, serverStatus.value);
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Keeps the bundle's handle so onCreate can rebuild the same bundle after a recreate.
        outState.putLong("mBundleHandle", mBundle.getInstanceHandle());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
