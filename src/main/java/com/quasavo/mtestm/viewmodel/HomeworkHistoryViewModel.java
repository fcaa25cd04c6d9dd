/*
 * Keeps one group's homework list for a view and opens a homework's answer statistics. reloadData
 * replaces the list with the first page, and loadMore appends the page after mStart; the two share
 * mLoading so only one fetch runs at a time. getHomeworkStatistics checks for a local copy of the
 * exam and either goes straight to seeAnswerReport or runs downloadExam first. seeAnswerReport
 * stores the statistics, correct rates and exam id for the view to read through the getters.
 * Background work runs on AsyncTask's thread pool, and each result reaches the view only when one
 * is bound.
 */
package com.quasavo.mtestm.viewmodel;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.MTestMApplication;
import com.quasavo.mtestm.MainListener;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.common.MTODownloadExamTask;
import com.quasavo.mtestm.common.MTOError;
import com.quasavo.mtestm.common.MTOExam;
import com.quasavo.mtestm.common.MTOExamManager;
import com.quasavo.mtestm.common.MTOGroupHomework;
import com.quasavo.mtestm.common.MTOLocalDB;
import com.quasavo.mtestm.common.MTOSentExam;
import com.quasavo.mtestm.common.MTOString;
import com.quasavo.mtestm.listenerinterface.AccountListener;
import com.quasavo.mtestm.model.GroupHomework;
import com.quasavo.mtestm.viewinterface.IHomeworkHistoryView;

import eu.inloop.viewmodel.AbstractViewModel;

import java.util.ArrayList;

public class HomeworkHistoryViewModel extends AbstractViewModel<IHomeworkHistoryView> implements AccountListener {

    /**
     * Page size for each fetch; a page shorter than this means the server has no further items.
     */
    static final int SEARCH_LIMIT = 15;

    String group_id;
    ArrayList<GroupHomework> mExams;
    /**
     * Index of the last item held in mExams, or -1 when none is held; the next page starts at
     * mStart+1, so after 15 items mStart is 14 and the next request asks for offset 15.
     */
    int mStart;
    boolean mNoMoreData;
    /**
     * Set while reloadData or loadMore is fetching, so a second call returns at once instead of
     * running in parallel.
     */
    boolean mLoading;
    boolean isDeleteSuccess;

    /**
     * mDownloading blocks a second download while one runs; mStopDownloading is set from the
     * progress dialog's button and read by the download's polling loop.
     */
    boolean mDownloading = false;
    boolean mStopDownloading;

    /**
     * These three are written on a background thread by seeAnswerReport, and only when statistics
     * were fetched, before the view is told to show the report.
     */
    MTOGroupHomework mStaticsHomework;
    float[] mCorrectRates;
    String mExamId;

    String mGroupName;

    @Override
    public void onCreate(Bundle arguments, Bundle savedState) {
        super.onCreate(arguments, savedState);

        mExams = null;
        // Starting at -1 makes the first request ask for offset 0.
        mStart = -1;
        mNoMoreData = false;
        mLoading = false;
        isDeleteSuccess = false;

        if (arguments != null) {
            group_id = arguments.getString("group_id");
        }

        mGroupName = arguments.getString("group_name");

        // After recreation the saved list, offset and end flag come back, so onBindView can show
        // the list without fetching it again.
        if (savedState != null) {
            mStart = savedState.getInt("start");
            mNoMoreData = savedState.getBoolean("no_more_data");
            mExams = (ArrayList<GroupHomework>) savedState.getSerializable("exams");
        }

        // Paired with the unregister call in onDestroy, so account events stop once this model is
        // gone.
        MainListener.getInstance().registAccountListener(this);
    }

    public boolean isDeleteSuccess() {
        return isDeleteSuccess;
    }

    public void setDeleteSuccess(boolean deleteSuccess) {
        isDeleteSuccess = deleteSuccess;
    }

    public String getGroupName() {
        return mGroupName;
    }

    public MTOGroupHomework getStaticsHomework() {
        return mStaticsHomework;
    }

    public float[] getCorrectRates() {
        return mCorrectRates;
    }

    public String getExamId() {
        return mExamId;
    }

