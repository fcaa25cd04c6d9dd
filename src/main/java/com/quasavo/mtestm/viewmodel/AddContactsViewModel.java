/*
 * Runs a remote contact search and lets the user add one of the results as a contact. didSearch
 * stores the query and calls reloadData. reloadData builds ServerContact rows on a thread-pool
 * task, then on the main thread records the total and pushes the rows to the view through
 * showView. addContact sends one user in the background and, on success, posts a contacts-changed
 * callback. mLoading keeps reloadData and addContact from overlapping, and the class stays
 * registered as a MyContactsListener from onCreate until onDestroy.
 */
package com.quasavo.mtestm.viewmodel;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.MainListener;
import com.quasavo.mtestm.common.MTOContactManager;
import com.quasavo.mtestm.common.MTOError;
import com.quasavo.mtestm.common.MTOInteger;
import com.quasavo.mtestm.common.MTOString;
import com.quasavo.mtestm.common.MTOUser;
import com.quasavo.mtestm.listenerinterface.MyContactsListener;
import com.quasavo.mtestm.model.ServerContact;
import com.quasavo.mtestm.viewinterface.IAddContactsView;

import eu.inloop.viewmodel.AbstractViewModel;

import java.util.ArrayList;

public class AddContactsViewModel extends AbstractViewModel<IAddContactsView> implements MyContactsListener {
    static final String TAG = "AddContactsViewModel";

    /**
     * Current search text; when it is null or empty, reloadData produces an empty list without
     * querying.
     */
    String mQueryString;
    /**
     * Rows handed to the view; reloadData replaces it with a new list on the worker thread.
     */
    ArrayList<ServerContact> mContacts;

    /**
     * Set before reloadData or addContact starts its task and cleared in onPostExecute; while it
     * is true, both methods return at once, so a second search or add is dropped, not queued.
     */
    boolean mLoading = false;
    int mTotalContacts = 0;
    /**
     * Set by onContactsChanged and cleared when a reload finishes; read through isContactsChanged.
     */
    boolean mContactsChanged = false;

    @Override
    public void onCreate(Bundle args, Bundle savedInstanceState) {
        super.onCreate(args, savedInstanceState);

        mQueryString = null;
        mContacts = new ArrayList<ServerContact>();
        mLoading = false;
        mTotalContacts = 0;
        mContactsChanged = false;

        // Only the query and the total survive recreation. mContacts is not
        // saved, so it stays empty until the next reloadData.
        if (savedInstanceState != null) {
            mTotalContacts = savedInstanceState.getInt("total_contacts");
            mQueryString = savedInstanceState.getString("query_string");
        }

        // Paired with the unregistration in onDestroy.
        MainListener.getInstance().registMyContactsListener(this);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onBindView(IAddContactsView view) {
        super.onBindView(view);

        // Binding only redisplays the current list and does not reload it.
        showView();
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
                // The list is reset before the empty-query check, so an empty query clears the
                // rows shown.
                mContacts = new ArrayList<ServerContact>();
                if (TextUtils.isEmpty(mQueryString)){
                    return null;
                }

                // Asks for at most 100 users starting at offset 0; a null result leaves the list
                // empty.
                MTOUser[] users = contactManager.queryContacts(mQueryString, 0, 100);
                if (users != null) {
                    for (int i = 0; i < users.length; i++) {
                        ServerContact contact = new ServerContact();
                        // Thumbnails are not loaded here; the view requests them per row through
                        // loadThumbnail.
                        contact.userThumbnail = null;
                        contact.user = users[i];
                        mContacts.add(contact);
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

                // For example, three returned users give a total of 3, which is saved across
                // recreation.
                mTotalContacts = mContacts.size();

                showView();
                mLoading = false;
                // Cleared only after a reload, so a change reported while the task ran also counts
                // as handled.
                mContactsChanged = false;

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
     * Looks only at the local contact store, so a user who is not saved locally yields false.
     */
    public boolean hasThumbnail(final String userId) {
        MTOUser user = Globals.contactManager().localGetContact(userId);
        if (user != null && user.hasThumbnail()) {
            return true;
        }
        return false;
    }

    /**
     * Tries the local thumbnail first and then getThumbnail. A result of 1 ends the lookup, and
     * the path is taken only when haveThumbnail is 1. Otherwise filePath stays "", so the view
     * receives an empty string. The serial executor runs these requests one at a time, in the
     * order they were made.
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
                    // The position is passed back so the view can match the path to its row.
                    getView().loadThumbnailCompleted(position, filePath);
                }
            }
        }).executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    public String queryString() {
        return mQueryString;
    }

    /**
     * True when the user already exists in the local contact store.
     */
    public boolean isAdded(String userId) {
        return Globals.contactManager().localGetContact(userId) != null;
    }

    public int totalContacts() {
        return mTotalContacts;
    }

    public void didSearch(String queryString) {
        // Replaces the query before reloading; if a load is already running, reloadData returns
        // and this query is not applied until the next reload.
        mQueryString = queryString;
        reloadData();
    }

    public void addContact(final MTOUser contact) {
        if (mLoading) { return; }
        mLoading = true;
        if (getView() != null) {
            getView().startIndicatorWithMessage();
        }
        (new AsyncTask<Void, Void, Void>() {
            MTOError error = null;

            @Override
            protected Void doInBackground(Void... args) {

                // Any nonzero result counts as failure, and the manager's error is then read for
                // the alert.
                int result = Globals.contactManager().addContact(contact);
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

                // Cleared before the result is reported, so the view may start another action from
                // its completion callback.
                mLoading = false;

                if (error != null) {
                    if (getView() != null) {
                        getView().alertMessage(error);
                    }

                } else {
                    if (getView() != null) {
                        getView().addContactCompleted();
                    }

                    // notify contacts changed
                    MainListener.getInstance().postContactsChangedCallback();
                }
            }
        }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public boolean isContactsChanged() {
        return mContactsChanged;
    }

    @Override
    public void onContactsChanged() {
        mContactsChanged = true;
    }

    @Override
    public void onContactGroupsChanged() {

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // onCreate reads back only the total and the query from the saved state.
        outState.putBoolean("loading", mLoading);
        outState.putInt("total_contacts", mTotalContacts);
        outState.putString("query_string", mQueryString);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        MainListener.getInstance().unRegistMyContactsListener(this);
    }
}
