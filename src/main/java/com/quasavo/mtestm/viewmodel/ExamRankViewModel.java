/*
 * Loads an exam's ranking from the exam manager in pages of 24 and hands it to the bound view,
 * with the caller's own rank placed first when it is above zero. getRankUser fetches the first
 * page or reuses what is loaded, and loadMore appends the next page. Both run their requests on a
 * background thread and share list, mStart, mNoMoreData and myRank, and mLoading keeps a second
 * load from starting while one runs. mStart holds the index of the last ranked entry, so each
 * request asks for offset mStart + 1. Account login or logout restarts paging, and an expired
 * account closes the view.
 */
package com.quasavo.mtestm.viewmodel;

import android.os.AsyncTask;
import android.os.Bundle;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.MainListener;
import com.quasavo.mtestm.common.MTOError;
import com.quasavo.mtestm.common.MTOExamManager;
import com.quasavo.mtestm.common.MTOExamRankUser;
import com.quasavo.mtestm.common.MTOInteger;
import com.quasavo.mtestm.common.MTOString;
import com.quasavo.mtestm.listenerinterface.AccountListener;
import com.quasavo.mtestm.model.ExamRankUser;
import com.quasavo.mtestm.viewinterface.IExamRankView;

import eu.inloop.viewmodel.AbstractViewModel;

import java.util.ArrayList;

/**
 * Registration as an account listener happens in onCreate and is removed in onDestroy, so account
 * events reach this instance only between those two calls.
 */
public class ExamRankViewModel extends AbstractViewModel<IExamRankView> implements AccountListener {
    public static final String ARG_SERVER_ID = "ARG_SERVER_ID";
    /**
     * Page size for each ranking request; a reply shorter than this marks the end of the data.
     */
    static final int SEARCH_LIMIT = 24;
    /** Server exam id. */
    String serverId = null;
    /**
     * Sort mode passed unchanged to getExamRank; onCreate sets it to 1 and nothing here changes
     * it.
     */
    int orderByMode;

    /** List of ranks(Data from server). */
    public ArrayList<ExamRankUser> list;

    /** Index of the last loaded entry. */
    int mStart;
    /**
     * Set before a load starts and cleared in onPostExecute on the main thread, so a call to
     * getRankUser or loadMore made while a load runs returns at once.
     */
    boolean mLoading;
    /**
     * Set when a page comes back with fewer than SEARCH_LIMIT rows; exposed through noMoreData and
     * cleared only when paging restarts.
     */
    boolean mNoMoreData;

    /**
     * Built only when a request starts at offset 0; when its rank is above zero it also sits at
     * index 0 of list with isTop set.
     */
    ExamRankUser myRank; // we may not have this user in the list

    @Override
    public void onCreate(Bundle args, Bundle savedInstanceState) {
        super.onCreate(args, savedInstanceState);

        mLoading = false;
        list = null;
        mStart = -1;
        mNoMoreData = false;
        orderByMode = 1;
        if (args != null) {
            this.serverId = args.getString(ARG_SERVER_ID);
        }
        // list is null at this point, so the first getRankUser resets mStart and mNoMoreData
        // before fetching, and these restored values last only until then.
        if (savedInstanceState != null) {
            mStart = savedInstanceState.getInt("start");
            mNoMoreData = savedInstanceState.getBoolean("no_more_data");
        }

        // Observe account login/logout and profile change
        MainListener.getInstance().registAccountListener(this);
    }

    @Override
    public void onBindView(IExamRankView view) {
        super.onBindView(view);

        // Each bind calls getRankUser; when list is loaded and mStart isn't -1 no request is made
        // and the cached list and myRank are sent to the view again.
        getRankUser();
    }

    public String getServerId() {
        return serverId;
    }

    /**
     * These accessors index list directly, so they only work after a successful load has created
     * it.
     */
    public String getId(int index) {
        return this.list.get(index).id;
    }

    public int getListSize() {
        return this.list.size();
    }

    public String getName(int index){
        return this.list.get(index).name;
    }

