/*
 * Backs a list of exams the user has shared, paged 20 at a time from the exam manager. reloadData
 * loads the first page and loadMore appends the next, both starting at mStart + 1, where mStart is
 * the index of the last loaded exam. Both apply their results to mExams inside doInBackground and
 * update the view in onPostExecute. mLoading allows one fetch at a time; onRefresh during a fetch
 * sets mRefreshPending, which each fetch replays when it finishes. deleteShare removes a share on
 * the server and then from the list, and the exam getters format fields for the rows.
 */
package com.quasavo.mtestm.viewmodel;

import android.os.AsyncTask;
import android.os.Bundle;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.common.MTODataConverter;
import com.quasavo.mtestm.common.MTOError;
import com.quasavo.mtestm.common.MTOExamManager;
import com.quasavo.mtestm.common.MTOSentExam;
import com.quasavo.mtestm.common.MTOUser;
import com.quasavo.mtestm.viewinterface.ISentExamView;

import eu.inloop.viewmodel.AbstractViewModel;

import java.util.ArrayList;
import java.util.Date;

public class SentExamViewModel extends AbstractViewModel<ISentExamView> {
    static final String TAG = "SentExamViewModel";
    static final int SEARCH_LIMIT = 20;

    // Local data objects.
    ArrayList<MTOSentExam> mExams;
    boolean mNoMoreData, mLoading;
    /**
     * Set when a refresh arrives during a fetch, and cleared when the fetch's completion replays
     * it.
     */
    boolean mRefreshPending;
    /**
     * Index of the last loaded exam; -1 means nothing is loaded, so the next request starts at 0.
     */
    int mStart;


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
    public void onBindView(ISentExamView view) {
        super.onBindView(view);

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
        if (mLoading)
            return;

        mLoading = true;
        new AsyncTask<Void, Void, Void>() {
            MTOError error = null;

            @Override
            protected Void doInBackground(Void... voids) {
                final MTOExamManager examManager = Globals.examManager();
                // Fetches only when nothing is loaded or paging was reset; otherwise no query runs
                // and the completion just shows the current list again.
                if (mExams == null || mStart == -1) {
                    final MTOSentExam[] exams = examManager.getSentExams(mStart + 1, SEARCH_LIMIT);
                    error = examManager.getError();

                    //noinspection StatementWithEmptyBody
                    if (error != null) {

                    } else if (exams != null) {
                        // For example, 7 results against a limit of 20 mark the end of the data.
                        if (exams.length < SEARCH_LIMIT) {
                            mNoMoreData = true;
                        }

                        // A new list replaces the old one because this is always the first page.
                        mExams = new ArrayList<>();
                        for (int i = 0; i < exams.length; ++i) {
                            MTOSentExam me = exams[i];
                            mExams.add(me);
                        }
                        mStart = mExams.size() - 1;
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                showView();
                // Cleared before the pending refresh runs, since onRefresh would otherwise only
                // set mRefreshPending again.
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
            MTOError error;
            MTOSentExam []exams = null;

            @Override
            protected Void doInBackground(Void... voids) {
                final MTOExamManager examManager = Globals.examManager();
                // Asks for the page just after the last loaded exam, for example from 20 when
                // mStart is 19.
                exams = examManager.getSentExams(mStart + 1, SEARCH_LIMIT);
                error = examManager.getError();

                if (error != null) {
                    // An error drops the page, so nothing is appended and the view receives null.
                    exams = null;
                } else if (exams != null) {
                    if (exams.length < SEARCH_LIMIT) {
                        mNoMoreData = true;
                    }

                    if (mExams == null) {
                        mExams = new ArrayList<>();
                    }
                    for (int i = 0; i < exams.length; ++i) {
                        MTOSentExam me = exams[i];
                        mExams.add(me);
                    }
                    mStart = mExams.size() - 1;
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                if (getView() != null) {
                    // The view receives just this page, unlike showView, which passes the whole
                    // list.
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

    /**
     * position is the row in the view, and in mExams, to remove on success, and threadId names
     * the share to delete.
     */
    public void deleteShare(final int position, final String threadId) {
        // The indicator stays up until the server call finishes, on success or failure alike.
        if (getView() != null)
            getView().startIndicatorWithMessage();
        new AsyncTask<Void, Void, Void>() {
            MTOError error;
            int ret;

            @Override
            protected Void doInBackground(Void... voids) {
                MTOExamManager manager = Globals.examManager();
                ret = manager.deleteSentExam(threadId);
                // A nonzero result means the delete failed, and the manager's error is kept for
                // the alert.
                if (ret != 0)
                    error = manager.getError();
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                if (getView() != null)
                    getView().stopIndicator();
                if (error == null) {
                    // The deleted exam leaves mExams and one fewer item is ahead of the next page,
                    // so the offset moves back by one. For example, with 20 loaded (mStart 19), a
                    // delete leaves 19 (mStart 18) and loadMore asks from 19, which keeps the item
                    // that shifted into that slot from being skipped.
                    mExams.remove(position);
                    --mStart;
                    if (getView() != null)
                        getView().deleteShareCompleted(position);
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
        getView().showExams(mExams);
    }

    public boolean noMoreData() {
        return mNoMoreData;
    }

    public String examId(MTOSentExam exam) {
        return exam.serverId();
    }

    public String examThreadId(MTOSentExam exam) {
        return exam.threadId();
    }

    public String examTitle(MTOSentExam exam) {
        return exam.title();
    }

    public String examAuthor(MTOSentExam exam) {
        // Prefers the display name of a locally known contact, and falls back to the author name
        // stored on the exam when there is none.
        final MTOUser user = Globals.contactManager().localGetContact(exam.authorId());
        if (user == null)
            return exam.authorName();
        return user.displayedName();
    }

    public Date examCreated(MTOSentExam exam) {
        return exam.created();
    }

    public String examMessage(MTOSentExam exam) {
        return exam.message();
    }

    public String examFavorited(MTOSentExam exam) {
        // Counts are passed through MTODataConverter.localizedCount before display, as the
        // download count is below.
        return MTODataConverter.localizedCount(exam.favorited());
    }

    public String examDownloaded(MTOSentExam exam) {
        return MTODataConverter.localizedCount(exam.downloaded());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Stores the paging offset and the two flags under the same keys that
        // SelectExamForBundleViewModel uses.
        outState.putInt("start", mStart);
        outState.putBoolean("no_more_data", mNoMoreData);
        outState.putBoolean("loading", mLoading);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
