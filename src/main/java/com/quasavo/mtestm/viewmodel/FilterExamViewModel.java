/*
 * Loads and shows lists of a user's exams filtered four ways: recent, wrong-answered, favorited
 * and noted. Each list comes either from the local exam store or from the server, and is built on
 * a thread-pool AsyncTask. The results are kept in fields, and the bound IFilterExamView gets them
 * in onPostExecute on the main thread. A shared mLoading flag lets only one list load run at a
 * time, and a refresh that arrives meanwhile is queued through mRefreshPending. Server lists are
 * paged by SEARCH_LIMIT, using mStart as the index of the last loaded item and mNoMoreData to mark
 * the end. Filter, paging state and all lists are saved to the instance-state bundle and restored
 * in onCreate.
 */
package com.quasavo.mtestm.viewmodel;

import android.os.AsyncTask;
import android.os.Bundle;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.MTestMApplication;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.common.MTOError;
import com.quasavo.mtestm.common.MTOExam;
import com.quasavo.mtestm.common.MTOExamManager;
import com.quasavo.mtestm.common.MTOExamQuestionNo;
import com.quasavo.mtestm.common.MTOInteger;
import com.quasavo.mtestm.common.MTOJNICallback;
import com.quasavo.mtestm.common.MTOPrefs;
import com.quasavo.mtestm.common.MTOString;
import com.quasavo.mtestm.common.MTOUserExam;
import com.quasavo.mtestm.model.UserExam;
import com.quasavo.mtestm.viewinterface.IFilterExamView;

import eu.inloop.viewmodel.AbstractViewModel;

import java.util.ArrayList;

public class FilterExamViewModel extends AbstractViewModel<IFilterExamView> {
    static final String TAG = "FilterExamViewModel";

    /**
     * ARG_FILTER is the argument key that picks the starting filter. Local loading sends any value
     * other than 0, 1 or 2 down the note branch, and server loading sends any value other than 1
     * or 2, FILTER_RECENT included, to the note request.
     */
    public static String ARG_FILTER = "ARG_FILTER";
    public static int FILTER_RECENT = 0;
    public static int FILTER_WRONG = 1;
    public static int FILTER_FAVORITE = 2;
    public static int FILTER_NOTE = 3;

    /**
     * Page size for server requests; a page shorter than this marks the end of the data.
     */
    static final int SEARCH_LIMIT = 20;

    /**
     * Picks the source for reloadData and showView; starts true, so a new model reads the local
     * store until setIsLocal(false).
     */
    boolean mIsLocal;
    /**
     * Index of the last server exam held, or -1 before any; the next request starts at mStart + 1.
     * After a first page of 20 it is 19, so loadMore asks from 20.
     */
    int mStart;
    /**
     * Set on the main thread before a task starts and cleared in loadFinished; reloadData and
     * loadMore return at once while it is set.
     */
    boolean mLoading;
    boolean mRefreshPending;
    int mFilterMode;
    boolean mNoMoreData;

    /**
     * One list per local filter, each null until its mode is loaded; a single mServerExams serves
     * whichever server filter is active.
     */
    ArrayList<UserExam> mRecentExams;
    ArrayList<UserExam> mWrongExams;
    ArrayList<UserExam> mFavoriteExams;
    ArrayList<UserExam> mServerExams;
    ArrayList<UserExam> mNoteExams;

