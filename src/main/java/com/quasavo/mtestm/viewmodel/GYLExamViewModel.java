/*
 * Keeps a paged list of recommended public exams for one screen and hands it to a bound
 * IGYLExamView. reloadData fetches the first page in the background only when nothing is cached or
 * mStart is -1, while loadMore appends the next page starting after mStart. Both share mExams,
 * mStart and mNoMoreData, and mLoading lets only one background task change them at a time. A
 * refresh requested during a load is recorded and replayed once that load finishes, and the other
 * helpers format single exam fields for display.
 */
package com.quasavo.mtestm.viewmodel;

import android.os.AsyncTask;
import android.os.Bundle;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.common.MTODataConverter;
import com.quasavo.mtestm.common.MTOError;
import com.quasavo.mtestm.common.MTOExamManager;
import com.quasavo.mtestm.common.MTOPublicExam;
import com.quasavo.mtestm.common.MTOUser;
import com.quasavo.mtestm.model.PublicExam;
import com.quasavo.mtestm.viewinterface.IGYLExamView;

import eu.inloop.viewmodel.AbstractViewModel;

import java.util.ArrayList;

public class GYLExamViewModel extends AbstractViewModel<IGYLExamView> {
    static final String TAG = "GYLExamViewModel";
    /**
     * Page size: each fetch asks for up to 30 exams, and a page shorter than this marks the end of
     * the data.
     */
    static final int SEARCH_LIMIT = 30;

    /**
     * Index of the last loaded exam in mExams, or -1 when nothing is loaded; the next request
     * starts at mStart + 1. Example: after a first page of 30, mStart is 29 and loadMore asks from
     * index 30.
     */
    int mStart;
    boolean mNoMoreData;
    boolean mLoading;
    /**
     * Set when onRefresh arrives while a task runs; the task's onPostExecute clears it and calls
     * onRefresh again.
     */
    boolean mRefreshPending;

    ArrayList<PublicExam> mExams;

    /**
     * Starts empty with mStart -1 so the first reloadData fetches; a saved state brings back the
     * position, end flag and list, and reloadData then only redisplays them.
     */
    @Override
    public void onCreate(Bundle arguments, Bundle savedInstanceState) {
        super.onCreate(arguments, savedInstanceState);

        mExams = null;
        mStart = -1;
        mNoMoreData = false;
        mLoading = false;

        if (savedInstanceState != null) {
            mStart = savedInstanceState.getInt("start");
            mNoMoreData = savedInstanceState.getBoolean("no_more_data");
            mExams = (ArrayList) savedInstanceState.getSerializable("exams");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Each bind, including one after recreation, pushes the current list to the new view, and that
     * list may still be null.
     */
    @Override
    public void onBindView(IGYLExamView view) {
        super.onBindView(view);

        showView();
    }

    void showView() {
        if (getView() == null) {
            return;
        }

        getView().showExams(mExams);
    }

    /**
     * Resetting mStart to -1 makes reloadData fetch the first page again instead of just showing
     * the cached list. A refresh that comes while a load runs waits for that load.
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
     * Fetches only when nothing is cached or mStart is -1, as set by onRefresh; otherwise the
     * background step does nothing and onPostExecute just redisplays mExams.
     */
    public void reloadData() { //refreshing
        if (mLoading) {
            return;
        }
        // Set before the task starts and cleared in onPostExecute, so loadMore and another
        // reloadData are refused while this task writes mExams and mStart.
        mLoading = true;

        new AsyncTask<Void, Void, Void>() {
            MTOError error = null;

            @Override
            protected Void doInBackground(Void... params) {
                MTOExamManager eManager = Globals.examManager();

                if (mExams == null || mStart == -1) {
                    // Asks from mStart + 1, which is 0 after onRefresh; a manager error returns
                    // before mExams is replaced and is alerted in onPostExecute.
                    MTOPublicExam[] exams = eManager.getUserGuessYouLikeExams((mStart + 1), SEARCH_LIMIT);
                    
                    if ((error = eManager.getError()) != null) {
                        return null;
                    }
                    
                    if (exams != null) {
                        if (exams.length < SEARCH_LIMIT) {
                            mNoMoreData = true;
                        }
                        
                        // The fetched page replaces the whole cached list rather than appending to
                        // it.
                        mExams = new ArrayList<PublicExam>();
                        for (int ii = 0; ii < exams.length; ii++) {
                            mExams.add(new PublicExam(exams[ii]));
                        }

                        mStart = mExams.size() - 1;
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                // Runs on the main thread: shows the list, then any error, and only then frees
                // mLoading so a pending refresh can start a new task.
                showView();
                if (error != null && getView() != null) {
                    getView().alertMessage(error);
                }
                mLoading = false;
                if (mRefreshPending) {
                    mRefreshPending = false;
                    onRefresh();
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
            MTOPublicExam[] exams = null;

            @Override
            protected Void doInBackground(Void... params) {
                MTOExamManager eManager = Globals.examManager();

                // Requests the page right after the last loaded item; a null result leaves mExams,
                // mStart and mNoMoreData unchanged.
                exams = eManager.getUserGuessYouLikeExams((mStart + 1), SEARCH_LIMIT);
                if (exams != null) {
                    if (exams.length < SEARCH_LIMIT) {
                        mNoMoreData = true;
                    }

                    // mExams can still be null when loadMore runs before any reload has filled it,
                    // so the page then starts a new list.
                    if (mExams == null) {
                        mExams = new ArrayList<PublicExam>();
                    }
                    
                    for (int ii = 0; ii < exams.length; ii++) {
                        mExams.add(new PublicExam(exams[ii]));
                    }

                    mStart = mExams.size() - 1;
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                if (getView() != null) {
                    // The view gets only the new page, built as fresh PublicExam objects from the
                    // same raw array, not the whole list; it gets null when the fetch returned
                    // null.
                    PublicExam[] resultExams = null;
                    if (exams != null) {
                        resultExams = new PublicExam[exams.length];
                        for (int ii = 0; ii < exams.length; ii++) {
                            resultExams[ii] = new PublicExam(exams[ii]);
                        }
                    }
                    getView().loadMoreCompleted(resultExams);
                }
                mLoading = false;
                if (mRefreshPending) {
                    mRefreshPending = false;
                    onRefresh();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public boolean noMoreData() {
        return mNoMoreData;
    }

    public String examId(PublicExam exam) {
        return exam.serverId;
    }

    public String examTitle(PublicExam exam) {
        // Example: title "Algebra" with version 3 gives "Algebra v3".
        return String.format("%s v%s", exam.title, exam.version);
    }
    
    public String created(PublicExam exam) {
        return MTODataConverter.localizedDateFrom(exam.created);
    }

    public String examAuthor(PublicExam exam) {
        // A locally known contact's display name wins over the author name stored in the exam.
        MTOUser author = Globals.contactManager().localGetContact(exam.authorId);
        if (author == null) {
            return exam.authorName;
        }
        else {
            return author.displayedName();
        }
    }

    public String examFavorited(PublicExam exam) {
        return MTODataConverter.localizedCount(exam.favorited);
    }

    public String examDownloaded(PublicExam exam) {
        return MTODataConverter.localizedCount(exam.downloaded);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        savedInstanceState.putInt("start", mStart);
        savedInstanceState.putBoolean("no_more_data", mNoMoreData);
        savedInstanceState.putBoolean("loading", mLoading);
        savedInstanceState.putSerializable("exams", mExams);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
