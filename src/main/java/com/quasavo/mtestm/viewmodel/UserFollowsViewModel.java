/*
 * Holds the state of a screen listing the users one account follows, loading pages on background
 * AsyncTasks and passing results to the bound IUserFollowsView. onBindView and onRefresh both go
 * through getUserFollows, which puts the first page into list. loadMore appends the next page, and
 * follow toggles following for one listed user. All three share list, mStart and mNoMoreData, and
 * each clears mLoading in onPostExecute on the main thread before replaying a refresh that arrived
 * meanwhile. Login and logout events come through the AccountListener registered in onCreate and
 * removed in onDestroy.
 */
package com.quasavo.mtestm.viewmodel;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.MTestMApplication;
import com.quasavo.mtestm.MainListener;
import com.quasavo.mtestm.common.MTOError;
import com.quasavo.mtestm.common.MTOExamManager;
import com.quasavo.mtestm.common.MTOUser;
import com.quasavo.mtestm.listenerinterface.AccountListener;
import com.quasavo.mtestm.viewinterface.IUserFollowsView;

import eu.inloop.viewmodel.AbstractViewModel;

import java.util.ArrayList;

/**
 * Pages through the users followed by mUserId, SEARCH_LIMIT at a time, filtered by mSearchText.
 * mLoading allows only one request (page load or follow) at a time; a call made while one runs is
 * dropped, not queued, except onRefresh, which runs once the running request finishes.
 */
public class UserFollowsViewModel extends AbstractViewModel<IUserFollowsView> implements AccountListener {
    /**
     * Loaded users in server order; null until the first page arrives, replaced by each first-page
     * load and extended by loadMore.
     */
    public ArrayList<MTOUser> list;
    String mUserId;
    boolean mLoading;
    /**
     * Index of the last loaded item, or -1 when nothing is loaded; the next request starts at
     * mStart + 1, so after a first page of 30 users it is 29 and loadMore asks from 30.
     */
    int mStart;
    /**
     * Set once a page returns fewer than SEARCH_LIMIT users; only onRefresh clears it.
     */
    boolean mNoMoreData;
    boolean mRefreshPending;
    String mSearchText;
    /**
     * Only stored and returned for the view; no request in this class reads it.
     */
    boolean mSearchMode;

    public final static String ARG_USER_ID = "ARG_USER_ID";
    /**
     * Page size sent with every request, and the threshold that sets mNoMoreData.
     */
    static final int SEARCH_LIMIT = 30;

    @Override
    public void onCreate(Bundle arguments, Bundle savedInstanceState) {
        super.onCreate(arguments, savedInstanceState);

        mLoading = false;
        list = null;
        mStart = -1;
        mNoMoreData = false;
        mSearchText = "";
        mSearchMode = false;

        // arguments is read without a null check, so it must be supplied; a saved state below
        // overrides this id.
        mUserId = arguments.getString(ARG_USER_ID);

        if (savedInstanceState != null) {
            mUserId = savedInstanceState.getString("user_id");
        }

        MainListener.getInstance().registAccountListener(this);
    }

    public String searchText() {
        return mSearchText;
    }

    public void setSearchText(String text) {
        mSearchText = text;
    }

    public boolean searchMode() {
        return mSearchMode;
    }

    public void setSearchMode(boolean searchMode) {
        mSearchMode = searchMode;
    }

    /**
     * Call only after a page has loaded, since list is null until then.
     */
    public int getListSize() {
        return list.size();
    }

    public String userId() {
        return mUserId;
    }

    @Override
    public void onBindView(IUserFollowsView iView) {
        super.onBindView(iView);
        // Every bind calls getUserFollows; if a list is already loaded, it is shown again without
        // a new request.
        getUserFollows();
    }

    public void onRefresh() {
        if (mLoading) {
            mRefreshPending = true;
            return;
        }
        // Resetting mStart to -1 makes getUserFollows fetch from index 0 and replace list instead
        // of reusing it.
        mStart = -1;
        mNoMoreData = false;
        getUserFollows();
    }

