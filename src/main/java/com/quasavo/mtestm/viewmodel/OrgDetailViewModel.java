/*
 * Loads the teacher organization from the exam manager on a background thread and shows it each
 * time a view binds, and runs join, reject and quit requests the same way. Every operation shows
 * the view's indicator, then in onPostExecute stops it and either alerts the error or reports
 * success. The mLoading flag is shared by all four operations, so a call made while another is
 * still running returns at once and does nothing. After a successful join, reject or quit, a
 * groups-updated callback is posted before the view hears of the success.
 */
package com.quasavo.mtestm.viewmodel;

import android.os.AsyncTask;
import android.os.Bundle;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.MainListener;
import com.quasavo.mtestm.common.MTOError;
import com.quasavo.mtestm.common.MTOExamManager;
import com.quasavo.mtestm.common.MTOOrg;
import com.quasavo.mtestm.viewinterface.IOrgDetailView;

import eu.inloop.viewmodel.AbstractViewModel;

public class OrgDetailViewModel extends AbstractViewModel<IOrgDetailView> {
    /**
     * Written by showOrg's background task and read in its onPostExecute, so the view gets the
     * organization from the most recent completed load.
     */
    MTOOrg mOrg;
    /**
     * Result code of the last join, reject or quit; 0 means success, and any other value makes the
     * task fetch the manager's error. It starts at -1 in onCreate.
     */
    int ret;
    /**
     * Busy flag checked and set by every operation and cleared only in that operation's
     * onPostExecute, after the view has been updated.
     */
    boolean mLoading = false;

    @Override
    public void onCreate(Bundle arguments, Bundle savedInstanceState) {
        super.onCreate(arguments, savedInstanceState);

        ret = -1;
    }

    @Override
    public void onBindView(IOrgDetailView view) {
        super.onBindView(view);

        // Runs on every bind, so a reattached view triggers a fresh load unless one is already
        // running, in which case the guard drops it.
        showOrg();
    }

    public void showOrg() {
        if (mLoading == true) return;
        mLoading = true;

        if (getView() != null) getView().startIndicatorWithMessage();
        new AsyncTask<Void, Void, Void>() {
            MTOError error = null;
            @Override
            protected Void doInBackground(Void... contents) {
                MTOExamManager examManager = Globals.examManager();
                mOrg = examManager.getTeacherOrg();
                // The manager's error is read only when no organization came back, so a non-null
                // organization always leads to showOrg on the view.
                if (mOrg == null) error = examManager.getError();
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // Each view call is null-checked because the view can detach while the background
                // work is in progress.
                if (getView() != null) getView().stopIndicator();
                if (error != null) {
                    if (getView() != null) getView().alertMessage(error);
                } else {
                    if (getView() != null) getView().showOrg(mOrg);
                }
                mLoading = false;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void joinOrg() {
        if (mLoading == true) return;
        mLoading = true;

        new AsyncTask<Void, Void, Void>() {
            MTOError error = null;
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                if (getView() != null) getView().startIndicatorWithMessage();
            }

            @Override
            protected Void doInBackground(Void... contents) {
                MTOExamManager examManager = Globals.examManager();
                ret = examManager.joinTeacherOrg();
                // A nonzero result is treated as failure and the error is captured on the
                // background thread, then shown in onPostExecute.
                if (ret != 0) error = examManager.getError();
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                if (getView() != null) getView().stopIndicator();
                if (error != null) {
                    if (getView() != null) getView().alertMessage(error);
                } else {
                    // Other listeners are told group membership may have changed before the view
                    // is told the join succeeded.
                    MainListener.getInstance().postGroupsUpdatedCallback();
                    if (getView() != null) getView().joinOrgSuccess();
                }
                mLoading = false;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void rejectOrg() {
        if (mLoading == true) return;
        mLoading = true;

        new AsyncTask<Void, Void, Void>() {
            MTOError error = null;
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                if (getView() != null) getView().startIndicatorWithMessage();
            }

            @Override
            protected Void doInBackground(Void... contents) {
                MTOExamManager examManager = Globals.examManager();
                ret = examManager.rejectTeacherOrg();
                if (ret != 0) error = examManager.getError();
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                if (getView() != null) getView().stopIndicator();
                if (error != null) {
                    if (getView() != null) getView().alertMessage(error);
                } else {
                    MainListener.getInstance().postGroupsUpdatedCallback();
                    if (getView() != null) getView().rejectOrgSuccess();
                }
                mLoading = false;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void quitOrg() {
        if (mLoading == true) return;
        mLoading = true;

        new AsyncTask<Void, Void, Void>() {
            MTOError error = null;
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                if (getView() != null) getView().startIndicatorWithMessage();
            }

            @Override
            protected Void doInBackground(Void... contents) {
                MTOExamManager examManager = Globals.examManager();
                ret = examManager.quitTeacherOrg();
                if (ret != 0) error = examManager.getError();
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                if (getView() != null) getView().stopIndicator();
                if (error != null) {
                    if (getView() != null) getView().alertMessage(error);
                } else {
                    MainListener.getInstance().postGroupsUpdatedCallback();
                    if (getView() != null) getView().quitOrgSuccess();
                }
                mLoading = false;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
