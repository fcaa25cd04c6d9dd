/*
 * Loads the member scores for one question of a group homework in pages of SEARCH_LIMIT rows,
 * converts each MTOGroupMember into a GroupMember and hands the growing list to the bound
 * IHWQuestionMemberScoreView. Every query and conversion runs in an AsyncTask: the exam manager is
 * called in doInBackground, and the view model's fields and the view are updated in onPostExecute.
 * reloadData, loadMore and seeMemberAnswer share the mLoading flag, so only one of them runs at a
 * time, and a refresh asked for meanwhile is run when the running one finishes. Opening a member's
 * answer makes sure the answer is local, then looks up the exam locally and downloads it with a
 * cancellable progress dialog if absent. generateExcel pages in whatever rows are still unloaded
 * and writes a summary and one row per member to a spreadsheet file.
 */
package com.quasavo.mtestm.viewmodel;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.MTestMApplication;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.common.MTODownloadExamTask;
import com.quasavo.mtestm.common.MTOError;
import com.quasavo.mtestm.common.MTOExamManager;
import com.quasavo.mtestm.common.MTOGroupHomework;
import com.quasavo.mtestm.common.MTOGroupMember;
import com.quasavo.mtestm.common.MTOInteger;
import com.quasavo.mtestm.common.MTOLocalDB;
import com.quasavo.mtestm.common.MTOString;
import com.quasavo.mtestm.model.GroupMember;
import com.quasavo.mtestm.viewinterface.IHWQuestionMemberScoreView;

import eu.inloop.viewmodel.AbstractViewModel;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Group homework question member score view model
 */
public class HWQuestionMemberScoreVM extends AbstractViewModel<IHWQuestionMemberScoreView> {

    /**
     * onCreate reads both keys; without arguments mHomework is never set, yet every loader,
     * download and export reads it, so the view model must be created with them.
     */
    public static final String ARG_HOMEWORK_HANDLE = "ARG_HOMEWORK_HANDLE";
    public static final String ARG_QUESTION_NO = "ARG_QUESTION_NO";

    MTOGroupHomework mHomework;
    int mQuestionNo;

    /**
     * One busy flag for reloadData, loadMore and seeMemberAnswer: each returns early while it is
     * set, sets it before starting its task and clears it in onPostExecute.
     */
    boolean mLoading = false;
    /**
     * mDownloading keeps downloadExam to one run at a time; mStopDownloading is set from the
     * progress dialog's button and polled by the download loop.
     */
    boolean mDownloading = false;
    /**
     * Rows shown on screen; null until the first page arrives, and the same instance is handed to
     * showView and loadMoreCompleted.
     */
    public ArrayList<GroupMember> list;
    /**
     * Index of the last loaded row, or -1 when nothing is loaded, so the next page starts at
     * mStart + 1, which equals list.size().
     */
    int mStart;
    /**
     * Set once a page comes back shorter than SEARCH_LIMIT; onRefresh clears it.
     */
    boolean mNoMoreData;
    /**
     * Sent with every query, including the export; changing it does not reload by itself, so
     * callers follow it with onRefresh.
     */
    String mSearchText;
    boolean mSearchMode;
    boolean mStopDownloading;
    /**
     * Set by onRefresh while a load is running; whichever busy task finishes clears it and calls
     * onRefresh again.
     */
    boolean mRefreshPending = false;
    /**
     * Page size for every member query; a page with fewer rows means the end was reached, e.g. a
     * 12-row page after a 30-row page sets mNoMoreData.
     */
    static final int SEARCH_LIMIT = 30;
    //export excel
    boolean mExporting = false;

