/*
 * Drives the list of custom tests, loading them from the exam manager in pages of SEARCH_LIMIT
 * items on a background thread. reloadData replaces the list with the first page and loadMore
 * appends the next one. Both start at mStart + 1, where mStart is the index of the last item held
 * and -1 means nothing is loaded. The mLoading flag lets only one load run at a time, and a
 * refresh requested meanwhile is queued in mRefreshPending and run when that load finishes. Any
 * custom-test update notification, or a change of sort order, triggers a refresh from the first
 * page.
 */
package com.quasavo.mtestm.viewmodel.customtest;

import android.os.AsyncTask;
import android.os.Bundle;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.MainListener;
import com.quasavo.mtestm.common.MTOCustomTest;
import com.quasavo.mtestm.common.MTOError;
import com.quasavo.mtestm.common.MTOExamManager;
import com.quasavo.mtestm.listenerinterface.CustomTestListener;
import com.quasavo.mtestm.viewinterface.customtest.ICustomTestHomeView;

import eu.inloop.viewmodel.AbstractViewModel;

import java.util.ArrayList;

public class CustomTestHomeVM extends AbstractViewModel<ICustomTestHomeView> implements CustomTestListener{
    static final String TAG = "CustomTestHomeVM";

    /**
     * Page size; a page shorter than this marks the end of the data.
     */
    static final int SEARCH_LIMIT = 20;

    ArrayList<MTOCustomTest> mTests;

    /**
     * Index of the last loaded item, so the next page starts one past it; -1 before the first load
     * and after a refresh.
     */
    int mStart;
    int mOrderByMode;

    boolean mNoMoreData;
    boolean mLoading;
    /**
     * Set when onRefresh is called during a load; checked at the end of both loaders.
     */
    boolean mRefreshPending;

    @Override
    public void onCreate(Bundle arguments, Bundle savedInstanceState) {

        super.onCreate(arguments, savedInstanceState);

        mTests = null;
        mStart = -1;
        mNoMoreData = false;
        mLoading = false;

        mOrderByMode = 3;

        MainListener.getInstance().registCustomTestListener(this);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onBindView(ICustomTestHomeView view) {
        super.onBindView(view);

        // Shows whatever list is held, which is null until the first load completes.
        showView();
    }

    /**
     * Resets paging so the next load fetches the first page again and replaces the list. While a
     * load runs, the refresh waits for it to finish.
     */
    public void onRefresh(){
        if(mLoading) {
            mRefreshPending = true;
            return;
        }
        mStart = -1;
        mNoMoreData = false;
        reloadData();
    }
    public MTOCustomTest getCustomTest(int row){
        // Rows outside the loaded range yield null.
        if (0<=row && row<mTests.size()){
            return mTests.get(row);
        } else{
            return null;
        }
    }

    public void setOrderByMode(int mode){

        // Choosing the current mode again does not reload.
        if(mode==mOrderByMode) return;

        mOrderByMode  = mode;

        onRefresh();
    }

    public void reloadData(){
        // A call made during another load is dropped, not queued; only onRefresh queues itself.
        if(mLoading) {
            return;
        }

        mLoading = true;

        final AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            MTOError error = null;
            MTOCustomTest[] tests = null;

            @Override
            protected Void doInBackground(Void... params) {

                MTOExamManager examManager = Globals.examManager();

                // Fetches only when nothing is loaded or paging was reset; otherwise tests stays
                // null and onPostExecute just redraws the current list.
                if(mTests == null || mStart==-1) {
                    tests = examManager.localGetCustomTests(mOrderByMode, mStart+1, SEARCH_LIMIT);
                    error = examManager.getError();
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                if (this.error==null && this.tests!=null){
                    if (this.tests.length<SEARCH_LIMIT){
                        mNoMoreData = true;
                    }

                    // Replaces the whole list; e.g. 20 items set mStart to 19 so loadMore asks
                    // from 20, while 12 items set mStart to 11 and also mark the end of the data.
                    mTests = new ArrayList<>();
                    for (int i = 0; i < this.tests.length; i++) {
                        mTests.add(this.tests[i]);
                    }

                    mStart = mTests.size() - 1;
                }

                showView();

                // Cleared only after the view is redrawn, so a queued refresh below can start a
                // new load.
                mLoading = false;

                if (error!=null) {
                    if(getView()!=null) getView().alertMessage(error);
                }
                if (mRefreshPending) {
                    mRefreshPending = false;
                    onRefresh();
                }
            }
        };

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void loadMore(){

        if(mLoading) {
            return;
        }

        mLoading = true;

        final AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

            MTOError error = null;
            MTOCustomTest[] tests = null;

            @Override
            protected Void doInBackground(Void... params) {
                MTOExamManager examManager = Globals.examManager();

                tests = examManager.localGetCustomTests(mOrderByMode, mStart+1, SEARCH_LIMIT);
                error = examManager.getError();

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                mLoading = false;

                // On error the fetched page is discarded, so nothing is appended and mStart stays
                // put.
                if(error != null) tests = null;

                if(tests!=null) {
                    if (tests.length < SEARCH_LIMIT) {
                        mNoMoreData = true;
                    }

                    // Creates the list when more is loaded before any refresh has filled it.
                    if (mTests == null) {
                        mTests = new ArrayList<>();
                    }

                    for (int i = 0; i < tests.length; i++) {
                        mTests.add(tests[i]);
                    }

                    mStart = mTests.size() - 1;
                }

                if (error!=null){
                    if (getView()!=null) getView().alertMessage(error);
                } else {
                    if (getView()!=null){
                        // Passes the whole accumulated list, not just the new page.
                        getView().loadMoreCompleted(mTests, true);
                    }
                }
                if (mRefreshPending) {
                    mRefreshPending = false;
                    onRefresh();
                }
            }
        };

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    void showView(){
        if(getView() == null) return;

        getView().showCustomTests(mTests);
    }

    public boolean noMoreData (){
        return mNoMoreData;
    }

    @Override
    public void onCustomTestUpdated(String examId){
        // Any update notification reloads from the first page, queued if a load is running.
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
        // Pairs with the listener registration in onCreate.
        MainListener.getInstance().unRegistCustomTestListener(this);
    }
}
