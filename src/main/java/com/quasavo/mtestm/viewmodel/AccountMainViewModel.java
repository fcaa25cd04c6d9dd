/*
 * Builds the account screen's menu of SettingItem rows and carries out the account actions behind
 * it. generateItems rebuilds mSettingItems from the current session and region flags, and showView
 * pushes the list to the bound view. login, logout and both AccountListener callbacks run that
 * pair. The model registers with MainListener in onCreate and unregisters in onDestroy, so account
 * events reach it only between those calls. uploadQuestionLogs sends question logs on a pooled
 * background thread and reports the outcome on the main thread.
 */
package com.quasavo.mtestm.viewmodel;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.MTestMApplication;
import com.quasavo.mtestm.MainListener;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.common.MTOAccount;
import com.quasavo.mtestm.common.MTOInteger;
import com.quasavo.mtestm.common.MTOPrefs;
import com.quasavo.mtestm.common.MTOString;
import com.quasavo.mtestm.listenerinterface.AccountListener;
import com.quasavo.mtestm.model.SettingItem;
import com.quasavo.mtestm.viewinterface.IAccountMainView;

import eu.inloop.viewmodel.AbstractViewModel;

import java.util.ArrayList;

public class AccountMainViewModel extends AbstractViewModel<IAccountMainView> implements AccountListener {
    public interface OnUploadQuestionLogsListener {
        void onUploadQuestionLogsSuccess();
    }

    /**
     * Row ids stored in each SettingItem; they are distinct values, not positions, so list order
     * comes only from generateItems.
     */
    public static final int SettingItem_Login = 1;
    public static final int SettingItem_Settings = 2;
    public static final int SettingItem_About = 3;
    public static final int SettingItem_My_Published = 5;
    public static final int SettingItem_My_Favorites = 6;
    public static final int SettingItem_My_Published_Bundles = 12;
    public static final int SettingItem_My_Favorited_Bundles = 13;
    public static final int SettingItem_My_Downloaded_Bundles = 14;
    public static final int SettingItem_My_Contacts = 7;
    public static final int SettingItem_My_Profile = 8;
    public static final int SettingItem_My_PayDetails = 10;
    public static final int SettingItem_My_Downloaded = 11;
    public static final int SettingItem_My_Proceeds = 15;

    public static final int SettingItem_Logout = 9;
    public static final int SettingItem_Study_Statistics = 16;

    /**
     * Replaced with a fresh list each time generateItems runs; the only in-place edits are the
     * removals inside that method.
     */
    ArrayList<SettingItem> mSettingItems;

    @Override
    public void onCreate(Bundle arguments, Bundle savedInstanceState) {
        super.onCreate(arguments, savedInstanceState);
        // Paired with unRegistAccountListener in onDestroy; without it, login, logout and profile
        // changes made elsewhere would not refresh this menu.
        MainListener.getInstance().registAccountListener(this);

        generateItems();
    }

    @Override
    public void onAccountLoginLogout() {
        generateItems();
        showView();
    }

    @Override
    public void onAccountProfileChanged() {
        generateItems();
        showView();
    }

    void generateItems() {
        final Context context = MTestMApplication.sContext;
        // An expired session gets the short menu: login, an untitled separator row, settings and
        // about.
        if (Globals.account().isExpired()) {
            mSettingItems = new ArrayList<SettingItem>() {
                {
                    add(new SettingItem(SettingItem_Login, context.getString(R.string.login), R.mipmap.icn_account_login));
                    add(new SettingItem(""));
                    add(new SettingItem(SettingItem_Settings, context.getString(R.string.settings), R.mipmap.icn_account_setting));
                    add(new SettingItem(SettingItem_About, context.getString(R.string.about), R.mipmap.icn_account_about));
                }
            };
        } else {
            // Held in locals so that the same instances can be removed by reference after the list
            // is filled.
            final SettingItem payDetailsItem = new SettingItem(SettingItem_My_PayDetails, context.getString(R.string.my_pay_details), R.mipmap.icn_account_pay_details);
            final SettingItem myProceedsItem = new SettingItem(SettingItem_My_Proceeds, context.getString(R.string.my_proceeds), R.mipmap.icn_account_proceeds);
            // The logged-in menu holds 15 rows before the region rules below trim it.
            mSettingItems = new ArrayList<SettingItem>() {
                {
                    add(myProceedsItem);
                    add(new SettingItem(SettingItem_My_Published, context.getString(R.string.my_published_exams), R.mipmap.icn_account_publish));
                    add(new SettingItem(SettingItem_My_Downloaded, context.getString(R.string.my_downloaded_exams), R.mipmap.icn_account_download));
                    add(new SettingItem(SettingItem_My_Favorites, context.getString(R.string.my_favorited_exams), R.mipmap.icn_account_fav));
                    add(new SettingItem(SettingItem_My_Published_Bundles, context.getString(R.string.my_published_bundles), R.mipmap.icn_account_bundle_publish));
                    add(new SettingItem(SettingItem_My_Downloaded_Bundles, context.getString(R.string.my_downloaded_bundles), R.mipmap.icn_account_bundle_download));
                    add(new SettingItem(SettingItem_My_Favorited_Bundles, context.getString(R.string.my_favorited_bundles), R.mipmap.icn_account_bundle_favorite));
                    add(new SettingItem(SettingItem_My_Contacts, context.getString(R.string.my_contacts), R.mipmap.icn_account_friend));
                    add(new SettingItem(SettingItem_My_Profile, context.getString(R.string.my_profile), R.mipmap.icn_account_edit));
                    add(payDetailsItem);
                    add(new SettingItem(SettingItem_Study_Statistics, context.getString(R.string.study_statistics), R.mipmap.icn_account_study_statistics));
                    add(new SettingItem(SettingItem_Logout, context.getString(R.string.logout), R.mipmap.icn_account_out));
                    add(new SettingItem(""));
                    add(new SettingItem(SettingItem_Settings, context.getString(R.string.settings), R.mipmap.icn_account_setting));
                    add(new SettingItem(SettingItem_About, context.getString(R.string.about), R.mipmap.icn_account_about));
                }
            };

            // In an MTestMCN build, a non-empty company id removes proceeds and pay details (15 to
            // 13 rows). Without a company id, a non-partner loses only proceeds (14) and a partner
            // keeps all 15. Every other build loses proceeds (14).
            if (Globals.isMTestMCN()) {
                final String currentCompanyId = Globals.account().getCurrentCompanyId();
                // A null or empty company id counts as none.
                if (currentCompanyId != null && currentCompanyId.length() > 0) {
                    mSettingItems.remove(myProceedsItem);
                    mSettingItems.remove(payDetailsItem);
                }
                else if (!Globals.account().isPartner()) {
                    mSettingItems.remove(myProceedsItem);
                }
            } else {
                mSettingItems.remove(myProceedsItem);
            }
        }
    }

