/*
 * Shows the members of one group homework with their scores, a page of SEARCH_LIMIT rows at a
 * time, fetched from the exam manager into list. It also loads contact thumbnails, opens a
 * member's answer report after making sure the answer and the exam are stored locally, and exports
 * the matching members to a spreadsheet. Each operation makes its manager calls in an AsyncTask's
 * doInBackground and calls the view only in onPostExecute, after checking getView() for null.
 * mLoading makes list loads and answer opening exclusive: a refresh asked for meanwhile waits in
 * mRefreshPending and runs when that task ends. mStart is the index of the last loaded row, so the
 * next page begins at mStart + 1.
 */
package com.quasavo.mtestm.viewmodel;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.MTestMApplication;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.common.MTODataConverter;
import com.quasavo.mtestm.common.MTODownloadExamTask;
import com.quasavo.mtestm.common.MTOError;
import com.quasavo.mtestm.common.MTOExamManager;
import com.quasavo.mtestm.common.MTOGroupHomework;
import com.quasavo.mtestm.common.MTOGroupMember;
import com.quasavo.mtestm.common.MTOInteger;
import com.quasavo.mtestm.common.MTOLocalDB;
import com.quasavo.mtestm.common.MTOString;
import com.quasavo.mtestm.model.GroupMember;
import com.quasavo.mtestm.util.DateUtil;
import com.quasavo.mtestm.viewinterface.IGroupHomeworkMemberScoreView;

import eu.inloop.viewmodel.AbstractViewModel;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

/**
 * View model for IGroupHomeworkMemberScoreView. Background tasks read mHomework, mSearchText,
 * mStart and list, while their onPostExecute callbacks and the public entry points change them.
 */
public class GroupHomeworkMemberScoreModel extends AbstractViewModel<IGroupHomeworkMemberScoreView> {

    /**
     * Wraps the handle copied in onCreate from the ARG_HOMEWORK_HANDLE argument, and each task
     * below reads it. It stays null when no arguments were passed.
     */
    MTOGroupHomework mHomework;
    public static final String ARG_HOMEWORK_HANDLE = "ARG_HOMEWORK_HANDLE";
    /**
     * Page size for every member query; a page holding fewer rows than this means the server has
     * no more.
     */
    static final int SEARCH_LIMIT = 30;
    /**
     * Index of the last row in list, or -1 before anything is loaded; with 30 rows it is 29, so
     * loadMore asks for offset 30.
     */
    int mStart;
    /**
     * Raised when a page comes back shorter than SEARCH_LIMIT; generateExcel uses a copy of it to
     * decide whether to fetch the remaining pages.
     */
    boolean mNoMoreData;
    /**
     * Filter passed to every member query; setting it does not reload by itself.
     */
    String mSearchText;
    /**
     * Kept only for the view through searchMode() and setSearchMode(); nothing else here reads it.
     */
    boolean mSearchMode;
    /**
     * Guards downloadExam on its own, separate from mLoading.
     */
    boolean mDownloading = false;
    /**
     * Set by the progress dialog's cancel button and polled by the download loop.
     */
    boolean mStopDownloading;
    /**
     * Shared by reloadData, loadMore and seeMemberAnswer, so only one of them runs at a time.
     */
    boolean mLoading = false;
    /**
     * Prevents a second export while one is running.
     */
    boolean mExporting = false;
    /**
     * Records a refresh asked for during a load, so it can be replayed once mLoading clears.
     */
    boolean mRefreshPending = false;
    /**
     * Rows passed to the view as this same instance by showView and loadMoreCompleted; null means
     * nothing has been loaded yet.
     */
    public ArrayList<GroupMember> list;

    @Override
    public void onCreate(Bundle arguments, Bundle savedInstanceState) {
        super.onCreate(arguments, savedInstanceState);

        // Fresh defaults. The saved bundle below may restore mStart and mNoMoreData, but list is
        // never restored.
        mLoading = false;
        list = null;
        mStart = -1;
        mNoMoreData = false;
        mSearchText = "";
        mSearchMode = false;

        if (arguments != null) {
            // It is copyFromHandle's result, not the argument value itself, that the new
            // MTOGroupHomework wraps.
            long hmHandle = MTOGroupHomework.copyFromHandle(arguments.getLong(ARG_HOMEWORK_HANDLE));
            mHomework = new MTOGroupHomework(hmHandle);
        }
        if (savedInstanceState != null) {
            // A restored mStart with no list still makes reloadData fetch the first page, because
            // its early return needs both a list and an mStart other than -1.
            mStart = savedInstanceState.getInt("start");
            mNoMoreData = savedInstanceState.getBoolean("no_more_data");
        }
    }

