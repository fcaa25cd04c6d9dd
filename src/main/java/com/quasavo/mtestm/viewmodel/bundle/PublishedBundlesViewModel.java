/*
 * Keeps a paged list of the bundles uploaded by one user and feeds it to a bound
 * IPublishedBundlesView. Pages of SEARCH_LIMIT items come from the exam manager on thread-pool
 * AsyncTasks, and mStart holds the index of the last item held, so the next request starts at
 * mStart+1. reloadData fetches the first page into a fresh list only when no list is held yet or
 * onRefresh has reset mStart to -1, while loadMore appends the next page. mLoading lets only one
 * of these loads run at a time, and mRefreshPending replays a refresh that arrived mid-load. The
 * instance registers with MainListener in onCreate and refreshes on bundle update or purchase
 * events until onDestroy unregisters it.
 */
package com.quasavo.mtestm.viewmodel.bundle;

import android.os.AsyncTask;
import android.os.Bundle;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.MainListener;
import com.quasavo.mtestm.common.MTOBundle;
import com.quasavo.mtestm.common.MTOError;
import com.quasavo.mtestm.common.MTOExamManager;
import com.quasavo.mtestm.listenerinterface.BundleListener;
import com.quasavo.mtestm.viewinterface.bundle.IPublishedBundlesView;

import eu.inloop.viewmodel.AbstractViewModel;

import java.util.ArrayList;

public class PublishedBundlesViewModel extends AbstractViewModel<IPublishedBundlesView> implements BundleListener {
    public static final String ARG_USER_ID = "ARG_USER_ID";
    static final String TAG = "PublishedBundlesVM";

    /**
     * Page size; a returned page shorter than this marks the end of the data.
     */
    static final int SEARCH_LIMIT = 20;
    ArrayList<MTOBundle> mBundles;
    /**
     * Index of the last loaded bundle, or -1 when nothing is loaded; for example 20 held bundles
     * give 19, so the next page starts at offset 20.
     */
    int mStart;
    boolean mNoMoreData;
    boolean mLoading;
    /**
     * Set when a refresh is requested during a load; that load's completion handler then clears it
     * and runs onRefresh.
     */
    boolean mRefreshPending;
    int mOrderByMode;

    String mUserId;

