/*
 * Drives a paged list of the user's uploaded exams for a trash view. reloadData fetches the first
 * page and replaces the list, loadMore appends the next page, and recoverExam restores one entry
 * by position. Each runs its exam manager call on AsyncTask's thread pool and applies the result
 * in onPostExecute on the main thread. mLoading keeps reloadData and loadMore from overlapping,
 * and mRefreshPending queues a refresh that is asked for mid-load. mStart holds the index of the
 * last loaded exam, so mStart + 1 is where the next fetch begins.
 */
package com.quasavo.mtestm.viewmodel;

import android.os.AsyncTask;
import android.os.Bundle;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.common.MTOError;
import com.quasavo.mtestm.common.MTOExamManager;
import com.quasavo.mtestm.common.MTOUploadedExam;
import com.quasavo.mtestm.viewinterface.ITrashExamView;

import eu.inloop.viewmodel.AbstractViewModel;

import java.util.ArrayList;

public class TrashExamViewModel extends AbstractViewModel<ITrashExamView> {
    final static String TAG = "TrashExamViewModel";

    /**
     * Page size; a page shorter than this marks the end of the list.
     */
    final static int SEARCH_LIMIT = 20;

    ArrayList<MTOUploadedExam> mExams;
    /**
     * Index of the last loaded exam, or -1 when nothing is loaded or a refresh is due; mStart + 1
     * is the start position of the next request.
     */
    int mStart;
    boolean mNoMoreData;
    boolean mLoading;
    /**
     * Set when onRefresh arrives while a load runs; the finishing task clears it and calls
     * onRefresh.
     */
    boolean mRefreshPending;

    String mUserId;

    public TrashExamViewModel() {
        super();
    }

    @Override
    public void onCreate(Bundle arguments, Bundle savedInstanceState) {
        super.onCreate(arguments, savedInstanceState);
        mExams = null;
        mStart = -1;
        mNoMoreData = false;
        mLoading = false;
        // Captured once here so canDelete can later compare it with the account's current user id.
        mUserId = Globals.account().userId();
    }

    public void onStart() {
        super.onStart();
    }

    @Override
    public void onBindView(ITrashExamView view) {
        super.onBindView(view);
        // Draws whatever is cached, which is null before the first load, so a re-bound view gets
        // the list again without a new fetch.
        showView();
    }

    /**
     * Resetting mStart to -1 makes reloadData fetch again from offset 0 instead of just redrawing.
     * If a load is already running, the refresh runs once that load finishes.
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
     * Fetches from the start only when nothing is cached or mStart is -1; otherwise the task makes
     * no request, and onPostExecute just redraws the cached list.
     */
    public void reloadData() {
        if (mLoading)
            return;
        mLoading = true;

        final AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            MTOError error = null;
            MTOUploadedExam[] exams = null;

            protected Void doInBackground(Void... params) {
                MTOExamManager mgr = Globals.examManager();
                if (mExams == null || mStart == -1) {
                    // With mStart at -1 this requests from position 0.
                    exams = mgr.getUserUploadedExams(mUserId, true, 0, mStart + 1, SEARCH_LIMIT);
                    error = mgr.getError();
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);

                if (error == null) {
                    if (exams != null) {
                        // E.g. 13 results with SEARCH_LIMIT 20 ends paging; exactly 20 leaves
                        // paging open, so a later loadMore may return an empty page before
                        // mNoMoreData is set.
                        if (exams.length < SEARCH_LIMIT)
                            mNoMoreData = true;
                        // A fresh list replaces the cache rather than being appended to, so a
                        // refresh drops earlier pages.
                        mExams = new ArrayList<>();
                        for (int i=0; i<exams.length; i++) {
                            mExams.add(exams[i]);
                        }
                        // Twenty results leave mStart at 19, so the next loadMore asks from 20.
                        mStart = mExams.size() - 1;
                    }
                }

                showView();
                // mLoading must be cleared before the queued refresh runs, otherwise onRefresh
                // would re-queue itself and never load.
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
        };

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    /**
     * Appends the page after mStart and is skipped while any load runs; the view gets the whole
     * accumulated list through loadMoreCompleted.
     */
    public void loadMore() {
        if (mLoading)
            return;

        mLoading = true;

        final AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            MTOError error = null;
            MTOUploadedExam[] exams = null;

            protected Void doInBackground(Void... params) {
                MTOExamManager mgr = Globals.examManager();
                exams = mgr.getUserUploadedExams(mUserId, true, 0, mStart + 1, SEARCH_LIMIT);
                error = mgr.getError();

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);

                if (error == null) {
                    if (exams != null) {
                        if (exams.length < SEARCH_LIMIT)
                            mNoMoreData = true;
                        // Creates the list when loadMore runs before any reload has filled it.
                        if (mExams == null)
                            mExams = new ArrayList<>();
                        for (int i=0; i<exams.length; i++) {
                            mExams.add(exams[i]);
                        }
                        mStart = mExams.size() - 1;
                    }
                }

                if (error == null) {
                    if (getView() != null) {
                        getView().loadMoreCompleted(mExams, true);
                    }
                } else {
                    if (getView() != null) {
                        getView().alertMessage(error);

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
     * Restores the exam at position in mExams on a pool thread, with the view's progress indicator
     * shown meanwhile; it is not guarded by mLoading, and position must be a valid index into
     * mExams when the task runs.
     */
    public void recoverExam(final int position) {

        if (getView() != null) {
            getView().startIndicatorWithMessage();
        }

        final AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            int ret;
            MTOError error = null;

            protected Void doInBackground(Void... params) {
                MTOExamManager mgr = Globals.examManager();
                ret = mgr.recoverExam(mExams.get(position).mtestmId());
                if (ret != 0) {
                    error = mgr.getError();
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);

                if (getView() != null) {
                    getView().stopIndicator();
                }

                if (error == null) {
                    // mExams is left unchanged, but the next loadMore starts one earlier: with 20
                    // loaded, mStart drops from 19 to 18 and the request starts at 19.
                    mStart --;
                    if (getView() != null) {
                        getView().recoverExamCompleted(position);
                    }
                } else {
                    if (getView() != null) {
                        getView().alertMessage(error);

                    }
                }
            }
        };

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    void showView() {
        if (getView() == null)
            return;

        getView().showExams(mExams);
    }

    public boolean noMoreData() {
        return mNoMoreData;
    }

    /**
     * True only while the account's user id equals the one captured in onCreate.
     */
    public boolean canDelete() {
        return this.mUserId.compareTo(Globals.account().userId()) == 0;
    }

    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("start", mStart);
        outState.putBoolean("no_more_data", mNoMoreData);
        outState.putBoolean("loading", mLoading);
    }

    public void onDestroy() {
        super.onDestroy();
    }
}