    @Override
    public void onBindView(IAccountMainView view) {
        super.onBindView(view);

        showView();
    }

    public void showView() {
        if (getView() == null)
            return;

        // Sends the current list; generateItems must run first whenever account state has changed.
        getView().showItems(mSettingItems);
    }

    public boolean sessionExpired() {
        return Globals.account().isExpired();
    }

    public String accountName() {
        return Globals.account().name();
    }

    public String accountId() {
        return Globals.account().userId();
    }

    public String accountThumbnail() {
        final MTOAccount account = Globals.account();
        // Returns null when the account reports no thumbnail, and also below unless getThumbnail
        // returns exactly 1, unlike the 0-for-success codes used elsewhere in this class.
        final boolean hasThumnail = account.hasThumbnail();
        if (!hasThumnail)
            return null;

        final MTOString thumbnail = new MTOString();
        int ret = account.getThumbnail(thumbnail);
        if (ret == 1)
            return thumbnail.value;
        else
            return null;
    }

    /**
     * Only refreshes the menu; the sign-in must already be complete so that generateItems reads
     * the new session state.
     */
    public void login() {
        generateItems();
        showView();
    }

    public void logout() {
        // Ends the session first so the menu rebuilt at the end reflects the logged-out state.
        Globals.account().logout();
        // MTestMCN builds reset the company id and switch the host URL. Other builds, except
        // MTestMEECN, clear the external login token when its helper exists. MTestMEECN does
        // neither.
        if (Globals.isMTestMCN()) {
            Globals.account().setCurrentCompanyId("");
            Globals.account().changeHostUrl("https://cn-service.example:8001");
        }
        else if (! Globals.isMTestMEECN()) {
            if (Globals.facebookLoginHelper != null)
                Globals.facebookLoginHelper.clearAccessToken(MTestMApplication.getInstance().getApplicationContext());
        }
        // Notifies registered listeners of the change; the local rebuild below runs regardless.
        MainListener.getInstance().postLoginLogoutCallback();
        generateItems();
        showView();
    }

    public void uploadQuestionLogs(final OnUploadQuestionLogsListener onUploadQuestionLogsListener) {
        if (getView() != null)
            getView().startIndicatorWithMessage();

        new AsyncTask<Void, Void, Void>() {
            // 0 means success; the background step overwrites it with the upload result.
            int ret = 0;
            String errorMessage = "";

            @Override
            protected Void doInBackground(Void... params) {
                // Whether wrong-answer logs are included is read from the stored preference at
                // upload time.
                boolean includeWrongLogs = MTOPrefs.getIncludeWrongLogs();
                MTOInteger errorCode = new MTOInteger();
                ret = Globals.examManager().uploadQuestionLogs(errorCode, includeWrongLogs, true);
                if (ret != 0) {
                    errorMessage = Globals.examManager().getError().getLocalizedMessage();
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                if (getView() != null)
                    getView().stopIndicator();

                // The success listener runs only while a view is bound, so a screen closed during
                // the upload gets no callback.
                if (ret == 0) {
                    if (getView() != null)
                        onUploadQuestionLogsListener.onUploadQuestionLogsSuccess();
                }
                else {
                    if (getView() != null)
                        getView().alertMessage(errorMessage);
                }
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
        // Unregistering here stops account events from reaching a destroyed model.
        MainListener.getInstance().unRegistAccountListener(this);
    }
}
