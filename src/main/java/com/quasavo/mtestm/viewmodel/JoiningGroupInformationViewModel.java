/*
 * Sends a request to join a group through the exam manager and, for a direct join, then sets the
 * member's alias in that group, reporting each result to the bound view. Callers set the group id,
 * verification message, joining way and alias through the setters before calling joinGroup or
 * updateMTGroupMemberAlias. Both calls run on AsyncTask's thread pool and share mLoading. While
 * either request is pending, a further call to either one returns without doing anything.
 */
package com.quasavo.mtestm.viewmodel;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.MTestMApplication;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.common.MTOError;
import com.quasavo.mtestm.common.MTOExamManager;
import com.quasavo.mtestm.common.MTOUserCompany;
import com.quasavo.mtestm.viewinterface.IJoiningGroupInformationView;

import eu.inloop.viewmodel.AbstractViewModel;

public class JoiningGroupInformationViewModel extends AbstractViewModel<IJoiningGroupInformationView> {
    /**
     * The values 0 and 1 choose what the view is told after a successful join; see onPostExecute
     * in joinGroup.
     */
    int mJoiningWay;
    String mVerificationMessage;
    String mMemberAlias;
    String mGroupId;
    /**
     * Set before a task is launched and cleared in its onPostExecute, even when no view is bound,
     * so the next request can start.
     */
    boolean mLoading;

    public JoiningGroupInformationViewModel() {}

    @Override
    public void onCreate(Bundle arguments, Bundle savedInstanceState) {
        super.onCreate(arguments, savedInstanceState);

        // mJoiningWay is not reset here; it keeps its value, which is 0 unless setJoiningWay was
        // called.
        mLoading = false;
        mVerificationMessage = "";
        mGroupId = "";
        mMemberAlias = "";
    }

    public void setMemberAlias(String alias) { mMemberAlias = alias; }
    public void setJoiningWay(int joiningWay) { mJoiningWay = joiningWay; }
    public void setGroupId(String groupId) { mGroupId = groupId; }
    public void setVerificationMessage(String verificationMessage) { mVerificationMessage = verificationMessage; }

    @Override
    public void onBindView(IJoiningGroupInformationView view) {
        super.onBindView(view);
    }

    public void joinGroup() {
        if (mLoading) return;

        mLoading = true;
        new AsyncTask<Void, Void, Void>() {
            // ret starts at -1 and error at null; the background step fills them in for
            // onPostExecute.
            int ret = -1;
            MTOError error = null;
            @Override
            protected Void doInBackground(Void... params) {
                if (mJoiningWay == 0) {
                    MTOExamManager manager = Globals.examManager();
                    // A nonzero return means failure, and the manager's error is kept for the
                    // alert.
                    if ((ret = manager.joinMTGroup(mGroupId, mVerificationMessage)) != 0) {
                        error = manager.getError();
                    }
                }
                else {
                    MTOExamManager manager = Globals.examManager();
                    if ((ret = manager.joinMTGroup(mGroupId, mVerificationMessage)) != 0) {
                        error = manager.getError();
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                if (getView() != null) {
                    // For way 0, a successful join moves on to alias entry. The view gets a
                    // suggested alias: the account name or, in the MTestMCN build with a current
                    // company, the department and job name, for example "Sales Manager", or just
                    // "Manager" when the department is empty.
                    if (ret == 0 && mJoiningWay == 0) {
                        String alias = Globals.account().name();
                        // for multi-companies in MTestMCN
                        if (Globals.isMTestMCN()) {
                            String userCompanyId = Globals.account().getCurrentCompanyId();
                            if (userCompanyId != null && userCompanyId.length() > 0) {
                                MTOUserCompany company = Globals.account().getCurrentCompany();
                                if (company != null) {
                                    alias = company.jobDepartment().length() > 0 ? company.jobDepartment() + " " + company.jobName() : company.jobName();
                                }
                            }
                        }

                        getView().updateMTGroupMemberAlias(alias);
                    }
                    else if (ret == 0 && mJoiningWay == 1) {
                        // For way 1, the join still waits for approval, so the view shows a wait
                        // message instead.
                        Context context = MTestMApplication.sContext;
                        String waitForAdminApproval = context.getString(R.string.wait_for_admin_approval);
                        getView().joinSuccess(waitForAdminApproval);
                    }
                    else {
                        // This branch covers a nonzero result and also any joining way other than
                        // 0 or 1.
                        getView().alertMessage(error);
                    }
                }

                mLoading = false;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Uses the mGroupId set earlier and shares the mLoading guard with joinGroup.
     */
    public void updateMTGroupMemberAlias(final String alias) {
        if (mLoading) return;

        mLoading = true;
        new AsyncTask<Void, Void, Void>() {
            int ret = -1;
            MTOError error = null;
            @Override
            protected Void doInBackground(Void... params) {
                MTOExamManager manager = Globals.examManager();
                if ((ret = manager.updateMTGroupMemberAlias(mGroupId, alias)) != 0) {
                    error = manager.getError();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                if (getView() != null) {
                    // Success here completes the join flow, so the view gets the join success
                    // message.
                    if (ret == 0) {
                        Context context = MTestMApplication.sContext;
                        String joinSuccess = context.getString(R.string.join_group_success);
                        getView().joinSuccess(joinSuccess);
                    }
                    else {
                        getView().alertMessage(error);
                    }
                }
                mLoading = false;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