    public void onRefresh() {
        // Resetting to -1 with a null list makes reloadData fetch the first page again instead of
        // reshowing cached rows. While a load runs, the refresh waits until it finishes.
        if (mLoading) {
            mRefreshPending = true;
            return;
        }
        mStart = -1;
        mNoMoreData = false;
        list = null;

        reloadData();
    }

    public String searchText() {
        return mSearchText;
    }

    /**
     * The next query uses the new text, but without onRefresh, loadMore would page the new filter
     * starting from the old offset.
     */
    public void setSearchText(String text) {
        mSearchText = text;
    }

    public boolean searchMode() {
        return mSearchMode;
    }

    public void setSearchMode(boolean v) {
        mSearchMode = v;
    }

    public boolean noMoreData() {
        return mNoMoreData;
    }

    public MTOGroupHomework getHomework() {
        return mHomework;
    }

    @Override
    public void onBindView(IGroupHomeworkMemberScoreView iView) {
        super.onBindView(iView);

        // Every bind calls reloadData, but when rows are cached and mStart is set, the task skips
        // the query and just shows list again.
        reloadData();
    }

    /**
     * Either fetches the first page at offset 0 or shows the cached rows again; later pages come
     * only from loadMore.
     */
    void reloadData() {
        if (mLoading) {
            return;
        }
        // Set before the task starts and cleared in onPostExecute, so a second call made while
        // this one runs is dropped, not queued.
        mLoading = true;
        // Runs on the shared thread pool, so it can overlap a thumbnail, download or export task.
        new AsyncTask<Void, Void, Void>() {

            // Written in doInBackground and read in onPostExecute, which AsyncTask runs afterwards
            // on the main thread.
            MTOError error = null;
            MTOGroupMember[] items = null;

            @Override
            protected Void doInBackground(Void... params) {
                MTOExamManager examManager = Globals.examManager();
                // Already loaded data is shown again without fetching; otherwise the first page
                // starts at 0, also when mStart was restored without the list.
                if (list != null && mStart != -1) {
                    return null;
                }
                // Here a null result is what signals failure; the manager's error is read only in
                // that case.
                items = examManager.getMTGroupHomeworkMemberScores(mHomework.Id(), mSearchText, 0, 0, SEARCH_LIMIT);
                if (items == null) {
                    error = examManager.getError();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void param) {
                super.onPostExecute(param);
                if (error == null) {
                    if (items != null) {
                        // Only a fresh result changes the end flag: 12 rows against a limit of 30
                        // set it, while exactly 30 leave it false, so one more loadMore is tried.
                        mNoMoreData = items.length < SEARCH_LIMIT;
                    }
                    // On the cached path items is null, so the existing rows are kept and shown
                    // again unchanged.
                    if (list == null) {
                        list = new ArrayList<>();
                    }
                    if (items != null) {
                        for (int i = 0; i < items.length; i++) {
                            MTOGroupMember mem = items[i];
                            GroupMember item = new GroupMember();
                            item.id = mem.Id();
                            item.name = mem.name();
                            item.name = mem.name();
                            item.isHandedIn = mem.isHandedIn();
                            item.handedIn = mem.handedIn();
                            item.hasThumbnail = mem.hasThumbnail();
                            item.score = mem.score();
                            item.handedNo = mem.handedNo();
                            item.duration = mem.duration();
                            list.add(item);
                        }
                    }
                    // With 30 rows mStart becomes 29; an empty result gives -1, so the next
                    // reloadData queries again instead of using the cache.
                    mStart = list.size() - 1;
                    if (getView() != null) {
                        getView().showView(list);
                    }
                }
                else if (getView() != null) {
                    getView().alertMessage(error);
                }
                // mLoading must be cleared before the pending refresh runs, or onRefresh would
                // only set mRefreshPending again and the refresh would be lost.
                mLoading = false;
                if (mRefreshPending) {
                    mRefreshPending = false;
                    onRefresh();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Appends the next page to list and reports the whole list through loadMoreCompleted. Only
     * mLoading gates it; mNoMoreData is not consulted here.
     */
    public void loadMore() {
        if (mLoading) {
            return;
        }

        mLoading = true;
        new AsyncTask<Void, Void, Void>() {
            MTOError error = null;
            MTOGroupMember[] items = null;
            @Override
            protected Void doInBackground(Void... voids) {
                MTOExamManager examManager = Globals.examManager();
                // The offset is one past the last loaded row. Unlike reloadData, the manager's
                // error is read after every call, and that error alone decides success.
                items = examManager.getMTGroupHomeworkMemberScores(mHomework.Id(), mSearchText, 0, mStart + 1, SEARCH_LIMIT);
                error = examManager.getError();
                return null;
            }

            @Override
            protected void onPostExecute(Void param) {
                super.onPostExecute(param);
                if (error == null) {
                    // A short page ends paging; within this method the flag is only raised, never
                    // cleared.
                    if (items.length < SEARCH_LIMIT) {
                        mNoMoreData = true;
                    }
                    if (list == null) {
                        list = new ArrayList<>();
                    }
                    for (int i = 0; i < items.length; i++) {
                        MTOGroupMember mem = items[i];
                        GroupMember item = new GroupMember();
                        item.id = mem.Id();
                        item.name = mem.name();
                        item.isHandedIn = mem.isHandedIn();
                        item.handedIn = mem.handedIn();
                        item.hasThumbnail = mem.hasThumbnail();
                        item.score = mem.score();
                        item.handedNo = mem.handedNo();
                        item.duration = mem.duration();
                        list.add(item);
                    }
                    // Moves the offset past the appended rows, e.g. from 29 to 59 after a full
                    // second page.
                    mStart = list.size() - 1;
                }
                if (error != null) {
                    if (getView() != null) {
                        getView().alertMessage(error);
                    }
                }
                else {
                    if (getView() != null) {
                        getView().loadMoreCompleted(list);
                    }
                }

                // Released before the pending refresh is replayed, for the same reason as in
                // reloadData.
                mLoading = false;
                if (mRefreshPending) {
                    mRefreshPending = false;
                    onRefresh();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Finds a photo file path for a contact and hands it to the view together with the given row
     * position. filePath stays empty when there is no photo or a lookup fails. Runs on
     * SERIAL_EXECUTOR, so thumbnail loads run one at a time in call order, and mLoading does not
     * gate them.
     */
    public void loadThumbnail(final int position, final String contactId, final boolean hasThumbnails) {
        new AsyncTask<Void, Void, Void>() {
            String filePath = "";
            @Override
            protected Void doInBackground(Void... voids) {
                MTOExamManager examManager = Globals.examManager();
                MTOInteger hasPhoto = new MTOInteger();
                MTOString photo = new MTOString();
                int ret;
                // When hasThumbnails is false the local lookup is tried first; in every other case
                // the contact manager's getThumbnail is asked.
                if (!hasThumbnails) {
                    ret = Globals.contactManager().localGetThumbnail(contactId, hasPhoto, photo);
                    // A return of 1 means the local lookup answered. Even when hasPhoto is not 1
                    // it returns with an empty path instead of going on to getThumbnail.
                    if (ret == 1) {
                        if (hasPhoto.value == 1) {
                            filePath = photo.value;
                        }
                        return null;
                    }
                }
                ret = Globals.contactManager().getThumbnail(contactId, hasPhoto, photo);
                if (ret == 1) {
                    if (hasPhoto.value == 1) {
                        filePath = photo.value;
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void param) {
                super.onPostExecute(param);
                // The position goes back unchanged, so the path can be tied to the row that asked
                // for it.
                if (getView() != null)
                    getView().loadThumbnailCompleted(position, filePath);
            }
        }.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    /**
     * Makes sure the answer of this member's handed-in submission is stored locally, then opens
     * the report through seeAnswerReport. It shares mLoading with list loading, so it is ignored
     * while a page loads, and paging is ignored while it runs.
     */
    public void seeMemberAnswer(final GroupMember item) {
        if (mLoading) return;

        mLoading = true;
        // The indicator started here is stopped in onPostExecute whatever the outcome.
        if (getView() != null)
            getView().startIndicatorWithMessage();
        new AsyncTask<Void, Void, Void>() {
            MTOError error = null;

            @Override
            protected Void doInBackground(Void... params) {
                MTOExamManager examManager = Globals.examManager();
                MTOInteger downloaded = new MTOInteger();
                // The answer check, update and download return 0 for success, unlike the thumbnail
                // and server-id lookups, where 1 means found.
                int ret = examManager.isMTGroupMemberAnswerDownloaded(mHomework.Id(), item.id, item.handedIn, downloaded);
                // Three outcomes: already downloaded, then updated only when markStatus() is 2 and
                // the local mark status reports hasUnMarked of 1; not downloaded, then downloaded
                // now; or the check failed, in which case ret stays non-zero.
                if (ret == 0 && downloaded.value == 1) {
                    if (mHomework.markStatus() == 2) {
                        MTOInteger hasUnMarked = new MTOInteger();
                        examManager.localGetHomeworkAnswerMarkStatus(mHomework.Id(), item.id, hasUnMarked);
                        if (hasUnMarked.value == 1) {
                            ret = examManager.updateMTGroupMemberAnswer(mHomework.Id(), item.id);
                        }
                    }
                }
                else if (ret == 0) {
                    ret = examManager.downloadMTGroupMemberAnswer(mHomework.Id(), item.id);
                }

                // A non-zero ret from the check, update or download shows the manager's last error
                // instead of the report.
                if (ret != 0) {
                    error = examManager.getError();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void param) {
                super.onPostExecute(param);
                // Released before the report chain starts, so seeAnswerReport and downloadExam run
                // outside this guard; downloadExam relies on mDownloading instead.
                mLoading = false;
                if (mRefreshPending) {
                    mRefreshPending = false;
                    onRefresh();
                }

                // With no view attached, neither the alert nor the report happens, and neither is
                // retried later.
                if (getView() != null) {
                    getView().stopIndicator();
                    if (error != null)
                        getView().alertMessage(error);
                    else
                        seeAnswerReport(item.id);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Downloads the homework's exam through MTODownloadExamTask under a cancellable progress
     * dialog, then opens the member's report with the new exam id. seeAnswerReport calls it when
     * the exam is not found locally.
     */
    void downloadExam(final String memberId) {
        if (mDownloading) return;

        mDownloading = true;
        // Reset at each start, so a cancel from an earlier download does not stop this one.
        mStopDownloading = false;
        if (getView() != null)
            getView().startProgressWithMessage(MTestMApplication.sContext.getString(R.string.downloading), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Runs on the main thread; the background loop notices it within one 200 ms
                    // poll and stops the task.
                    mStopDownloading = true;
                }
            });

        new AsyncTask<Void, Integer, Void>() {
            int ret;
            String errorMessage;
            String examId;

            @Override
            protected Void doInBackground(Void... voids) {
                Context context = MTestMApplication.sContext;
                MTOLocalDB localDb = MTOLocalDB.getInstance();
                MTODownloadExamTask task = new MTODownloadExamTask(localDb.getInstanceHandle(), Globals.account().getInstanceHandle());
                // A non-zero result means the download did not start, so polling is skipped and
                // the error path below is taken.
                ret = task.downloadHomework(mHomework.examServerId(), mHomework.Id(), mHomework.groupId());
                if (ret == 0) {
                    // Poll the task until it finishes or the user cancels
                    for (; ; ) {
                        // Progress goes out every 200 ms as values[0] and the total as values[1].
                        publishProgress(task.progress(), task.total());
                        try {
                            Thread.sleep(200);
                        } catch (Exception ex) {
                        }
                        if (mStopDownloading) {
                            task.stop();
                            break;
                        }
                        if (!task.running()) {
                            break;
                        }
                    }
                    // Whether the loop ended by cancel or by the task finishing, waitTillFinish
                    // gives the result that decides success.
                    ret = task.waitTillFinish();
                }
                if (ret != 0) {
                    // With no error object, errorMessage stays null and onPostExecute closes the
                    // dialog without any alert.
                    if (task.getError() != null) {
                        errorMessage = task.getError().getLocalizedMessage();
                    }
                    return null;
                }
                examId = task.examId();
                return null;
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                // The maximum is set before the progress on every update, so the bar's range
                // follows the task's total if it changes.
                if (getView() != null)
                    getView().setProgressWithMax(values[1]);
                if (getView() != null)
                    getView().setProgressWithProgress(values[0]);
            }

            @Override
            protected void onPostExecute(Void param) {
                super.onPostExecute(param);
                if (getView() != null) getView().stopIndicator();
                // Cleared even with no view attached, so a later call can start a new download.
                mDownloading = false;

                if (ret == 0) {
                    if (getView() != null) {
                        getView().seeMemberReport(memberId, examId);
                    }
                }
                else if (getView() != null && errorMessage != null) {
                    getView().alertMessage(errorMessage);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Looks up the local exam id for the homework's server exam id. A return of 1 opens the report
     * at once; anything else starts downloadExam, which opens the report with the downloaded
     * exam's id on success.
     */
    void seeAnswerReport(final String memberId) {
        new AsyncTask<Void, Integer, Void>() {
            int ret = -1;

            // Filled by localFindServerId in the background and read in onPostExecute.
            MTOString examId = new MTOString();

            @Override
            protected Void doInBackground(Void... voids) {
                MTOExamManager examManager = Globals.examManager();
                ret = examManager.localFindServerId(mHomework.examServerId(), this.examId);
                return null;
            }

            @Override
            protected void onPostExecute(Void param) {
                super.onPostExecute(param);
                if (getView() != null) {
                    if (ret == 1) {
                        getView().seeMemberReport(memberId, examId.value);
                    } else {
                        downloadExam(memberId);
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Writes HomeworkResult.xls in the tmp folder under the root path. The file holds three
     * summary rows (title, average score, passing rate), a header row and one row per member,
     * numbered 1, 2, ... in row order. Any members not yet loaded are paged in first, so rows past
     * those on screen are included.
     */
    public void generateExcel() {
        if (mExporting) return;

        mExporting = true;
        if (getView() != null)
            getView().startIndicatorWithMessage();

        new AsyncTask<Void, Integer, Void>() {
            // Copies taken on the main thread when the task is created, so the export pages
            // without touching the list and paging state shown on screen.
            final ArrayList<GroupMember> rows = list != null ? new ArrayList<GroupMember>(list) : new ArrayList<GroupMember>();
            boolean noMoreData = mNoMoreData;
            MTOError error = null;
            int ret;
            String errorMessage;
            String filePath;

            @Override
            protected Void doInBackground(Void... voids) {
                Context context = MTestMApplication.sContext;
                MTOExamManager examManager = Globals.examManager();
                String path = Globals.getRootPath(false) + "tmp/";
                File file = new File(path);
                if (!file.exists()) {
                    file.mkdir();
                }
                filePath = path + "HomeworkResult.xls";

                // Fetch all remaining members before exporting
                while (error == null && !noMoreData) {
                    // Pages are pulled until a short page or an error, so the export covers every
                    // member matching the current search text, not just those on screen. The pages
                    // go into a copy, so list, mStart and mNoMoreData stay with the list view.
                    MTOGroupMember[] items = examManager.getMTGroupHomeworkMemberScores(mHomework.Id(), mSearchText, 0, rows.size(), SEARCH_LIMIT);
                    // The manager's error after each call decides whether the page is used; once
                    // it is set, the loop condition ends paging.
                    error = examManager.getError();
                    if (error != null) {
                        // continue goes straight to the loop test, which now fails because error
                        // is set.
                        continue;
                    }
                    // The offset is rows.size(), so with 30 rows already copied the next request
                    // starts at 30; a page of 7 then ends paging.
                    if (items.length < SEARCH_LIMIT) {
                        noMoreData = true;
                    }

                    for (int i = 0; i < items.length; i++) {
                        MTOGroupMember mem = items[i];
                        GroupMember item = new GroupMember();
                        item.id = mem.Id();
                        item.name = mem.name();
                        item.isHandedIn = mem.isHandedIn();
                        item.handedIn = mem.handedIn();
                        item.hasThumbnail = mem.hasThumbnail();
                        item.score = mem.score();
                        item.handedNo = mem.handedNo();
                        item.duration = mem.duration();
                        rows.add(item);
                    }
                }
                // After a paging error no file is written; ret of -1 marks failure, and
                // onPostExecute reports the error object.
                if (error != null) {
                    ret = -1;
                    return null;
                }

                // Four fixed rows (three summaries and the header) plus one per member, and six
                // columns for the widest row; 25 members give 29 rows.
                int numRows = 4 + rows.size(), numCols = 6;
                ret = examManager.localExcelFileCreate(filePath, numRows, numCols);
                String[] row1 = new String[2];
                row1[0] = context.getString(R.string.homework);
                row1[1] = mHomework.title();
                examManager.localExcelFileAddRow(row1);

                // The average is scoreTotal over totalHandedIn, printed with two decimals in the
                // US locale so the separator is a dot, e.g. 170 over 2 gives 85.00. With nothing
                // handed in it stays 0.
                String scoreStr = "0";
                if (mHomework.totalHandedIn()  > 0) {
                    float avgScore = mHomework.scoreTotal() / mHomework.totalHandedIn();
                    scoreStr = String.format(Locale.US, "%.2f", avgScore);
                }
                String[] row2 = new String[2];
                row2[0] = context.getString(R.string.average_score);
                row2[1] = scoreStr;
                examManager.localExcelFileAddRow(row2);

                // The passing rate is countPassed over totalHandedIn as a percent; the * 1.0 makes
                // the division floating point. 0 prints 0%, 100 or more prints 100%, and other
                // values get two decimals, e.g. 2 of 3 gives 66.67%. With no submissions the cell
                // stays empty, not 0 like the average.
                String rateStr = "";
                if (mHomework.totalHandedIn()  > 0) {
                    float passingRate = (float)(mHomework.countPassed() * 1.0 / mHomework.totalHandedIn() * 100);
                    if (passingRate == 0) {
                        rateStr = "0%";
                    } else if (passingRate >= 100) {
                        rateStr = "100%";
                    } else {
                        rateStr = String.format(Locale.US, "%.2f%%", passingRate);
                    }
                }

                String[] row3 = new String[2];
                row3[0] = context.getString(R.string.passing_rate);
                row3[1] = rateStr;
                examManager.localExcelFileAddRow(row3);

                String[] row4 = new String[6];
                row4[0] = context.getString(R.string.rank);
                row4[1] = context.getString(R.string.name);
                row4[2] = context.getString(R.string.question_score);
                row4[3] = context.getString(R.string.redo_times);
                row4[4] = context.getString(R.string.handedIn);
                row4[5] = context.getString(R.string.duration);
                examManager.localExcelFileAddRow(row4);

                // The rank is just the 1-based position in rows, not computed from the score.
                int counter = 1;
                for (GroupMember item: rows)
                {
                    String rank = String.format(Locale.US, "%d", counter++);
                    String score = "";
                    String handInTime = "";
                    String timeUsed = "";
                    String redoTimes = "";

                    // A member who has not handed in gets only rank and name; the redo count is
                    // also left blank when handedNo is 0.
                    if (item.isHandedIn) {
                        score = String.format(Locale.US, "%.2f", item.score);
                        handInTime = DateUtil.getDateTimeString(item.handedIn);
                        timeUsed = MTODataConverter.localizedDuration(item.duration);
                        if (item.handedNo > 0) {
                            redoTimes = String.format(Locale.US, "%d", item.handedNo);
                        }
                    }
                    String[] resultRow = new String[6];
                    resultRow[0] = rank;
                    resultRow[1] = item.name;
                    resultRow[2] = score;
                    resultRow[3] = redoTimes;
                    resultRow[4] = handInTime;
                    resultRow[5] = timeUsed;

                    examManager.localExcelFileAddRow(resultRow);
                }

                // ret is taken from the close call, and that is the value onPostExecute tests.
                ret = examManager.localExcelFileClose();

                return null;
            }

            @Override
            protected void onPostExecute(Void param) {
                super.onPostExecute(param);
                if (getView() != null) getView().stopIndicator();
                // Released in every outcome, even with no view attached.
                mExporting = false;

                // A failure with neither an error message nor an error object closes the indicator
                // without any alert.
                if (ret == 0) {
                    if (getView() != null) {
                        getView().generateExcelSuccess(filePath);
                    }
                }
                else if (getView() != null && errorMessage != null) {
                    getView().alertMessage(errorMessage);
                }
                else if (getView() != null && error != null) {
                    getView().alertMessage(error);
                }

            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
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
