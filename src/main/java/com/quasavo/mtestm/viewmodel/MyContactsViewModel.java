/*
 * Lists the user's contacts, or search results, for a contacts screen, with multi-selection for
 * deletion and per-row thumbnail loading. reloadData runs a background task that either queries
 * local contacts for the search string or syncs and reads all ids grouped by initial. It then
 * swaps the new list into mContacts and shows it on the main thread. reloadData and deleteContacts
 * share the mLoading flag, so a call made while either runs is dropped. The model registers with
 * MainListener in onCreate and unregisters in onDestroy; a contacts-changed callback sets a flag
 * that the next full load clears.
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
import com.quasavo.mtestm.listenerinterface.MyContactsListener;
import com.quasavo.mtestm.model.MyContact;
import com.quasavo.mtestm.util.PinyinParser;
import com.quasavo.mtestm.viewinterface.IMyContactsView;

import eu.inloop.viewmodel.AbstractViewModel;

import java.util.ArrayList;
import java.util.HashMap;

public class MyContactsViewModel extends AbstractViewModel<IMyContactsView> implements
        MyContactsListener {
    static final String TAG = "MyContactsViewModel";

    /**
     * Replaced as a whole after each load; entries carry user ids only, and full records are read
     * through getContact.
     */
    ArrayList<MyContact> mContacts;
    PinyinParser characterParser;

    /**
     * Guards reloadData and deleteContacts; set on the main thread and cleared in their
     * onPostExecute.
     */
    boolean mLoading;
    int mTotalContacts;
    boolean mSearchMode;
    String mQueryString;
    /**
     * Selected ids; only true is ever stored, so the presence of a key means selected.
     */
    HashMap<String, Boolean> mSelectedContactIds;
    boolean mEditMode;

    /**
     * Set by onContactsChanged and reset only by a load that takes the sync path.
     */
    boolean mContactsChanged;


    @Override
    public void onCreate(Bundle extras, Bundle savedInstanceState) {
        super.onCreate(extras, savedInstanceState);

        mContacts = new ArrayList<MyContact>();
        mLoading = false;
        mTotalContacts = 0;
        mQueryString = null;
        mSearchMode = false;
        mEditMode = false;
        mContactsChanged = false;

        mSelectedContactIds = new HashMap<>();

        // Restores the flags written in onSaveInstanceState; the contact list is not saved and is
        // rebuilt when a view binds.
        if (savedInstanceState != null) {
            mTotalContacts = savedInstanceState.getInt("total_contacts");
            mSearchMode = savedInstanceState.getBoolean("search_mode");
            mQueryString = savedInstanceState.getString("query_string");
            mEditMode = savedInstanceState.getBoolean("edit_mode");
            mContactsChanged = savedInstanceState.getBoolean("contacts_changed");
        }

        // Paired with the unregister call in onDestroy.
        MainListener.getInstance().registMyContactsListener(this);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onBindView(IMyContactsView view) {
        super.onBindView(view);

        reloadData();
    }

    public void onRefresh() {
        reloadData();
    }

    /**
     * Shows the indicator and builds a new list in the background from search results or a sync.
     * On the main thread it then replaces mContacts, updates the total and shows the list before
     * any error alert.
     */
    public void reloadData() {
        if (mLoading) {
            return;
        }
        mLoading = true;

        if (getView() != null) {
            getView().startIndicatorWithMessage();
        }

        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            MTOError error = null;
            ArrayList<MyContact> contacts;

            @Override
            protected Void doInBackground(Void... params) {
                MTOContactManager contactManager = Globals.contactManager();
                // A fresh list is filled here and replaces mContacts on the main thread, so the
                // list handed earlier to the view is not modified.
                contacts = new ArrayList<MyContact>();

                // Search applies only with a non-empty query; search mode with an empty query
                // takes the sync path.
                if (mSearchMode && !TextUtils.isEmpty(mQueryString)) {
                    MTOUser[] queriedContacts = contactManager.localQueryContacts(mQueryString, 0,
                            1000);
                    if (queriedContacts != null) {
                        for (int i = 0; i < queriedContacts.length; i++) {
                            MyContact myContact = new MyContact();
                            myContact.sortLetters = null;
                            myContact.userThumbnail = null;
                            myContact.userId = queriedContacts[i].Id();

                            contacts.add(myContact);
                        }
                    }
                    // This early return skips the reset of mContactsChanged below, so search
                    // results never clear the flag.
                    return null;
                } else {
                    int ret;
                    MTOGroupedUserId[] groupedContacts = null;
                    ret = contactManager.syncContacts();
                    // Grouped ids are read only when the sync returns 0. Otherwise the list ends
                    // up empty and the sync error is alerted.
                    if (ret == 0) {
                        groupedContacts = contactManager.localGetAllInitialGroupedContactIds();
                    } else {
                        error = contactManager.getError();
                    }

                    if (groupedContacts != null) {
                        for (int i = 0; i < groupedContacts.length; i++) {
                            // Groups are flattened in their returned order into one list.
                            for (int j = 0; j < groupedContacts[i].ids().length; j++) {
                                MyContact myContact = new MyContact();

                                myContact.userThumbnail = null;
                                myContact.userId = groupedContacts[i].ids()[j];

                                contacts.add(myContact);
                            }
                        }
                    }
                }

                mContactsChanged = false;
                return null;
            }

            protected void onPostExecute(Void v) {
                super.onPostExecute(v);

                if (getView() != null) {
                    getView().stopIndicator();
                }

                // The list is shown even on error, so a failed sync displays an empty list before
                // the alert.
                mContacts = contacts;
                mTotalContacts = mContacts.size();
                showView();
                mLoading = false;

                if (error != null && getView() != null) {
                    getView().alertMessage(error);
                }
            }
        };
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    void showView() {
        if (getView() == null) {
            return;
        }

        getView().showContacts(mContacts);
    }

    /**
     * Also false when the contact is not found locally.
     */
    public boolean hasThumbnail(String userId) {
        MTOUser user = Globals.contactManager().localGetContact(userId);
        return user != null && user.hasThumbnail() ;
    }

    /**
     * Resolves a thumbnail file path for the row at index and reports it through
     * loadThumbnailCompleted, passing an empty path when none is found.
     */
    public void loadThumbnail(int index, String contactId) {
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            String filePath = "";

            @Override
            protected Void doInBackground(Void... params) {
                Globals.examManager();

                // try the local thumbnail first, otherwise fetch it
                MTOInteger notModified = new MTOInteger();
                MTOString thumbnail = new MTOString();
                int ret = Globals.contactManager().localGetThumbnail(contactId, notModified, thumbnail);
                // A local return of 1 with notModified not 1 ends with no path and no remote
                // fetch; only a return other than 1 leads to getThumbnail.
                if (ret == 1) {
                    if (notModified.value == 1) {
                        filePath = thumbnail.value;
                    }
                } else {
                    ret = Globals.contactManager().getThumbnail(contactId, notModified, thumbnail);
                    if (ret == 1) {
                        if (notModified.value == 1) {
                            filePath = thumbnail.value;
                        }
                    }
                }

                return null;
            }

            protected void onPostExecute(Void v) {
                super.onPostExecute(v);

                if (getView() != null) {
                    getView().loadThumbnailCompleted(index, filePath);
                }
            }
        };
        // SERIAL_EXECUTOR runs these thumbnail tasks one at a time in request order.
        task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    public boolean searchMode() {
        return mSearchMode;
    }

    public boolean editMode() {
        return mEditMode;
    }

    public String queryString() {
        return mQueryString;
    }

    /**
     * If a load is already running the reload is dropped, but the new mode stays set for the next
     * one.
     */
    public void setSearchMode(boolean searchMode) {
        mSearchMode = searchMode;

        reloadData();
    }

    /**
     * Selection is cleared only on entering edit mode; leaving it keeps the ids.
     */
    public void setEditMode(boolean editMode) {
        mEditMode = editMode;

        if (editMode) {
            mSelectedContactIds.clear();
        }
    }

    public boolean noneSelected() {
        return mSelectedContactIds.keySet().size() == 0;
    }

    /**
     * Compares sizes only: true when the number of selected ids equals the size of the current
     * list.
     */
    public boolean allSelected() {
        return mSelectedContactIds.keySet().size() == mContacts.size();
    }

    public void selectAll() {
        for (int i = 0; i < mContacts.size(); i++) {
            setContactIdSelected(mContacts.get(i).userId, true);
        }
    }

    public void unselectAll() {
        mSelectedContactIds.clear();
    }

    public void setContactIdSelected(String Id, boolean selected) {
        if (selected) {
            mSelectedContactIds.put(Id, true);
        } else {
            mSelectedContactIds.remove(Id);
        }
    }

    /**
     * The null check comes first, so a missing id returns false instead of unboxing null.
     */
    public boolean contactIdIsSelected(String Id) {
        if (mSelectedContactIds.get(Id) == null) {
            return false;
        }
        return mSelectedContactIds.containsKey(Id) && mSelectedContactIds.get(Id);
    }

    public int totalContacts() {
        return mTotalContacts;
    }

    public MTOUser getContact(String userId) {
        return Globals.contactManager().localGetContact(userId);
    }

    /**
     * Like setSearchMode, the query is stored even when a running load makes the reload a no-op.
     */
    public void didSearch(String queryString) {
        mSearchMode = true;
        mQueryString = queryString;

        reloadData();
    }

    /**
     * Does nothing with an empty selection or while a load runs; on success the list reloads, and
     * the selection is left as it is.
     */
    public void deleteContacts() {
        if (mSelectedContactIds.size() == 0) {
            return;
        }

        if (mLoading) {
            return;
        }
        mLoading = true;

        if (getView() != null) {
            getView().startIndicatorWithMessage();
        }

        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            MTOError error = null;
            // Keys are copied on the main thread in HashMap iteration order, so the order of ids
            // is unspecified.
            String[] userIds = mSelectedContactIds.keySet().toArray(
                    new String[mSelectedContactIds.size()]);

            @Override
            protected Void doInBackground(Void... params) {
                int ret = Globals.contactManager().deleteContacts(userIds);
                if (ret != 0) {
                    error = Globals.contactManager().getError();
                }

                return null;
            }

            protected void onPostExecute(Void v) {
                super.onPostExecute(v);

                if (getView() != null) {
                    getView().stopIndicator();
                }

                // mLoading must be false before reloadData below, or its guard would skip the
                // reload.
                mLoading = false;

                if (error != null) {
                    if (getView() != null) {
                        getView().alertMessage(error);
                    }
                } else {
                    reloadData();
                }
            }
        };
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public boolean isContactsChanged() {
        return mContactsChanged;
    }

    @Override
    public void onContactGroupsChanged() {

    }

    /**
     * Only flags the change; the list is not reloaded until the next reloadData call.
     */
    @Override
    public void onContactsChanged() {
        mContactsChanged = true;
    }

    /**
     * Writes the keys onCreate reads back; the contact list and the selection are not saved.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean("loading", mLoading);
        outState.putInt("total_contacts", mTotalContacts);
        outState.putBoolean("search_mode", mSearchMode);
        outState.putString("query_string", mQueryString);
        outState.putBoolean("edit_mode", mEditMode);
        outState.putBoolean("contacts_changed", mContactsChanged);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        MainListener.getInstance().unRegistMyContactsListener(this);
    }

}
