/*
 * Keeps a paged list of the exams one user uploaded and feeds it to the view; the user defaults to
 * the signed-in account. mStart holds the index of the last loaded exam, so each request asks from
 * mStart + 1 for at most SEARCH_LIMIT items. reloadData replaces the list from offset 0, while
 * loadMore appends to it. mLoading lets one fetch run at a time, and a refresh asked for during a
 * fetch waits in mRefreshPending and runs when the fetch ends. Deleting is offered only when the
 * listed user is the signed-in one.
 */
package com.quasavo.mtestm.viewmodel;

import android.os.AsyncTask;
import android.os.Bundle;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.common.MTOError;
import com.quasavo.mtestm.common.MTOExamManager;
import com.quasavo.mtestm.common.MTOPrefs;
import com.quasavo.mtestm.common.MTOUploadedExam;
import com.quasavo.mtestm.viewinterface.IPublishedExamView;

import eu.inloop.viewmodel.AbstractViewModel;

import java.util.ArrayList;

public class PublishedExamViewModel extends AbstractViewModel<IPublishedExamView> {

    public static final String ARG_USER_ID = "ARG_USER_ID";
    static final String TAG = "PublishedExamViewModel";
    /**
     * Page size; a page shorter than this marks the end of the data.
     */
    static final int SEARCH_LIMIT = 20;

    /**
     * Null until the first successful fetch; showView passes that null to the view as it is.
     */
    ArrayList<MTOUploadedExam> mExams;
    int mStart;
    boolean mLoading, mNoMoreData;
    boolean mRefreshPending;
    int mOrderByMode;
    String mUserId;

    @Override
    public void onCreate(Bundle arguments, Bundle savedInstanceState) {
        super.onCreate(arguments, savedInstanceState);
        mExams = null;
        mStart = -1; // mStart取值为 [-1, exams.count)
        mNoMoreData = false;
        mLoading = false;
        mOrderByMode = 0;
        // Defaults to the signed-in account. An ARG_USER_ID in arguments overrides it.
        mUserId = Globals.account().userId();

        if (arguments != null && arguments.get(ARG_USER_ID) != null) {
            mUserId = arguments.getString(ARG_USER_ID);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onBindView(IPublishedExamView view) {
        super.onBindView(view);
        showView();
    }

    /**
     * Starting again from -1 makes the next fetch ask from offset 0. If a load is already running,
     * the refresh runs once that load finishes.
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
     * The same mode is ignored; a new order restarts paging from the first page.
     */
    public void setOrderByMode(int orderByMode) {
        if (orderByMode == mOrderByMode) return;
        mOrderByMode = orderByMode;
        onRefresh();
    }

    public void reloadData() {
        if (mLoading) return;
        mLoading = true;

        new AsyncTask<Void, Void, Void>() {

            MTOError error = null;
            MTOUploadedExam exams[] = null;

            @Override
            protected Void doInBackground(Void... params) {
                MTOExamManager mgr = Globals.examManager();

                // Fetches only when nothing is loaded or paging was reset; otherwise exams stays
                // null and onPostExecute only redraws the current list.
                if (mExams == null || mStart == -1) {
                    exams = mgr.getUserUploadedExams(mUserId, false, mOrderByMode, mStart + 1, SEARCH_LIMIT);
                    error = mgr.getError();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);

                if (error == null && exams != null) {
                    // A first page of 7 exams sets mNoMoreData and leaves mStart at 6; a full page
                    // of 20 leaves mStart at 19.
                    if (exams.length < SEARCH_LIMIT) {
                        mNoMoreData = true;
                    }
                    // A new list replaces the old one, so items added by earlier loadMore calls
                    // are dropped.
                    mExams = new ArrayList<>();
                    for (int j = 0; j < exams.length; j++) {
                        mExams.add(exams[j]);
                    }
                    mStart = mExams.size() - 1;
                }
                showView();
                mLoading = false;
                // The pending refresh runs only after mLoading is cleared; before that, onRefresh
                // would just defer itself again.
                if (mRefreshPending) {
                    mRefreshPending = false;
                    onRefresh();
                }
                if (error != null && getView() != null) {
                    getView().alertMessage(error);
                }

            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void loadMore() {
        if (mLoading) return;
        mLoading = true;

        new AsyncTask<Void, Void, Void>() {

            MTOError error = null;
            MTOUploadedExam exams[] = null;

            @Override
            protected Void doInBackground(Void... params) {
                MTOExamManager mgr = Globals.examManager();

                // Asks from the slot after the last loaded exam, so with mStart at 19 the request
                // starts at 20.
                exams = mgr.getUserUploadedExams(mUserId, false, mOrderByMode, mStart + 1, SEARCH_LIMIT);
                error = mgr.getError();
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                int j;

                mLoading = false;

                // A reported error discards any returned array, so the list and mStart stay as
                // they were.
                if (error != null)
                    exams = null;

                if (exams != null) {
                    if (exams.length < SEARCH_LIMIT)
                        mNoMoreData = true;
                    if (mExams == null)
                        mExams = new ArrayList<>();
                    for (j = 0; j < exams.length; j++)
                        mExams.add(exams[j]);
                    mStart = mExams.size() - 1;
                }

                if (error != null) {
                    if (getView() != null)
                        getView().alertMessage(error);
                } else {
                    if (getView() != null) {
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

    public void deleteExam(final int position) {
        if (getView() != null)
            getView().startIndicatorWithMessage();

        new AsyncTask<Void, Void, Void>() {

            MTOError error = null;
            int ret;

            @Override
            protected Void doInBackground(Void... params) {
                MTOExamManager mgr = Globals.examManager();

                // position indexes mExams and is read on the background thread; a nonzero result
                // means the delete failed.
                if ((ret = mgr.deleteExam(mExams.get(position).mtestmId())) != 0)
                    error = mgr.getError();
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);

                if (getView() != null)
                    getView().stopIndicator();
                if (error == null) {
                    // This method changes only mStart and leaves mExams as it is. Lowering mStart
                    // makes the next loadMore ask one position earlier: 19 becomes 18, so the
                    // request starts at 19.
                    mStart--;
                    if (getView() != null)
                        getView().deleteExamCompleted(position);
                }
                else if (getView() != null)
                    getView().alertMessage(error);
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    void showView() {
        if (getView() == null)
            return;

        getView().showExams(mExams);
        showGuideView();
    }

    public void showGuideView() {
        // The guide appears only for a non-empty list the user may delete from, and only until
        // publishedExamGuideShowFinished records it in the prefs.
        if (mExams != null && mExams.size() > 0 && canDelete() && !MTOPrefs.getIsPublishedExamGuideShowed() && getView() != null)
            getView().showGuideView();
    }

    public void publishedExamGuideShowFinished() {
        MTOPrefs.setIsPublishedExamGuideShowed(true);
    }

    public boolean noMoreData() {
        return mNoMoreData;
    }

    public boolean canDelete() {
        // Compares the listed user with the signed-in account; the same id means the exams are the
        // user's own.
        return mUserId.compareTo(Globals.account().userId()) == 0;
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
