/*
 * Lists contact groups and lets the bound IMyContactGroupsView create, rename and delete them.
 * reloadData, deleteGroup, renameGroupName and createGroup each check mLoading first. Each then
 * shows a progress indicator, calls the contact manager on a worker thread and reports in
 * onPostExecute. A successful change posts a groups-changed notice through MainListener and then
 * reloads the list. mGroupsChanged is raised by the onContactGroupsChanged callback and cleared by
 * each reload, and isGroupsChanged reports it.
 */
package com.quasavo.mtestm.viewmodel;

import android.os.AsyncTask;
import android.os.Bundle;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.MainListener;
import com.quasavo.mtestm.common.MTOContactManager;
import com.quasavo.mtestm.common.MTOError;
import com.quasavo.mtestm.common.MTOInteger;
import com.quasavo.mtestm.common.MTOUserGroup;
import com.quasavo.mtestm.listenerinterface.MyContactsListener;
import com.quasavo.mtestm.viewinterface.IMyContactGroupsView;

import eu.inloop.viewmodel.AbstractViewModel;

import java.util.ArrayList;

public class MyGroupsViewModel extends AbstractViewModel<IMyContactGroupsView> implements MyContactsListener {
    static final String TAG = "MyGroupsViewModel";

    /**
     * Rebuilt from local storage by each reload, in the order the manager returns the group ids.
     */
    ArrayList<MTOUserGroup> mGroups;
    /**
     * Busy flag shared by all four operations: while one runs, a call to any of them returns at
     * once and is dropped, not queued.
     */
    boolean mLoading;
    /**
     * Kept across recreation through the saved state bundle and read back in onCreate.
     */
    boolean mEditMode;
    boolean mGroupsChanged;

    @Override
    public void onCreate(Bundle arguments, Bundle savedInstanceState) {
        super.onCreate(arguments, savedInstanceState);

        mGroups = new ArrayList<>();
        mLoading = false;
        mEditMode = false;
        mGroupsChanged = false;

        // Only edit mode and the changed flag are read back; mLoading is not, so a new instance
        // starts idle.
        if (savedInstanceState != null) {
            mEditMode = savedInstanceState.getBoolean("edit_mode");
            mGroupsChanged = savedInstanceState.getBoolean("groups_changed");
        }
        MainListener.getInstance().registMyContactsListener(this);
    }

    @Override
    public void onStart() {
        super.onStart();
    }
    @Override
    public void onBindView(IMyContactGroupsView view) {
        super.onBindView(view);
        // Every bind, including a rebind after recreation, triggers a full sync and reload.
        reloadData();
    }

    public void reloadData() {
        if(mLoading)
            return;
        mLoading = true;
        if(getView()!= null)
            getView().startIndicatorWithMessage();

        new AsyncTask<Void, Void, Void>() {
            MTOError error = null;

            @Override
            protected Void doInBackground(Void... params) {
                MTOContactManager manager = Globals.contactManager();
                // Syncs first so the local store is current; the list itself is then built only
                // from local reads.
                manager.syncContactGroups();
                // A new list is assigned before it is filled, so when no ids come back the
                // previous groups are replaced by an empty list.
                mGroups = new ArrayList<>();

                String[] groupIds = manager.localGetAllContactGroupIds();
                if(groupIds != null) {
                    for(int i = 0; i < groupIds.length; ++i) {
                        // One local lookup per id; whatever it returns, null included, is added as
                        // is.
                        MTOUserGroup group = manager.localGetContactGroup(groupIds[i]);
                        mGroups.add(group);
                    }
                }
                // Clearing here marks the freshly loaded list as current.
                mGroupsChanged = false;
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                if(getView() != null)
                    getView().stopIndicator();
                showView();
                mLoading = false;

                if(error != null && getView() != null)
                    getView().alertMessage(error);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    void showView() {
        //check if view is null
        if (getView() == null)
            return;
        getView().showGroups(mGroups);
    }

    public boolean isGroupsChanged() {
        return mGroupsChanged;
    }

    public boolean editMode() {
        return mEditMode;
    }

    public void setEditMode(boolean editMode) {
        mEditMode = editMode;
    }

    public void deleteGroup(final String groupId) {
        if(mLoading)
            return;
        mLoading = true;
        if(getView()!= null)
            getView().startIndicatorWithMessage();

        new AsyncTask<Void, Void, Void>() {
            MTOError error = null;

            @Override
            protected Void doInBackground(Void... params) {
                // A non-zero return counts as failure, and the manager's last error is then read
                // for the alert.
                int ret = Globals.contactManager().deleteContactGroup(groupId);
                if(ret != 0)
                    error = Globals.contactManager().getError();
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                if(getView() != null)
                    getView().stopIndicator();
                // mLoading is cleared before reloadData is called, since reloadData returns early
                // while the flag is set.
                mLoading = false;

                if(error != null) {
                    if(getView() != null)
                        getView().alertMessage(error);
                } else {
                    // Posts the change to other listeners first, then reloads this list; on
                    // failure neither happens and the shown list stays as it was.
                    MainListener.getInstance().postContactGroupsChangedCallback();
                    reloadData();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void renameGroupName(final String groupId, final String groupName) {
        if(mLoading)
            return;
        mLoading = true;
        if(getView()!= null)
            getView().startIndicatorWithMessage();

        new AsyncTask<Void, Void, Void>() {
            MTOError error = null;

            @Override
            protected Void doInBackground(Void... params) {
                // Builds a group object holding only the id and the new name, and passes it to the
                // update call.
                MTOUserGroup group = new MTOUserGroup();
                group.setGroupId(groupId);
                group.setGroupName(groupName);
                int ret = Globals.contactManager().updateContactGroup(group);
                if(ret != 0)
                    error = Globals.contactManager().getError();
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                if(getView() != null)
                    getView().stopIndicator();
                mLoading = false;

                if(error != null) {
                    if(getView() != null)
                        getView().alertMessage(error);
                } else {
                    MainListener.getInstance().postContactGroupsChangedCallback();
                    reloadData();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void createGroup(final String groupName) {
        if(mLoading)
            return;
        mLoading = true;
        if(getView()!= null)
            getView().startIndicatorWithMessage();

        new AsyncTask<Void, Void, Void>() {
            MTOError error = null;

            @Override
            protected Void doInBackground(Void... params) {
                MTOUserGroup group = Globals.contactManager().addContactGroup(groupName);
                // A null group means the group was not created.
                if(group == null)
                    error = Globals.contactManager().getError();
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                if(getView() != null)
                    getView().stopIndicator();
                mLoading = false;

                if(error != null) {
                    if(getView() != null)
                        getView().alertMessage(error);
                } else {
                    MainListener.getInstance().postContactGroupsChangedCallback();
                    reloadData();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Runs synchronously on the calling thread against local data; the count arrives through the
     * MTOInteger out-parameter.
     */
    public int getGroupMemberCount(String groupId) {
        MTOInteger count = new MTOInteger();
        Globals.contactManager().localGetContactGroupMemberCount(groupId, count);
        return count.value;
    }

    @Override
    public void onContactsChanged() {
        //nothing
    }

    @Override
    public void onContactGroupsChanged() {
        // Only raises the flag; the list is not reloaded here.
        mGroupsChanged = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("loading", mLoading);
        outState.putBoolean("edit_mode", mEditMode);
        outState.putBoolean("groups_changed", mGroupsChanged);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        MainListener.getInstance().unRegistMyContactsListener(this);
    }
}
