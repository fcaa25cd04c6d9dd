/*
 * Loads and pages the members of one group for a bound view, and approves join requests, removes
 * members and fetches member thumbnails on background AsyncTasks. Paging state lives in mStart,
 * the index of the last loaded row (-1 when nothing is loaded), so each request asks the manager
 * for up to 30 members starting at mStart + 1, and mNoMoreData is set once a page comes back
 * short. Fetch, load-more, approve and remove share the mLoading flag, so only one runs at a time
 * and calls made meanwhile are dropped, except onRefresh, which is queued through mRefreshPending.
 */
package com.quasavo.mtestm.viewmodel;

import android.os.AsyncTask;
import android.os.Bundle;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.MainListener;
import com.quasavo.mtestm.common.MTOError;
import com.quasavo.mtestm.common.MTOExamManager;
import com.quasavo.mtestm.common.MTOGroupMember;
import com.quasavo.mtestm.common.MTOInteger;
import com.quasavo.mtestm.common.MTOString;
import com.quasavo.mtestm.listenerinterface.AccountListener;
import com.quasavo.mtestm.model.GroupMember;
import com.quasavo.mtestm.viewinterface.IMyCreatedGroupMemberView;

import eu.inloop.viewmodel.AbstractViewModel;

import java.util.ArrayList;

public class MyCreatedGroupMemberViewModel extends AbstractViewModel<IMyCreatedGroupMemberView> implements AccountListener {
    /**
     * Rows shown by the view; null until the first page arrives or a saved list is restored,
     * replaced by getGroupMember and appended to by loadMore.
     */
    public ArrayList<GroupMember> list;

    String mSearchText;
    boolean mSearchMode;
    public String searchText() { return mSearchText; }
    public void setSearchText(String value) { mSearchText = value; }
    public boolean searchMode() { return mSearchMode; }
    public void setSearchMode(boolean mode) { mSearchMode = mode; }

    /**
     * Index of the last loaded row, or -1 before any page; the next request starts at mStart + 1.
     */
    int mStart;
    boolean mNoMoreData;
    /**
     * Page size of every member request; a page shorter than this marks the end of the data.
     */
    static final int SEARCH_LIMIT = 30;
    boolean isDeleteSuccess;
    boolean isAgreeSuccess;
    public boolean isDeleteSuccess() { return isDeleteSuccess; }
    public void setDeleteSuccess(boolean deleteSuccess) { this.isDeleteSuccess = deleteSuccess; };
    public boolean isAgreeSuccess() { return isAgreeSuccess; }
    /**
     * Set while a fetch, load-more, approve or remove task runs; each of those methods returns at
     * once when it is true, and each task clears it in onPostExecute.
     */
    boolean mLoading = false;
    /**
     * Set by onRefresh while a task runs, so that task reruns onRefresh after it finishes instead
     * of the refresh being lost.
     */
    boolean mRefreshPending = false;
    /**
     * Result code of the last approve or remove call; any nonzero value is treated as failure.
     */
    int ret;

    String groupId;
    public String groupId() { return groupId; }
    int memberCount;

    @Override
    public void onCreate(Bundle arguments, Bundle savedState) {
        super.onCreate(arguments, savedState);

        // Defaults first; a saved state below overrides paging, the end flag and the list, while
        // search text and mode always start empty and off.
        ret = -1;
        list = null;
        mStart = -1;
        mNoMoreData = false;
        isDeleteSuccess = false;
        isAgreeSuccess = false;
        mSearchText = "";
        mSearchMode = false;

        // group_id and group_count come from the launch arguments; memberCount is 0 when
        // group_count is absent.
        if (arguments != null) {
            groupId = arguments.getString("group_id");
            memberCount = arguments.getInt("group_count", 0);
        }
        // Restoring list and mStart together makes the first getGroupMember call reuse the saved
        // rows instead of requesting them again.
        if (savedState != null) {
            mStart = savedState.getInt("start");
            mNoMoreData = savedState.getBoolean("no_more_data");
            list = (ArrayList<GroupMember>)savedState.getSerializable("list");
        }

        // Registration here is paired with the unregister call in onDestroy.
        MainListener.getInstance().registAccountListener(this);
    }

    /**
     * position must index a row of an already loaded list.
     */
    public String getContactId(int position) {
        return list.get(position).id;
    }
    public boolean getContactIsAdmin(int position) {
        return list.get(position).isAdmin;
    }

    public void setMemberCount(int count) {
        memberCount = count;
    }
    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    @Override
    public void onBindView(IMyCreatedGroupMemberView view) {
        super.onBindView(view);
        // Every bind triggers getGroupMember; when rows are already loaded this only shows them
        // again without a request.
        getGroupMember();
    }

