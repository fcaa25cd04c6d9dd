/*
 * Keeps the member list, the paging offset and the loading flags across view rebinds and saved
 * state. One AsyncTask runs at a time. It reads groupId, mSearchText and mStart when it starts;
 * when it finishes, it rebuilds or extends the list and moves mStart to the last index. A refresh
 * asked for during a load is deferred and runs when that load completes. Results reach the view
 * only if one is bound at that moment.
 */
package com.quasavo.mtestm.viewmodel;

import android.os.AsyncTask;
import android.os.Bundle;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.common.MTOError;
import com.quasavo.mtestm.common.MTOExamManager;
import com.quasavo.mtestm.common.MTOGroupMember;
import com.quasavo.mtestm.model.GroupMember;
import com.quasavo.mtestm.viewinterface.IMyJoinedGroupMemberView;

import eu.inloop.viewmodel.AbstractViewModel;

import java.util.ArrayList;

/**
 * Loads the members of a group I joined in pages of SEARCH_LIMIT, optionally filtered by the
 * search text.
 */
public class MyJoinedGroupMemberViewModel extends AbstractViewModel<IMyJoinedGroupMemberView> {
    /**
     * Page size; a page with fewer items marks the end of the data.
     */
    static final int SEARCH_LIMIT = 30;

    /**
     * null means nothing has loaded yet, which makes onBindView start a refresh.
     */
    ArrayList<GroupMember> list;
    String groupId;
    String mSearchText;
    boolean mSearchMode;
    /**
     * Index of the last loaded member, -1 when nothing is loaded; the next page starts at
     * mStart + 1.
     */
    int mStart;
    boolean mNoMoreData;
    /**
     * True from the start of a load until its onPostExecute, so requests never overlap.
     */
    boolean mLoading;
    /**
     * Set when onRefresh arrives during a load, so the refresh runs once that load ends.
     */
    boolean mRefreshPending;

    public String groupId() { return groupId; }
    public String searchText() { return mSearchText; }
    public void setSearchText(String value) { mSearchText = value; }
    public boolean searchMode() { return mSearchMode; }
    public void setSearchMode(boolean mode) { mSearchMode = mode; }
    public boolean noMoreData() { return mNoMoreData; }

    public int getListSize() {
        return list == null ? 0 : list.size();
    }

    @Override
    public void onCreate(Bundle arguments, Bundle savedState) {
        super.onCreate(arguments, savedState);
        // Defaults first; a saved state below then restores the offset, the end flag and the list.
        list = null;
        mStart = -1;
        mNoMoreData = false;
        mSearchText = "";
        mSearchMode = false;
        if (arguments != null) {
            groupId = arguments.getString("group_id");
        }
        if (savedState != null) {
            mStart = savedState.getInt("start");
            mNoMoreData = savedState.getBoolean("no_more_data");
            list = (ArrayList<GroupMember>) savedState.getSerializable("list");
        }
    }

    @Override
    public void onBindView(IMyJoinedGroupMemberView view) {
        super.onBindView(view);
        // A restored or retained list is shown again without a new request.
        if (list != null) {
            view.showView(list);
        } else {
            onRefresh();
        }
    }

    /**
     * Fetches the first page again and replaces the list. While a load runs, the refresh waits
     * until it finishes.
     */
    public void onRefresh() {
        if (mLoading) {
            mRefreshPending = true;
            return;
        }
        // Resetting before the load makes the request ask from index 0.
        mStart = -1;
        mNoMoreData = false;
        load(false);
    }

    /**
     * Appends the next page to the list.
     */
    public void loadMore() {
        load(true);
    }

    void load(final boolean more) {
        // A load asked for while another runs is dropped, not queued.
        if (mLoading) {
            return;
        }
        mLoading = true;
        new AsyncTask<Void, Void, Void>() {
            MTOError error = null;
            MTOGroupMember[] items = null;

            @Override
            protected Void doInBackground(Void... voids) {
                MTOExamManager manager = Globals.examManager();
                // The offset is the next unloaded index. Example: after two full pages the list
                // holds 60 members, mStart is 59, and the request starts at 60.
                items = manager.getMTGroupMembers(groupId, mSearchText, false, mStart + 1, SEARCH_LIMIT);
                // A null array means the request failed; the manager's error is kept for the view.
                if (items == null) {
                    error = manager.getError();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                if (items != null) {
                    // Example: 30 items leave more to load, while 12 items set the end flag. A
                    // failed request leaves the flag as it was.
                    if (items.length < SEARCH_LIMIT) {
                        mNoMoreData = true;
                    }
                    // A refresh replaces the list; a load-more appends to it, or starts a new list
                    // if none exists.
                    if (!more || list == null) {
                        list = new ArrayList<>();
                    }
                    for (int i = 0; i < items.length; i++) {
                        GroupMember member = new GroupMember();
                        member.name = items[i].name();
                        member.id = items[i].Id();
                        member.status = items[i].status();
                        member.hasThumbnail = items[i].hasThumbnail();
                        member.isAdmin = items[i].isAdmin();
                        list.add(member);
                    }
                    // mStart tracks the list's last index, so the next page continues right after
                    // it.
                    mStart = list.size() - 1;
                }
                // The flag is cleared first so the pending onRefresh can start at once instead of
                // being deferred again.
                mLoading = false;
                if (mRefreshPending) {
                    mRefreshPending = false;
                    onRefresh();
                }
                // With no bound view, the state is still updated and the next onBindView shows it.
                if (getView() == null) {
                    return;
                }
                if (error != null) {
                    getView().alertMessage(error);
                }
                if (more) {
                    // A failed load-more passes null to the view, after the alert above.
                    getView().loadMoreCompleted(items == null ? null : list);
                } else if (items != null) {
                    getView().showView(list);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("start", mStart);
        outState.putBoolean("no_more_data", mNoMoreData);
        outState.putSerializable("list", list);
    }
}
