/*
 * Loads user exam reviews page by page and hands them to a bound IMyExamReviewsView. reloadData
 * fetches the first page only when no list is held or mStart is -1. loadMore appends the page
 * after mStart. Both run the fetch on a worker thread and report back in onPostExecute. The
 * mLoading flag lets only one fetch run at a time; a refresh asked for meanwhile is parked in
 * mRefreshPending and replayed when the running task ends. Between onCreate and onDestroy the
 * instance is registered as an exam-review listener, so saved reviews reach the view.
 */
package com.quasavo.mtestm.viewmodel;

import android.os.AsyncTask;
import android.os.Bundle;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.MainListener;
import com.quasavo.mtestm.common.MTOError;
import com.quasavo.mtestm.common.MTOExamManager;
import com.quasavo.mtestm.common.MTOExamReview;
import com.quasavo.mtestm.listenerinterface.ExamReviewListener;
import com.quasavo.mtestm.model.ExamReview;
import com.quasavo.mtestm.viewinterface.IMyExamReviewsView;

import eu.inloop.viewmodel.AbstractViewModel;

import java.util.ArrayList;

public class MyExamReviewsVM extends AbstractViewModel<IMyExamReviewsView> implements ExamReviewListener {
    static final String TAG = "MyExamReviewsVM";

    /**
     * Page size. A page shorter than this sets mNoMoreData; a full page of 20 leaves it false even
     * if nothing follows.
     */
    static final int SEARCH_LIMIT = 20;

    ArrayList<ExamReview> mReviews;
    /**
     * Index of the last loaded review, or -1 when nothing is loaded; each request starts at mStart
     * + 1. After a first full page mStart is 19, so loadMore asks from 20.
     */
    int mStart;
    boolean mNoMoreData;
    boolean mLoading;
    boolean mRefreshPending;
    String mAuthorId, mServerId;

    @Override
    public void onCreate(Bundle arguments, Bundle savedInstanceState) {
        super.onCreate(arguments, savedInstanceState);
        mReviews = null;
        mStart = -1;
        mNoMoreData = false;
        mLoading = false;
        mAuthorId = "";

        MainListener.getInstance().registExamReviewListener(this);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onBindView(IMyExamReviewsView view) {
        super.onBindView(view);

        // Each bind shows whatever list is held, which is null before the first load; binding does
        // not start a fetch.
        showView();
    }

    /**
     * Resetting mStart to -1 is what makes reloadData fetch again. Without it, reloadData only
     * re-shows the current list. If a load is already running, the refresh runs once that load
     * finishes.
     */
    public void onRefresh() {
        if(mLoading) {
            mRefreshPending = true;
            return;
        }
        mStart = -1;
        mNoMoreData = false;
        reloadData();
    }

    public void reloadData() {
        if(mLoading)
            return;
        mLoading = true;

        new AsyncTask<Void, Void, Void>() {
            MTOError error = null;

            @Override
            protected Void doInBackground(Void... params) {
                MTOExamManager manager = Globals.examManager();

                if(mReviews == null || mStart == -1) {
                    // With mStart at -1 this requests from index 0, and the result replaces the
                    // whole list rather than appending. For example, if 7 reviews come back,
                    // mNoMoreData becomes true and mStart becomes 6.
                    MTOExamReview[] mtoReviews = manager.getUserExamReviews(mStart + 1, SEARCH_LIMIT);
                    if(mtoReviews != null) {
                        if(mtoReviews.length < SEARCH_LIMIT)
                            mNoMoreData = true;
                        mReviews = new ArrayList<>();
                        for(int i = 0; i < mtoReviews.length; ++i) {
                            mReviews.add(new ExamReview(mtoReviews[i]));
                        }
                        mStart = mReviews.size() - 1;
                    } else {
                        // On a null result the old list and mStart stay as they were, and the
                        // error is alerted after the view is updated.
                        error = manager.getError();
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                showView();
                // mLoading must be cleared before the parked refresh runs, because onRefresh would
                // otherwise park it again and it would never run.
                mLoading = false;
                if(mRefreshPending) {
                    mRefreshPending = false;
                    onRefresh();
                }

                if(error != null && getView() != null) {
                    getView().alertMessage(error);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void loadMore() {
        if(mLoading)
            return;
        mLoading = true;

        new AsyncTask<Void, Void, Void>() {
            MTOError error = null;
            MTOExamReview[] mtoReviews;
            ExamReview[] reviews;

            @Override
            protected Void doInBackground(Void... params) {
                MTOExamManager manager = Globals.examManager();

                // Requests the page after the last held review and appends it to mReviews; reviews
                // keeps only this page so the view can add it alone.
                mtoReviews = manager.getUserExamReviews(mStart + 1, SEARCH_LIMIT);
                error = manager.getError();
                if(mtoReviews != null) {
                    if(mtoReviews.length < SEARCH_LIMIT)
                        mNoMoreData = true;

                    if(mReviews == null) {
                        mReviews = new ArrayList<>();
                    }

                    reviews = new ExamReview[mtoReviews.length];
                    for(int i = 0; i < mtoReviews.length; ++i) {
                        reviews[i] = new ExamReview(mtoReviews[i]);
                        mReviews.add(reviews[i]);
                    }
                    mStart = mReviews.size() - 1;
                } else {
                    // A null result also ends paging, so noMoreData() reports true after a failed
                    // fetch.
                    mNoMoreData = true;
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                if(getView() != null)
                    getView().loadMoreCompleted(reviews);

                if(error != null && getView() != null)
                    getView().alertMessage(error);
                mLoading = false;
                if(mRefreshPending) {
                    mRefreshPending = false;
                    onRefresh();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    void showView() {
        //check if view is null
        if (getView() == null)
            return;

        getView().showExams(mReviews);
    }

    public boolean noMoreData() {
        return mNoMoreData;
    }

    @Override
    public void onExamReviewSaved(ExamReview review) {
        if(getView() != null)
            getView().updateExamReview(review);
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
        // Ends the registration made in onCreate, so MainListener stops calling this instance.
        MainListener.getInstance().unRegistExamReviewListener(this);
    }
}
