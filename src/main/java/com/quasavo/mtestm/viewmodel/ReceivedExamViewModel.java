/*
 * Loads the exams received from one sender in pages of SEARCH_LIMIT and pushes them to the bound
 * view. onCreate reads the sender id and name from the arguments. reloadData fetches the first
 * page only when no list exists or mStart is -1, and loadMore appends the page that starts after
 * mStart. Both run the server call on a pool thread and finish on the main thread, sharing
 * mLoading so only one load runs at a time. A refresh asked for during a load is held in
 * mRefreshPending. The remaining accessors turn exam fields into display values.
 */
package com.quasavo.mtestm.viewmodel;

import android.os.AsyncTask;
import android.os.Bundle;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.common.MTODataConverter;
import com.quasavo.mtestm.common.MTOError;
import com.quasavo.mtestm.common.MTOExamManager;
import com.quasavo.mtestm.common.MTOReceivedExam;
import com.quasavo.mtestm.common.MTOUser;
import com.quasavo.mtestm.viewinterface.IReceivedExamView;

import eu.inloop.viewmodel.AbstractViewModel;

import java.util.ArrayList;
import java.util.Date;

public class ReceivedExamViewModel extends AbstractViewModel<IReceivedExamView> {
    static final String TAG = "ReceivedExamViewModel";

    /**
     * Page size; any page shorter than this marks the end of the data through mNoMoreData.
     */
    static final int SEARCH_LIMIT = 20;

    public static final String ARG_SENDER_ID = "ARG_SENDER_ID";
    public static final String ARG_SENDER_NAME = "ARG_SENDER_NAME";

    /**
     * Set only when the arguments carry ARG_SENDER_ID; otherwise null is passed to
     * getReceivedExams.
     */
    String mSenderId;
    String mSenderName;

    /**
     * Null until the first successful load; showView passes it to the view as it is, null
     * included.
     */
    ArrayList<MTOReceivedExam> mExams;

    // Pagination part
    int mStart;
    /**
     * mStart, above, is the index of the last loaded exam, -1 for none, so the next offset is
     * mStart + 1; after 20 exams mStart is 19 and the next page starts at 20.
     */
    boolean mNoMoreData;
    /**
     * True from the start of a background task until its onPostExecute; reloadData and loadMore
     * both return early while it is set.
     */
    boolean mLoading;
    /**
     * Read and cleared in the onPostExecute of both reloadData and loadMore.
     */
    boolean mRefreshPending;

    @Override
    public void onCreate(Bundle arguments, Bundle savedInstanceState) {
        super.onCreate(arguments, savedInstanceState);

        mExams = null;
        mStart = -1;
        mNoMoreData = false;
        mLoading = false;

        if (arguments != null && arguments.get(ARG_SENDER_ID) != null) {
            mSenderId = (String) arguments.getSerializable(ARG_SENDER_ID);
            mSenderName = (String) arguments.getSerializable(ARG_SENDER_NAME);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onBindView(IReceivedExamView view) {
        super.onBindView(view);

        // Each bind shows the cached list again without a new request.
        showView();
    }

    public void onRefresh() {
        // Resetting mStart makes reloadData fetch from offset 0 and replace the list instead of
        // showing the current one again. If a load is already running, the refresh runs once that
        // load finishes.
        if (mLoading) {
            mRefreshPending = true;
            return;
        }
        mStart = -1;
        mNoMoreData = false;

        reloadData();
    }

    /**
     * If a list exists and mStart is not -1, no request is made, but onPostExecute still shows the
     * current list.
     */
    public void reloadData() {
        if (mLoading) {
            return;
        }

        mLoading = true;

        new AsyncTask<Void, Void, Void>() {
            MTOError error = null;

            protected Void doInBackground(Void... voids) {
                MTOExamManager examManager = Globals.examManager();

                // With mStart at -1 the request offset is 0.
                if (mExams == null || mStart == -1) {
                    MTOReceivedExam[] exams = examManager.getReceivedExams(mSenderId, mStart + 1, SEARCH_LIMIT);
                    this.error = examManager.getError();
                    // On error mExams keeps its previous contents, so the view shows the old list
                    // followed by the alert.
                    if (error != null) {
                        return null;
                    }

                    if (exams != null) {
                        if (exams.length < SEARCH_LIMIT) {
                            mNoMoreData = true;
                        }

                        // A new list replaces the old one rather than extending it, so a refresh
                        // drops stale exams.
                        mExams = new ArrayList<>();

                        for (int i = 0; i < exams.length; ++i) {
                            mExams.add(exams[i]);
                        }

                        mStart = mExams.size() - 1;
                    }
                }

                return null;
            }

            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                showView();

                // mLoading is cleared before onRefresh is called, so that call starts a load
                // instead of deferring again.
                mLoading = false;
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
        if (mLoading) {
            return;
        }

        mLoading = true;

        new AsyncTask<Void, Void, Void>() {
            MTOReceivedExam[] exams;
            MTOError error = null;

            protected Void doInBackground(Void... voids) {
                MTOExamManager examManager = Globals.examManager();
                // If nothing has been loaded, mStart is -1 and the offset is 0.
                exams = examManager.getReceivedExams(mSenderId, mStart + 1, SEARCH_LIMIT);
                error = examManager.getError();
                if (this.error != null) {
                    // Nulling the page makes onPostExecute append nothing and pass null to
                    // loadMoreCompleted.
                    this.exams = null;
                    return null;
                }
                if (exams != null) {
                    if (exams.length < SEARCH_LIMIT) {
                        mNoMoreData = true;
                    }
                }

                return null;
            }

            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                // The list is extended here on the main thread, after the background work is done.
                if (exams != null) {
                    if (mExams == null) {
                        mExams = new ArrayList<>();
                    }

                    for (int i = 0; i < exams.length; ++i) {
                        mExams.add(exams[i]);
                    }

                    mStart = mExams.size() - 1;
                }

                if (getView() != null) {
                    // Only the new page goes to the view, which may be null.
                    getView().loadMoreCompleted(exams);
                }

                mLoading = false;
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

    void showView() {
        if (getView() == null) {
            return;
        }

        getView().showExams(mExams);
    }

    public boolean noMoreData() {
        return mNoMoreData;
    }

    public String senderName() {
        return mSenderName;
    }

    public String examId(MTOReceivedExam s) {
        return s.serverId();
    }

    public String examTitle(MTOReceivedExam s) {
        return s.title();
    }

    /**
     * Uses the local contact's displayed name when there is one, else the author name stored on
     * the exam.
     */
    public String examAuthor(MTOReceivedExam s) {
        MTOUser user = Globals.contactManager().localGetContact(s.authorId());
        if (user == null)
            return s.authorName();
        return user.displayedName();
    }

    public Date examCreated(MTOReceivedExam s) {
        return s.created();
    }

    public String examMessage(MTOReceivedExam s) {
        return s.message();
    }

    /**
     * Counts go through MTODataConverter.localizedCount for display.
     */
    public String examFavorited(MTOReceivedExam s) {
        return MTODataConverter.localizedCount(s.favorited());
    }

    public String examDownloaded(MTOReceivedExam s) {
        return MTODataConverter.localizedCount(s.downloaded());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Saves the pagination fields under the keys start, no_more_data and loading.
        outState.putInt("start", mStart);
        outState.putBoolean("no_more_data", mNoMoreData);
        outState.putBoolean("loading", mLoading);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
