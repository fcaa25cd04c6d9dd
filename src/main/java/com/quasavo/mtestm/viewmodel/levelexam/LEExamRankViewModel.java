/*
 * Loads and pages the ranking list for one level exam on a server, identified by the ARG_SERVER_ID
 * argument. getRankUser loads the first page and loadMore appends later pages; both run the exam
 * manager call on a background thread and convert the results on the main thread. They share the
 * paging offset mStart, the busy flag mLoading and the list handed to the view. On the first page
 * the current user's own row goes on top of the list when it has a positive rank. An account login
 * or logout resets paging and reloads, and an expired account closes the view.
 */
package com.quasavo.mtestm.viewmodel.levelexam;

import android.os.AsyncTask;
import android.os.Bundle;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.MainListener;
import com.quasavo.mtestm.common.MTOError;
import com.quasavo.mtestm.common.MTOExamManager;
import com.quasavo.mtestm.common.MTOExamRankUser;
import com.quasavo.mtestm.common.MTOInteger;
import com.quasavo.mtestm.common.MTOLong;
import com.quasavo.mtestm.common.MTOString;
import com.quasavo.mtestm.listenerinterface.AccountListener;
import com.quasavo.mtestm.model.ExamRankUser;
import com.quasavo.mtestm.viewinterface.levelexam.ILEExamRankView;

import eu.inloop.viewmodel.AbstractViewModel;

import java.util.ArrayList;

