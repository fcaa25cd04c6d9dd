/*
 * Loads the user's favorited exams from the exam manager one page at a time and shows them in the
 * bound view. onRefresh resets paging and calls reloadData, which fetches the first page and
 * replaces the list. loadMore fetches the page after the last loaded item and appends it. Both
 * fetch on a pool thread and apply results in onPostExecute on the main thread. They share
 * mLoading, so only one fetch runs at once, and a refresh requested meanwhile runs when the active
 * fetch ends.
 */
package com.quasavo.mtestm.viewmodel;

import android.os.AsyncTask;
import android.os.Bundle;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.common.MTOError;
import com.quasavo.mtestm.common.MTOExamManager;
import com.quasavo.mtestm.common.MTOFavoritedExam;
import com.quasavo.mtestm.viewinterface.IServerFavoriteExamView;

import eu.inloop.viewmodel.AbstractViewModel;

import java.util.ArrayList;

public class ServerFavoriteExamViewModel extends AbstractViewModel<IServerFavoriteExamView> {

    static final String TAG = "ServerFavoriteExamVM";
    /**
     * Page size; a page shorter than this means the server has no more favorites.
     */
    static final int SEARCH_LIMIT = 20;

    ArrayList<MTOFavoritedExam> mExams;
    /**
     * Index of the last loaded exam, or -1 when nothing is loaded. Each fetch asks for items from
     * mStart + 1, so after a first page of 20 this is 19 and the next page starts at 20.
     */
    int mStart;
    boolean mNoMoreData;
    boolean mLoading;
    /**
     * Set by onRefresh while a fetch runs; whichever task finishes clears it and calls onRefresh
     * again.
     */
    boolean mRefreshPending;

    public ServerFavoriteExamViewModel() {
        super();
    }

    @Override
    public void onCreate(Bundle arguments, Bundle savedInstanceState) {
        super.onCreate(arguments, savedInstanceState);
        mExams = null;
        mStart = -1;
        mNoMoreData = false;
        mLoading = false;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onBindView(IServerFavoriteExamView view) {
        super.onBindView(view);
        // Sends the current list to a newly bound view; the list is still null before the first
        // load.
        showView();
    }

    public void onRefresh() {
        // A refresh that comes while a load runs waits for that load and runs once it finishes.
        if (mLoading) {
            mRefreshPending = true;
            return;
        }
        mStart = -1;
        mNoMoreData = false;
        reloadData();
    }

    public void reloadData() {
        // One fetch at a time. Refresh and load-more share this flag, so a call made while one is
        // running is dropped, not queued; onRefresh waits for the running one instead.
        if (mLoading) return;
        mLoading = true;
        new AsyncTask<Void, Void, Void>() {
            MTOError error = null;
            MTOFavoritedExam[] exams = null;

            @Override
            protected Void doInBackground(Void... params) {
                MTOExamManager examManager = Globals.examManager();
                // Fetches only when nothing is loaded; otherwise exams stays null and
                // onPostExecute just redraws the existing list. After onRefresh mStart is -1, so
                // the request starts at 0.
                if (mExams == null || mStart == -1) {
                    exams = examManager.getFavoritedExams(mStart + 1, SEARCH_LIMIT);
                    error = examManager.getError();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                if (error == null && exams != null) {
                    if (exams.length < SEARCH_LIMIT) {
                        mNoMoreData = true;
                    }
                    // A new list replaces the old one, so a reload discards pages added by
                    // loadMore.
                    mExams = new ArrayList<>();
                    for (int i = 0; i < exams.length; i++) {
                        MTOFavoritedExam exam = exams[i];
                        mExams.add(exam);
                    }
                    mStart = mExams.size() - 1;
                }
                showView();
                // Cleared before the pending refresh runs; otherwise onRefresh would defer again
                // and reloadData would return at once.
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
        if (mLoading) return;
        mLoading = true;
        new AsyncTask<Void, Void, Void>() {
            MTOError error = null;
            MTOFavoritedExam[] exams = null;

            @Override
            protected Void doInBackground(Void... params) {
                MTOExamManager examManager = Globals.examManager();
                // Unlike reloadData this always fetches, starting right after the last loaded
                // item.
                exams = examManager.getFavoritedExams(mStart + 1, SEARCH_LIMIT);
                error = examManager.getError();
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                if (error != null) {
                    // On error the result is discarded, so loadMoreCompleted receives null and the
                    // list and paging stay unchanged.
                    exams = null;
                }
                if (exams != null) {
                    if (exams.length < SEARCH_LIMIT) {
                        mNoMoreData = true;
                    }
                    // Covers loadMore running before any reload has built the list.
                    if (mExams == null) {
                        mExams = new ArrayList<>();
                    }
                    for (int i = 0; i < exams.length; i++) {
                        MTOFavoritedExam exam = exams[i];
                        mExams.add(exam);
                    }
                    // Example: 20 exams loaded (mStart 19) plus 7 more gives size 27 and mStart
                    // 26, and mNoMoreData becomes true since 7 < 20.
                    mStart = mExams.size() - 1;
                }
                if (getView() != null) {
                    getView().loadMoreCompleted(exams);
                }
                if (error != null) {
                    if (getView() != null) {
                        getView().alertMessage(error);
                    }
                }
                // Cleared only after the view has been notified.
                mLoading = false;
                if (mRefreshPending) {
                    mRefreshPending = false;
                    onRefresh();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    void showView() {
        if (getView() == null) return;
        getView().showExams(mExams);
    }

    public boolean noMoreData() {
        return mNoMoreData;
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        bundle.putInt("start", mStart);
        bundle.putBoolean("no_more_data", mNoMoreData);
        bundle.putBoolean("loading", mLoading);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
