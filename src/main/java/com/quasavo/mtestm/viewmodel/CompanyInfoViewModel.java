/*
 * Loads the signed-in account's company info in the background and shows it, or alerts the
 * account's error. mLoading keeps loads from overlapping, and the progress indicator is started
 * before the task and stopped when it finishes. The company is carried across recreation through a
 * saved long handle.
 */
package com.quasavo.mtestm.viewmodel;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.MTestMApplication;
import com.quasavo.mtestm.common.MTOError;
import com.quasavo.mtestm.common.MTOUserCompany;
import com.quasavo.mtestm.viewinterface.ICompanyInfoView;

import eu.inloop.viewmodel.AbstractViewModel;

public class CompanyInfoViewModel extends AbstractViewModel<ICompanyInfoView> {
    /**
     * True while a load runs; further reloadData calls are dropped until onPostExecute clears it.
     */
    boolean mLoading;
    MTOUserCompany mCompany;

    @Override
    public void onCreate(Bundle arguments, Bundle savedInstanceState) {
        super.onCreate(arguments, savedInstanceState);

        mLoading = false;
        mCompany = null;

        // Rebuilds the company from a saved handle; onSaveInstanceState writes the key only when a
        // company was loaded.
        if( savedInstanceState != null && savedInstanceState.containsKey("company_handle") ) {
            long handle = savedInstanceState.getLong("company_handle");
            mCompany = new MTOUserCompany(handle);
        }
    }

    @Override
    public void onBindView(ICompanyInfoView view) {
        super.onBindView(view);
        reloadData();
    }

    /**
     * Returns an empty string while no company is loaded.
     */
    public String creatorId() {
        if ( mCompany == null )
            return "";
        return mCompany.creatorId();
    }

    void showView()
    {
        if ( getView() == null )
            return;
        getView().showView( mCompany );
    }

    public void reloadData(){
        if ( mLoading )
            return;
        mLoading = true;
        if ( getView() != null )
            getView().startIndicatorWithMessage();

        new AsyncTask<Void, Void, Void>() {
            int ret = -1;
            MTOError error = null;

            @Override
            protected Void doInBackground(Void... params) {
                Context context = MTestMApplication.sContext;
                // A null result counts as failure: the account's error is captured for the alert,
                // and any earlier mCompany is kept.
                MTOUserCompany company = Globals.account().getCompanyInfo();
                if ( company != null )
                    mCompany = company;
                else
                    error = Globals.account().getError();
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                if ( getView() != null )
                    getView().stopIndicator();
                if ( error != null ) {
                    if ( getView() != null )
                        getView().alertMessage(error);
                } else {
                    showView();
                }
                // Cleared in both outcomes so the next reloadData can start a load.
                mLoading = false;
            }
        }.executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR );
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if ( mCompany != null )
            outState.putLong("company_handle", mCompany.getInstanceHandle());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