public class LEExamRankViewModel extends AbstractViewModel<ILEExamRankView>
                                    implements AccountListener {

    public static final String ARG_SERVER_ID = "ARG_SERVER_ID";
    /**
     * Page size for each rank request; a page that returns fewer rows than this marks the end of
     * the data.
     */
    static final int SEARCH_LIMIT = 12;

    String serverId;
    /**
     * Set while a getRankUser or loadMore task is running, so a second call made meanwhile returns
     * at once instead of fetching the same offset twice.
     */
    boolean mLoading;
    /**
     * Rows handed to the view: the optional own row first, then ranked rows in server order; null
     * until the first successful load.
     */
    public ArrayList<ExamRankUser> list;
    /**
     * Offset of the last ranked row fetched, not counting the own row, or -1 before anything is
     * loaded. The next page is
     * requested from mStart + 1.
     */
    int mStart;
    /**
     * The current user's own row, built only from a first-page response and passed to showView
     * even when it is left out of the list.
     */
    ExamRankUser myRank;
    boolean mNoMoreData;
    int orderByMode;

    @Override
    public void onCreate(Bundle arguments, Bundle savedInstanceState) {
        super.onCreate(arguments, savedInstanceState);
        mLoading = false;
        list = null;
        mStart = -1;
        mNoMoreData = false;
        orderByMode = 0;
        if (arguments != null) {
            serverId = arguments.getString(ARG_SERVER_ID);
        }
        // Paired with the unregister call in onDestroy, so account events reach this view model
        // only during its lifetime.
        MainListener.getInstance().registAccountListener(this);
    }

    @Override
    public void onBindView(ILEExamRankView view) {
        super.onBindView(view);
        // Runs on every bind, so after a rebind the cached list is shown again without a new
        // request, because getRankUser fetches only while list is null or mStart is -1.
        getRankUser();
    }

    public String getServerId() {
        return serverId;
    }

    /**
     * The list accessors assume a first load has succeeded; before that list is null.
     */
    public String getId(int position) {
        return list.get(position).id;
    }

    public int getListSize() {
        return list.size();
    }

    public String getName(int position) {
        return list.get(position).name;
    }

    public void getRankUser() {
        // Returns without a callback while a load is running, so a caller sees no result from this
        // call.
        if (mLoading)
            return;

        mLoading = true;
        new AsyncTask<Void, Void, Void>() {
            MTOError error = null;
            MTOExamRankUser[] items = null;
            MTOLong myRankHandle = new MTOLong();

            @Override
            protected Void doInBackground(Void... params) {

                MTOExamManager mtoExamManager = Globals.examManager();
                // The fetch happens only before anything is loaded or after a paging reset;
                // otherwise items and error stay null and onPostExecute shows the current myRank
                // and list.
                if (list == null || mStart == -1) {
                    items = mtoExamManager.getLevelExamRank(serverId, mStart + 1,
                    SEARCH_LIMIT, myRankHandle);
                    if (items == null) {
                        error = mtoExamManager.getError();
                    }
                }
                return null;
            }
            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                if (items != null) {

                    // The list is replaced, not appended to, so any earlier pages are dropped and
                    // this page starts a fresh list.
                    list = new ArrayList<>();
                    // True only for the first page, when mStart is still -1; the own row is read
                    // through the handle that the rank call filled in.
                    if (mStart + 1 == 0) {
                        MTOExamRankUser myRankUser = new MTOExamRankUser(myRankHandle.value);
                        myRank = new ExamRankUser();
                        myRank.name = myRankUser.name();
                        myRank.id = myRankUser.Id();
                        myRank.hasThumbnail = myRankUser.hasThumbnail();
                        myRank.rank = myRankUser.rank();
                        myRank.duration = myRankUser.duration();
                        myRank.rank = myRankUser.rank();
                        myRank.maxLevelNo = myRankUser.maxLevelNo();
                        myRank.score = myRankUser.score();
                        myRank.handedIn = myRankUser.handedIn();

                        // A rank of zero or less leaves the own row out of the list, so the list
                        // then holds only ranked rows.
                        if (myRank.rank > 0)
                        {
                            myRank.isTop = true;
                            list.add(myRank);
                        }
                    }

                    // With SEARCH_LIMIT 12, a page of 7 rows sets mNoMoreData; a full page of 12
                    // leaves it false.
                    if (items.length < SEARCH_LIMIT) {
                        mNoMoreData = true;
                    }
                    for (int i = 0; i < items.length; i++) {
                        MTOExamRankUser rankUser = items[i];
                        ExamRankUser user = new ExamRankUser();
                        user.name = rankUser.name();
                        user.id = rankUser.Id();
                        user.hasThumbnail = rankUser.hasThumbnail();
                        user.rank = rankUser.rank();
                        user.duration = rankUser.duration();
                        user.isTop = false;

                        // The rank from the server is overwritten with a position from the offset:
                        // on the first page mStart is -1, so row i=0 gets -1+0+2 = 1; after one
                        // full page mStart is 11, so the next page starts at 13.
                        user.rank = mStart + i + 1 + 1;
                        user.maxLevelNo = rankUser.maxLevelNo();
                        user.score = rankUser.score();
                        user.handedIn = rankUser.handedIn();
                        list.add(user);
                    }

                    // The own row is not counted, so mStart stays a server offset.
                    mStart += items.length;
                }

                // When no fetch was made, error is null, so the view gets the cached data instead
                // of an alert.
                if (error != null) {
                    if (getView() != null) {
                        getView().alertMessage(error);
                    }
                } else {
                    if (getView() != null) {
                        getView().showView(myRank, list);
                    }
                }
                // Cleared only here on the main thread, after the view has been told, so the next
                // call cannot start before this result is applied.
                mLoading = false;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Appends the next page from mStart + 1 and reports to loadMoreCompleted instead of showView;
     * it has the same busy guard as getRankUser.
     */
    public void loadMore() {
        if (mLoading)
            return;
        mLoading = true;

        new AsyncTask<Void, Void, Void>() {
            MTOError error = null;
            MTOExamRankUser[] items = null;
            MTOLong myRankHandle = new MTOLong();
            @Override
            protected Void doInBackground(Void... params) {

                MTOExamManager mtoExamManager = Globals.examManager();
                items = mtoExamManager.getLevelExamRank(serverId, mStart + 1,
                        SEARCH_LIMIT, myRankHandle);
                // The manager's error is read after every call, whether or not items came back,
                // and any non-null value sends the view an alert instead of loadMoreCompleted.
                error = mtoExamManager.getError();
                return null;
            }
            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                if (items != null) {
                    // The list is still null when loadMore runs before any load; here the page is
                    // appended to it, not swapped in.
                    if (list == null) {
                        list = new ArrayList<>();
                    }

                    // Same first-page handling as getRankUser, so loadMore called before any load
                    // also puts the own row on top.
                    if (mStart + 1 == 0) {
                        MTOExamRankUser myRankUser = new MTOExamRankUser(myRankHandle.value);
                        myRank = new ExamRankUser();
                        myRank.name = myRankUser.name();
                        myRank.id = myRankUser.Id();
                        myRank.hasThumbnail = myRankUser.hasThumbnail();
                        myRank.rank = myRankUser.rank();
                        myRank.duration = myRankUser.duration();
                        myRank.rank = myRankUser.rank();
                        myRank.maxLevelNo = myRankUser.maxLevelNo();
                        myRank.score = myRankUser.score();
                        myRank.handedIn = myRankUser.handedIn();

                        if (myRank.rank > 0)
                        {
                            myRank.isTop = true;
                            list.add(myRank);
                        }
                    }

                    if (items.length < SEARCH_LIMIT) {
                        mNoMoreData = true;
                    }

                    for (int i = 0; i < items.length; i++) {
                        MTOExamRankUser rankUser = items[i];
                        ExamRankUser user = new ExamRankUser();
                        user.name = rankUser.name();
                        user.id = rankUser.Id();
                        user.hasThumbnail = rankUser.hasThumbnail();
                        user.rank = rankUser.rank();
                        user.duration = rankUser.duration();
                        user.maxLevelNo = rankUser.maxLevelNo();
                        user.score = rankUser.score();
                        user.handedIn = rankUser.handedIn();

                        // Same offset-based rank as in getRankUser: with mStart 23, row i=0 gets
                        // rank 25.
                        user.rank = mStart + i + 1 + 1;
                        user.isTop = false;
                        list.add(user);
                    }

                    mStart += items.length;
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
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Finds a local file path for a contact's thumbnail and returns it with the row position, so
     * the view can match the result to its row; filePath stays empty when no path is found.
     */
    public void loadThumbnail(final int position, final String contactId, final boolean hasThumbnails) {
        // Runs on the serial executor, so thumbnail requests finish one at a time in the order
        // they were made and never run alongside each other.
        new AsyncTask<Void, Void, Void>() {
            String filePath = "";
            @Override
            protected Void doInBackground(Void... params) {

                Globals.examManager();
                MTOInteger result = new MTOInteger();
                MTOString r = new MTOString();

                // Without the thumbnail flag the local store is tried first; a local call
                // returning 1 ends the task, and only when it does not is getThumbnail tried next.
                if(!hasThumbnails)
                {
                    boolean localSuccess = Globals.contactManager().localGetThumbnail(contactId, result, r) == 1;
                    if (localSuccess) {
                        if (result.value == 1) {
                            filePath = r.value;
                        }
                        return null;
                    }
                }

                // Reached directly when hasThumbnails is true, or after a failed local lookup; a
                // path is kept only when the call returns 1 and result.value is 1.
                boolean success = Globals.contactManager().getThumbnail(contactId, result, r) == 1;
                if (success) {
                    if (result.value == 1) {
                        filePath = r.value;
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
        }.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    public boolean noMoreData() {
        return mNoMoreData;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Writes the paging state under the keys start, no_more_data and loading.
        outState.putInt("start", mStart);
        outState.putBoolean("no_more_data", mNoMoreData);
        outState.putBoolean("loading", mLoading);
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
        // An expired account closes the screen; any other login or logout resets the offset and
        // end flag, so the next getRankUser fetches page one and replaces the list.
        if (Globals.account().isExpired()) {
            if (getView() != null)
                getView().finish();
        } else {
            mStart = -1;
            mNoMoreData = false;
            // If a load is already running, this call returns at once because of the mLoading
            // guard.
            getRankUser();
        }
    }
}