    /**
     * Resets paging so the next fetch asks for the first page and replaces the list. If a request
     * is running, the refresh runs once it finishes.
     */
    public void onRefresh() {
        if (mLoading) {
            mRefreshPending = true;
            return;
        }
        // Resetting to -1 makes getGroupMember skip its reuse check and request from offset 0,
        // replacing the list.
        mStart = -1;
        mNoMoreData = false;
        this.getGroupMember();
    }

    /**
     * Shows the first page of members for groupId and the current search text, or the existing
     * list without a request when rows are already loaded.
     */
    public void getGroupMember() {
        if (mLoading) {
            return;
        }
        mLoading = true;

        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            MTOError error = null;
            MTOGroupMember[] items = null;

            @Override
            protected Void doInBackground(Void... voids) {
                MTOExamManager manager = Globals.examManager();
                // With a loaded list and mStart not -1 nothing is requested; items and error stay
                // null, so onPostExecute just hands the current list to the view.
                if ( list != null && mStart != -1) {
                    return null;
                }

                items = manager.getMTGroupMembers(groupId, mSearchText, false, mStart + 1, SEARCH_LIMIT);
                if (items == null) {
                    error = manager.getError();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                if (items != null) {
                    // For example, 12 rows returned against the limit of 30 sets mNoMoreData, so
                    // the view can stop asking for more.
                    if (items.length < SEARCH_LIMIT) { mNoMoreData = true; }
                    // A new list replaces any earlier rows, so this path holds only the latest
                    // first page.
                    list = new ArrayList<>();
                    for(int i=0; i<items.length; i++) {
                        MTOGroupMember groupMember =items[i];
                        GroupMember member = new GroupMember();
                        member.name = groupMember.name();
                        member.id = groupMember.Id();
                        member.status = groupMember.status();
                        member.hasThumbnail = groupMember.hasThumbnail();
                        member.verificationMessage = groupMember.verificationMessage();
                        member.isAdmin = groupMember.isAdmin();
                        list.add(member);
                    }
                    // After a full first page of 30 rows mStart becomes 29, and the next loadMore
                    // asks for offset 30.
                    mStart = list.size()-1;
                }
                if (error != null) {
                    if (getView() != null) {
                        getView().alertMessage(error);
                    }
                } else {
                    if (getView() != null) {
                        getView().showGroupMember(list);
                    }
                }
                // mLoading is cleared before the pending check so the rerun onRefresh is not
                // turned away by its own guard.
                mLoading = false;
                if (mRefreshPending) {
                    mRefreshPending = false;
                    onRefresh();
                }
            }
        };
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Appends the next page, from offset mStart + 1, to list and passes the whole list to
     * loadMoreCompleted.
     */
    public void loadMore() {
        if (mLoading) {
            return;
        }
        mLoading = true;

        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            MTOError error = null;
            MTOGroupMember[] items = null;

            @Override
            protected Void doInBackground(Void... voids) {
                MTOExamManager manager = Globals.examManager();

                items = manager.getMTGroupMembers(groupId, mSearchText, false, mStart+1, SEARCH_LIMIT);
                // The manager's error is read after every request; when it is non-null the alert
                // takes the place of loadMoreCompleted, though any rows received are still
                // appended.
                error = manager.getError();
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                if (items != null) {
                    if (items.length < SEARCH_LIMIT) {
                        mNoMoreData = true;
                    }
                    // list can still be null when loadMore runs before any first page has arrived.
                    if (list == null) {
                        list = new ArrayList<>();
                    }
                    for(int i=0; i<items.length; i++) {
                        MTOGroupMember groupMember =items[i];
                        GroupMember member = new GroupMember();
                        member.name = groupMember.name();
                        member.id = groupMember.Id();
                        member.status = groupMember.status();
                        member.hasThumbnail = groupMember.hasThumbnail();
                        member.verificationMessage = groupMember.verificationMessage();
                        member.isAdmin = groupMember.isAdmin();
                        list.add(member);
                    }
                    // Example: 30 rows loaded (mStart 29) plus 18 new ones gives 48 rows and
                    // mStart 47, and mNoMoreData is set since 18 is under 30.
                    mStart = list.size()-1;
                }

                if (error != null) {
                    if (getView() != null) {
                        getView().alertMessage(error);
                    }
                } else {
                    if (getView() != null) {
                        getView().loadMoreCompleted(list);
                    }
                }
                mLoading = false;
                if (mRefreshPending) {
                    mRefreshPending = false;
                    onRefresh();
                }
            }
        };
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Approves the pending join of the row at position; nothing happens while another task runs or
     * when position is past the end of list.
     */
    public void agreeJoining(final int position) {
        if(mLoading) {
            return;
        }
        if (position >= list.size()) {
            return;
        }
        mLoading = true;
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            MTOError error = null;

            @Override
            protected Void doInBackground(Void... voids) {
                MTOExamManager manager = Globals.examManager();
                String contactId = list.get(position).id;
                // A result of 0 means success; any other value takes the manager's error for the
                // alert.
                ret = manager.approveJoiningMTGroup(groupId, contactId);
                if (ret != 0) {
                    error = manager.getError();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                if (error != null) {
                    mLoading = false;
                    if (getView() != null) {
                        getView().alertMessage(error);
                    }
                } else {
                    mLoading = false;
                    // On success the row's status is set to 2 locally, without a new request, and
                    // the view is told which row changed and its new status.
                    list.get(position).status = 2;
                    if (getView() != null) {
                        getView().agreeJoiningSuccess(position, list.get(position).status);
                    }
                    isAgreeSuccess = true;
                }
                if (mRefreshPending) {
                    mRefreshPending = false;
                    onRefresh();
                }
            }
        };
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Removes the member at position from the group, with the same busy and range checks as
     * agreeJoining.
     */
    public void deleteMember(final int position) {
        if(mLoading) {
            return;
        }
        if (position >= list.size()) {
            return;
        }
        mLoading = true;
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            MTOError error = null;

            @Override
            protected Void doInBackground(Void... voids) {
                MTOExamManager manager = Globals.examManager();
                String contactId = list.get(position).id;
                ret = manager.kickOutMTGroup(groupId, contactId);
                if (ret != 0) {
                    error = manager.getError();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                if (error != null) {
                    mLoading = false;
                    if (getView() != null) {
                        getView().alertMessage(error);
                    }
                } else {
                    mLoading = false;
                    // One row fewer on the server shifts later rows down by one, so mStart drops
                    // with it: with 30 rows loaded (mStart 29), removing one leaves mStart 28, and
                    // the next loadMore starts at offset 29, where the former row 30 now sits.
                    mStart--;
                    // The view removes the row from list, which its adapter shares; without a
                    // view it is removed here.
                    if (getView() != null) {
                        getView().deleteMemberSuccess(position);
                    } else {
                        list.remove(position);
                    }
                    isDeleteSuccess = true;
                }
                if (mRefreshPending) {
                    mRefreshPending = false;
                    onRefresh();
                }
            }
        };
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Resolves a thumbnail file path for contactId and reports it to the view with the row
     * position; it neither checks nor sets mLoading, so it can run alongside the other tasks.
     */
    public void loadThumbnail(final int position, final String contactId) {
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            // Stays empty when neither lookup yields a file, and the view then receives the empty
            // path.
            String filePath = "";

            @Override
            protected Void doInBackground(Void... voids) {
                Globals.examManager();
                MTOInteger status = new MTOInteger();
                MTOString filepath = new MTOString();
                int ret;

                // Try the local cache first, then fetch from the server
                ret = Globals.contactManager().localGetThumbnail(contactId, status, filepath);
                // A return of 1 from the local lookup ends the search even when status is not 1,
                // so the server is asked only when the local call returns something else.
                if (ret == 1) {
                    // The path is taken only when both the return value and status are 1.
                    if (status.value == 1) {
                        filePath = filepath.value;
                    }
                    return null;
                }
                ret = Globals.contactManager().getThumbnail(contactId, status, filepath);
                if (ret == 1) {
                    if (status.value == 1) {
                        filePath = filepath.value;
                    }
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
        };
        // The serial executor runs thumbnail tasks one after another, in the order they were
        // started.
        task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // start, no_more_data and list are the keys onCreate reads back to restore paging and rows
        // after recreation.
        outState.putInt("start", mStart);
        outState.putBoolean("no_more_data", mNoMoreData);
        outState.putBoolean("loading", mLoading);
        outState.putSerializable("list", list);
    }

    public boolean noMoreData() {
        return mNoMoreData;
    }

    @Override
    public void onAccountLoginLogout() {
        // An expired account closes the view; any other login or logout change reloads the first
        // page through onRefresh.
        if (Globals.account().isExpired()) {
            if (getView() != null) {
                getView().finish();
            }
        } else {
            onRefresh();
        }
    }

    @Override
    public void onAccountProfileChanged() {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Pairs with the registration made in onCreate.
        MainListener.getInstance().unRegistAccountListener(this);
    }
}
