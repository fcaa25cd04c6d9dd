/*
 * Backs the screen where a user buys a paid membership. It loads the membership page text and
 * packages in the background, lets the view pick a package and a pay method, asks the exam manager
 * to open an order, and then reports the payment outcome back. When Globals.isMTestMCN() is true
 * the packages are shown at once. Otherwise their product ids go to the view for a price lookup,
 * and the prices are expected back through payProductsPriceCompleted, which keeps only the
 * packages that got a price. The expected order is reloadData, a selection through
 * onSelectedPackageId, payRequestVIPUser, then payResponseVIPUser with the pay id the view
 * received; each task runs on the thread pool executor and reaches the view only while one is
 * bound.
 */
package com.quasavo.mtestm.viewmodel;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.MTestMApplication;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.common.MTOAccount;
import com.quasavo.mtestm.common.MTOError;
import com.quasavo.mtestm.common.MTOExamManager;
import com.quasavo.mtestm.common.MTOInteger;
import com.quasavo.mtestm.common.MTOLong;
import com.quasavo.mtestm.common.MTOPrefs;
import com.quasavo.mtestm.common.MTOString;
import com.quasavo.mtestm.common.MTOVIPPackage;
import com.quasavo.mtestm.model.VIPPackage;
import com.quasavo.mtestm.util.AbstractPayPresentHelper;
import com.quasavo.mtestm.viewinterface.IPayVIPUserView;

import eu.inloop.viewmodel.AbstractViewModel;

import java.util.ArrayList;
import java.util.List;

public class PayVIPUserViewModel extends AbstractViewModel<IPayVIPUserView> {

    public static final String ARG_REASON = "ARG_REASON";

    /**
     * Text passed in by the launching screen under ARG_REASON and forwarded unchanged with the
     * order request; empty when the argument is absent.
     */
    String mReason;
    /**
     * Compared with VIPPackage.Id() in payRequestVIPUser; an id that matches no package makes that
     * method return without sending anything.
     */
    String mSelectedPackageId;
    String mVipPrivilegeHtml;
    /**
     * Written by reloadData on a worker thread, narrowed and priced by payProductsPriceCompleted,
     * and saved across recreation.
     */
    VIPPackage[] mPackages;
    /**
     * Set while a failed app-side payment is being reported, so repeated failure callbacks do not
     * start parallel reports; it is cleared only after the exam manager answers without error.
     */
    Boolean mFailProcessing;
    // 1 = Alipay, 2 = WeChat Pay, 4 = Google Pay
    int mPayMethod = 1;
    Boolean mSuccessProcessing;

    /**
     * Restores the page text, packages and selection when saved state exists. The pay method is
     * not restored: it is always reset from the build flag.
     */
    @Override
    public void onCreate(Bundle args, Bundle savedInstanceState) {
        super.onCreate(args, savedInstanceState);

        Context ctx = MTestMApplication.sContext;
        mFailProcessing = mSuccessProcessing = false;
        mSelectedPackageId = "";
        mReason = "";

        if (args != null) {
            if (args.containsKey(ARG_REASON)) {
                mReason = args.getString(ARG_REASON);
            }
        }

        if (savedInstanceState != null) {
            mVipPrivilegeHtml = savedInstanceState.getString("mVipPrivilegeHtml");
            mPackages = (VIPPackage[]) savedInstanceState.getSerializable("mPackages");
            mSelectedPackageId = savedInstanceState.getString("mSelectedPackageId");
        }

        // Default pay method code for this build; setAliPay, setWxPay and setGooglePay overwrite
        // it later.
        mPayMethod = Globals.isMTestMCN()? 1 : 4;
    }

    /**
     * Every bind, including one after recreation, starts a fresh load, so restored packages are
     * replaced once the new data arrives.
     */
    @Override
    public void onBindView(IPayVIPUserView view) {
        super.onBindView(view);
        reloadData();
    }

    public String getSelectedPackageId()  {
        return mSelectedPackageId;
    }

    public void onSelectedPackageId(String pkgId) {
        mSelectedPackageId = pkgId;
    }

    /**
     * Returns null both when the account has no thumbnail and when getThumbnail returns anything
     * other than 1.
     */
    public String getUserThumbnail() {
        MTOAccount account = Globals.account();
        if (!account.hasThumbnail()) return null;

        MTOString thumb = new MTOString();
        if (account.getThumbnail(thumb) == 1) {
            return thumb.value;
        }
        return null;
    }

    public String getUserName() {
        MTOAccount account = Globals.account();
        return account.name();
    }