    @Override
    public void onCreate(Bundle arguments, Bundle savedState) {
        super.onCreate(arguments, savedState);

        mLoading = false;
        list = null;
        mStart = -1;
        mNoMoreData = false;
        mSearchText = "";
        mSearchMode = false;

        if (arguments != null) {
            long handle = arguments.getLong(ARG_HOMEWORK_HANDLE);
            handle = MTOGroupHomework.copyFromHandle(handle);

            mHomework = new MTOGroupHomework(handle);
            mQuestionNo = arguments.getInt(ARG_QUESTION_NO);
        }

        // Only the paging position is restored; the list itself is not saved, so the next
        // reloadData fetches the first page again.
        if (savedState != null) {
            mStart = savedState.getInt("start");
            mNoMoreData = savedState.getBoolean("no_more_data");
        }
    }

    /**
     * Clears the paging state and the list so the next load queries again from offset 0.
     * While a load runs, the refresh waits until it finishes.
     */
    public void onRefresh() {
        if (mLoading) {
            mRefreshPending = true;
            return;
        }
        // The next reloadData sees list null and mStart -1 and queries from offset 0.
        mStart = -1;
        mNoMoreData = false;
        list = null;
        reloadData();
    }

    public String searchText() {
        return mSearchText;
    }

    public void setSearchText(String searchText) {
        mSearchText = searchText;
    }

    public boolean searchMode() {
        return mSearchMode;
    }

    public void setSearchMode(boolean mode) {
        mSearchMode = mode;
    }

    public boolean noMoreData() {
        return mNoMoreData;
    }

    public MTOGroupHomework getHomework() { return mHomework; }

    public int getQuestionNo() { return mQuestionNo; }

    @Override
    public void onBindView(final IHWQuestionMemberScoreView view) {
        super.onBindView(view);

        // Called on every bind: if a list is already held it is shown again without a query, and
        // if a load is running the call is dropped and that load's onPostExecute delivers the
        // result to the newly bound view.
        reloadData();
    }

