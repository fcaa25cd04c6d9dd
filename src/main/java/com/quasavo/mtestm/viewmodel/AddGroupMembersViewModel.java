/*
 * Lets the user pick contacts to add to the group named by ARG_GROUP_ID. Each view bind calls
 * reloadData. In search mode with a nonempty query, it searches local contacts; otherwise it syncs
 * contacts and flattens the grouped id arrays into MyContact rows, which are then shown on the
 * main thread. Selected user ids are kept in a map. Current group members are skipped by selectAll
 * and treated as covered by isSelectedAll. addMembers sends every selected id in one call and
 * posts a contact-groups-changed callback on success, while mLoading keeps reloads and adds from
 * overlapping.
 */
package com.quasavo.mtestm.viewmodel;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.MainListener;
import com.quasavo.mtestm.common.MTOContactManager;
import com.quasavo.mtestm.common.MTOError;
import com.quasavo.mtestm.common.MTOGroupedUserId;
import com.quasavo.mtestm.common.MTOInteger;
import com.quasavo.mtestm.common.MTOString;
import com.quasavo.mtestm.common.MTOUser;
import com.quasavo.mtestm.model.MyContact;
import com.quasavo.mtestm.viewinterface.IAddGroupMembersView;

import eu.inloop.viewmodel.AbstractViewModel;

import java.util.ArrayList;
import java.util.HashMap;

public class AddGroupMembersViewModel extends AbstractViewModel<IAddGroupMembersView> {
    static final String TAG = "AddGroupMembersVM";
    /**
     * Argument key for the group id; without it mGroupId stays null.
     */
    public static final String ARG_GROUP_ID = "ARG_GROUP_ID";

    String mGroupId;
    ArrayList<MyContact> mContacts;
    String mQueryString;
    /**
     * Together with a nonempty query, this chooses the local search; any other combination loads
     * the full contact list.
     */
    boolean mSearchMode;
    /**
     * Holds only true values, because deselecting removes the key, so its size is the number of
     * selected ids. Keys outlive reloads, are not limited to the rows shown and are not saved
     * across recreation.
     */
    HashMap<String, Boolean> mSelectedContactIds;

    boolean mLoading = false;

