/*
 * Pages through one group's notices from the exam manager, SEARCH_LIMIT at a time, into a list
 * shown by IGroupNoticesView. mStart holds the index of the last loaded notice, with -1 meaning
 * none, so each request starts at mStart + 1. A page shorter than the limit sets mNoMoreData.
 * getGroupNotices fetches only when there is no list or paging was reset, and otherwise re-shows
 * the current list, while loadMore appends a page. mLoading lets one task run at a time, and a
 * refresh asked for during a load is remembered in mRefreshPending and run when that load ends.
 * Update notices from the listener registration trigger that refresh. The list, mStart and the
 * no-more flag survive instance state.
 */
package com.quasavo.mtestm.viewmodel;

import android.os.AsyncTask;
import android.os.Bundle;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.MainListener;
import com.quasavo.mtestm.common.MTOError;
import com.quasavo.mtestm.common.MTOExamManager;
import com.quasavo.mtestm.common.MTOGroupNotice;
import com.quasavo.mtestm.listenerinterface.GroupNoticeListener;
import com.quasavo.mtestm.model.GroupNotice;
import com.quasavo.mtestm.viewinterface.IGroupNoticesView;

import eu.inloop.viewmodel.AbstractViewModel;

import java.util.ArrayList;

public class GroupNoticesViewModel extends AbstractViewModel<IGroupNoticesView> implements GroupNoticeListener{
    public static final String ARG_GROUP_ID = "ARG_GROUP_ID";
    public static final String ARG_CAN_EDIT = "ARG_CAN_EDIT";
    /**
     * Read by the view after showGroupNotices or loadMoreCompleted; null until a first page loads
     * or a saved list is restored.
     */
    public ArrayList<GroupNotice> list;
    boolean mLoading = false;
    /**
     * Set when onRefresh arrives mid-load; both tasks check it in onPostExecute.
     */
    boolean mRefreshPending = false;

    String groupId;

    boolean mNoMoreData;
    static final int SEARCH_LIMIT = 10;
    /**
     * For example, after a full first page of 10 it is 9, so the next request starts at 10.
     */
    int mStart;
    boolean mCanEdit;

    int ret;

    @Override
    public void onCreate(Bundle arguments, Bundle savedInstanceState) {
        super.onCreate(arguments, savedInstanceState);
        ret = -1;
        list = null;
        mStart = -1;
        mNoMoreData = false;
        // Stays true only without arguments; with arguments, getBoolean yields false when the key
        // is missing.
        mCanEdit = true;

        if (arguments != null) {
            groupId = arguments.getString(ARG_GROUP_ID);
            mCanEdit = arguments.getBoolean(ARG_CAN_EDIT);
        }
        if (savedInstanceState != null) {
            mStart = savedInstanceState.getInt("start");
            mNoMoreData = savedInstanceState.getBoolean("no_more_data");
            // Restoring the list together with mStart lets the next bind re-show saved notices
            // without fetching, because getGroupNotices then skips the call.
            list = (ArrayList<GroupNotice>)(savedInstanceState.getSerializable("list"));
        }

        MainListener.getInstance().registGroupNoticeListener(this);
    }

    public String getGroupId() {
        return groupId;
    }

    public boolean getCanEdit() {
        return mCanEdit;
    }

    /**
     * Changes the group without resetting mStart or the list.
     */
    public void setGroupId(String groupId) {
        this.groupId = groupId;
    }

    @Override
    public void onBindView(IGroupNoticesView iView) {
        super.onBindView(iView);
        getGroupNotices();
    }

    public void onRefresh() {
        if (mLoading) {
            mRefreshPending = true;
            return;
        }
        // Resetting paging makes the next getGroupNotices fetch from index 0 and replace the list.
        mStart = -1;
        mNoMoreData = false;
        getGroupNotices();
    }