    @Override
    public void onCreate(final Bundle arguments, final Bundle savedInstanceState) {
        super.onCreate(arguments, savedInstanceState);

        mNoMoreData = false;
        mLoading = false;
        mIsLocal = true;
        mRecentExams = null;
        mWrongExams = null;
        mFavoriteExams = null;
        mServerExams = null;
        mNoteExams = null;
        mFilterMode = FILTER_RECENT;
        mStart = -1;

        if (arguments != null) {
            // Checks presence first because getInt yields 0 for a missing key.
            if (arguments.get(ARG_FILTER) != null) {
                mFilterMode = arguments.getInt(ARG_FILTER);
            }
        }

        if (savedInstanceState != null) {
            mFilterMode = savedInstanceState.getInt("filter_mode");
            mIsLocal = savedInstanceState.getBoolean("is_local");
            mStart = savedInstanceState.getInt("started");
            mNoMoreData = savedInstanceState.getBoolean("no_more_data");
            // Unchecked casts of the lists stored by onSaveInstanceState; a list saved as null
            // comes back null.
            mRecentExams = (ArrayList<UserExam>) savedInstanceState.getSerializable("recent_exams");
            mWrongExams = (ArrayList<UserExam>) savedInstanceState.getSerializable("wrong_exams");
            mFavoriteExams = (ArrayList<UserExam>) savedInstanceState.getSerializable(("favorite_exams"));
            mNoteExams = (ArrayList<UserExam>) savedInstanceState.getSerializable(("note_exams"));
            mServerExams = (ArrayList<UserExam>) savedInstanceState.getSerializable(("server_exams"));
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onBindView(IFilterExamView view) {
        super.onBindView(view);
        reloadData();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        // These keys must match the ones onCreate reads back.
        bundle.putInt("filter_mode", mFilterMode);
        bundle.putBoolean("is_local", mIsLocal);
        bundle.putBoolean("loading", mLoading);
        bundle.putInt("started", mStart);
        bundle.putBoolean("no_more_data", mNoMoreData);
        bundle.putSerializable("recent_exams", mRecentExams);
        bundle.putSerializable("wrong_exams", mWrongExams);
        bundle.putSerializable("favorite_exams", mFavoriteExams);
        bundle.putSerializable("note_exams", mNoteExams);
        bundle.putSerializable("server_exams", mServerExams);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public boolean getIsLocal() {
        return mIsLocal;
    }

    /**
     * Looks up the local exam that was downloaded from a server id; the local id is returned only
     * when the manager reports 1, otherwise null.
     */
    public String findExamId(String serverId) {
        MTOString outLocalExamId = new MTOString();
        int ret = Globals.examManager().localFindServerId(serverId, outLocalExamId);
        if (ret == 1)
            return outLocalExamId.value;

        return null;
    }

    /**
     * A refresh that comes while a load runs waits for that load, so two tasks never change the
     * lists at once.
     */
    public void onRefresh() {
        if (mLoading) {
            mRefreshPending = true;
            return;
        }
        // Resetting to -1 makes reloadServerData fetch again from index 0 instead of showing the
        // cached server list.
        mStart = -1;
        mNoMoreData = false;
        reloadData();
    }

    // Clears the loading flag and runs a refresh that came while the load ran.
    void loadFinished() {
        mLoading = false;
        if (mRefreshPending) {
            mRefreshPending = false;
            onRefresh();
        }
    }

    /**
     * Requires a server load to have filled mServerExams first.
     */
    public int getServerExamListSize() {
        return mServerExams.size();
    }

    /**
     * mLoading is set here and cleared by loadFinished in the started task's onPostExecute.
     */
    public void reloadData() {
        if (mLoading)
            return;

        mLoading = true;

        if (!mIsLocal) {
            reloadServerData();
        } else {
            reloadLocalData();
        }
    }

    /**
     * Builds the list for the current filter from up to 200 ids, starting at offset 0. Ids with no
     * local exam are skipped. If the manager returns null ids, the previous list for that mode is
     * left as it was. The list field is assigned on the background thread and read by
     * showLocalView only after the task ends.
     */
    public void reloadLocalData() {
        if (getView() != null) {
            getView().startIndicatorWithMessage();
        }
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                MTOExamManager manager = Globals.examManager();
                // Recent exams keep count 0; the other modes fill count with wrong-answer,
                // favorite or note totals.
                if (mFilterMode == FILTER_RECENT) {
                    String[] recentExamIds = manager.localGetRecentExams(0, 200);
                    if (recentExamIds != null) {
                        mRecentExams = new ArrayList<>();
                        for (int i = 0; i < recentExamIds.length; i++) {
                            MTOExam exam = manager.localGetExam(recentExamIds[i]);
                            if (exam != null) {
                                UserExam userExam = new UserExam();
                                userExam.id = exam.Id();
                                userExam.title = exam.title();
                                userExam.author = exam.author();
                                userExam.created = exam.created();
                                userExam.total = exam.questionsCount();
                                userExam.count = 0;
                                userExam.isLevelExam = exam.isLevelExam();
                                userExam.isHomework = exam.isHomework();
                                userExam.serverId = exam.serverId();

                                mRecentExams.add(userExam);
                            }
                        }
                    }
                } else if (mFilterMode == FILTER_WRONG) {
                    String[] recentExamIds = manager.localGetWrongAnsweredExams(0, 200);
                    if (recentExamIds != null) {
                        mWrongExams = new ArrayList<>();
                        for (int i = 0; i < recentExamIds.length; i++) {
                            MTOExam exam = manager.localGetExam(recentExamIds[i]);
                            if (exam != null) {
                                UserExam userExam = new UserExam();
                                userExam.id = exam.Id();
                                userExam.title = exam.title();
                                userExam.author = exam.author();
                                userExam.created = exam.created();
                                userExam.total = exam.questionsCount();
                                userExam.count = 0;
                                userExam.isLevelExam = exam.isLevelExam();
                                userExam.isHomework = exam.isHomework();
                                userExam.serverId = exam.serverId();

                                MTOInteger countVal = new MTOInteger();
                                int countRet = manager.localGetExamWrongAnswersCount(userExam.id, countVal);
                                // A return of 0 means the count was read; any other return leaves
                                // count at 0.
                                if (countRet == 0) {
                                    userExam.count = countVal.value;
                                }

                                mWrongExams.add(userExam);
                            }
                        }
                    }
                } else if (mFilterMode == FILTER_FAVORITE) {
                    String[] examIds = manager.localGetFavoritedExams(0, 200);
                    if (examIds != null) {
                        mFavoriteExams = new ArrayList<>();
                        for (int i = 0; i < examIds.length; i++) {
                            MTOExam exam = manager.localGetExam(examIds[i]);
                            if (exam != null) {
                                UserExam userExam = new UserExam();
                                userExam.id = exam.Id();
                                userExam.title = exam.title();
                                userExam.author = exam.author();
                                userExam.created = exam.created();
                                userExam.total = exam.questionsCount();
                                userExam.count = 0;
                                // The favorite count is taken directly from the return value, with
                                // no status check.
                                userExam.count = manager.localGetExamFavoritedCount(userExam.id);
                                userExam.isLevelExam = exam.isLevelExam();
                                userExam.isHomework = exam.isHomework();
                                userExam.serverId = exam.serverId();

                                mFavoriteExams.add(userExam);
                            }
                        }
                    }
                } else {
                    String[] examIds = manager.localGetNotedExams(0, 200);
                    if (examIds != null) {
                        mNoteExams = new ArrayList<>();
                        for (int i = 0; i < examIds.length; i++) {
                            MTOExam exam = manager.localGetExam(examIds[i]);
                            if (exam != null) {
                                UserExam userExam = new UserExam();
                                userExam.id = exam.Id();
                                userExam.title = exam.title();
                                userExam.author = exam.author();
                                userExam.created = exam.created();
                                userExam.total = exam.questionsCount();
                                userExam.count = 0;
                                userExam.isLevelExam = exam.isLevelExam();
                                userExam.isHomework = exam.isHomework();
                                userExam.serverId = exam.serverId();

                                MTOInteger val = new MTOInteger();
                                int ret = manager.localGetExamNotedCount(userExam.id, val);
                                // As with wrong answers, only a 0 return copies the noted count.
                                if (ret == 0)
                                    userExam.count = val.value;

                                mNoteExams.add(userExam);
                            }
                        }
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);

                // getView may be null if the view was unbound during the load; the list is still
                // kept for the next bind.
                if (getView() != null) {
                    getView().stopIndicator();
                }

                showLocalView();
                // Runs after the list is shown, so a queued refresh starts only once this result
                // has reached the view.
                loadFinished();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Fetches the first page only when there is no server list or mStart is -1; otherwise the
     * cached list is shown again. After onRefresh, mStart is -1, so the request asks for
     * SEARCH_LIMIT items from index 0.
     */
    public void reloadServerData() {
        new AsyncTask<Void, Void, Void>() {
            MTOError error = null;

            @Override
            protected Void doInBackground(Void... voids) {
                MTOExamManager manager = Globals.examManager();
                if (mServerExams == null || mStart == -1) {
                    MTOUserExam[] exams = null;
                    if (mFilterMode == FILTER_WRONG) {
                        exams = manager.getUserWrongExams(mStart + 1, SEARCH_LIMIT);
                    } else if (mFilterMode == FILTER_FAVORITE) {
                        exams = manager.getUserFavoriteExams(mStart + 1, SEARCH_LIMIT);
                    } else {
                        exams = manager.getUserNoteExams(mStart + 1, SEARCH_LIMIT);
                    }

                    // The error is read before the results are used; on error the old list and
                    // mStart stay, and onPostExecute shows the old list before alerting.
                    error = manager.getError();
                    if (error != null) {
                        return null;
                    }

                    if (exams != null) {
                        // For example, 7 results set mNoMoreData. Exactly 20 leave it false, so a
                        // later loadMore may get an empty page and set it then.
                        if (exams.length < SEARCH_LIMIT)
                            mNoMoreData = true;

                        // A first page replaces any earlier server list rather than appending to
                        // it.
                        mServerExams = new ArrayList<>();
                        for (int i = 0; i < exams.length; i++) {
                            UserExam exam = new UserExam();
                            exam.serverId = exams[i].serverId();
                            exam.created = exams[i].created();
                            exam.title = exams[i].title();
                            exam.version = exams[i].version();
                            exam.author = exams[i].authorName();
                            exam.total = exams[i].total();
                            if (mFilterMode == FILTER_WRONG) {
                                exam.count = exams[i].wrongs();
                            } else if (mFilterMode == FILTER_FAVORITE) {
                                exam.count = exams[i].favorites();
                            } else {
                                exam.count = exams[i].notes();
                            }
                            mServerExams.add(exam);
                        }

                        // 20 items give mStart 19. If exams is null, mStart and the list stay
                        // unchanged.
                        mStart = mServerExams.size() - 1;
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);

                // Uses showView, which checks mIsLocal again, so if the source was switched to
                // local during the load the local list is shown instead.
                showView();

                if (error != null && getView() != null) {
                    getView().alertMessage(error);
                }
                loadFinished();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Appends the next server page after mStart and gives the view only the new items through
     * loadMoreCompleted. It shares mLoading with reloadData, so the two never overlap.
     */
    public void loadMore() {
        if (mLoading)
            return;

        mLoading = true;

        new AsyncTask<Void, Void, Void>() {
            // Per-task fields written in doInBackground and read in onPostExecute; addedExams is
            // created in the initializer, so the view gets an empty list when the request yields
            // nothing.
            MTOUserExam[] exams;
            MTOError error = null;
            ArrayList<UserExam> addedExams;

            {
                addedExams = new ArrayList<>();
            }

            @Override
            protected Void doInBackground(Void... voids) {
                MTOExamManager manager = Globals.examManager();
                if (mFilterMode == FILTER_WRONG) {
                    exams = manager.getUserWrongExams(mStart + 1, SEARCH_LIMIT);
                } else if (mFilterMode == FILTER_FAVORITE) {
                    exams = manager.getUserFavoriteExams(mStart + 1, SEARCH_LIMIT);
                } else {
                    exams = manager.getUserNoteExams(mStart + 1, SEARCH_LIMIT);
                }

                error = manager.getError();
                if (error != null) {
                    return null;
                }

                if (exams != null) {
                    if (exams.length < SEARCH_LIMIT)
                        mNoMoreData = true;

                    // Starts a list if no first page was loaded, so mStart + 1 would then have
                    // been 0.
                    if (mServerExams == null)
                        mServerExams = new ArrayList<>();

                    for (int i = 0; i < exams.length; i++) {
                        UserExam exam = new UserExam();
                        exam.serverId = exams[i].serverId();
                        exam.created = exams[i].created();
                        exam.title = exams[i].title();
                        exam.version = exams[i].version();
                        exam.author = exams[i].authorName();
                        exam.total = exams[i].total();
                        if (mFilterMode == FILTER_WRONG) {
                            exam.count = exams[i].wrongs();
                        } else if (mFilterMode == FILTER_FAVORITE) {
                            exam.count = exams[i].favorites();
                        } else {
                            exam.count = exams[i].notes();
                        }
                        mServerExams.add(exam);
                        addedExams.add(exam);
                    }

                    // After a second page of 20, the list holds 40 and mStart becomes 39, so the
                    // next call asks from 40.
                    mStart = mServerExams.size() - 1;
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);

                // On error the view only gets the alert; loadMoreCompleted is not called and
                // mStart stays, so the same page can be asked for again.
                if (error != null) {
                    if (getView() != null) {
                        getView().alertMessage(error);
                    }
                } else {
                    if (getView() != null) {
                        getView().loadMoreCompleted(addedExams);
                    }
                }
                loadFinished();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public boolean noMoreData() {
        return mNoMoreData;
    }

    public void setIsLocal(boolean isLocal) {
        mIsLocal = isLocal;
    }

    /**
     * Shows the list for the current filter regardless of mIsLocal; that list may be null if it
     * was never loaded or the manager returned no ids.
     */
    public void showLocalView() {
        if (getView() == null)
            return;

        if (mFilterMode == FILTER_RECENT) {
            getView().showLocalExams(mRecentExams);
        } else if (mFilterMode == FILTER_WRONG) {
            getView().showLocalExams(mWrongExams);
        } else if (mFilterMode == FILTER_FAVORITE) {
            getView().showLocalExams(mFavoriteExams);
        } else {
            getView().showLocalExams(mNoteExams);
        }
    }

    /**
     * Unlike showLocalView, this picks the source by mIsLocal and gives the server list to
     * showServerExams.
     */
    public void showView() {
        if (getView() == null)
            return;

        if (mIsLocal) {
            if (mFilterMode == FILTER_RECENT) {
                getView().showLocalExams(mRecentExams);
            } else if (mFilterMode == FILTER_WRONG) {
                getView().showLocalExams(mWrongExams);
            } else if (mFilterMode == FILTER_FAVORITE) {
                getView().showLocalExams(mFavoriteExams);
            } else {
                getView().showLocalExams(mNoteExams);
            }
        } else {
            getView().showServerExams(mServerExams);
        }
    }

    public int filterMode() {
        return mFilterMode;
    }

    public void uploadQuestionLogs() {
        // 0 means the network is not reachable
        if (MTOJNICallback.currentReachabilityStatus() == 0)
            return;

        // The preference is passed both to the pending check and to the upload, so both use the
        // same scope.
        boolean includeWrongLogs = MTOPrefs.getIncludeWrongLogs();
        MTOExamManager manager = Globals.examManager();
        MTOInteger outNeedUploadWrongLogs = new MTOInteger();
        MTOInteger outNeedUploadStudyLogs = new MTOInteger();
        int needUpload = manager.localIsNeedUploadQuestionLogs(includeWrongLogs, outNeedUploadWrongLogs, outNeedUploadStudyLogs);
        if (needUpload != 0)
            return;

        if (outNeedUploadWrongLogs.value != 1 && outNeedUploadStudyLogs.value != 1)
            return;

        boolean needStudyLogs = false;
        if (outNeedUploadStudyLogs.value == 1) {
            needStudyLogs = true;
        }

        if (getView() != null) {
            getView().startIndicatorWithMessage(MTestMApplication.sContext.getString(R.string.upload_wrong_fav_note));
        }

        // A final copy is needed because needStudyLogs is reassigned and so cannot be captured by
        // the anonymous task.
        boolean needUploadStudyLogs = needStudyLogs;
        new AsyncTask<Void, Void, Void>() {
            int ret;

            @Override
            protected Void doInBackground(Void... voids) {
                MTOInteger outErrorCode = new MTOInteger();
                ret = Globals.examManager().uploadQuestionLogs(outErrorCode, includeWrongLogs, needUploadStudyLogs);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                if (getView() != null) {
                    getView().stopIndicator();
                    // A non-zero upload result is shown as a toast; the error code in outErrorCode
                    // is not shown.
                    if (ret != 0) {
                        getView().toastMessage(MTestMApplication.sContext.getString(R.string.failed_to_upload));
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Fetches local question numbers for the wrong-answer filter, or favorites for every other
     * mode, and gives the array, possibly null, to getLocalNoesFinished. It returns at once while
     * a list load is running.
     */
    public void getLocalNoes() {
        if (mLoading)
            return;

        if (getView() != null) {
            getView().startIndicatorWithMessage();
        }

        new AsyncTask<Void, Void, Void>() {
            MTOError error = null;
            MTOExamQuestionNo[] noes = null;

            @Override
            protected Void doInBackground(Void... voids) {
                MTOExamManager manager = Globals.examManager();
                // filterMode() is read on the background thread, so the mode in effect when the
                // task runs decides which set is fetched.
                if (filterMode() == FILTER_WRONG) {
                    noes = Globals.examManager().localGetExamQuestionNoesWrong();
                } else {
                    noes = Globals.examManager().localGetExamQuestionNoesFavorite();
                }

                if (noes != null) {
                    int count = noes.length;
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);

                if (getView() != null) {
                    getView().stopIndicator();
                    getView().getLocalNoesFinished(noes);
                }
                mLoading = false;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
