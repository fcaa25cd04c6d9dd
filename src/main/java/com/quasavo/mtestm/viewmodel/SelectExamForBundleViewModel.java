/*
 * Backs a screen that pages through the exams that can go into a bundle and keeps a toggled
 * selection of them. onCreate rebuilds the selection from handles passed in the arguments.
 * reloadData fetches the first page of up to 20 and replaces the list, and loadMore appends the
 * next page. mStart holds the index of the last loaded exam, so the next request starts at mStart
 * + 1. The mLoading flag lets one fetch run at a time, and selection is matched by mtestmId and
 * handed back as handles through getSelectedExamHandles.
 */
package com.quasavo.mtestm.viewmodel;

import android.os.AsyncTask;
import android.os.Bundle;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.common.MTOBundleExam;
import com.quasavo.mtestm.common.MTOError;
import com.quasavo.mtestm.common.MTOExamManager;
import com.quasavo.mtestm.viewinterface.ISelectExamForBundleView;

import eu.inloop.viewmodel.AbstractViewModel;

import java.util.ArrayList;

public class SelectExamForBundleViewModel extends AbstractViewModel<ISelectExamForBundleView> {
    /**
     * Argument key for the id of the bundle being edited; the id is passed to every exam query,
     * and an empty string is used when the key is absent.
     */
    public static final String ARG_EDITING_BUNDLE_ID = "ARG_EDITING_BUNDLE_ID";

    /**
     * Argument key for a long array of instance handles for exams that count as chosen when the
     * screen opens.
     */
    public static final String ARG_SELECTED_EXAM_HANDLES = "ARG_SELECTED_EXAM_HANDLES";

    static final String TAG = "SelectExamForBundleVM";
    /**
     * Page size for each query; a page that comes back shorter than this marks the end of the
     * data.
     */
    static final int SEARCH_LIMIT = 20;

    // Local data objects.
    String mUserId;
    /**
     * Loaded exams in the order they were fetched; the idx arguments of examIsChosen and
     * chooseAnExam index into this list.
     */
    ArrayList<MTOBundleExam> mExams;
    /**
     * Current selection; it can hold exams that are not in mExams, such as those rebuilt from
     * handles in onCreate.
     */
    ArrayList<MTOBundleExam> mSelectedExams;
    String mEditingBundleId;

    /**
     * mStart is the index of the last loaded exam, and -1 means nothing is loaded, so the next
     * request starts at 0; mOrderByMode is passed to the query as its ordering.
     */
    int mStart, mOrderByMode;
    /**
     * mNoMoreData is set once a page comes back short, and mLoading rejects a second fetch while
     * one is running.
     */
    boolean mNoMoreData, mLoading;