    public void getGroupNotices() {
        if (mLoading)
            return;

        mLoading = true;

        new AsyncTask<Void, Void, Void>() {
            MTOError error = null;
            @Override
            protected Void doInBackground(Void... params) {
                MTOExamManager examManager = Globals.examManager();
                // When data exists and paging was not reset, no call is made and onPostExecute
                // just re-shows the list.
                if (list==null || mStart == -1) {
                    MTOGroupNotice[] mtoGroupNotices = examManager.getMTGroupNotices(groupId, mStart + 1, SEARCH_LIMIT);
                    if (mtoGroupNotices == null) {
                        error = examManager.getError();
                    } else {
                        // For example, 7 notices returned with a limit of 10 means the end was
                        // reached.
                        if (mtoGroupNotices.length < SEARCH_LIMIT)
                            mNoMoreData = true;

                        // A fresh list replaces the old one, so a refresh discards earlier pages.
                        list = new ArrayList<GroupNotice>();
                        for (int i = 0; i < mtoGroupNotices.length; i++) {
                            MTOGroupNotice mto = mtoGroupNotices[i];

                            GroupNotice n = new GroupNotice();
                            n.id = mto.Id();
                            n.groupName = mto.groupName();
                            n.authorName = mto.authorName();
                            n.title = mto.title();
                            n.body = mto.body();
                            n.isRead = mto.isRead();
                            n.isTop = mto.isTop();
                            n.readCount = mto.readCount();
                            n.created = mto.created();

                            list.add(n);
                        }

                        // For example, 10 notices give mStart 9.
                        mStart = list.size() - 1;
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void n) {
                super.onPostExecute(n);
                if (error != null) {
                    if (getView() != null) {
                        getView().alertMessage(error);
                    }
                } else if (getView() != null) {
                    getView().showGroupNotices(list);
                }

                mLoading = false;
                // Runs after mLoading is cleared; otherwise onRefresh would only set the pending
                // flag again.
                if (mRefreshPending) {
                    mRefreshPending = false;
                    onRefresh();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * mNoMoreData is not checked here; callers can consult noMoreData first.
     */
    public void loadMore() {
        if (mLoading)
            return;

        mLoading = true;

        new AsyncTask<Void, Void, Void>() {
            MTOError error = null;
            @Override
            protected Void doInBackground(Void... params) {
                MTOExamManager examManager = Globals.examManager();
                // For example, with mStart 9 this asks for up to 10 notices starting at index 10.
                MTOGroupNotice[] mtoGroupNotices = examManager.getMTGroupNotices(groupId, mStart + 1, SEARCH_LIMIT);
                // The error is read after every call, and a non-null error takes the alert branch
                // in onPostExecute instead of loadMoreCompleted.
                error = examManager.getError();

                if (mtoGroupNotices != null) {
                    if (mtoGroupNotices.length < SEARCH_LIMIT)
                        mNoMoreData = true;

                    // The list can still be null if the first load failed, so loadMore starts it.
                    if (list == null)
                        list = new ArrayList<GroupNotice>();
                    for (int i = 0; i < mtoGroupNotices.length; i++) {
                        MTOGroupNotice mto = mtoGroupNotices[i];

                        GroupNotice n = new GroupNotice();
                        n.id = mto.Id();
                        n.groupName = mto.groupName();
                        n.authorName = mto.authorName();
                        n.title = mto.title();
                        n.body = mto.body();
                        n.isRead = mto.isRead();
                        n.isTop = mto.isTop();
                        n.readCount = mto.readCount();
                        n.created = mto.created();

                        list.add(n);
                    }

                    // For example, 10 existing plus 7 new notices give 17 items and mStart 16.
                    mStart = list.size() - 1;
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void n) {
                super.onPostExecute(n);
                if (error != null) {
                    if (getView() != null) {
                        getView().alertMessage(error);
                    }
                } else if (getView() != null) {
                    // The whole list is passed, not only the new page.
                    getView().loadMoreCompleted(list);
                }
                mLoading = false;
                if (mRefreshPending) {
                    mRefreshPending = false;
                    onRefresh();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putInt("start", mStart);
        savedInstanceState.putBoolean("no_more_data", mNoMoreData);
        savedInstanceState.putBoolean("loading", mLoading);
        savedInstanceState.putSerializable("list", list);
    }

    public boolean noMoreData() {
        return mNoMoreData;
    }

    /**
     * onRefresh resets paging. If a load is already running, the refresh runs after it finishes.
     */
    @Override
    public void onGroupNoticesUpdated() {
        onRefresh();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Stops notice callbacks once the view model is destroyed.
        MainListener.getInstance().unRegistGroupNoticeListener(this);
    }
}
