/*
 * Pages through the exam shares of one group, fetched from the shared exam manager, and keeps them
 * in mExams for a bound IShareExamHistoryView. The group id and name come from the creation
 * arguments. reloadData fetches the first page and loadMore appends the next page of up to 20,
 * each on a thread-pool AsyncTask, and mLoading lets only one of them run at a time. mStart holds
 * the index of the last loaded share, so every request starts at mStart + 1. deleteShare removes a
 * share on the server, then drops it from the list and moves mStart back by one.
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
import com.quasavo.mtestm.viewinterface.IShareExamHistoryView;

import eu.inloop.viewmodel.AbstractViewModel;

import java.util.ArrayList;
import java.util.Date;

public class ShareExamHistoryViewModel extends AbstractViewModel<IShareExamHistoryView> {
    /**
     * Page size for each getMTGroupShares call; a page shorter than this marks the end of the
     * list.
     */
    static final int SEARCH_LIMIT = 20;

    ArrayList<MTOSentExam> mExams;
    String mGroupId;
    String mGroupName;
    /**
     * Index of the last loaded share, or -1 when nothing is loaded. With -1 the next request
     * starts at offset 0; with 20 shares loaded it is 19 and the next request starts at 20.
     */
    int mStart;
    boolean mNoMoreData;
    boolean mLoading;
    /**
     * Set when onRefresh is called while a load runs; the running load's onPostExecute clears it
     * and calls onRefresh again.
     */
    boolean mRefreshPending;
    /**
     * Set after a successful deleteShare and cleared only in onCreate, so it stays true for the
     * rest of this instance.
     */
    boolean isDeleteSuccess;

    @Override
    public void onCreate(Bundle arguments, Bundle savedInstanceState) {
        super.onCreate(arguments, savedInstanceState);
        mExams = null;
        mStart = -1;
        mNoMoreData = false;
        mLoading = false;
        isDeleteSuccess = false;

        // The group id and name come only from arguments. The no-more-data flag comes from
        // savedInstanceState, and the list itself is never restored.
        if (arguments != null) {
            mGroupId = arguments.getString("group_id");
            mGroupName = arguments.getString("group_name");
        }

    }

    public String getGroupName() {
        return mGroupName;
    }

    @Override
    public void onBindView(IShareExamHistoryView view) {
        super.onBindView(view);
        showView();
    }

    /**
     * Runs one background fetch at a time: a call made while another load is running is dropped.
     */
    public void reloadData() {
        if (mLoading) return;
        mLoading = true;
        new AsyncTask<Void, Void, Void>() {
            MTOError error = null;

            @Override
            protected Void doInBackground(Void... params) {
                MTOExamManager emgr = Globals.examManager();
                // When a list is already loaded and mStart is not -1, no request is made and
                // onPostExecute only redisplays the current list. After onRefresh, mStart is -1,
                // so the request starts at offset 0.
                if (mExams == null || mStart == -1) {
                    MTOSentExam[] exams = emgr.getMTGroupShares(mGroupId, mStart + 1, SEARCH_LIMIT);
                    // On error the current list and mStart are left as they were.
                    if ((error = emgr.getError()) != null)
                        return null;
                    if (exams != null) {
                        // For example, 12 results is fewer than 20, so loadMore will not be
                        // expected to find more.
                        if (exams.length < SEARCH_LIMIT)
                            mNoMoreData = true;
                        mExams = new ArrayList<>();
                        for (int i = 0; i < exams.length; ++i) {
                            mExams.add(exams[i]);
                        }
                        mStart = mExams.size() - 1;
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // The view is updated before mLoading is cleared, and any error alert comes after
                // the list is shown.
                showView();
                mLoading = false;
                if (error != null && getView() != null)
                    getView().alertMessage(error);
                if (mRefreshPending) {
                    mRefreshPending = false;
                    // mLoading is already false here, so onRefresh starts its reload at once
                    // rather than deferring again.
                    onRefresh();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Resetting mStart forces reloadData to fetch from offset 0 and replace the list. While a load
     * runs, the refresh waits for it to finish.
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
     * Appends the next page to mExams and hands only the newly fetched shares to the view through
     * loadMoreCompleted.
     */
    public void loadMore() {
        if (mLoading) return;
        mLoading = true;
        new AsyncTask<Void, Void, Void>() {
            MTOSentExam[] exams = null;
            MTOError error;

            @Override
            protected Void doInBackground(Void... params) {
                MTOExamManager emgr = Globals.examManager();
                // After one full page, mStart is 19, so this asks for up to 20 shares starting at
                // offset 20.
                exams = emgr.getMTGroupShares(mGroupId, mStart + 1, SEARCH_LIMIT);
                if ((error = emgr.getError()) != null) {
                    // Cleared so that on failure the view's loadMoreCompleted receives null rather
                    // than a partial page.
                    exams = null;
                    return null;
                }
                if (exams != null) {
                    if (exams.length < SEARCH_LIMIT)
                        mNoMoreData = true;
                    if (mExams == null)
                        mExams = new ArrayList<>();
                    for (int i = 0; i < exams.length; ++i) {
                        mExams.add(exams[i]);
                    }
                    // For example, 20 + 7 shares gives mStart 26 and sets mNoMoreData, since 7 <
                    // 20.
                    mStart = mExams.size() - 1;
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                if (getView() != null)
                    getView().loadMoreCompleted(exams);
                mLoading = false;
                if (error != null && getView() != null)
                    getView().alertMessage(error);
                if (mRefreshPending) {
                    mRefreshPending = false;
                    onRefresh();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Not guarded by mLoading. position is only passed back to the view, while the list entry is
     * found by serverId.
     */
    public void deleteShare(final int position, final String serverId) {
        if (getView() != null)
            getView().startIndicatorWithMessage();

        new AsyncTask<Void, Void, Void>() {
            int ret;
            MTOError error;

            @Override
            protected Void doInBackground(Void... params) {
                MTOExamManager emgr = Globals.examManager();
                // A nonzero return from deleteMTGroupShare counts as failure, and the error is
                // read only in that case.
                if ((ret = emgr.deleteMTGroupShare(mGroupId, serverId)) != 0) {
                    error = emgr.getError();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                if (getView() != null)
                    getView().stopIndicator();
                if (error == null) {
                    // The server list is one shorter now, so the next loadMore offset moves back
                    // by one. For example, mStart 19 becomes 18 and the next request starts at 19.
                    // The deleted share is also removed from mExams below.
                    --mStart;
                    if (getView() != null)
                        getView().deleteShareCompleted(position);
                    if (mExams != null) {
                        // Removes only the first share whose serverId matches.
                        for (int i = 0; i < mExams.size(); ++i) {
                            if (serverId.equals(mExams.get(i).serverId())) {
                                mExams.remove(i);
                                break;
                            }
                        }
                    }
                    isDeleteSuccess = true;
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
        // Passes mExams as is, which is null until a load has succeeded.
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

    public boolean isDeleteSuccess() {
        return isDeleteSuccess;
    }

    public String examAuthor(MTOSentExam exam) {
        // Uses the locally known contact's display name when there is one, and otherwise the
        // author name stored with the share.
        MTOUser author = Globals.contactManager().localGetContact(exam.authorId());
        if (author == null)
            return exam.authorName();
        else
            return author.displayedName();
    }

    public Date examCreated(MTOSentExam exam) {
        return exam.created();
    }

    public String examMessage(MTOSentExam exam) {
        return exam.message();
    }

    public String examFavorited(MTOSentExam exam) {
        return MTODataConverter.localizedCount(exam.favorited());
    }

    public String examDownloaded(MTOSentExam exam) {
        return MTODataConverter.localizedCount(exam.downloaded());
    }

    @Override
    public void onSaveInstanceState(Bundle savedViewState) {
        super.onSaveInstanceState(savedViewState);
        // Writes the paging and loading state under the keys start, no_more_data and loading.
        savedViewState.putInt("start", mStart);
        savedViewState.putBoolean("no_more_data", mNoMoreData);
        savedViewState.putBoolean("loading", mLoading);
    }
}
