/*
 * Loads an exam's reviews from the exam manager in pages of 20 and shows them in the bound view.
 * reloadData fetches the first page or re-shows what is cached, loadMore appends the next page,
 * and onRefresh resets paging. mLoading keeps a second load from starting while one runs, and a
 * refresh asked for during a load is held in mRefreshPending and run when that load ends. The
 * class also forwards each saved review to the view and tells whether the signed-in account is the
 * exam's author.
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
import com.quasavo.mtestm.viewinterface.IExamReviewView;

import eu.inloop.viewmodel.AbstractViewModel;

import java.util.ArrayList;

/**
 * Registration for review-saved events happens in onCreate and is removed in onDestroy.
 */
public class ExamReviewViewModel extends AbstractViewModel<IExamReviewView> implements ExamReviewListener {
    public static final String ARG_SERVER_ID = "ARG_SERVER_ID";
    public static final String ARG_AUTHOR_ID = "ARG_AUTHOR_ID";
    static final String TAG = "ExamReviewViewModel";
    static final int SEARCH_LIMIT = 20;

    /** Data from server. */
    ArrayList<ExamReview> mReviews;

    /** Index of the last loaded entry. */
    int mStart;
    boolean mLoading;
    boolean mNoMoreData;
    /**
     * Set by onRefresh while a load runs; both load callbacks check it after clearing mLoading and
     * then call onRefresh.
     */
    boolean mRefreshPending;

    String mServerId;
    String mAuthorId;

    @Override
    public void onCreate(Bundle args, Bundle savedInstanceState) {
        super.onCreate(args, savedInstanceState);

        mReviews = null;
        mStart = -1;
        mNoMoreData = false;
        mLoading = false;
        // Starts as an empty string for canEditReview to compare; the author id is read only when
        // a server id argument is present.
        mAuthorId = "";
        if (args != null && args.get(ARG_SERVER_ID) != null) {
            this.mServerId = args.getString(ARG_SERVER_ID);
            this.mAuthorId = args.getString(ARG_AUTHOR_ID);
        }

        // Observe exam review saved
        MainListener.getInstance().registExamReviewListener(this);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onBindView(IExamReviewView view) {
        super.onBindView(view);

        // Binding makes no request; it passes the current mReviews, null before any load, to the
        // view.
        showView();
    }

    // Reset paging and reload from the first entry.
    public void onRefresh() {
        // Resetting mStart to -1 is what makes reloadData fetch again from offset 0. If a load is
        // already running, the refresh runs once that load finishes.
        if (mLoading) {
            mRefreshPending = true;
            return;
        }
        mStart = -1;
        mNoMoreData = false;

        reloadData();
    }

    public void reloadData() {
        if (mLoading) {
            return;
        }
        mLoading = true;

        new AsyncTask<Void, Void, Void>() {
            MTOError error = null;

            @Override
            protected Void doInBackground(Void... voids) {
                MTOExamManager manager = Globals.examManager();

                // With reviews already held and mStart not reset, nothing is fetched and
                // onPostExecute just shows the cached list.
                if (mReviews == null || mStart == -1) {
                    MTOExamReview[] reviews = manager.getExamReviews(mServerId, mStart + 1, SEARCH_LIMIT);
                    if (reviews == null) {
                        error = manager.getError();
                    } else {
                        if (reviews.length < SEARCH_LIMIT) {
                            mNoMoreData = true;
                        }
                        mReviews = new ArrayList<>();

                        for (int i = 0; i < reviews.length; i++) {
                            mReviews.add(new ExamReview(reviews[i]));
                        }
                        // Example: a full page of 20 gives mStart = 19, so loadMore next asks for
                        // offset 20.
                        mStart = mReviews.size() - 1;
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                // The list is shown even when the request failed, so the view gets the previous
                // mReviews along with the alert.
                showView();

                // mLoading is cleared before the pending refresh runs, otherwise onRefresh would
                // only queue itself again.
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
            MTOExamReview[] mtoReviews;
            ExamReview[] reviews;

            @Override
            protected Void doInBackground(Void... voids) {
                MTOExamManager manager = Globals.examManager();
                // Unlike getRankUser's screen, new reviews are added to mReviews here on the
                // background thread, and mStart moves with them.
                mtoReviews = manager.getExamReviews(mServerId, mStart + 1, SEARCH_LIMIT);
                error = manager.getError();
                if (mtoReviews != null) {
                    if (mtoReviews.length < SEARCH_LIMIT) {
                        mNoMoreData = true;
                    }
                    if (mReviews == null) {
                        mReviews = new ArrayList<>();
                    }
                    reviews = new ExamReview[mtoReviews.length];
                    for(int i=0;i<mtoReviews.length;i++) {
                        reviews[i] = new ExamReview(mtoReviews[i]);
                        mReviews.add(reviews[i]);
                    }
                    mStart = mReviews.size() - 1;
                } else {
                    // A failed request also ends paging, so noMoreData reports true after an
                    // error.
                    mNoMoreData = true;
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                if (getView() != null) {
                    // reviews holds only this page and is null when the request failed.
                    getView().loadMoreCompleted(reviews);
                }
                if (error != null) {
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
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    void showView() {
        if (getView() == null) {
            return;
        }
        getView().showExams(mReviews);
    }

    public boolean noMoreData() {
        return mNoMoreData;
    }

    public String serverId() {
        return mServerId;
    }

    public ExamReview getExamReview(int position) {
        // Out-of-range positions return null instead of throwing.
        if (position >= 0 && position < mReviews.size()) {
            return mReviews.get(position);
        }
        return null;
    }

    public boolean canEditReview() {
        // Editing is allowed only when the author id from the arguments equals the account's user
        // id.
        if (mAuthorId.equals(Globals.account().userId())) {
            return true;
        }
        return false;
    }

    @Override
    public void onExamReviewSaved(ExamReview review) {
        if (getView() != null) {
            getView().updateExamReview(review);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle args) {
        super.onSaveInstanceState(args);

        args.putInt("start", mStart);
        args.putBoolean("no_more_data", mNoMoreData);
        args.putBoolean("loading", mLoading);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Stop observing exam review saved
        MainListener.getInstance().unRegistExamReviewListener(this);
    }
}
