/*
 * Loads the member ids of one contact group through the contact manager on a background thread,
 * wraps each as a MyContact and pushes the list to the bound IGroupMembersView. The mLoading flag
 * is shared by reloadData and deleteContacts, so only one of those two tasks runs at a time, and
 * the view shows an indicator while either runs. In edit mode a map of selected ids is kept;
 * deleteContacts sends that selection to the manager and, on success, posts a groups-changed
 * callback and reloads. The view model registers as a contacts listener in onCreate and
 * unregisters in onDestroy, and a group-change notice only sets a flag that the next reload
 * clears.
 */
package com.quasavo.mtestm.viewmodel;

import android.os.AsyncTask;
import android.os.Bundle;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.MainListener;
import com.quasavo.mtestm.common.MTOContactManager;
import com.quasavo.mtestm.common.MTOError;
import com.quasavo.mtestm.common.MTOInteger;
import com.quasavo.mtestm.common.MTOString;
import com.quasavo.mtestm.common.MTOUser;
import com.quasavo.mtestm.common.MTOUserGroup;
import com.quasavo.mtestm.listenerinterface.MyContactsListener;
import com.quasavo.mtestm.model.MyContact;
import com.quasavo.mtestm.viewinterface.IGroupMembersView;

import eu.inloop.viewmodel.AbstractViewModel;

import java.util.ArrayList;
import java.util.HashMap;

public class GroupMembersViewModel extends AbstractViewModel<IGroupMembersView> implements MyContactsListener {
	/**
	 * Argument key whose value onCreate reads into mGroupId.
	 */
	public static final String ARG_GROUP_ID = "ARG_GROUP_ID";
    static final String TAG = "GroupMembersViewModel";

	/**
	 * One entry per member id, with only userId set; each reload replaces the whole list.
	 */
	ArrayList<MyContact> mContacts;
    /**
     * True while reloadData or deleteContacts is in flight; both return early when it is set, so a
     * second request is dropped, not queued.
     */
    boolean mLoading;

    /**
     * Member count from the last finished reload, kept across instance state.
     */
    int mTotalContacts;

    boolean mEditMode;
    /**
     * The key set is the selection: deselecting removes the key, so every key present maps to
     * true.
     */
    HashMap<String, Boolean> mSelectedContactIds;

    String mGroupId;

    /**
     * Set by onContactGroupsChanged and cleared by a reload's background work; callers poll it
     * through isGroupsChanged.
     */
    boolean mGroupsChanged;


    @Override
	public void onCreate(Bundle arguments, Bundle savedInstanceStance) {
		super.onCreate(arguments, savedInstanceStance);
        mContacts = new ArrayList<MyContact>();
        mLoading = false;
        mTotalContacts = 0;

        mEditMode = false;
        mGroupsChanged = false;
        mSelectedContactIds = new HashMap<String, Boolean>();

        // With no arguments mGroupId stays null.
        if (arguments != null) {
            mGroupId = arguments.getString(ARG_GROUP_ID);
        }
        // Only counters and flags are restored; the contact list and selection start empty and are
        // refilled by reloadData when a view binds.
        if (savedInstanceStance != null) {
            mTotalContacts = savedInstanceStance.getInt("total_contacts");
            mEditMode = savedInstanceStance.getBoolean("edit_mode");
            mGroupsChanged = savedInstanceStance.getBoolean("groups_changed");
        }
        // Paired with the unregister call in onDestroy.
        MainListener.getInstance().registMyContactsListener(this);
	}

	@Override
	public void onStart() {
		super.onStart();
	}


    @Override
	public void onBindView(IGroupMembersView iView) {
		super.onBindView(iView);
        // Every bind reloads, so a re-attached view gets fresh members.
        reloadData();
	}

    public void onRefresh() {
        reloadData();
    }