    public void getRankUser() {
        if (mLoading) {
            return;
        }
        mLoading = true;

        // doInBackground runs on the thread pool and writes list, mStart, mNoMoreData and myRank;
        // onPostExecute then runs on the main thread.
        new AsyncTask<Void, Void, Void>() {
            MTOError error = null;

            @Override
            protected Void doInBackground(Void... voids) {
                MTOExamManager manager = Globals.examManager();

                if (list == null) {
                    // Nothing loaded is kept in memory, so paging starts again at the first page.
                    mStart = -1;
                    mNoMoreData = false;
                }
                // Fetches only when nothing is loaded or paging was reset to -1.
                if (list == null || mStart == -1) {
                    MTOExamRankUser[] users  = manager.getExamRank(serverId, orderByMode, mStart + 1, SEARCH_LIMIT);
                    // A null reply leaves list as it was and the manager's error is shown instead
                    // of data.
                    if (users == null) {
                        error = manager.getError();
                    } else
                    {
                        list = new ArrayList<>();

                        // - Get my rank if want to show my user profile
                        if (mStart + 1 == 0) {
                            MTOExamRankUser user = manager.getExamRankMyRank();

                            myRank = new ExamRankUser();
                            myRank.name = user.name();
                            myRank.id = user.Id();
                            myRank.hasThumbnail = user.hasThumbnail();
                            myRank.rank = user.rank();
                            myRank.corrects = user.corrects();
                            myRank.wrongs = user.wrongs();
                            myRank.duration=user.duration();
                            myRank.questions=user.questions();
                            myRank.rank = user.rank();
                            // - 如果 my Rank > 0 才需要顯示
                            if (myRank.rank > 0) {
                                myRank.isTop = true;
                                list.add(myRank);
                            }
                        }

                        // A short page means the server has no rows beyond it.
                        if (users.length < SEARCH_LIMIT) {
                            mNoMoreData = true;
                        }
                        for (int i = 0; i < users.length; i++) {
                            MTOExamRankUser user = users[i];
                            ExamRankUser model = new ExamRankUser();

                            model.name = user.name();
                            model.id = user.Id();
                            model.hasThumbnail = user.hasThumbnail();
                            model.rank = user.rank();
                            model.corrects = user.corrects();
                            model.wrongs = user.wrongs();
                            model.duration=user.duration();
                            model.questions=user.questions();
                            model.isTop = false;
                            // The rank comes from the position and replaces the server value set
                            // above: with mStart = -1 the first row gets -1 + 0 + 2 = 1, and after
                            // a first page of 24 plus the own row, mStart is 23 and the next page
                            // starts at rank 25.
                            model.rank=mStart+i+2;

                            list.add(model);
                        }
                        // Index of the last ranked entry, leaving out the caller's own row at the
                        // front, so the next request starts at the next unread offset.
                        mStart = list.size() - 1 - (!list.isEmpty() && list.get(0).isTop ? 1 : 0);
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // Shows either the error or the data, not both; mLoading is cleared only after the
                // view has been updated.
                if (error != null) {
                    if (getView() != null) {
                        getView().alertMessage(error);
                    }
                } else {
                    if (getView() != null) {
                        getView().showView(myRank, list);
                    }
                }
                mLoading = false;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Requests offset mStart + 1 in the background, but adds the rows to list and moves mStart
     * only in onPostExecute on the main thread.
     */
    public void loadMore() {
        if (mLoading) {
            return;
        }
        mLoading = true;

        new AsyncTask<Void, Void, Void>() {
            MTOError error = null;
            ArrayList<ExamRankUser> rows = null;

            @Override
            protected Void doInBackground(Void... voids) {
                MTOExamManager manager = Globals.examManager();
                MTOExamRankUser[] users = manager.getExamRank(serverId, orderByMode, mStart + 1, SEARCH_LIMIT);
                // The error is read after every request, whether or not rows came back, and is
                // alerted whenever the manager reports one.
                error = manager.getError();
                if (users != null) {
                    rows = new ArrayList<>();

                    // - Get my rank if want to show my user profile
                    if (mStart + 1 == 0) {
                        MTOExamRankUser user = manager.getExamRankMyRank();

                        myRank = new ExamRankUser();
                        myRank.name = user.name();
                        myRank.id = user.Id();
                        myRank.hasThumbnail = user.hasThumbnail();
                        myRank.rank = user.rank();
                        myRank.corrects = user.corrects();
                        myRank.wrongs = user.wrongs();
                        myRank.duration=user.duration();
                        myRank.questions=user.questions();
                        myRank.rank = user.rank();
                        // - 如果 my Rank > 0 才需要顯示
                        if (myRank.rank > 0) {
                            myRank.isTop = true;
                            rows.add(myRank);
                        }
                    }

                    if (users.length < SEARCH_LIMIT) {
                        mNoMoreData = true;
                    }

                    for (int i = 0; i < users.length; i++) {
                        MTOExamRankUser user = users[i];
                        ExamRankUser model = new ExamRankUser();

                        model.name = user.name();
                        model.id = user.Id();
                        model.hasThumbnail = user.hasThumbnail();
                        model.rank = user.rank();
                        model.corrects = user.corrects();
                        model.wrongs = user.wrongs();
                        model.duration=user.duration();
                        model.questions=user.questions();
                        model.rank=mStart+i+2;
                        model.isTop = false;

                        rows.add(model);
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // rows stays null when the request failed, leaving list and mStart as they were.
                if (rows != null) {
                    if(list == null) {
                        list = new ArrayList<>();
                    }
                    list.addAll(rows);
                    // Same offset rule as in getRankUser: the own-rank row at index 0 is not
                    // counted.
                    mStart = list.size() - 1 - (!list.isEmpty() && list.get(0).isTop ? 1 : 0);
                }
                if (error != null) {
                    if (getView() != null) {
                        getView().alertMessage(error);
                    }
                } else {
                    if (getView() != null) {
                        // loadMoreCompleted receives the whole list, not only the rows added by
                        // this page.
                        getView().loadMoreCompleted(list);
                    }
                }
                mLoading = false;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    /**
     * Finds a thumbnail file path for one row and reports it with its position; these tasks run
     * one after another on the serial executor, apart from the ranking loads on the thread pool.
     */
    public void loadThumbnail(int position, String contactId, boolean hasThumbnail)  {
        new AsyncTask<Void, Void, Void>() {
            // Stays empty unless a lookup returns 1 and sets photoStatus to 1.
            String filePath = "";

            @Override
            protected Void doInBackground(Void... voids) {
                Globals.examManager();

                MTOInteger photoStatus = new MTOInteger();
                MTOString fileName = new MTOString();

                // Rows flagged with a thumbnail go straight to getThumbnail; others try
                // localGetThumbnail first and call getThumbnail only when that result isn't 1.
                if (hasThumbnail) {
                    int result = Globals.contactManager().getThumbnail(contactId, photoStatus, fileName);

                    if (result == 1) {
                        if (photoStatus.value == 1) {
                            filePath = fileName.value;
                        }
                    }
                } else {
                    int result = Globals.contactManager().localGetThumbnail(contactId, photoStatus, fileName);
                    if (result == 1) {
                        if (photoStatus.value == 1) {
                            filePath = fileName.value;
                        }
                    } else {
                        result = Globals.contactManager().getThumbnail(contactId, photoStatus, fileName);

                        if (result == 1) {
                            if (photoStatus.value == 1) {
                                filePath = fileName.value;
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
                    getView().loadThumbnailCompleted(position, filePath);
                }
            }
        }.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }


    public boolean noMoreData() {
        return mNoMoreData;
    }

    @Override
    public void onSaveInstanceState(Bundle args) {
        super.onSaveInstanceState(args);

        // onCreate reads start and no_more_data back from the saved state under these keys.
        args.putInt("start", mStart);
        args.putBoolean("no_more_data", mNoMoreData);
        args.putBoolean("loading", mLoading);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        MainListener.getInstance().unRegistAccountListener(this);
    }

    ///////////////////////////////////////////////////////////////
    // AccountListener
    /////////////////////////////////////////////////////////////
    @Override
    public void onAccountLoginLogout() {
        // An expired account closes the screen. Otherwise the ranking is fetched again from the
        // first page, with the new account's own rank.
        if (Globals.account().isExpired()) {
            if (getView() != null) {
                getView().finish();
            }
        } else {
            // Setting mStart to -1 makes getRankUser fetch again even though list is kept; if a
            // load is already running that call returns, and the reset waits for the next
            // getRankUser.
            mStart = -1;
            mNoMoreData = false;
            getRankUser();
        }
    }

    /**
     * Profile changes reach this listener but cause no reload.
     */
    @Override
    public void onAccountProfileChanged() {

    }
}
