/*
 * Pages public exams from the exam manager into two separate lists, one for the top query mode and
 * one for the latest, each with its own cursor and end flag, and shows whichever list mQueryMode
 * selects. reloadData fills the selected list from offset 0 when it is empty or reset, loadMore
 * appends the next SEARCH_LIMIT exams, and onRefresh resets paging for both lists before
 * reloading. One list task runs at a time under mLoading, and a refresh asked for during a task is
 * deferred through mRefreshPending. Both lists, their cursors and flags, and the mode are saved to
 * and restored from instance state, and small helpers format exam fields for the view.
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
import com.quasavo.mtestm.viewinterface.ITopExamView;

import eu.inloop.viewmodel.AbstractViewModel;

import java.util.ArrayList;
import java.util.Date;

public class TopExamViewModel extends AbstractViewModel<ITopExamView> {

    public static final String ARG_QUERY_MODE = "ARG_QUERY_MODE";
    /**
     * The mode value is passed straight to queryAllPublicExams as its query kind, and it also
     * selects which list, cursor and end flag are used.
     */
    public static int QUERY_MODE_TOP = 0;
    public static int QUERY_MODE_LATEST = 1;
    static final String TAG = "TopExamViewModel";
    /**
     * Once a list holds MAX_LIMIT exams or more its end flag is set, so with full pages of 50,
     * paging stops after the tenth page at 500.
     */
    static final int MAX_LIMIT = 500;
    static final int SEARCH_LIMIT = 50;
    ArrayList<PublicExam> mLatestExams;
    ArrayList<PublicExam> mTopExams;
    /**
     * Index of the last loaded exam in each list, so the next page starts one past it; -1 means
     * that list must be fetched again from offset 0.
     */
    int mStartLatest;
    int mStartTop;
    boolean mNoMoreDataLatest;
    boolean mNoMoreDataTop;
    int mQueryMode;
    boolean mLoading;
    boolean mRefreshPending;

    @Override
    public void onCreate(Bundle arguments, Bundle savedState) {
        super.onCreate(arguments, savedState);

        // Initialization code
        mLatestExams = null;
        mTopExams = null;
        mStartLatest = -1;
        mStartTop = -1;
        mNoMoreDataLatest = false;
        mNoMoreDataTop = false;
        mQueryMode = QUERY_MODE_TOP;
        mLoading = false;

        if (arguments != null) {
            if (arguments.get(ARG_QUERY_MODE) != null) {
                mQueryMode = arguments.getInt(ARG_QUERY_MODE);
            }
        }

        // Saved state is read after the arguments, so a restored query mode overrides the
        // ARG_QUERY_MODE value.
        if (savedState != null) {
            // Restore saved state
            mStartLatest = savedState.getInt("start_latest");
            mStartTop = savedState.getInt("start_top");
            mQueryMode = savedState.getInt("query_mode");
            mNoMoreDataLatest = savedState.getBoolean("no_more_data_latest");
            mNoMoreDataTop = savedState.getBoolean("no_more_data_top");
            mLatestExams = (ArrayList) savedState.getSerializable("latest_exams");
            mTopExams = (ArrayList) savedState.getSerializable("top_exams");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onBindView(ITopExamView view) {
        super.onBindView(view);

        showView();
    }

    void showView() {
        if (getView() == null) {
            return;
        }

        if (mQueryMode == QUERY_MODE_TOP) {
            getView().showExams(mTopExams);
        } else {
            getView().showExams(mLatestExams);
        }
    }

    /**
     * Both modes are reset, so the list not on screen is also refetched the next time it is
     * selected.
     */
    public void onRefresh() {
        if (mLoading) {
            mRefreshPending = true;
            return;
        }
        mStartTop = -1;
        mStartLatest = -1;
        mNoMoreDataTop = false;
        mNoMoreDataLatest = false;
        reloadData();
    }

    public void reloadData() {

        if (mLoading) {
            return;
        }

        mLoading = true;
        AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {
            MTOError error = null;

            @Override
            protected Void doInBackground(Void... voids) {
                MTOExamManager mm = Globals.examManager();

                // Only the selected mode's list is fetched, and only when it is null or its cursor
                // is -1; otherwise onPostExecute just redisplays the cached list.
                if (mQueryMode == QUERY_MODE_TOP) {
                    if (mTopExams == null || mStartTop == -1) {
                        MTOPublicExam[] exams = mm.queryAllPublicExams(mQueryMode, (mStartTop + 1), SEARCH_LIMIT);
                        error = mm.getError();
                        // On error the list and cursor stay as they were. After a refresh the
                        // cursor is still -1, so the next reloadData retries from offset 0 while
                        // the old list is still shown.
                        if (error != null) {
                            return null;
                        }
                        if (exams != null) {
                            if (exams.length < SEARCH_LIMIT) {
                                mNoMoreDataTop = true;
                            }
                            mTopExams = new ArrayList<>();
                            for (int i = 0; i < exams.length; ++i) {
                                mTopExams.add(new PublicExam(exams[i]));
                            }
                            if (mTopExams.size() >= MAX_LIMIT) {
                                mNoMoreDataTop = true;
                            }
                            // For a first page of 50 the cursor becomes 49 and the next loadMore
                            // asks for offset 50; a page of 12 sets the end flag and leaves the
                            // cursor at 11.
                            mStartTop = mTopExams.size() - 1;
                        }
                    }
                } else {
                    if (mLatestExams == null || mStartLatest == -1) {
                        MTOPublicExam[] exams = mm.queryAllPublicExams(mQueryMode, (mStartLatest + 1), SEARCH_LIMIT);
                        error = mm.getError();
                        if (error != null) {
                            return null;
                        }
                        if (exams != null) {
                            if (exams.length < SEARCH_LIMIT) {
                                mNoMoreDataLatest = true;
                            }
                            mLatestExams = new ArrayList<>();
                            for (int i = 0; i < exams.length; ++i) {
                                mLatestExams.add(new PublicExam(exams[i]));
                            }
                            if (mLatestExams.size() >= MAX_LIMIT) {
                                mNoMoreDataLatest = true;
                            }
                            mStartLatest = mLatestExams.size() - 1;
                        }
                    }
                }


                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);

                // The alert is raised before mLoading is cleared, and the deferred refresh runs
                // last so the mLoading check in onRefresh does not mark it pending again.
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
        };

        asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void loadMore() {

        if (mLoading) {
            return;
        }

        mLoading = true;
        AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {
            MTOPublicExam[] exams = null;
            MTOError error = null;

            @Override
            protected Void doInBackground(Void... voids) {
                MTOExamManager mm = Globals.examManager();

                // Unlike reloadData, an error does not stop the append here: any exams returned
                // are still added and the cursor advanced before the alert is shown.
                if (mQueryMode == QUERY_MODE_TOP) {
                    exams = mm.queryAllPublicExams(mQueryMode, (mStartTop + 1), SEARCH_LIMIT);
                    error = mm.getError();
                    if (exams != null) {
                        if (exams.length < SEARCH_LIMIT) {
                            mNoMoreDataTop = true;
                        }
                        if (mTopExams == null) {
                            mTopExams = new ArrayList<>();
                        }
                        for (int i = 0; i < exams.length; ++i) {
                            mTopExams.add(new PublicExam(exams[i]));
                        }
                        // For example, with 480 exams loaded and 50 more returned, the list
                        // reaches 530, past MAX_LIMIT, so the end flag is set even though the page
                        // was full.
                        if (mTopExams.size() >= MAX_LIMIT) {
                            mNoMoreDataTop = true;
                        }
                        mStartTop = mTopExams.size() - 1;
                    }
                } else {
                    exams = mm.queryAllPublicExams(mQueryMode, (mStartLatest + 1), SEARCH_LIMIT);
                    error = mm.getError();
                    if (exams != null) {
                        if (exams.length < SEARCH_LIMIT) {
                            mNoMoreDataLatest = true;
                        }
                        if (mLatestExams == null) {
                            mLatestExams = new ArrayList<>();
                        }
                        for (int i = 0; i < exams.length; ++i) {
                            mLatestExams.add(new PublicExam(exams[i]));
                        }
                        if (mLatestExams.size() >= MAX_LIMIT) {
                            mNoMoreDataLatest = true;
                        }
                        mStartLatest = mLatestExams.size() - 1;
                    }
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);

                // The view receives new PublicExam objects built from the same raw exams, not the
                // objects appended to the list, and gets null when the query returned null.
                if (getView() != null) {
                    PublicExam[] pes = null;
                    if (exams != null) {
                        pes = new PublicExam[exams.length];
                        for (int i=0 ; i<exams.length ; ++i) {
                            pes[i] = new PublicExam(exams[i]);
                        }
                    }
                    getView().loadMoreCompleted(pes);
                    // The alert is shown only while a view is bound; an error that ends while no
                    // view is attached is not reported.
                    if (error != null) {
                        getView().alertMessage(error);
                    }
                }
                mLoading = false;
                if (mRefreshPending) {
                    mRefreshPending = false;
                    onRefresh();
                }
            }
        };

        asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Records the exam's server id through addSearchedExam on a background thread; nothing is
     * reported back to the view.
     */
    public void clickedExam(final String serverId) {
        AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                Globals.examManager().addSearchedExam(serverId);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
            }
        };
        asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public int queryMode() {
        return mQueryMode;
    }

    /**
     * Switching mode calls reloadData, which fetches the newly selected list only if it was never
     * loaded or was reset, and otherwise just shows the cached one. While a task is running,
     * reloadData returns at once.
     */
    public void setQueryMode(int queryMode) {
        if (mQueryMode == queryMode) {
            return;
        }
        mQueryMode = queryMode;

        reloadData();
    }

    /**
     * Reports the end flag of the current mode's list, which a short page or reaching MAX_LIMIT
     * sets.
     */
    public boolean noMoreData() {
        if (mQueryMode == QUERY_MODE_TOP) {
            return mNoMoreDataTop;
        }
        return mNoMoreDataLatest;
    }

    public String examId(PublicExam exam) {
        return exam.serverId;
    }

    public String examTitle(PublicExam exam) {
        // For example, a title "Algebra" with version 3 gives "Algebra v3".
        return String.format("%s v%s", exam.title, exam.version);
    }

    public String examAuthor(PublicExam exam) {
        // A locally stored contact for the author takes precedence, and its displayedName is
        // shown; without one, the author name carried by the exam is used.
        MTOUser user = Globals.contactManager().localGetContact(exam.authorId);
        if (user == null) {
            return exam.authorName;
        } else {
            return user.displayedName();
        }
    }

    public Date examCreated(PublicExam exam) {
        return exam.created;
    }

    public String examFavorited(PublicExam exam) {
        // MTODataConverter.localizedCount turns the favorited count into a display string;
        // examDownloaded does the same for downloads.
        return MTODataConverter.localizedCount(exam.favorited);
    }

    public String examDownloaded(PublicExam exam) {
        return MTODataConverter.localizedCount(exam.downloaded);
    }

    @Override
    public void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);

        // The cursors, flags, mode and both lists are written under the keys onCreate reads them
        // from, and the lists are stored as Serializable and cast back to ArrayList on restore.
        out.putInt("start_top", mStartTop);
        out.putInt("start_latest", mStartLatest);
        out.putInt("query_mode", mQueryMode);
        out.putBoolean("no_more_data_latest", mNoMoreDataLatest);
        out.putBoolean("no_more_data_top", mNoMoreDataTop);
        out.putBoolean("loading", mLoading);
        out.putSerializable("latest_exams", mLatestExams);
        out.putSerializable("top_exams", mTopExams);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