    public void reloadData() {
        if (mLoading)
            return;

        mLoading = true;

        if (getView() != null)
            getView().startIndicatorWithMessage();

        new AsyncTask<Void, Void, Void>() {
            MTOError error = null;
            @Override
            protected Void doInBackground(Void... params) {
                MTOContactManager contactManager = Globals.contactManager();
                mContacts = new ArrayList<MyContact>();
                // The group sync runs before the local member ids are read, so the read sees
                // whatever the sync stored.
                contactManager.syncContactGroups();
                String [] memberIds = contactManager.localGetContactGroupMemberIds(mGroupId);

                // A null result leaves the list empty, giving a total of 0.
                if (memberIds != null) {
                    for (int i=0; i<memberIds.length; i++) {
                        MyContact myContact = new MyContact();
                        myContact.userThumbnail = null;
                        myContact.userId = memberIds[i];

                        mContacts.add(myContact);
                    }
                }
                mGroupsChanged = false;

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);

                if (getView() != null)
                    getView().stopIndicator();

                // For example, 5 member ids give mTotalContacts 5.
                mTotalContacts = mContacts.size();

                showView();

                mLoading = false;

                if (error!=null) {
                    if (getView()!=null) {
                        getView().alertMessage(error);
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    void showView() {
        if (getView() == null)
            return;
        getView().showContacts(mContacts);
    }

    /**
     * Answers from the local contact store only; false when the contact is unknown locally.
     */
    public boolean hasThumbnail(String contactId) {
		MTOUser mtUser = Globals.contactManager().localGetContact(contactId);

		return mtUser != null && mtUser.hasThumbnail();
	}

	/**
	 * position is handed back unchanged so the view can match the finished path to its row.
	 */
	public void loadThumbnail(final int position, final String contactId) {
		// Runs on the serial executor, so thumbnail requests complete one after another in request
		// order.
		new AsyncTask<Void, Void, Void>() {
			// Keeps its initial value when no usable path is obtained, and that value is what the
			// view receives.
			String filePath = "";

			@Override
			protected Void doInBackground(Void... params) {
				Globals.examManager();
				MTOInteger status = new MTOInteger();
                MTOString path = new MTOString();

                // Try the local cache first, then fetch from the server
                int ret = Globals.contactManager().localGetThumbnail(contactId, status, path);
                // A return of 1 from the local lookup counts as a cache hit and skips the server.
                // On a hit the path is used only when status is 1; on a miss the server result is
                // used only when both ret and status are 1. A hit with any other status leaves
                // filePath unchanged and makes no server call.
                if (ret != 1) {
                    ret = Globals.contactManager().getThumbnail(contactId, status, path);
                    if (ret==1 && status.value == 1) {
                        filePath = path.value;
                    }
                } else if (status.value == 1) {
                    filePath = path.value;
                }

                return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);

				if (getView()==null || getView()==null)
					return;

				getView().loadThumbnailCompleted(position, filePath);
			}
		}.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
	}

    /**
     * Goes through setContactIdSelected, so every loaded member ends up as a key mapped to true.
     */
    public void selectAll() {
        for (int i=0; i<mContacts.size(); i++) {
            setContactIdSelected(mContacts.get(i).userId, true);
        }
    }

    public void unselectAll() {
        mSelectedContactIds.clear();
    }

    public boolean editMode() {
        return mEditMode;
    }

    /**
     * Entering edit mode starts with an empty selection; leaving it keeps the selection.
     */
    public void setEditMode(boolean editMode) {
        mEditMode = editMode;
        if (mEditMode)
            mSelectedContactIds.clear();
    }

    public void setContactIdSelected(String contactId, boolean selected) {
        if (selected)
            mSelectedContactIds.put(contactId, true);
        else
            mSelectedContactIds.remove(contactId);
    }

    /**
     * The null check covers ids never selected; unboxing a missing value would otherwise throw.
     */
    public boolean contactIdIsSelected(String contactId) {
        if (mSelectedContactIds.get(contactId)==null)
            return false;
        return mSelectedContactIds.get(contactId);
    }

    public String groupId() {
        return mGroupId;
    }

    public int totalContacts() {
        return mTotalContacts;
    }

    public MTOUser getContact(String userId) {
        return Globals.contactManager().localGetContact(userId);
    }

    public MTOUserGroup getGroup() {
        return Globals.contactManager().localGetContactGroup(mGroupId);
    }

    /**
     * Read from the local store through an MTOInteger out-parameter, not from mContacts, so it can
     * differ from totalContacts until the next reload.
     */
    public int getGroupMemberCount() {
        MTOInteger count = new MTOInteger();
        Globals.contactManager().localGetContactGroupMemberCount(mGroupId, count);
        return count.value;
    }

    /**
     * Does nothing when nothing is selected or another load is running.
     */
    public void deleteContacts() {
        if (mSelectedContactIds.size()==0)
            return;
        if (mLoading)
            return;
        mLoading = true;
        if (getView()!=null) {
            getView().startIndicatorWithMessage();
        }
        new AsyncTask<Void, Void, Void>() {
            MTOError error = null;

            @Override
            protected Void doInBackground(Void... params) {
                // Copies the selected ids into an array in the map's iteration order.
                String [] selectedMemberIds = new String[mSelectedContactIds.size()];
                int i = 0;
                for (String selectedId : mSelectedContactIds.keySet()) {
                    selectedMemberIds[i++] = selectedId;
                }

                int res = Globals.contactManager().deleteContactGroupMembers(mGroupId, selectedMemberIds);
                // Any nonzero result is treated as failure, and the manager's error is fetched for
                // the alert.
                if (res != 0) {
                    error = Globals.contactManager().getError();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void contacts) {
                super.onPostExecute(contacts);
                if (getView()!=null) {
                    getView().stopIndicator();
                }
                // Cleared before reloadData below; otherwise the reload's own guard would return
                // at once.
                mLoading = false;
                if (error!=null) {
                    if (getView()!=null) {
                        getView().alertMessage(error);
                    }
                }
                else {
                    // Listeners are notified before the reload starts; the selection map is not
                    // cleared here.
                    MainListener.getInstance().postContactGroupsChangedCallback();
                    reloadData();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public boolean isGroupsChanged() {
        return mGroupsChanged;
    }

    public void onContactsChanged() {

    }

    /**
     * Only records the change; no reload is started.
     */
    public void onContactGroupsChanged() {
        mGroupsChanged = true;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putBoolean("loading", mLoading);
        savedInstanceState.putInt("total_contacts", mTotalContacts);
        savedInstanceState.putBoolean("edit_mode", mEditMode);
        savedInstanceState.putBoolean("groups_changed", mGroupsChanged);
    }



    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops contact callbacks once the view model is destroyed.
        MainListener.getInstance().unRegistMyContactsListener(this);
    }
}