    /**
     * Any result other than 1, including a failed lookup, leads to a download; a local copy skips
     * the download and goes straight to the statistics.
     */
    public void getHomeworkStatistics(GroupHomework homework) {
        new AsyncTask<Void, Void, Void>() {
            int ret = -1;
            MTOExam exam;

            protected Void doInBackground(Void... voids) {
                MTOString exam_id = new MTOString();
                MTOExamManager em = Globals.examManager();
                ret = em.localFindServerId(homework.examServerId(), exam_id);
                if (ret == 1/*local has already*/) {
                    exam = em.localGetExam(exam_id.value);
                }
                return null;
            }

            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                if (ret == 1) {
                    seeAnswerReport(homework, exam);
                }
                else
                    downloadExam(homework);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Expects mExams to have been set by a load or by restored state; until then mExams is null.
     */
    public int getListSize() {
        return mExams.size();
    }

    void downloadExam(final GroupHomework homework) {
        // Repeated taps while a download runs are ignored; the flag is cleared only in
        // onPostExecute.
        if (mDownloading) return;
        mDownloading = true;
        mStopDownloading = false;
        // The dialog button only raises mStopDownloading; the background loop sees it on its next
        // poll and stops the task.
        if (getView() != null)
            getView().startProgressWithMessage(
                    MTestMApplication.sContext.getString(R.string.downloading),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mStopDownloading = true;
                        }
                    }
            );

        new AsyncTask<Void, Integer, Void>() {
            int ret;
            MTOExam exam;
            MTOError error = null;

            protected Void doInBackground(Void... voids) {
                Context ctx = MTestMApplication.sContext;
                MTOLocalDB db = MTOLocalDB.getInstance();
                MTODownloadExamTask task = new MTODownloadExamTask(db.getInstanceHandle(), Globals.account().getInstanceHandle());
                // A result of 0 means the download started, and only then is it polled; any other
                // value is treated as the failure code.
                if ((ret = task.downloadHomework(homework.examServerId(), homework.Id(), homework.groupId())) == 0) {
                    // Polls every 200 ms, publishing progress and total. It leaves the loop after
                    // calling stop when a stop was asked for, or once the task is no longer
                    // running.
                    while (true) {
                        publishProgress(task.progress(), task.total());
                        try {
                            Thread.sleep(200);
                        } catch (Exception e) {
                        }
                        if (mStopDownloading)
                            task.stop();
                        else if (task.running())
                            continue;
                        break;
                    }
                    // The result of waitTillFinish replaces the start code, so a stopped or failed
                    // download ends here with a nonzero ret.
                    ret = task.waitTillFinish();
                }
                // On failure only the task's own error is kept; if it has none, onPostExecute
                // shows nothing.
                if (ret != 0) {
                    if (task.getError() != null)
                        error = task.getError();
                } else {
                    exam = Globals.examManager().localGetExam(task.examId());
                }
                return null;
            }

            // values[0] is the progress and values[1] the total, in the order passed to
            // publishProgress.
            protected void onProgressUpdate(Integer... values) {
                if (getView() != null)
                    getView().setProgressWithMax(values[1]);
                if (getView() != null)
                    getView().setProgressWithProgress(values[0]);
            }

            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                // hide indicator
                if (getView() != null)
                    getView().stopIndicator();
                // Cleared before branching, so another download can start after success, failure
                // or a stop.
                mDownloading = false;
                if (ret == 0) {
                    seeAnswerReport(homework, exam);
                }
                else if (getView() != null && error != null)
                    getView().alertMessage(error);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Fetches statistics by homework id and stores them, with the correct rates and the exam's id,
     * before calling seeHomeworkReport, so the view can read them through the getters.
     */
    void seeAnswerReport(final GroupHomework homework, final MTOExam exam) {
        if (getView() != null)
            getView().startIndicatorWithMessage();

        new AsyncTask<Void, Integer, Void>() {
            MTOGroupHomework data;

            protected Void doInBackground(Void... voids) {
                MTOExamManager em = Globals.examManager();
                data = em.getMTGroupHomeworkStatistics(homework.Id());
                // The fields are overwritten only on success, so a failed fetch leaves the values
                // of an earlier report in place.
                if (data != null) {
                    mStaticsHomework = data;
                    mCorrectRates = em.getMTGroupHomeworkStatisticsCorrectRates();
                    mExamId = exam.Id();
                }
                return null;
            }

            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                // hide indicator
                if (getView() != null)
                    getView().stopIndicator();
                // When no statistics came back, the indicator is hidden and nothing else happens.
                if (data != null) {
                    // got homework statistics
                    if (getView() != null)
                        getView().seeHomeworkReport();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    void showView() {
        if (getView() == null) return;
        getView().showHomework(mExams);
    }

    @Override
    public void onBindView(IHomeworkHistoryView view) {
        super.onBindView(view);
        // A list that was loaded or restored is shown on each rebind; otherwise the view stays
        // empty until a load finishes.
        if (mExams != null) {
            showView();
        }
    }

    /**
     * Replaces the whole list with the first page, dropping any pages appended by loadMore.
     */
    public void reloadData() {
        if (mLoading) return;
        mLoading = true;

        new AsyncTask<Void, Void, Void>() {
            MTOError error = null;
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                if (getView() != null)
                    getView().startIndicatorWithMessage();
            }

            protected Void doInBackground(Void... voids) {
                MTOExamManager em = Globals.examManager();
                // Reset to -1 so the request starts at offset 0.
                mStart = -1;
                MTOGroupHomework homework[] = em.getMTGroupHomeworks(group_id, mStart+1, SEARCH_LIMIT);
                error = em.getError();
                if (error != null) {
                    // On error the old list is kept, so mStart points back to its last item; with
                    // 30 items held it becomes 29, and loadMore then continues at 30.
                    mStart = mExams == null ? -1 : mExams.size() - 1;
                    return null;
                }
                if (homework != null) {
                    // A full page of 15 leaves more to fetch; fewer sets the end flag.
                    if (homework.length < SEARCH_LIMIT)
                        mNoMoreData = true;
                    else
                        mNoMoreData = false;
                    mExams = new ArrayList<>();
                    for (int i=0; i<homework.length; i++)
                        mExams.add(new GroupHomework(homework[i]));
                    mStart = mExams.size() - 1;
                }
                return null;
            }

            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                // hide indicator
                if (getView() != null)
                    getView().stopIndicator();
                // showView runs on error too, so the view still gets the list that was kept.
                showView();
                mLoading = false;
                if (error != null) {
                    if (getView() != null)
                        getView().alertMessage(error);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Appends the next page starting at mStart+1.
     */
    public void loadMore() {
        if (mLoading)
            return;
        mLoading = true;

        new AsyncTask<Void, Void, Void>() {
            MTOGroupHomework exams[];
            MTOError error = null;
            MTOSentExam list[];

            protected Void doInBackground(Void... voids) {
                MTOExamManager em = Globals.examManager();
                exams = em.getMTGroupHomeworks(group_id, mStart+1, SEARCH_LIMIT);
                error = em.getError();
                if (error != null)
                    return null;
                if (exams != null) {
                    // Only sets the end flag and never clears it here; reloadData is the only
                    // place that clears it.
                    if (exams.length < SEARCH_LIMIT)
                        mNoMoreData = true;
                    // Creates the list when loadMore runs before any list was loaded or restored.
                    if (mExams == null)
                        mExams = new ArrayList<>();
                    for (int i = 0; i < exams.length; i++)
                        mExams.add(new GroupHomework(exams[i]));
                    mStart = mExams.size() - 1;
                }
                return null;
            }

            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                if (getView() != null) {
                    // The view receives only the new page as fresh GroupHomework objects, or null
                    // when the fetch failed or returned nothing.
                    GroupHomework[] homeworks = null;
                    if (exams != null) {
                        homeworks = new GroupHomework[exams.length];
                        for (int i = 0; i < exams.length; i++) {
                            homeworks[i] = new GroupHomework(exams[i]);
                        }
                    }
                    getView().loadMoreCompleted(homeworks);
                }
                mLoading = false;
                if (error != null) {
                    if (getView() != null)
                        getView().alertMessage(error);
                    // After an error mLoading stays false, so later loadMore and reloadData calls
                    // can retry.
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
        MainListener.getInstance().unRegistAccountListener(this);
    }

    @Override
    public void onAccountLoginLogout() {
        if (Globals.account().isExpired()) {
            if (getView() != null)
                getView().finish();
        }
        else {
            mLoading = false;
            reloadData();
        }
    }

    @Override
    public void onAccountProfileChanged() {
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // start, no_more_data and exams are the keys that onCreate reads back.
        outState.putInt("start", mStart);
        outState.putBoolean("no_more_data", mNoMoreData);
        outState.putBoolean("loading", mLoading);
        outState.putSerializable("exams", mExams);
    }
}
