/*
 * Lists a group's members with their scores for an IMemberExamAnswerView in pages of twelve, with
 * refresh, search text, thumbnails and a score reset. Each load runs in an AsyncTask: the
 * background part queries Globals.examManager(), and onPostExecute turns MTOGroupMember items into
 * GroupMember rows in list and notifies the view. mLoading allows one page load at a time; a
 * refresh requested during a load is recorded in mRefreshPending and run when that load ends. The
 * paging position, end flag and list are saved to and restored from the instance state bundle. The
 * view model registers as an account listener in onCreate and unregisters in onDestroy; an expired
 * account closes the view, and otherwise the list is refreshed.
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
import com.quasavo.mtestm.viewinterface.IMemberExamAnswerView;

import eu.inloop.viewmodel.AbstractViewModel;

import java.util.ArrayList;

public class MemberExamAnswerViewModel extends AbstractViewModel<IMemberExamAnswerView> implements AccountListener {

    /**
     * Set on the main thread and checked by getGroupMember and loadMore; resetRank and
     * loadThumbnail do not check it.
     */
    boolean                 mLoading;
    boolean                 mSearchMode;
    /**
     * Passed to every page query. Changing it through setSearchText does not reload by itself; a
     * refresh must follow.
     */
    String                  mSearchText;
    /**
     * Index of the last loaded member; -1 means the next getGroupMember call fetches from offset 0
     * and replaces list.
     */
    int                     mStart;
    boolean                 mNoMoreData;
    /**
     * Records an onRefresh call made while a load was running; it is replayed at the end of that
     * load.
     */
    boolean                 mRefreshPending;
    String                  groupId;
    /**
     * Set to 1 in onCreate and passed unchanged as the sort mode of each query.
     */
    int                     orderByMode;
    public ArrayList<GroupMember> list;

    final static int        SEARCH_LIMIT = 12;

    public void onCreate(Bundle args, Bundle savedInstanceState) {
        super.onCreate(args, savedInstanceState);

        mLoading     = false;
        list         = null;
        mStart       = -1;
        mNoMoreData  = false;
        orderByMode  = 1;
        mSearchText  = "";
        mSearchMode  = false;

        if (args != null) {
            groupId = args.getString("group_id");
        }

        // Restores paging and the list after recreation. The saved "loading" entry is not read
        // back, so mLoading starts as false.
        if (savedInstanceState != null) {
            mStart       = savedInstanceState.getInt    ("start"        );
            mNoMoreData  = savedInstanceState.getBoolean("no_more_data"  );
            list         =(ArrayList)savedInstanceState.getSerializable("list");
        }

        // Regist listeners
        MainListener.getInstance().registAccountListener(this);
    }

    @Override
    public void onBindView(IMemberExamAnswerView view) {
        super.onBindView(view);

        // Every bind calls getGroupMember. With a restored list and mStart not -1, it makes no
        // query and just shows the existing list.
        getGroupMember();
    }

    public void onRefresh() {
        // Resetting mStart forces getGroupMember to fetch the first page again and replace the
        // list. If a load is already running, the refresh runs once that load finishes.
        if (mLoading) {
            mRefreshPending = true;
            return;
        }
        mStart = -1;
        mNoMoreData = false;

        getGroupMember();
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

    public void setSearchMode(boolean mode) {
        mSearchMode = mode;
    }

    public String getGroupId() {
        return groupId;
    }

    /**
     * These accessors assume list has been loaded and that index is within range.
     */
    public String getMemberId(int index) {
        return list.get(index).id;
    }

    public int getListSize(){
        return list.size();
    }
    public String getMemberName(int index){
        return list.get(index).name;
    }

    public void getGroupMember() {
        if (mLoading == true) {
            return;
        }
        mLoading = true;
        new AsyncTask<Void,Void,Void>() {
            MTOError                  error = null;
            MTOGroupMember[]        items = null;

            protected Void doInBackground(Void... params) {
                MTOExamManager manager = Globals.examManager();

                if (list == null || mStart == -1) {
                    items = manager.getMTGroupMemberScores(groupId, mSearchText, orderByMode, mStart+1, SEARCH_LIMIT);
                    // Only a null array counts as an error; an empty array is a valid, final page.
                    if (items == null) {
                        error = manager.getError();
                        return null;
                    }

                }
                return null;
            }
                // Runs on the main thread and replaces list with a new list built from the fetched
                // items.
                protected void onPostExecute(Void args){
                    super.onPostExecute(args);

                if(items != null) {
                    // Example: 5 members are fewer than 12, so noMoreData becomes true.
                    if(items.length < SEARCH_LIMIT) mNoMoreData = true;

                    list = new ArrayList<GroupMember>();
                    for (int i = 0; i < items.length; ++i) {
                        MTOGroupMember item     = items[i];
                        GroupMember groupMember = new GroupMember();

                        groupMember.name                = item.name();
                        groupMember.id                  = item.Id();
                        groupMember.status              = item.status();
                        groupMember.hasThumbnail        = item.hasThumbnail();
                        groupMember.verificationMessage = item.verificationMessage();
                        groupMember.score               = item.score();
                        groupMember.handedInCount       = item.handedInCount();
                        // Rounds to two decimals: 87.456 becomes Math.round(8745.6) = 8746, then
                        // 8746 * 0.01, which is about 87.46 in floating point.
                        groupMember.totalScore          = Math.round(item.totalScore() * 100.0) * 0.01;
                        groupMember.handedNo            = item.handedNo();
                        list.add(groupMember);
                    }
                    mStart = list.size() - 1;
                }

                if (error != null) {
                    if (getView() != null) {
                        getView().alertMessage(error);
                    }
                } else {
                    if (getView() != null) {
                        getView().showView(list);
                    }
                }
                mLoading = false;
                // Replayed after mLoading is cleared; while mLoading is still set, onRefresh would
                // only defer again.
                if (mRefreshPending) {
                    mRefreshPending = false;
                    onRefresh();
                }
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Appends the next page starting at mStart + 1. For example, mStart 11 requests offset 12, and
     * 12 more rows move mStart to 23.
     */
    public void loadMore() {
        if(mLoading == true) {
            return;
        }

        mLoading = true;
        new AsyncTask<Void, Void, Void>() {
            MTOError                error = null;
            MTOGroupMember[]        items = null;

            protected Void doInBackground(Void... params) {
                MTOExamManager manager = Globals.examManager();

                items = manager.getMTGroupMemberScores(groupId, mSearchText, orderByMode, mStart+1, SEARCH_LIMIT);
                // The error is read whether or not items came back. A non-null error shows an
                // alert even after rows were appended.
                error = manager.getError();

                return null;
            }

            protected void onPostExecute(Void args) {
                super.onPostExecute(args);

                if (items != null) {

                    if(items.length < SEARCH_LIMIT) mNoMoreData = true;
                    if(list == null) {
                        list = new ArrayList<>();
                    }

                    for(int i = 0; i < items.length; ++i) {
                        MTOGroupMember item = items[i];
                        GroupMember groupMember = new GroupMember();

                        groupMember.name                = item.name();
                        groupMember.id                  = item.Id();
                        groupMember.status              = item.status();
                        groupMember.hasThumbnail        = item.hasThumbnail();
                        groupMember.verificationMessage = item.verificationMessage();
                        groupMember.score               = item.score();
                        groupMember.handedInCount       = item.handedInCount();
                        groupMember.totalScore          = Math.round(item.totalScore() * 100.0) * 0.01;
                        groupMember.handedNo            = item.handedNo();
                        list.add(groupMember);
                    }
                    mStart = list.size() - 1;
                }

                if(error != null) {
                    if(getView() != null) {
                        getView().alertMessage(error);
                    }
                } else {
                    if(getView() != null) {
                        // The view receives the whole accumulated list, not just the new page.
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
     * Without the hasThumbnails flag, the local cache is tried first. A result of 1 from the cache
     * ends the task, even if the thumbnail is not finished, in which case filePath keeps its
     * initial value. Otherwise getThumbnail is asked. SERIAL_EXECUTOR runs thumbnail tasks one at
     * a time, in the order they were submitted.
     */
    public void loadThumbnail(final int position, final String contactId, final boolean hasThumbnails) {
        new AsyncTask<Void,Void,Void>() {
            String         filePath = "";

            protected Void doInBackground(Void... params) {
                Globals.examManager();
                MTOInteger isFinish = new MTOInteger();
                MTOString filePathCache = new MTOString();
                int ret = -1;

                if(!hasThumbnails) {
                    ret = Globals.contactManager().localGetThumbnail(contactId, isFinish, filePathCache);
                    if (ret == 1) {
                        if (isFinish.value == 1) {
                            filePath = filePathCache.value;
                        }
                        return null;
                    }
                }

                ret = Globals.contactManager().getThumbnail(contactId, isFinish, filePathCache);
                if (ret == 1) {
                    if (isFinish.value == 1) {
                        filePath = filePathCache.value;
                    }
                }

                return null;
            }

            protected void onPostExecute(Void args) {
                super.onPostExecute(args);

                if (getView() != null) {
                    getView().loadThumbnailCompleted(position, filePath);
                }
            }
        }.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    public boolean noMoreData() {
        return mNoMoreData;
    }

    /**
     * Deletes all member scores for the group. On success it clears list, resets paging and posts
     * a group-updated callback through MainListener; on failure it shows an alert.
     */
    public void resetRank() {
        if (getView() != null) {
            getView().startIndicatorWithMessage();
        }

        new AsyncTask<Void,Void,Void>() {

            MTOError    error = null;
            int         ret;

            protected Void doInBackground(Void... params) {
                MTOExamManager manager = Globals.examManager();
                ret = manager.deleteMTGroupMemberScores(groupId);

                if (ret != 0) {
                    error = manager.getError();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void s) {
                super.onPostExecute(s);

                if(getView() != null) {
                    getView().stopIndicator();
                }

                if(error == null) {
                    list = new ArrayList<GroupMember>();
                    // With -1, the next getGroupMember call queries from offset 0.
                    mStart = -1;
                    if(getView() != null) {
                        getView().showView(list);
                    }

                    MainListener.getInstance().postGroupUpdatedCallback();
                } else {
                    if(getView() != null) {
                        getView().alertMessage(error);
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // These keys must match the ones read back in onCreate.
        outState.putInt    ("start"        ,mStart      );
        outState.putBoolean("no_more_data" ,mNoMoreData );
        outState.putBoolean("loading"      ,mLoading    );
        outState.putSerializable("list", list);
    }

    public void onDestroy() {
        super.onDestroy();

        // unregist listeners
        MainListener.getInstance().unRegistAccountListener(this);
    }

    /**
     * An expired account closes the view; any other login change resets paging through onRefresh
     * and reloads the list.
     */
    @Override
    public void onAccountLoginLogout() {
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
}