    /**
     * Fetches the first page only when nothing is loaded; otherwise doInBackground does nothing
     * and onPostExecute just shows the current list.
     */
    void reloadData() {
        if (mLoading)
            return;

        mLoading = true;
        new AsyncTask<Void, Void, Void>() {
            MTOError error = null;
            MTOGroupMember items[] = null;

            @Override
            protected Void doInBackground(Void... params) {
                MTOExamManager mgr = Globals.examManager();

                if (list == null || mStart == -1) {
                    // Nothing is loaded, so the first page starts at 0, also when mStart was
                    // restored without the list.
                    items = mgr.getMTGroupHomeworkQuestionMemberScores(mHomework.Id(), mQuestionNo, mSearchText, 2, 0, 0, SEARCH_LIMIT);
                    if (items == null) {
                        // The error is taken only when the query returns null, so a non-null page
                        // is always treated as success.
                        error = mgr.getError();
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                if (error == null) {
                    // items stays null when the list is already loaded
                    if (items != null) {
                        // For example a first page of 30 rows leaves mNoMoreData false and mStart
                        // 29, so loadMore then asks for offset 30.
                        mNoMoreData = items.length < SEARCH_LIMIT;
                        if (list == null) {
                            list = new ArrayList<GroupMember>();
                        }
                        for (int i = 0; i < items.length; i++) {
                            MTOGroupMember m = items[i];
                            GroupMember mInfo = new GroupMember();
                            mInfo.id = m.Id();
                            mInfo.name = m.name();
                            mInfo.isHandedIn = m.isHandedIn();
                            mInfo.handedIn = m.handedIn();
                            mInfo.hasThumbnail = m.hasThumbnail();
                            mInfo.score = m.score();
                            mInfo.markerComment = m.markerComment();
                            mInfo.isCorrect = m.isCorrect();
                            mInfo.isUnanswered = m.isUnanswered();
                            list.add(mInfo);
                        }
                        mStart = list.size() - 1;
                    }

                    //set data to view
                    if (getView() != null) {
                        getView().showView(list);
                    }
                } else {
                    if (getView() != null) {
                        getView().alertMessage(error);
                    }
                }

                // mLoading must be cleared before the pending refresh runs, or onRefresh would see
                // a load in progress and defer itself again.
                mLoading = false;
                if (mRefreshPending) {
                    mRefreshPending = false;
                    onRefresh();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Appends the page starting right after the last loaded row and hands the whole list, not just
     * the new page, to loadMoreCompleted.
     */
    public void loadMore() {
        if (mLoading)
            return;

        //load next page
        mLoading = true;
        new AsyncTask<Void, Void, Void>() {
            MTOError error = null;
            MTOGroupMember items[] = null;

            @Override
            protected Void doInBackground(Void... params) {
                MTOExamManager mgr = Globals.examManager();

                items = mgr.getMTGroupHomeworkQuestionMemberScores(mHomework.Id(), mQuestionNo,  mSearchText, 2, 0, mStart + 1, SEARCH_LIMIT);
                // Unlike reloadData, the error is read after every call whether or not items came
                // back, and success is decided by it alone.
                error = mgr.getError();

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                if (error == null) {
                    if (items.length < SEARCH_LIMIT) {
                        mNoMoreData = true;
                    }
                    if (list == null) {
                        list = new ArrayList<GroupMember>();
                    }
                    for (int i = 0; i < items.length; i++) {
                        MTOGroupMember m = items[i];
                        GroupMember mInfo = new GroupMember();
                        mInfo.id = m.Id();
                        mInfo.name = m.name();
                        mInfo.isHandedIn = m.isHandedIn();
                        mInfo.handedIn = m.handedIn();
                        mInfo.hasThumbnail = m.hasThumbnail();
                        mInfo.score = m.score();
                        mInfo.markerComment = m.markerComment();
                        mInfo.isCorrect = m.isCorrect();
                        mInfo.isUnanswered = m.isUnanswered();
                        list.add(mInfo);
                    }

                    // With 30 rows held and a 30-row page added, mStart becomes 59 and the next
                    // page starts at 60.
                    mStart = list.size() - 1;
                }

                if (error != null) {
                    if (getView() != null) {
                        getView().alertMessage(error);
                    }
                } else {
                    if (getView() != null) {
                        getView().loadMoreCompleted(list);
                    }
                }

                mLoading = false;
                if (mRefreshPending) {
                    mRefreshPending = false;
                    onRefresh();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Resolves a thumbnail path for one list row and reports it with its position, so the view can
     * match late results to rows; the task runs on AsyncTask's serial executor, so thumbnail
     * lookups run one after another in call order.
     */
    public void loadThumbnail(final int position, final String userId, final boolean hasThumbnail) {
        //thumbnail
        new AsyncTask<Void, Void, Void>() {
            String filePath = "";

            @Override
            protected Void doInBackground(Void... params) {
                Globals.examManager();
                MTOInteger has = new MTOInteger();
                MTOString path = new MTOString();

                boolean needFetch = false;
                // When the row says there is no thumbnail, the local store is asked first and the
                // network fetch is used only if that lookup fails (result other than 1); a local
                // answer of "none" ends the search with no path. When the row says there is one,
                // the fetch always runs.
                if (!hasThumbnail) {
                    int ret = Globals.contactManager().localGetThumbnail(userId, has, path);
                    if (ret != 1) {
                        needFetch = true;
                    } else {
                        if (has.value == 1) {
                            filePath = path.value;
                        }
                    }
                } else {
                    needFetch = true;
                }

                if (needFetch) {
                    if (Globals.contactManager().getThumbnail(userId, has, path) == 1) {
                        if (has.value == 1) {
                            filePath = path.value;
                        }
                    }
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                if (getView() != null) {
                    // filePath stays the empty string when no thumbnail was found, so the view
                    // receives "" rather than null.
                    getView().loadThumbnailCompleted(position, filePath);
                }
            }
        }.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    /**
     * Makes sure the member's answer is available locally, then opens the report through
     * seeAnswerReport; it takes mLoading so no list load runs at the same time.
     */
    public void seeMemberAnswer(final GroupMember member) {
        if (mLoading)   return;
        mLoading = true;

        if (getView() != null) {
            getView().startIndicatorWithMessage();
        }
        new AsyncTask<Void, Void, Void>() {
            MTOError error = null;

            @Override
            protected Void doInBackground(Void... params) {
                MTOExamManager mgr = Globals.examManager();
                MTOInteger downloaded = new MTOInteger();
                // A result of 0 means the check itself worked; downloaded then tells whether the
                // answer is already local.
                int ret = mgr.isMTGroupMemberAnswerDownloaded(mHomework.Id(), member.id, member.handedIn, downloaded);

                if (ret == 0 && downloaded.value == 1) {
                    // An answer already local is updated only when the homework's markStatus() is
                    // 2 and the local mark status check reports 1; otherwise it is used as is.
                    if (mHomework.markStatus() == 2) {
                        MTOInteger has = new MTOInteger();
                        mgr.localGetHomeworkAnswerMarkStatus(mHomework.Id(), member.id, has);

                        if (has.value == 1) {
                            ret = mgr.updateMTGroupMemberAnswer(mHomework.Id(), member.id);
                        }
                    }
                } else if (ret == 0) {
                    // Not yet local, so it is downloaded; any non-zero result from the check,
                    // update or download becomes the error below.
                    ret = mgr.downloadMTGroupMemberAnswer(mHomework.Id(), member.id);
                }

                if (ret != 0) {
                    error = mgr.getError();
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                // The busy flag is released before the view check, so a pending refresh still runs
                // when no view is bound.
                mLoading = false;
                if (mRefreshPending) {
                    mRefreshPending = false;
                    onRefresh();
                }

                if (getView() != null) {
                    getView().stopIndicator();

                    if (error != null) {
                        getView().alertMessage(error);
                    } else {
                        // The report is opened only when a view is bound at this point; otherwise
                        // the answer stays downloaded but nothing is shown.
                        seeAnswerReport(member.id);
                    }
                }
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Downloads the homework's exam with a progress dialog whose button asks the download to stop,
     * then opens the member's report on success.
     */
    void downloadExam(final String userId) {
        if (mDownloading) {
            return;
        }

        mDownloading = true;
        mStopDownloading = false;

        if (getView() != null) {
            getView().startProgressWithMessage(MTestMApplication.sContext.getString(R.string.downloading),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            mStopDownloading = true;
                        }
                    });
        }

        new AsyncTask<Void, Integer, Void>() {

            int ret;
            String errorMessage;
            String examId;

            @Override
            protected Void doInBackground(Void... params) {
                Context context = MTestMApplication.sContext;
                MTODownloadExamTask task = new MTODownloadExamTask(MTOLocalDB.getInstance().getInstanceHandle(),
                        Globals.account().getInstanceHandle());

                ret = task.downloadHomework(mHomework.examServerId(), mHomework.Id(), mHomework.groupId());

                if (ret == 0) {
                    // Polls every 200 ms, publishing progress each time; the loop leaves through
                    // waitTillFinish either after a stop request or once the task stops running,
                    // and its result replaces ret.
                    while (true) {
                        publishProgress(task.progress(), task.total());

                        try {
                            Thread.sleep(200);
                        } catch (Exception e) {

                        }

                        // After a stop request the loop does not continue polling; it goes
                        // straight to waitTillFinish and reports that result.
                        if (mStopDownloading) {
                            task.stop();
                        } else if (task.running()) {
                            continue;
                        }
                        ret = task.waitTillFinish();
                        break;
                    }
                }

                if (ret != 0) {
                    if (task.getError() != null) {
                        errorMessage = task.getError().getLocalizedMessage();
                    }
                } else {
                    examId = task.examId();
                }

                return null;
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                if (getView() != null) {
                    // The maximum is set before the progress value so the bar never shows a value
                    // above an outdated maximum.
                    getView().setProgressWithMax(values[1]);
                }
                if (getView() != null) {
                    getView().setProgressWithProgress(values[0]);
                }
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                if (getView() != null) {
                    getView().stopIndicator();
                }
                // Cleared here so a later call can start a new download.
                mDownloading = false;

                if (ret == 0) {
                    if (getView() != null) {
                        getView().seeMemberReport(userId, examId);
                    }
                } else {
                    // A failure without an error from the task stops the dialog but shows no
                    // message.
                    if (getView() != null && errorMessage != null) {
                        getView().alertMessage(errorMessage);
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Looks up the local exam for the homework's exam server id; when found (result 1) the report
     * opens directly, otherwise downloadExam fetches it first.
     */
    void seeAnswerReport(final String userId) {
        new AsyncTask<Void, Integer, Void>() {
            int ret = -1;
            MTOString examId = new MTOString();

            @Override
            protected Void doInBackground(Void... params) {
                ret = Globals.examManager().localFindServerId(mHomework.examServerId(), examId);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                if (getView() != null) {
                    // Nothing happens if the view is gone when the lookup ends, including no
                    // download.
                    if (ret == 1) {
                        getView().seeMemberReport(userId, examId.value);
                    } else {
                        downloadExam(userId);
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Exports the question's member scores, with the current search text applied, to a
     * spreadsheet; mExporting keeps to one export at a time.
     */
    public void generateExcel() {
        if (mExporting) {
            return;
        }

        mExporting = true;

        if (getView() != null) {
            getView().startIndicatorWithMessage();
        }
        new AsyncTask<Void, Integer, Void>() {

            int ret = -1;
            MTOError error = null;
            String errorMessage;
            String filePath;
            // Copies taken on the main thread when the task is created, so the export pages
            // without touching the list and paging state shown on screen.
            ArrayList<GroupMember> exportList = list == null ? new ArrayList<GroupMember>() : new ArrayList<GroupMember>(list);
            boolean exportNoMoreData = mNoMoreData;

            @Override
            protected Void doInBackground(Void... params) {
                Context context = MTestMApplication.sContext;
                MTOExamManager mgr = Globals.examManager();

                // The export goes under the app root path in tmp/, and the directory is made if it
                // is missing.
                String dirName = Globals.getRootPath(false) + "tmp/";

                File folder = new File(dirName);
                if(!folder.exists()) {
                    folder.mkdir();
                }
                // The file name is fixed, so each export writes to the same path.
                filePath = dirName + "HWQuestionResult.xls";

                MTOGroupMember[] items = null;
                // Pages through the members not yet loaded, starting from copies of mNoMoreData
                // and list. The loop ends on the first error or on a short page. The
                // exported rows are not added to the screen's list.
                while (error == null && !exportNoMoreData) {
                    //get all students
                    items = mgr.getMTGroupHomeworkQuestionMemberScores(mHomework.Id(), mQuestionNo, mSearchText, 2, 0, exportList.size(), SEARCH_LIMIT);

                    // On error the loop ends at its next check and doInBackground returns with ret
                    // still -1, so onPostExecute takes the failure branch and shows that error.
                    error = mgr.getError();
                    if (error != null) {
                        continue;
                    }

                    if (items.length < SEARCH_LIMIT) {
                        exportNoMoreData = true;
                    }
                    for (int i = 0; i < items.length; i++) {
                        MTOGroupMember m = items[i];
                        GroupMember mInfo = new GroupMember();
                        mInfo.id = m.Id();
                        mInfo.name = m.name();
                        mInfo.isHandedIn = m.isHandedIn();
                        mInfo.handedIn = m.handedIn();
                        mInfo.hasThumbnail = m.hasThumbnail();
                        mInfo.score = m.score();
                        mInfo.markerComment = m.markerComment();
                        mInfo.isCorrect = m.isCorrect();
                        mInfo.isUnanswered = m.isUnanswered();
                        exportList.add(mInfo);
                    }
                }

                if (error != null) {
                    return null;
                }

                // Five rows come before the members: homework title, question number, average
                // score, passing rate and the column header row.
                int rows = exportList.size() + 5;
                int columns = 5;
                ret = mgr.localExcelFileCreate(filePath, rows, columns);

                mgr.localExcelFileAddRow(new String[]{
                        context.getString(R.string.homework),
                        mHomework.title()
                });
                mgr.localExcelFileAddRow(new String[]{
                        context.getString(R.string.question_no),
                        String.format(Locale.US, "%d", mQuestionNo + 1)
                });

                // Counts rows marked correct and sums every exported row's score, whether or not
                // the member handed in.
                int right = 0;
                float totalScore = 0;
                for (GroupMember member : exportList) {
                    if (member.isCorrect) {
                        right++;
                    }
                    totalScore += member.score;
                }

                String rightRateString = "";
                if (mHomework.totalHandedIn() > 0) {
                    // Correct rows over members who handed in, as a percentage, e.g. 7 correct of
                    // 20 handed in gives 35.0 and "35.00%"; with nobody handed in the rate cell
                    // stays empty.
                    float rightRate = (float) (right * 1.0 / mHomework.totalHandedIn() * 100.0);
                    if (rightRate == 0) {
                        rightRateString = "0%";
                    } else if (rightRate >= 100) {
                        rightRateString = "100%";
                    } else {
                        rightRateString = String.format(Locale.US, "%.2f%%", rightRate);
                    }
                }
                String score = "";
                if (mHomework.totalHandedIn() > 0) {
                    // The sum over all rows divided by the handed-in count, e.g. a total of 45
                    // over 20 handed in gives "2.25"; with nobody handed in "0" is written.
                    float avgScore = totalScore / mHomework.totalHandedIn();
                    score = String.format(Locale.US, "%.2f", avgScore);
                } else {
                    score = "0";
                }

                mgr.localExcelFileAddRow(new String[]{
                        context.getString(R.string.average_score),
                        score
                });
                mgr.localExcelFileAddRow(new String[]{
                        context.getString(R.string.passing_rate),
                        rightRateString
                });

                mgr.localExcelFileAddRow(new String[]{
                        context.getString(R.string.rank),
                        context.getString(R.string.name),
                        context.getString(R.string.question_score),
                        context.getString(R.string.mark_comment)
                });

                // Rank is the 1-based position in the order the rows were loaded; no sorting is
                // done here.
                int index = 1;
                for (GroupMember member : exportList) {
                    String rank = String.format(Locale.US, "%d", index++);
                    String comment = member.markerComment;
                    String questionScore = "";
                    // Members who have not handed in get an empty score cell instead of 0.00.
                    if (member.isHandedIn) {
                        questionScore = String.format(Locale.US, "%.2f", member.score);
                    }
                    mgr.localExcelFileAddRow(new String[]{
                            rank,
                            member.name,
                            questionScore,
                            comment
                    });
                }

                // Only the result of closing the file decides success; the result from creating it
                // is overwritten.
                ret = mgr.localExcelFileClose();

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                if (getView() != null) {
                    getView().stopIndicator();
                }
                mExporting = false;

                // Success hands the file path to the view; otherwise errorMessage is preferred
                // over the manager's error when both exist.
                if (ret == 0) {
                    if (getView() != null) {
                        getView().generateExcelSuccess(filePath);
                    }
                } else {
                    if (getView() != null && errorMessage != null) {
                        getView().alertMessage(errorMessage);
                    } else if (getView() != null && error != null) {
                        getView().alertMessage(error);
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These two keys are the ones onCreate reads back from savedState.
        outState.putInt("start", mStart);
        outState.putBoolean("no_more_data", mNoMoreData);
        outState.putBoolean("loading", mLoading);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
