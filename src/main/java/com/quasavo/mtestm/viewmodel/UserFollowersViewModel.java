/*
 * Loads and pages through the followers of one user, optionally filtered by search text, and lets
 * the viewer follow or unfollow a listed user. The first fetch replaces the list, and later
 * loadMore calls append pages of SEARCH_LIMIT users. mStart holds the index of the last loaded
 * entry, so each request starts one past it. All three background operations share the mLoading
 * flag, so only one runs at a time. A refresh requested meanwhile is remembered in mRefreshPending
 * and runs when the current operation finishes.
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
import com.quasavo.mtestm.viewinterface.IUserFollowersView;

import eu.inloop.viewmodel.AbstractViewModel;

import java.util.ArrayList;

public class UserFollowersViewModel extends AbstractViewModel<IUserFollowersView> implements AccountListener {

    /**
     * Null until the first successful fetch; the view receives this same list object.
     */
    public ArrayList<MTOUser> list;
    boolean mLoading;
    String mUserId;
    /**
     * Index of the last loaded user, or -1 when nothing is loaded. Requests start at mStart + 1,
     * so -1 means offset 0. For example, after a full first page of 30, mStart is 29 and loadMore
     * asks for entries from 30.
     */
    int mStart;
    /**
     * Set when a page returns fewer than SEARCH_LIMIT users; the view reads it through noMoreData.
     */
    boolean mNoMoreData;
    boolean mRefreshPending;

    String mSearchText;
    boolean mSearchMode;

    @Override
    public void onCreate(Bundle arguments, Bundle savedInstanceState) {
        super.onCreate(arguments, savedInstanceState);

        mLoading = false;
        list = null;
        mStart = -1;
        mNoMoreData = false;

        mSearchText = "";
        mSearchMode = false;

        // The argument value is used first, and a saved value replaces it after recreation.
        mUserId = arguments.getString(ARG_USER_ID);
        if (savedInstanceState != null) {
            mUserId = savedInstanceState.getString("user_id");
        }

        // Registered here and removed in onDestroy, so login and logout events reach this model
        // while it exists.
        MainListener.getInstance().registAccountListener(this);
    }

    public String searchText() {
        return mSearchText;
    }

    public void setSearchText(String searchText) {
        mSearchText = searchText;
    }

    public boolean searchMode() {
        return mSearchMode;
    }

    public void setSearchMode(boolean searchMode) {
        mSearchMode = searchMode;
    }

    public int getListSize() {
        return list.size();
    }

    public String userId() {
        return mUserId;
    }

    @Override
    public void onBindView(IUserFollowersView view) {
        super.onBindView(view);

        // getUserFollowers fetches only when no list exists yet or mStart has been reset, so
        // rebinding after a configuration change reuses the loaded list.
        getUserFollowers();
    }

    /**
     * Resetting mStart to -1 is what lets getUserFollowers fetch again once a list exists. If a
     * load or follow request is already running, the refresh runs once it finishes.
     */
    public void onRefresh() {
        if (mLoading) {
            mRefreshPending = true;
            return;
        }
        mStart = -1;
        mNoMoreData = false;
        getUserFollowers();
    }

    public void getUserFollowers() {
        if (mLoading) {
            return;
        }
        mLoading = true;

        new AsyncTask<Void, Void, Void>() {
            MTOError error = null;

            @Override
            protected Void doInBackground(Void... voids) {
                MTOExamManager examManager = Globals.examManager();

                // A list exists and was not reset, so the background step does nothing and
                // onPostExecute shows the current list again.
                if (list != null && mStart != -1) {
                    return null;
                }

                // With mStart at -1, this asks for the first page starting at offset 0.
                MTOUser[] users = examManager.getUserFollowers(mUserId, mSearchText, mStart + 1, SEARCH_LIMIT);
                if (users == null) {
                    error = examManager.getError();
                } else {
                    if (users.length < SEARCH_LIMIT) {
                        mNoMoreData = true;
                    }

                    // A new list replaces the old one, so a refresh discards appended pages
                    // instead of adding to them.
                    list = new ArrayList<>();
                    for (int i = 0; i < users.length; i++) {
                        MTOUser user = users[i];
                        list.add(user);
                    }
                    // For example, 12 returned users give mStart 11, and mNoMoreData has already
                    // been set because 12 is below SEARCH_LIMIT.
                    mStart = list.size() - 1;
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                if (error != null) {
                    if (getView() != null) {
                        getView().alertMessage(error);
                    }
                } else {
                    if (getView() != null) {
                        getView().showView(list);
                    }
                }

                // mLoading is cleared only after the result is delivered; then a refresh queued
                // during this load starts. onRefresh sees mLoading as false and runs at once.
                mLoading = false;
                if (mRefreshPending) {
                    mRefreshPending = false;
                    onRefresh();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Fetches the page after mStart and appends it. Unlike getUserFollowers, it does not skip when
     * a list already exists.
     */
    public void loadMore() {
        if (mLoading) {
            return;
        }
        mLoading = true;

        new AsyncTask<Void, Void, Void>() {
            MTOError error = null;

            @Override
            protected Void doInBackground(Void... voids) {
                MTOExamManager examManager = Globals.examManager();

                MTOUser[] users = examManager.getUserFollowers(mUserId, mSearchText, mStart + 1, SEARCH_LIMIT);
                // Success is judged by the manager's error being null, not by the returned array.
                error = examManager.getError();
                if (error == null) {
                    if (users.length < SEARCH_LIMIT) {
                        mNoMoreData = true;
                    }

                    // Creates the list if loadMore runs before any first fetch succeeded; mStart
                    // at -1 then means offset 0.
                    if (list == null) {
                        list = new ArrayList<>();
                    }
                    for (int i = 0; i < users.length; i++) {
                        MTOUser user = users[i];
                        list.add(user);
                    }
                    mStart = list.size() - 1;
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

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
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Toggles the follow state of the user at position. The call is ignored when no list is
     * loaded, when position is past the end of the list, or when another operation holds mLoading.
     */
    public void follow(final int position) {
        if (list != null && position < list.size()) {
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
                protected Void doInBackground(Void... voids) {
                    Context context = MTestMApplication.sContext;

                    // The user object inside the shared list is updated in place, so
                    // followCompleted can redraw that row from the list.
                    MTOUser user = list.get(position);
                    boolean isMyFollow = user.isMyFollow();
                    if (isMyFollow) {
                        ret = Globals.account().unfollowUser(user.Id());
                    } else {
                        ret = Globals.account().followUser(user.Id());
                    }
                    // On success, the local follower count moves by one to match; for example, a
                    // count of 5 becomes 4 after unfollowing.
                    if (ret == 0) {
                        if (isMyFollow) {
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
                            getView().followCompleted(position);
                        }
                    }

                    // Cleared last, so a refresh queued during the follow request starts only
                    // after the row update has been delivered.
                    mLoading = false;
                    if (mRefreshPending) {
                        mRefreshPending = false;
                        onRefresh();
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    public boolean noMoreData() {
        return  mNoMoreData;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString("user_id", mUserId);
    }

    @Override
    public void onAccountLoginLogout() {
        if (Globals.account().isExpired()) {
            if (getView() != null) {
                getView().finish();
            }
        } else {
            // Reloads after a login or logout unless the account has expired, in which case the
            // screen closes. mStart is reset so the list is fetched again for the current account.
            onRefresh();
        }
    }

    @Override
    public void onAccountProfileChanged() {}

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Undoes the registration made in onCreate.
        MainListener.getInstance().unRegistAccountListener(this);
    }

    /**
     * Page size for each request, and the count below which a page is treated as the last one.
     */
    final static int SEARCH_LIMIT = 30;
    public final static String ARG_USER_ID= "ARG_USER_ID";
}