    @Override
    public void onCreate(Bundle arguments, Bundle savedInstanceState) {
        super.onCreate(arguments, savedInstanceState);

        mExams = null;
        mStart = -1;
        mNoMoreData = false;
        mLoading = false;
        mOrderByMode = 0;
        mUserId = Globals.account().userId();
        mSelectedExams = new ArrayList<>();
        mExams = new ArrayList<>();
        mEditingBundleId = "";

        if (arguments != null && arguments.get(ARG_EDITING_BUNDLE_ID) != null) {
            mEditingBundleId = arguments.getString(ARG_EDITING_BUNDLE_ID);
        }
        // Wraps each passed handle as an exam so the exams chosen before this screen opened show
        // as chosen, since examIsChosen compares by mtestmId rather than by object.
        if (arguments != null && arguments.get(ARG_SELECTED_EXAM_HANDLES) != null) {
            long []handles = arguments.getLongArray(ARG_SELECTED_EXAM_HANDLES);
            for (int i = 0; i < handles.length; ++i) {
                MTOBundleExam exam = new MTOBundleExam(handles[i]);
                exam = MTOBundleExam.copyFrom(exam);
                mSelectedExams.add(exam);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onBindView(ISelectExamForBundleView view) {
        super.onBindView(view);

        // Pushes whatever list is already held, so a view that binds again shows the loaded data
        // without a new fetch.
        showView();
    }

    /**
     * Resets paging so the next fetch is a first page. If loadMore is running, reloadData returns
     * at once, but loadMore's completion sees that mStart changed and reloads then.
     */
    public void onRefresh() {
        mStart = -1;
        mNoMoreData = false;
        reloadData();
    }

    /**
     * The same mode is ignored to avoid a refetch, and a new mode restarts paging through
     * onRefresh.
     */
    public void setOrderByMode(int mode) {
        if (mode == mOrderByMode)
            return;

        mOrderByMode = mode;
        onRefresh();
    }

    public void reloadData() {
        if (mLoading)
            return;

        mLoading = true;
        new AsyncTask<Void, Void, Void>() {
            MTOError error = null;
            MTOBundleExam []exams = null;

            @Override
            protected Void doInBackground(Void... voids) {
                final MTOExamManager examManager = Globals.examManager();
                // Fetches only when nothing is loaded or paging was reset; otherwise no query runs
                // and the completion just shows the current list again. With mStart at -1 the
                // request starts at 0.
                if (mExams == null || mStart == -1) {
                    exams = examManager.getAvailableExamsForBundle(mEditingBundleId,
                            mOrderByMode, mStart + 1, SEARCH_LIMIT);
                    error = examManager.getError();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                //noinspection StatementWithEmptyBody
                if (error != null) {
                    ;
                } else if (exams != null){
                    // For example, 13 results against a limit of 20 mean the server has nothing
                    // further.
                    if (exams.length < SEARCH_LIMIT) {
                        mNoMoreData = true;
                    }

                    // A new list replaces the old one because this is always the first page.
                    mExams = new ArrayList<>();
                    for (int i = 0; i < exams.length; ++i) {
                        MTOBundleExam me = exams[i];
                        mExams.add(me);
                    }
                    // For example, 20 loaded exams give mStart 19, so loadMore asks from 20.
                    mStart = mExams.size() - 1;
                }

                showView();
                mLoading = false;
                if (error != null && getView() != null)
                    getView().alertMessage(error);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void loadMore() {
        if (mLoading)
            return;

        mLoading = true;
        // Snapshot of the offset, used after the fetch to detect a reset that happened meanwhile.
        final int start = mStart;
        new AsyncTask<Void, Void, Void>() {
            MTOError error = null;
            MTOBundleExam []exams = null;

            @Override
            protected Void doInBackground(Void... voids) {
                final MTOExamManager examManager = Globals.examManager();
                exams = examManager.getAvailableExamsForBundle(mEditingBundleId,
                        mOrderByMode, mStart + 1, SEARCH_LIMIT);
                error = examManager.getError();
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                // Cleared first, so the reloadData call below is not rejected by its own mLoading
                // guard.
                mLoading = false;
                if (mStart != start) {
                    // Paging was reset while this page was loading, so fetch the first page instead.
                    reloadData();
                    return;
                }
                if (error != null) {
                    // An error discards any returned page, so nothing is appended and the view
                    // gets an alert instead.
                    exams = null;
                }
                if (exams != null) {
                    if (exams.length < SEARCH_LIMIT) {
                        mNoMoreData = true;
                    }

                    if (mExams == null) {
                        mExams = new ArrayList<>();
                    }
                    for (int i = 0; i < exams.length; ++i) {
                        MTOBundleExam me = exams[i];
                        mExams.add(me);
                    }
                    mStart = mExams.size() - 1;
                }

                if (error != null) {
                    if (getView() != null)
                        getView().alertMessage(error);
                } else if (getView() != null) {
                    // The view receives the whole accumulated list, not just the new page.
                    getView().loadMoreCompleted(mExams, true);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Converts the selection back to handles in selection order, the same form that onCreate reads
     * from ARG_SELECTED_EXAM_HANDLES.
     */
    public long []getSelectedExamHandles() {
        long []handles = new long[mSelectedExams.size()];
        for (int i = 0; i < mSelectedExams.size(); ++i) {
            handles[i] = mSelectedExams.get(i).getInstanceHandle();
        }
        return handles;
    }

    /**
     * An index past the loaded list counts as not chosen. A row counts as chosen when any selected
     * exam has the same mtestmId, so exams rebuilt from handles match their loaded rows.
     */
    public boolean examIsChosen(int idx) {
        int cnt = mExams.size();

        if (idx >= cnt)
            return false;
        MTOBundleExam exam = mExams.get(idx);

        boolean selected = false;

        for (int i = 0; i < mSelectedExams.size(); ++i) {
            MTOBundleExam ex = mSelectedExams.get(i);
            if (exam.mtestmId().compareTo(ex.mtestmId()) == 0) {
                selected = true;
                break;
            }
        }

        return selected;
    }

    /**
     * Toggles a row: the first selected exam with the same mtestmId is removed, otherwise the
     * loaded exam is added. For example, choosing the same index twice leaves the selection as it
     * was.
     */
    public void chooseAnExam(int idx) {
        int cnt = mExams.size();

        if (idx >= cnt)
            return;

        MTOBundleExam exam = mExams.get(idx);
        boolean selected = false;
        for (int i = 0; i < mSelectedExams.size(); ++i) {
            MTOBundleExam ex = mSelectedExams.get(i);
            if (exam.mtestmId().compareTo(ex.mtestmId()) == 0) {
                selected = true;
                mSelectedExams.remove(i);
                break;
            }
        }
        if (!selected) {
            mSelectedExams.add(exam);
        }
    }

    /**
     * With no view bound, nothing is shown, and the data stays for the next bind.
     */
    void showView() {
        if (getView() == null)
            return;
        getView().showExams(mExams);
    }

    public boolean noMoreData() {
        return mNoMoreData;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Stores the paging offset and the two flags under plain string keys.
        outState.putInt("start", mStart);
        outState.putBoolean("no_more_data", mNoMoreData);
        outState.putBoolean("loading", mLoading);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