    @Override
    public void onCreate(Bundle arguments, Bundle savedState) {
        super.onCreate(arguments, savedState);

        mBundles = null;
        mStart = -1;
        mNoMoreData = false;
        mLoading = false;
        mOrderByMode = 3;
        mUserId = Globals.account().userId();

        // An ARG_USER_ID argument replaces the signed-in account's id, so another user's bundles
        // can be listed.
        if (arguments != null && arguments.get(ARG_USER_ID) != null)
            mUserId = arguments.getString(ARG_USER_ID);

        // Registration lets onBundleUpdated and onBundlePurchased trigger refreshes; onDestroy
        // undoes it.
        MainListener.getInstance().registBundleListener(this);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onBindView(IPublishedBundlesView view) {
        super.onBindView(view);
        // Each rebind redraws whatever list is held, which is still null before the first load
        // completes.
        showView();
    }

    public void onRefresh() {
        // Resets paging so the next reload asks for the first page again. If a load is already
        // running, the refresh runs once that load finishes.
        if (mLoading) {
            mRefreshPending = true;
            return;
        }
        mStart = -1;
        mNoMoreData = false;
        reloadData();
    }

    public MTOBundle getBundle(int position) {
        // Out-of-range positions give null instead of throwing.
        if (position < 0 || position >= mBundles.size())
            return null;

        return mBundles.get(position);
    }

    public void setOrderByMode(int mode) {
        // Choosing the current mode again does not refetch.
        if (mode == mOrderByMode)
            return;

        mOrderByMode = mode;
        onRefresh();
    }

    public void reloadData() {
        // Called without a preceding onRefresh, this only redraws: the background step fetches
        // only while mBundles is null or mStart is -1, so otherwise bundles stays null and the
        // held list is kept.
        if (mLoading)
            return;

        mLoading = true;

        new AsyncTask<Void, Void, Void>() {
            MTOError error = null;
            MTOBundle[] bundles = null;

            @Override
            protected Void doInBackground(Void... voids) {
                MTOExamManager examManager = Globals.examManager();
                if (mBundles == null || mStart == -1) {
                    // After onRefresh mStart+1 is 0, so this asks for the first SEARCH_LIMIT
                    // bundles.
                    bundles = examManager.getUserUploadedBundles(mUserId, mOrderByMode, mStart+1, SEARCH_LIMIT);
                    error = examManager.getError();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                if (error == null && bundles != null) {
                    // For example, 7 results against a limit of 20 set mNoMoreData, so noMoreData
                    // reports true.
                    if (bundles.length < SEARCH_LIMIT)
                        mNoMoreData = true;
                    // A fresh list replaces all earlier pages rather than appending to them.
                    mBundles = new ArrayList<>();
                    for (int i = 0; i < bundles.length; i++) {
                        mBundles.add(bundles[i]);
                    }

                    mStart = mBundles.size()-1;
                }

                showView();
                // mLoading must be cleared before the pending refresh runs, otherwise onRefresh
                // would just set the flag again and return.
                mLoading = false;
                if (mRefreshPending) {
                    mRefreshPending = false;
                    onRefresh();
                }

                if (error != null && getView() != null)
                    getView().alertMessage(error);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void loadMore() {
        if (mLoading)
            return;

        mLoading = true;

        new AsyncTask<Void, Void, Void>() {
            MTOError error = null;
            MTOBundle[] bundles = null;

            @Override
            protected Void doInBackground(Void... voids) {
                MTOExamManager examManager = Globals.examManager();
                // Requests the page after the last held item, e.g. offset 20 after one full page
                // of 20.
                bundles = examManager.getUserUploadedBundles(mUserId, mOrderByMode, mStart+1, SEARCH_LIMIT);
                error = examManager.getError();
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                // Cleared first so that a load started from the view callback or the pending
                // refresh below is not blocked.
                mLoading = false;
                // On failure any returned array is dropped, so nothing is appended.
                if (error != null)
                    bundles = null;

                if (bundles != null) {
                    if (bundles.length < SEARCH_LIMIT)
                        mNoMoreData = true;
                    if (mBundles == null) {
                        mBundles = new ArrayList<>();
                    }
                    for (int i = 0; i < bundles.length; i++) {
                        mBundles.add(bundles[i]);
                    }

                    mStart = mBundles.size()-1;
                }

                if (error != null) {
                    if (getView() != null)
                        getView().alertMessage(error);
                } else {
                    if (getView() != null)
                        getView().loadMoreCompleted(mBundles, true);
                }
                if (mRefreshPending) {
                    mRefreshPending = false;
                    onRefresh();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Deletes the bundle at the given list position through the exam manager; the bundle is read
     * from mBundles on the worker thread.
     */
    public void deleteBundle(final int position) {
        if (getView() != null)
            getView().startIndicatorWithMessage();

        new AsyncTask<Void, Void, Void>() {
            int ret;
            MTOError error = null;

            @Override
            protected Void doInBackground(Void... voids) {
                MTOExamManager examManager = Globals.examManager();
                MTOBundle bundle = mBundles.get(position);
                ret = examManager.deleteBundle(bundle.Id());
                if (ret != 0) {
                    error = examManager.getError();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                if (getView() != null)
                    getView().stopIndicator();

                if (error == null) {
                    // Moves the next loadMore offset back by one to match the one fewer bundle;
                    // mBundles itself is left unchanged here, and the view is only told the
                    // position.
                    mStart--;
                    if (getView() != null)
                        getView().deleteBundleCompleted(position);
                } else {
                    if (getView() != null)
                        getView().alertMessage(error);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    void showView() {
        if (getView() == null)
            return;

        getView().showBundles(mBundles);
    }

    public boolean noMoreData() { return mNoMoreData; }

    public boolean canDelete() {
        // Deletion is offered only when the listed user id equals the signed-in account's id.
        return mUserId.compareTo(Globals.account().userId()) == 0;
    }

    @Override
    public void onBundleUpdated(String bundleId) {
        // Any update or purchase refetches from the first page; the bundle id is not used.
        onRefresh();
    }

    @Override
    public void onBundlePurchased(String bundleId) {
        onRefresh();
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
        MainListener.getInstance().unRegistBundleListener(this);
    }
}
