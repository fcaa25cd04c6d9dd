/*
 * Loads and pages the list of downloaded exams for one user, deletes entries, and decides when to
 * show a one-time guide. Paging state is mExams plus mStart, the index of the last loaded item.
 * Each fetch asks for SEARCH_LIMIT items starting at mStart + 1, and a short page sets
 * mNoMoreData. reloadData, loadMore and onRefresh share mLoading so only one fetch runs at a time.
 * A refresh requested mid-load is deferred through mRefreshPending and replayed when that load
 * ends. Fetches run on AsyncTask's thread pool, while list state is updated in onPostExecute on
 * the main thread.
 */
package com.quasavo.mtestm.viewmodel;

import android.os.AsyncTask;
import android.os.Bundle;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.common.MTODownloadedExam;
import com.quasavo.mtestm.common.MTOError;
import com.quasavo.mtestm.common.MTOExamManager;
import com.quasavo.mtestm.common.MTOPrefs;
import com.quasavo.mtestm.viewinterface.IDownloadedExamView;

import eu.inloop.viewmodel.AbstractViewModel;

import java.util.ArrayList;

public class DownloadedExamViewModel extends AbstractViewModel<IDownloadedExamView> {
    static final String TAG = "DownloadedExamVM";
    /**
     * Page size; a page shorter than this is taken as the last one.
     */
    static final int SEARCH_LIMIT = 20;
    public static final String ARG_USER_ID = "ARG_USER_ID";

    /**
     * Index of the last loaded exam, or -1 when nothing is loaded; the next page starts at mStart
     * + 1. Example: after a first page of 20, mStart is 19 and loadMore asks from offset 20.
     */
    int mStart;
    int mOrderByMode;
    boolean mNoMoreData;
    ArrayList<MTODownloadedExam> mExams;
    boolean mLoading;
    /**
     * Set when onRefresh is called during a load; that load's onPostExecute clears it and calls
     * onRefresh again.
     */
    boolean mRefreshPending;
    String mUserId;

