/*
 * Backs the About screen. onCreate caches the installed version name, and each time a view binds,
 * showView pushes that name to it. The terms-of-use and privacy getters pick a base address from
 * the region flags in Globals and append the current language. checkNewVersion asks the account
 * for the latest version on a pooled background thread and reports back on the main thread. The
 * mLoading flag, shared by both halves of that task, keeps a second check from starting while one
 * runs.
 */
package com.quasavo.mtestm.viewmodel;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.MTestMApplication;
import com.quasavo.mtestm.common.MTOAccount;
import com.quasavo.mtestm.common.MTOError;
import com.quasavo.mtestm.common.MTOString;
import com.quasavo.mtestm.util.StringUtil;
import com.quasavo.mtestm.viewinterface.IAboutView;

import eu.inloop.viewmodel.AbstractViewModel;

public class AboutViewModel extends AbstractViewModel<IAboutView> {
    /**
     * Installed version name, read once in onCreate and compared against the latest version from
     * the server.
     */
    String mVersion;
    /**
     * True from the start of checkNewVersion until its onPostExecute finishes.
     */
    boolean mLoading;

    @Override
    public void onCreate(Bundle arguments, Bundle savedInstanceState) {
        super.onCreate(arguments, savedInstanceState);

        mLoading = false;
        mVersion = MTestMApplication.getInstance().getAppVersionName(MTestMApplication.sContext);
    }

    @Override
    public void onBindView(IAboutView view) {
        super.onBindView(view);

        // Rebinding after a configuration change shows the cached version again without a new
        // lookup.
        showView();
    }

    void showView() {
        if (getView() == null)
            return;

        getView().showAbout(mVersion);
    }

    public String getTermsOfUseUrl() {
        String url;
        // Both flags share one base address; every other build uses the other one.
        if (Globals.isMTestMCN() || Globals.isMTestMEECN())
            url = "https://cn-service.example";
        else
            url = "https://intl-service.example";
        // The language comes from MTOError.getCurrentLanguage(), so the page matches the app's
        // message language.
        return String.format("%s/termsuse?single_page=true&lang=%s", url, MTOError.getCurrentLanguage());
    }

    public String getPrivacyPolicyUrl() {
        String url;
        if (Globals.isMTestMCN() || Globals.isMTestMEECN())
            url = "https://cn-service.example";
        else
            url = "https://intl-service.example";
        return String.format("%s/privacy?single_page=true&lang=%s", url, MTOError.getCurrentLanguage());
    }

    public void checkNewVersion() {
        // A repeated tap while a check is in flight is dropped rather than starting a second task.
        if (mLoading)
            return;
        mLoading = true;

        if (getView() != null)
            getView().startIndicatorWithMessage();

        new AsyncTask<Void, Void, Void>() {
            // Starts at -1, so only a completed call that returns 0 counts as success.
            int ret = -1;
            String latestVersion;
            String whatsNew;
            MTOError error = null;
            Boolean hasNewVersion = false;

            @Override
            protected Void doInBackground(Void... params) {
                final Context context = MTestMApplication.sContext;
                final MTOAccount account = Globals.account();
                final MTOString newVersion = new MTOString();
                final MTOString updateDescription = new MTOString();

                // A return of 0 fills both holders; any other value leaves the cause to be read
                // from the account's error.
                ret = account.getAppLastVersion(newVersion, updateDescription);
                if (ret == 0) {
                    latestVersion = newVersion.value;
                    whatsNew = updateDescription.value;
                    // A negative compare means the installed version orders before the latest;
                    // equal or newer leaves hasNewVersion false.
                    if (StringUtil.versionCompare(mVersion, latestVersion) < 0) {
                        hasNewVersion = true;
                    }
                } else {
                    error = account.getError();
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);

                // onPostExecute runs on the main thread, so the view is touched here; each call
                // re-checks it because it may have been unbound during the request.
                if (getView() != null)
                    getView().stopIndicator();

                if (ret == 0) {
                    if (getView() != null)
                        getView().checkNewVersionCompleted(hasNewVersion, latestVersion, whatsNew);
                } else {
                    if (getView() != null)
                        getView().alertMessage(error);
                }

                // Cleared even when no view is bound, so a later check can still run.
                mLoading = false;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