    @Override
    public void onCreate(Bundle args, Bundle savedInstanceState) {
        super.onCreate(args, savedInstanceState);

        mContacts = new ArrayList<MyContact>();
        mLoading = false;

        mQueryString = null;
        mSearchMode = false;
        mSelectedContactIds = new HashMap<String, Boolean>();

        if (args != null) {
            mGroupId = args.getString(ARG_GROUP_ID);
        }

        if (savedInstanceState != null) {
            // A task from the earlier instance does not run for this one, so loading starts cleared.
            mLoading = false;
            mSearchMode = savedInstanceState.getBoolean("search_mode");
            mQueryString = savedInstanceState.getString("query_string");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onBindView(IAddGroupMembersView view) {
        super.onBindView(view);

        // Reloads on every bind, so a recreated view gets a fresh list.
        reloadData();
    }

    // Actions
    public void onRefresh() {
        reloadData();
    }

    public void reloadData() {
        if (mLoading) { return; }
        mLoading = true;
        if (getView() != null) {
            getView().startIndicatorWithMessage();
        }
        (new AsyncTask<Void, Void, Void>() {
            MTOError error = null;

            @Override
            protected Void doInBackground(Void... args) {

                MTOContactManager contactManager = Globals.contactManager();

                mContacts = new ArrayList<MyContact>();

                // For example, search mode on with an empty query falls through to the full list.
                if (mSearchMode && !TextUtils.isEmpty(mQueryString)) {
                    // Local query of at most 1000 users from offset 0; only each user's id is
                    // kept.
                    MTOUser[] users = contactManager.localQueryContacts(mQueryString, 0, 1000);
                    if (users != null) {
                        for (int i = 0; i < users.length; i++) {
                            MyContact contact = new MyContact();
                            contact.userThumbnail = null;
                            contact.userId = users[i].Id();
                            mContacts.add(contact);
                        }
                    }
                } else {
                    MTOGroupedUserId[] allContacts = null;
                    int result = contactManager.syncContacts();
                    // Grouped ids are read only when syncContacts returns 0; any other result
                    // leaves the list empty.
                    if (result == 0) {
                        allContacts = contactManager.localGetAllInitialGroupedContactIds();
                    }
                    if (allContacts != null) {
                        // Flattens the groups in order; for example, groups holding 2 and 3 ids
                        // give 5 rows.
                        for (int i = 0; i < allContacts.length; i++) {
                            for (int j = 0; j < allContacts[i].ids().length; j++) {
                                MyContact contact = new MyContact();
                                contact.userThumbnail = null;
                                contact.userId = allContacts[i].ids()[j];
                                mContacts.add(contact);
                            }
                        }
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
                showView();
                mLoading = false;

                if (error != null && getView() != null) {
                    getView().alertMessage(error);
                }
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    void showView() {
        if (getView() == null) { return; }
        getView().showContacts(mContacts);
    }

    /**
     * Checks the local contact store only; an unknown user yields false.
     */
    public boolean hasThumbnail(final String userId) {
        MTOUser user = Globals.contactManager().localGetContact(userId);
        if (user != null && user.hasThumbnail()) {
            return true;
        }
        return false;
    }

    /**
     * Local thumbnail first, then getThumbnail; a result of 1 stops the lookup, and a path is kept
     * only when haveThumbnail is 1. Otherwise the view receives "". The serial executor runs
     * requests one at a time.
     */
    public void loadThumbnail(final int position, final String userId) {
        (new AsyncTask<Void, Void, Void>() {
            String filePath = "";

            @Override
            protected Void doInBackground(Void... args) {
                Globals.examManager();

                MTOInteger haveThumbnail = new MTOInteger();
                MTOString thumbnail = new MTOString();

                int result;

                result = Globals.contactManager().localGetThumbnail(userId, haveThumbnail, thumbnail);
                if (result == 1) {
                    if (haveThumbnail.value == 1) {
                        filePath = thumbnail.value;
                    }
                    return null;
                }

                result = Globals.contactManager().getThumbnail(userId, haveThumbnail, thumbnail);
                if (result == 1) {
                    if (haveThumbnail.value == 1) {
                        filePath = thumbnail.value;
                    }
                    return null;
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                if (getView() != null) {
                    getView().loadThumbnailCompleted(position, filePath);
                }
            }
        }).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    public boolean searchMode() { return mSearchMode; }
    public String queryString() { return mQueryString; }

    /**
     * Reloads immediately; turning search mode off shows the full list but keeps the query text.
     */
    public void setSearchMode(boolean enable) {
        mSearchMode = enable;
        reloadData();
    }

    public void setContactIdSelected(String userId, boolean select) {
        if (select) {
            mSelectedContactIds.put(userId, true);
        } else {
            mSelectedContactIds.remove(userId);
        }
    }

    /**
     * Asks the local store on every call, so results follow any membership change.
     */
    public boolean contactIdIsMember(String userId) {
        return Globals.contactManager().localIsContactGroupMember(mGroupId, userId);
    }

    /**
     * A missing key and a stored null or false all give false.
     */
    public boolean contactIdIsSelected(String userId) {
        if (mSelectedContactIds.get(userId) == null) {
            return false;
        }
        else if (!mSelectedContactIds.containsKey(userId)) {
            return false;
        }
        else {
            return (mSelectedContactIds.get(userId) != null) ? mSelectedContactIds.get(userId).booleanValue() : false;
        }
    }

    /**
     * True when every row is either a member or selected; an empty list gives true. For example,
     * rows A (member), B (selected) and C (neither) return false at C.
     */
    public boolean isSelectedAll() {
        for (int i = 0; i < mContacts.size(); i++) {
            if (!contactIdIsMember(mContacts.get(i).userId)
                    && !contactIdIsSelected(mContacts.get(i).userId)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Adds the non-member rows without clearing selections made for ids outside the current list.
     */
    public void selectAll() {
        for (int i = 0; i < mContacts.size(); i++) {
            if (!contactIdIsMember(mContacts.get(i).userId)) {
                setContactIdSelected(mContacts.get(i).userId, true);
            }
        }
    }

    /**
     * Clears every selection, including ids that are not in the current list.
     */
    public void unselectAll() { mSelectedContactIds.clear(); }

    public MTOUser getContact(String userId) {
        return Globals.contactManager().localGetContact(userId);
    }

    public void didSearch(String queryString) {
        // A search always turns search mode on, so the local query is used whenever the text is
        // nonempty.
        mSearchMode = true;
        mQueryString = queryString;
        reloadData();
    }

    public void addMembers() {
        // An empty selection returns before the loading check, so no indicator is shown.
        if (mSelectedContactIds.size() == 0) { return; }
        if (mLoading) { return; }
        mLoading = true;
        if (getView() != null) {
            getView().startIndicatorWithMessage();
        }
        (new AsyncTask<Void, Void, Void>() {
            MTOError error = null;

            @Override
            protected Void doInBackground(Void... args) {
                // The ids follow the HashMap's iteration order, not the row order.
                String[] userIds = new String[mSelectedContactIds.size()];
                int idx = 0;
                for (String userId : mSelectedContactIds.keySet()) {
                    userIds[idx++] = userId;
                }
                // All selected ids go in one call; a nonzero result counts as failure.
                int result = Globals.contactManager().addContactGroupMembers(mGroupId, userIds);
                if (result != 0) {
                    error = Globals.contactManager().getError();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                if (getView() != null) {
                    getView().stopIndicator();
                }

                mLoading = false;

                if (error != null) {
                    if (getView() != null) {
                        getView().alertMessage(error);
                    }

                } else {
                    // The selection map is left as it is after success.
                    if (getView() != null) {
                        getView().addMembersCompleted();
                    }

                    // notify contact groups changed
                    MainListener.getInstance().postContactGroupsChangedCallback();
                }
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // onCreate resets loading instead of reading this value back.
        outState.putBoolean("loading", mLoading);
        outState.putBoolean("search_mode", mSearchMode);
        outState.putString("query_string", mQueryString);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