    @Override
    public void onCreate(Bundle args, Bundle savedInstance) {
        super.onCreate(args, savedInstance);

        mExams = null;
        mStart = -1;
        mNoMoreData = false;
        mLoading = false;
        mOrderByMode = 3;
        // Defaults to the signed-in account. When ARG_USER_ID is present it selects another user's
        // list, for which canDelete returns false.
        mUserId = Globals.account().userId();
        if (args != null) {
            if (args.get(ARG_USER_ID) != null) {
                mUserId = args.getString(ARG_USER_ID);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onBindView(IDownloadedExamView view) {
        super.onBindView(view);

        showView();
    }

    /**
     * Resets paging to the first page, which reloadData() then fetches. If a load is already
     * running, the refresh runs once that load finishes.
     */
    public void onRefresh() {
        if (mLoading) {
            mRefreshPending = true;
            return;
        }
        mStart = -1;
        mNoMoreData = false;
        reloadData();
    }

    /**
     * Choosing the current mode again does nothing; a new mode restarts paging from the first
     * page.
     */
    public void setOrderByMode(int orderbyMode) {
        if (orderbyMode == mOrderByMode) {
            return;
        }

        mOrderByMode = orderbyMode;
        onRefresh();
    }

    public void reloadData() {
        if (mLoading) {
            return;
        }

        mLoading = true;

        new AsyncTask<Void, Void, Void>() {
            MTOError error = null;
            MTODownloadedExam[] exams = null;

            @Override
            protected Void doInBackground(Void... params) {
                MTOExamManager examManager = Globals.examManager();
                // Fetches only when nothing is loaded or paging was reset. Otherwise exams stays
                // null and onPostExecute just redraws the current list.
                if (mExams == null || mStart == -1) {
                    exams = examManager.getUserDownloadedExams(mUserId, mOrderByMode, mStart + 1, SEARCH_LIMIT);
                    error = examManager.getError();
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                // On success the list is replaced, not appended, and mStart is recomputed from its
                // size. On error the previous list is kept and redrawn.
                if (error == null) {
                    if (exams != null) {
                        if (exams.length < SEARCH_LIMIT) {
                            mNoMoreData = true;
                        }

                        mExams = new ArrayList<>();
                        for (int i = 0; i < exams.length; i++) {
                            mExams.add(exams[i]);
                        }
                        mStart = mExams.size() - 1;
                    }
                }
                showView();

                // mLoading must be cleared before a pending refresh is replayed; otherwise
                // onRefresh would see a load in progress and only set the flag again.
                mLoading = false;
                if (mRefreshPending) {
                    mRefreshPending = false;
                    onRefresh();
                }

                if (error != null) {
                    if (getView() != null) {
                        getView().alertMessage(error);
                    }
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
            MTOError error = null;
            MTODownloadedExam[] exams = null;

            @Override
            protected Void doInBackground(Void... params) {
                MTOExamManager examManager = Globals.examManager();
                exams = examManager.getUserDownloadedExams(mUserId, mOrderByMode, mStart + 1, SEARCH_LIMIT);
                error = examManager.getError();

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                // Cleared first here so the pending-refresh replay at the end can start a new
                // load.
                mLoading = false;

                // A page that came with an error is discarded, so nothing from it is appended.
                if (error != null) {
                    exams = null;
                }

                if (exams != null) {
                    if (exams.length < SEARCH_LIMIT) {
                        mNoMoreData = true;
                    }

                    if (mExams == null) {
                        mExams = new ArrayList<>();
                    }
                    for (int i = 0; i < exams.length; i++) {
                        mExams.add(exams[i]);
                    }
                    // Example: 20 loaded (mStart 19) plus a page of 7 gives 27 items, mStart 26,
                    // and mNoMoreData true because 7 is below SEARCH_LIMIT.
                    mStart = mExams.size() - 1;
                }

                if (error != null) {
                    if (getView() != null) {
                        getView().alertMessage(error);
                    }
                } else {
                    if (getView() != null) {
                        // Passes the whole accumulated list, not just the new page.
                        getView().loadMoreCompleted(mExams, true);
                        showGuideView();
                    }
                }
                if (mRefreshPending) {
                    mRefreshPending = false;
                    onRefresh();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    void showView() {
        if (getView() == null) {
            return;
        }

        getView().showExams(mExams);

        showGuideView();
    }

    public void showGuideView() {
        // The guide appears only for a non-empty list that canDelete allows. It stops appearing
        // once downloadedExamGuideShowFinished records it in preferences.
        if (mExams != null && mExams.size() > 0) {
            if (canDelete() && !MTOPrefs.getIsDownloadedExamGuideShowed()) {
                if (getView() != null) {
                    getView().showGuideView();
                }
            }
        }
    }

    public void downloadedExamGuideShowFinished() {
        MTOPrefs.setIsDownloadedExamGuideShowed(true);
    }

    public boolean noMoreData() {
        return mNoMoreData;
    }

    public boolean canDelete() {
        // True only when the listed user is the signed-in account.
        return (mUserId.compareTo(Globals.account().userId()) == 0 ? true : false);
    }

    /**
     * position indexes mExams. This call neither checks nor sets mLoading, and it shows the
     * indicator only while it runs.
     */
    public void deleteDownloadedExam(final int position) {
        if (getView() != null) {
            getView().startIndicatorWithMessage();
        }

        new AsyncTask<Void, Void, Void>() {
            int ret;
            MTOError error = null;

            @Override
            protected Void doInBackground(Void... params) {
                MTOExamManager examManager = Globals.examManager();
                if ((ret = examManager.deleteUserDownloadedExam(mExams.get(position).serverId())) != 0) {
                    error = examManager.getError();
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                if (getView() != null) {
                    getView().stopIndicator();
                }

                if (error == null) {
                    // The item is gone on the server, so the next loadMore offset, mStart + 1,
                    // moves back by one; the view is given the position to remove.
                    mStart--;
                    if (getView() != null) {
                        getView().deleteDownloadedExamCompleted(position);
                    }
                } else {
                    if (getView() != null) {
                        getView().alertMessage(error);
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt("start", mStart);
        outState.putBoolean("no_more_data", mNoMoreData);
        outState.putBoolean("loading", mLoading);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
