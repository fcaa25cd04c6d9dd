/*
 * Sends a new member alias for one group through the exam manager on AsyncTask's thread pool and
 * tells the view whether it worked. The caller sets the group id and alias, then calls updateData,
 * and mLoading drops repeat calls until the task finishes.
 */
package com.quasavo.mtestm.viewmodel;

import android.os.AsyncTask;
import android.os.Bundle;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.common.MTOError;
import com.quasavo.mtestm.common.MTOExamManager;
import com.quasavo.mtestm.viewinterface.IUpdateGroupMemberAliasView;

import eu.inloop.viewmodel.AbstractViewModel;

public class UpdateGroupMemberAliasViewModel extends AbstractViewModel<IUpdateGroupMemberAliasView> {
    String mGroupId;
    String mMemberAlias;
    boolean mLoading;

    public void setGroupId(String s) {
        mGroupId = s;
    }

    public void setMemberAlias(String s) {
        mMemberAlias = s;
    }

    @Override
    public void onCreate(Bundle arguments, Bundle savedInstanceState) {
        super.onCreate(arguments, savedInstanceState);
        // onCreate resets both values to empty strings, so the setters only take effect when
        // called after it.
        mGroupId = "";
        mMemberAlias = "";
        mLoading = false;
    }

    @Override
    public void onBindView(IUpdateGroupMemberAliasView view) {
        super.onBindView(view);
    }

    public void updateData() {
        if (mLoading)
            return;
        mLoading = true;

        final AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            MTOError error = null;
            int ret = -1;

            protected Void doInBackground(Void... params) {
                MTOExamManager mgr = Globals.examManager();
                ret = mgr.updateMTGroupMemberAlias(mGroupId, mMemberAlias);
                if (ret != 0) {
                    error = mgr.getError();
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);

                // The result shown depends on whether an error was fetched; a zero return leaves
                // error null and reports success.
                if (error != null) {
                    if (getView() != null) {
                        getView().alertMessage(error);
                    }
                } else {
                    if (getView() != null) {
                        getView().updateSuccess();
                    }
                }
                // Cleared after the view is told, which allows the next updateData.
                mLoading = false;
            }
        };

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }
}