    public void getUserFollows() {
        if (mLoading) {
            return;
        }
        mLoading = true;
        new AsyncTask<Void, Void, Void>() {
            MTOUser[] items = null;
            MTOError error = null;

            @Override
            protected Void doInBackground(Void... params) {
                MTOExamManager examManager = Globals.examManager();

                // With a list loaded and mStart set there is nothing to fetch: items and error
                // stay null, and onPostExecute shows the current list again.
                if (list != null && mStart != -1) {
                    return null;
                }
                // mStart is -1 whenever this line runs, so the first page starts at index 0.
                items = examManager.getUserFollows(mUserId, mSearchText, mStart + 1, SEARCH_LIMIT);
                // A null result is the failure signal, and only then is the error read from the
                // manager.
                if (items == null) {
                    error = examManager.getError();
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                if (items != null) {
                    // A short page, e.g. 12 of 30, means the server has no more rows to give.
                    if (items.length < UserFollowsViewModel.SEARCH_LIMIT) {
                        mNoMoreData = true;
                    }
                    // A new list replaces the old one, so a refresh drops earlier pages.
                    list = new ArrayList<MTOUser>();
                    for (int i = 0; i < items.length; i++) {
                        MTOUser user = items[i];
                        list.add(user);
                    }
                    mStart = list.size() - 1;
                }

                // On failure list keeps its old content and the view gets only the error.
                if (error != null) {
                    if (getView() != null) {
                        getView().alertMessage(error);
                    }
                } else {
                    if (getView() != null) {
                        getView().showView(list);
                    }
                }

                // Cleared before the pending refresh so that onRefresh's own mLoading check lets
                // it run.
                mLoading = false;
                if (mRefreshPending) {
                    mRefreshPending = false;
                    onRefresh();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void loadMore() {
        if (mLoading) {
            return;
        }
        mLoading = true;
        new AsyncTask<Void, Void, Void>() {
            MTOUser[] items = null;
            MTOError error = null;

            @Override
            protected Void doInBackground(Void... params) {
                MTOExamManager examManager = Globals.examManager();
                // Continues right after the last loaded item, using the same search text.
                items = examManager.getUserFollows(mUserId, mSearchText, mStart + 1, SEARCH_LIMIT);
                // Unlike getUserFollows, the error is read after every call, and it alone decides
                // success below.
                error = examManager.getError();

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                if (error == null) {
                    if (items.length < UserFollowsViewModel.SEARCH_LIMIT) {
                        mNoMoreData = true;
                    }
                    // The list is created here if loadMore runs before any first page arrived.
                    if (list == null) {
                        list = new ArrayList<MTOUser>();
                    }
                    for (int i = 0; i < items.length; i++) {
                        MTOUser user = items[i];
                        list.add(user);
                    }
                    // Moves the cursor to the new end, e.g. 30 + 30 items gives 59, so the next
                    // request starts at 60.
                    mStart = list.size() - 1;
                }

                if (error != null) {
                    if (getView() != null) {
                        getView().alertMessage(error);
                    }
                } else {
                    if (getView() != null) {
                        // The view receives the whole grown list, not only the new page.
                        getView().loadMoreCompleted(list);
                    }
                }

                mLoading = false;
                if (mRefreshPending) {
                    mRefreshPending = false;
                    onRefresh();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void follow(int position) {
        // The call ends before mLoading is set when there is no list or the position is at or past
        // its end.
        if (list == null || position >= list.size()) {
            return;
        }
        if (mLoading) {
            return;
        }
        mLoading = true;
        if (getView() != null) {
            getView().startIndicatorWithMessage();
        }
        new AsyncTask<Void, Void, Void>() {
            int ret = -1;
            MTOError error = null;

            @Override
            protected Void doInBackground(Void... params) {
                Context context = MTestMApplication.sContext;

                // The user is taken from list and changed in place, so the new state is already in
                // list when followCompleted fires.
                MTOUser user = list.get(position);
                if (user.isMyFollow()) {
                    ret = Globals.account().unfollowUser(user.Id());
                } else {
                    ret = Globals.account().followUser(user.Id());
                }
                // 0 means success; only then are the flag and the follower count flipped locally
                // by one, without a reload.
                if (ret == 0) {
                    if (user.isMyFollow()) {
                        user.setIsMyFollow(false);
                        user.setFollowerCount(user.followerCount() - 1);
                    } else {
                        user.setIsMyFollow(true);
                        user.setFollowerCount(user.followerCount() + 1);
                    }
                } else {
                    error = Globals.account().getError();
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                if (getView() != null) {
                    getView().stopIndicator();
                }

                if (error != null) {
                    if (getView() != null) {
                        getView().alertMessage(error);
                    }
                } else {
                    if (getView() != null) {
                        // Only the position is passed, since the updated user already sits in
                        // list.
                        getView().followCompleted(position);
                    }
                }

                mLoading = false;
                if (mRefreshPending) {
                    mRefreshPending = false;
                    onRefresh();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public boolean noMoreData() {
        return mNoMoreData;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the user id is saved; the list is fetched again after the view model is created
        // anew.
        outState.putString("user_id", mUserId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        MainListener.getInstance().unRegistAccountListener(this);
    }

    @Override
    public void onAccountProfileChanged() {
    }

    @Override
    public void onAccountLoginLogout() {
        // An expired account closes the screen. Otherwise mStart is reset so the list is fetched
        // again for the current account.
        if (Globals.account().isExpired()) {
            if (getView() != null) {
                getView().finish();
            }
        } else {
            onRefresh();
        }
    }
}
