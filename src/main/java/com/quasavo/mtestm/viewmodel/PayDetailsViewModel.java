/*
 * Pages through the user's payment details in blocks of SEARCH_LIMIT rows from the exam manager.
 * mStart holds the index of the last loaded row, and each query starts at mStart + 1. reloadData
 * restarts from row 0 and replaces the list, while loadMore appends the next block and hands only
 * that block to the view. Paging state and rows are written to the saved-instance bundle and
 * restored in onCreate. A bound view is shown the list whenever one exists.
 */
package com.quasavo.mtestm.viewmodel;

import android.os.AsyncTask;
import android.os.Bundle;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.common.MTOError;
import com.quasavo.mtestm.common.MTOExamManager;
import com.quasavo.mtestm.common.MTOPayDetail;
import com.quasavo.mtestm.model.PayDetail;
import com.quasavo.mtestm.viewinterface.IPayDetailsView;

import eu.inloop.viewmodel.AbstractViewModel;

import java.util.ArrayList;

public class PayDetailsViewModel extends AbstractViewModel<IPayDetailsView> {
    /**
     * Page size; a page shorter than this marks the end of the data.
     */
    final static  int SEARCH_LIMIT = 20;
    ArrayList<PayDetail> mDetails;
    /**
     * -1 means nothing is loaded. After a first page of 20 rows it becomes 19, so the next query
     * starts at row 20.
     */
    int mStart;
    /**
     * mLoading is shared by reloadData and loadMore, so only one query runs at a time.
     */
    boolean mNoMoreData, mLoading;

    @Override
    public void onCreate(Bundle arguments, Bundle savedInstanceState) {
        super.onCreate(arguments, savedInstanceState);

        mDetails = null;
        mStart = -1;
        mNoMoreData = false;
        mLoading = false;
        // Restores paging state and rows.
        if (savedInstanceState != null) {
            mStart = savedInstanceState.getInt("start");
            mNoMoreData = savedInstanceState.getBoolean("no_more_data");
            mDetails = (ArrayList<PayDetail>)savedInstanceState.getSerializable("details");
        }
    }

    /**
     * Needs a loaded list, because mDetails stays null until a query returns rows or a saved list
     * is restored.
     */
    public int getListSize() { return mDetails.size(); }

    void showView() {
        if (getView() == null) return;
        getView().showDetails(mDetails);
    }

    @Override
    public void onBindView(IPayDetailsView view) {
        super.onBindView(view);
        // Nothing is shown before the first load, so the view decides what to display while empty.
        if (mDetails != null) {
            showView();
        }
    }

    public void reloadData() {
        if (mLoading == true) return;
        mLoading = true;
        new AsyncTask<Void, Void, Void>() {
            MTOError error = null;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                if (getView() != null) getView().startIndicatorWithMessage();
            }

            @Override
            protected Void doInBackground(Void... contents) {
                MTOExamManager examManager = Globals.examManager();
                // Resetting to -1 makes the query start at row 0.
                mStart = -1;
                MTOPayDetail details[] = examManager.queryPayDetails(mStart + 1, SEARCH_LIMIT);
                error = examManager.getError();
                if (error != null) return null;

                if (details != null) {
                    // For example, 7 rows returned with a limit of 20 sets mNoMoreData.
                    if (details.length < SEARCH_LIMIT) mNoMoreData = true;

                    // The list is replaced rather than appended, so a reload discards earlier
                    // pages.
                    mDetails = new ArrayList<PayDetail>();
                    for (int i = 0; i < details.length; i++) {
                        mDetails.add(new PayDetail(details[i]));
                    }
                    mStart = mDetails.size() - 1;
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);

                if (getView() != null) getView().stopIndicator();

                // showView runs even after an error, so the view shows whatever list was held
                // before the failed query.
                showView();
                mLoading = false;
                if (error != null) {
                    if (getView() != null) getView().alertMessage(error);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void loadMore() {
        if (mLoading == true) return;
        mLoading = true;
        new AsyncTask<Void, Void, Void>() {
            MTOError error = null;
            MTOPayDetail[] details = null;

            @Override
            protected Void doInBackground(Void... contents) {
                MTOExamManager examManager = Globals.examManager();

                details = examManager.queryPayDetails(mStart + 1, SEARCH_LIMIT);
                error = examManager.getError();
                if (error != null) return null;

                if (details != null) {
                    if (details.length < SEARCH_LIMIT) mNoMoreData = true;

                    // The list is created here when loadMore runs before any successful reload.
                    if (mDetails == null) {
                        mDetails = new ArrayList<PayDetail>();
                    }
                    for (int i = 0; i < details.length; i++) {
                        mDetails.add(new PayDetail(details[i]));
                    }

                    // For example, 20 existing rows plus 20 new rows give 40 rows, so mStart
                    // becomes 39.
                    mStart = mDetails.size() - 1;
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);

                if (getView() != null) {
                    PayDetail[] newDetails = null;
                    // The view receives fresh PayDetail objects for just this page, built apart
                    // from the copies appended to mDetails. It gets null when the query returned
                    // nothing.
                    if (details != null) {
                        newDetails = new PayDetail[details.length];
                        for (int i = 0; i < details.length; i++) {
                            newDetails[i] = new PayDetail(details[i]);
                        }
                    }
                    getView().loadMoreCompleted(newDetails);
                }

                if (error != null) {
                    mLoading = false;
                    if (getView() != null) getView().alertMessage(error);
                } else {
                    mLoading = false;
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public boolean noMoreData() {
        return mNoMoreData;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The loading flag is written too, but onCreate restores only start, no_more_data and
        // details.
        outState.putInt("start", mStart);
        outState.putBoolean("no_more_data", mNoMoreData);
        outState.putBoolean("loading", mLoading);
        outState.putSerializable("details", mDetails);
    }

}