    /**
     * A current paid status takes priority over a past one; a user with neither flag is shown as a
     * regular user.
     */
    public String getVIPStatus() {
        String vipStatus = MTestMApplication.sContext.getString(R.string.regular_user);
        if (MTOPrefs.getUserIsPaid()) {
            vipStatus = MTestMApplication.sContext.getString(R.string.vip_member);
        }else if (MTOPrefs.getUserHadBeenPaid()) {
            vipStatus = MTestMApplication.sContext.getString(R.string.vip_member_expired);
        }
        return vipStatus;
    }

    /**
     * Shows whatever mPackages holds at call time, so it only makes sense after reloadData or
     * payProductsPriceCompleted has filled it.
     */
    void showView() {
        if (getView() == null) return;
        boolean payAliEnabled = MTOPrefs.getPayAlipayEnabled();
        getView().showPage(mVipPrivilegeHtml, mPackages, payAliEnabled, false);
    }

    /**
     * The indicator started here is stopped in onPostExecute on both success and failure; a load
     * error shows a toast and closes the screen.
     */
    public void reloadData() {

        if (getView() != null) {
            getView().startIndicatorWithMessage();
        }

        new AsyncTask<Void, Void, Void>() {
            private MTOError			error;

            @Override
            protected Void doInBackground(Void... voids) {
                MTOExamManager emMgr = Globals.examManager();

                MTOString vipPrivilegeHtml = new MTOString();
                // The page text comes back through the holder and the packages through the return
                // value; success is decided by the manager's error, not by the return value.
                MTOVIPPackage[] packages = emMgr.getVIPUserPageData(MTOPrefs.getThemeMode(), vipPrivilegeHtml);
                // Fields are written only on success, so a failed load leaves the earlier page
                // text and packages in place.
                if ((error = emMgr.getError()) == null) {
                    mVipPrivilegeHtml = vipPrivilegeHtml.value;

                    mPackages = new VIPPackage[packages.length];
                    for (int i = 0; i < packages.length; i++) {
                        VIPPackage vipPackage = new VIPPackage(packages[i]);
                        mPackages[i] = vipPackage;
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                if (getView() != null) {
                    getView().stopIndicator();
                }

                if (error != null) {
                    if (getView() != null) {
                        getView().toastMessage(error.getLocalizedMessage());
                        getView().finish();
                    }
                } else {
                    // On this build the packages are shown as they are; on other builds each
                    // product id is collected, in package order, for the price lookup.
                    if (Globals.isMTestMCN()) {
                        showView();
                    } else {
                        ArrayList<String> ids = new ArrayList<String>();
                        for (int i = 0; i < mPackages.length; i++) {
                            ids.add(mPackages[i].productId());
                        }
                        //  get product prices, call payHelper method
                        if (getView() != null) {
                            getView().payGetProductsPrice(ids);
                        }
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Keeps, in mPackages order, each package whose product id appears in the price list, and
     * stamps it with the localized price; prices for unknown ids are ignored. For example,
     * packages with ids a, b and c and prices for c and a give a result holding a, then c. A null
     * or empty list shows a toast and closes the screen.
     */
    public void payProductsPriceCompleted(List<AbstractPayPresentHelper.ProductPrice> productPrices) {
        if (productPrices != null && productPrices.size() != 0) {
            VIPPackage[] vipPackages = new VIPPackage[productPrices.size()];
            int n = 0;
            for (int j = 0; j < mPackages.length; j++) {
                for (int k = 0; k < productPrices.size(); k++) {
                    AbstractPayPresentHelper.ProductPrice productPrice = productPrices.get(k);
                    // compareTo returning 0 means the two ids are exactly equal, case included;
                    // the break stops at the first matching price, so each package is stamped
                    // once.
                    if (mPackages[j].productId().compareTo(productPrice.productId) == 0) {
                        vipPackages[n] = mPackages[j];
                        vipPackages[n].setLocaliedPrice(productPrice.price);
                        n++;
                        break;
                    }
                }
            }
            mPackages = vipPackages;
            showView();
            return;
        }

        if (getView() != null) {
            getView().toastMessage(MTestMApplication.sContext.getString(R.string.fail_get_products_price));
            getView().finish();
        }
    }

    /**
     * Picks the site by build flag and appends the current language as the lang query value.
     */
    public String getMemberAgreementUrl() {
         String uri;
        if (Globals.isMTestMCN() || Globals.isMTestMEECN()) {
            uri = "https://site-cn.example";
        } else {
            uri = "https://site-intl.example";
        }

        String locale = MTOError.getCurrentLanguage();
        String html = String.format("%s/memberagreement?single_page=true&lang=%s", uri, locale);
        return html;
    }

    public void setAliPay() {
        mPayMethod = 1;
    }

    public void setGooglePay() {
        mPayMethod = 4;
    }

    public void setWxPay() {
        mPayMethod = 2;
    }

    /**
     * Finds the selected package by a linear scan; if no package has that id, nothing is sent and
     * no indicator appears. The package values are copied into finals before the task starts, but
     * mPayMethod and mReason are still read when the task runs.
     */
    public void payRequestVIPUser() {
        int n;
        for (n = 0; n < mPackages.length && !mPackages[n].Id().equals(mSelectedPackageId); n++);
        if (n >= mPackages.length) return;

        final int months = mPackages[n].months();
        final int amount = mPackages[n].price();
        final String productId = mPackages[n].productId();
        final String localizedPrice = mPackages[n].localiedPrice();

        if (getView() != null) {
            getView().startIndicatorWithMessage();
        }

        new AsyncTask<Void, Void, Void>() {
            String          payId;
            String          orderParam;
            int			    ret;
            MTOError        error = null;

            @Override
            protected Void doInBackground(Void... voids) {
                MTOExamManager emMgr = Globals.examManager();

                MTOString holderOrderParam = new MTOString();
                MTOString holderPayId = new MTOString();
                ret = emMgr.payRequestVIPUser(mPayMethod, months, amount,
                                              localizedPrice, mReason, holderPayId, holderOrderParam);
                // A nonzero return means failure. The pay id and order parameter are kept only on
                // success and are passed to the view together with the pay method and the product
                // id.
                if (ret != 0) {
                    error = emMgr.getError();
                } else {
                    payId = holderPayId.value;
                    orderParam = holderOrderParam.value;
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                if (getView() != null) {
                    getView().stopIndicator();
                }

                if (error != null) {
                    if (getView() != null) {
                        getView().alertMessage(error);
                    }
                } else {
                    if (getView() != null) {
                        getView().payRequestVIPUserSuccess(mPayMethod, payId, productId, orderParam);
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Reports the in-app payment outcome and, when the reply marks the membership active, stores
     * the paid flags, expiry and days left. Only failure reports are guarded by mFailProcessing;
     * success reports always go through.
     */
    public void payResponseVIPUser(final int payMethod, final String payId, final Boolean appSuccess, final String purchaseToken) {
        if (!appSuccess) {
            if (mFailProcessing) return;
            mFailProcessing = true;
        }

        if (getView() != null) {
            getView().startIndicatorWithMessage();
        }

        new AsyncTask<Void, Void, Void>() {
            MTOInteger serverStatus = new MTOInteger();
            int			ret;
            MTOError	error = null;

            @Override
            protected Void doInBackground(Void... voids) {
                // On this build, a successful payment is confirmed only after a five second wait;
                // an interrupt prints the stack trace and the report continues.
                if (appSuccess && Globals.isMTestMCN()) {
                    try {
                        Thread.sleep(5000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                MTOExamManager emMgr = Globals.examManager();
                MTOLong expired = new MTOLong();
                MTOInteger daysLeft = new MTOInteger();

                // This build reports through payResponseVIPUser; other builds use
                // googlePayResponseVIPUser, which also takes the purchase token.
                if (Globals.isMTestMCN()) {
                    ret = emMgr.payResponseVIPUser(payId, appSuccess, serverStatus, expired, daysLeft);
                } else {
                    ret = emMgr.googlePayResponseVIPUser(payId, appSuccess, purchaseToken, serverStatus, expired, daysLeft);
                }
                if (ret != 0) {
                    error = emMgr.getError();
                    return null;
                }

                // Only server status 1 updates the stored membership. Any other status goes to the
                // view unchanged and leaves the preferences as they were.
                if (serverStatus.value == 1) {
                    MTOPrefs.setUserIsPaid(true);
                    MTOPrefs.setUserIsIndividualVip(true);
                    MTOPrefs.setUserVipExpired(expired.value);
                    MTOPrefs.setUserVipDaysLeft(daysLeft.value);
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                if (getView() != null) {
                    getView().stopIndicator();
                }

                if (error != null) {
                    if (getView() != null) {
                        getView().alertMessage(error);
                    }
                } else {
                    if (!appSuccess) {
                        mFailProcessing = false;
                    }

                    if (getView() != null) {
                        getView().payResponseVIPUserSuccess(payMethod, payId, appSuccess, serverStatus.value);
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * The keys must match the ones onCreate reads. The pay method and reason are not saved because
     * onCreate rebuilds them from the build flag and the arguments.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("mVipPrivilegeHtml", mVipPrivilegeHtml);
        outState.putSerializable("mPackages", mPackages);
        outState.putString("mSelectedPackageId", mSelectedPackageId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
