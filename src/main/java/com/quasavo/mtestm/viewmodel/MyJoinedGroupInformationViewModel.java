/*
 * Loads details of a joined group by id and lets the user leave it. setGroupId must be called
 * before the view binds, because onBindView starts reloadData. reloadData fetches the group on a
 * worker thread and copies its fields into this object, and the view reads them through the
 * getters after showView. exitGroup calls the exam manager and reports either exitSuccess or an
 * alert. Both share mLoading, so a call made while the other runs is ignored.
 */
package com.quasavo.mtestm.viewmodel;

import android.os.AsyncTask;
import android.os.Bundle;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.common.MTOError;
import com.quasavo.mtestm.common.MTOExamManager;
import com.quasavo.mtestm.common.MTOGroup;
import com.quasavo.mtestm.viewinterface.IMyJoinedGroupInformationView;

import eu.inloop.viewmodel.AbstractViewModel;

public class MyJoinedGroupInformationViewModel extends AbstractViewModel<IMyJoinedGroupInformationView> {
    boolean mLoading;
    String mGroupId;

    /**
     * Copies of the group's fields, filled by a successful reloadData and read by the getters;
     * until then they hold the defaults set in onCreate.
     */
    String mCreatorName;
    int mGroupMemberCount;
    int mGroupNoticeCount;
    String mGroupDesc;
    String mGroupName;
    String mCreatorId;
    String mGroupPublicId;
    /**
     * mOrgName and mOrgLogoUrl get no default in onCreate, so their getters return null until a
     * load succeeds.
     */
    String mMemberAlias, mOrgId, mOrgName, mOrgLogoUrl;

    MTOGroup mGroup;
    /**
     * Result code of the last exitGroup call: -1 until one has run, 0 when it succeeded.
     */
    int ret;

    @Override
    public void onCreate(Bundle arguments, Bundle savedInstanceState) {
        super.onCreate(arguments, savedInstanceState);

        mLoading = false;
        mGroup = null;

        mCreatorName = "";
        mCreatorId = "";
        mGroupName = "";
        mGroupPublicId = "";
        mGroupMemberCount = 0;
        mGroupNoticeCount = 0;
        mGroupDesc = "";
        mMemberAlias = "";
        mOrgId = "";
        ret = -1;
    }

    public MTOGroup getGroup(){
        return mGroup;
    }

    public void setGroupId(String groupId) {
        mGroupId = groupId;
    }

    public String getCreatorName() {
        return mCreatorName;
    }

    public String getCreatorId() {
        return mCreatorId;
    }

    public int getGroupMemberCount() {
        return mGroupMemberCount;
    }

    public int getGroupNoticeCount() {
        return mGroupNoticeCount;
    }

    public String getGroupDesc() {
        return mGroupDesc;
    }

    public String getGroupName() { return mGroupName; }

    public String getGroupPublicId() {
        return mGroupPublicId;
    }

    public String getMemberAlias() { return mMemberAlias; }

    public String getmOrgId() { return mOrgId; }

    public String getOrgName() { return mOrgName; }

    public String getOrgLogoUrl() { return mOrgLogoUrl; }

    @Override
    public void onBindView(IMyJoinedGroupInformationView view) {
        super.onBindView(view);
        reloadData();
    }

    public void reloadData() {
        if(mLoading)
            return;
        mLoading = true;

        new AsyncTask<Void, Void, Void>() {
            MTOError error = null;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // The indicator is started in onPreExecute, which runs on the main thread before
                // the background call.
                if(getView() != null)
                    getView().startIndicatorWithMessage();
            }

            @Override
            protected Void doInBackground(Void... params) {
                MTOExamManager manager = Globals.examManager();
                // A null group means the fetch failed; the copied fields then keep their earlier
                // values.
                mGroup = manager.getJoinedMTGroup(mGroupId);
                if(mGroup == null) {
                    error = manager.getError();
                } else {
                    // Every field is copied in the background, so the getters return plain fields
                    // without touching the group object.
                    mCreatorName = mGroup.creatorName();
                    mGroupMemberCount = mGroup.joinedMemberCount();
                    mGroupNoticeCount = mGroup.noticesCount();
                    mGroupDesc = mGroup.desc();
                    mGroupPublicId = mGroup.publicId();
                    mMemberAlias = mGroup.memberAlias();
                    mGroupName = mGroup.name();
                    mOrgId = mGroup.orgId();
                    mOrgName = mGroup.orgName();
                    mOrgLogoUrl = mGroup.orgLogoUrl();
                    mCreatorId = mGroup.creatorId();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                if(getView() != null)
                    getView().stopIndicator();

                if(error != null) {
                    if(getView() != null)
                        getView().alertMessage(error);
                } else {
                    if(getView() != null)
                        getView().showView();
                }
                // Cleared only after the view has been told, so a reload started from inside
                // showView or alertMessage would be ignored.
                mLoading = false;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void exitGroup() {
        if(mLoading)
            return;
        mLoading = true;

        new AsyncTask<Void, Void, Void>() {
            MTOError error = null;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                if(getView() != null)
                    getView().startIndicatorWithMessage();
            }

            @Override
            protected Void doInBackground(Void... params) {
                MTOExamManager manager = Globals.examManager();
                // Any non-zero code counts as failure and the manager's error is shown;
                // exitSuccess runs only for 0.
                ret = manager.exitMTGroup(mGroupId);
                if(ret != 0)
                    error = manager.getError();
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                if(getView() != null)
                    getView().stopIndicator();

                if(error != null) {
                    if(getView() != null)
                        getView().alertMessage(error);
                } else {
                    // exit success
                    if(getView() != null)
                        getView().exitSuccess();
                }
                mLoading = false;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
