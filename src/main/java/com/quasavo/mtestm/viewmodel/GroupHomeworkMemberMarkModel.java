/*
 * Backs a screen that lists one group homework's members with their mark counts, and opens a
 * member's answer mark report. Member rows load in pages of SEARCH_LIMIT through background tasks
 * that call Globals.examManager() and hand results to the bound IGroupHomeworkMemberMarkView.
 * reloadData, loadMore and seeAnswerMarkReport share the mLoading flag, so only one of them runs
 * at a time. A refresh asked for during that time is deferred through mRefreshPending and replayed
 * when the running task ends. The homework comes from a handle in the creation arguments, so
 * onCreate must run before any loader.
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
import com.quasavo.mtestm.viewinterface.IGroupHomeworkMemberMarkView;

import eu.inloop.viewmodel.AbstractViewModel;

import java.util.ArrayList;

public class GroupHomeworkMemberMarkModel extends AbstractViewModel<IGroupHomeworkMemberMarkView>  {
    public static final String ARG_HOMEWORK_HANDLE = "ARG_HOMEWORK_HANDLE";

    /**
     * Page size for member queries; a page shorter than this marks the end of the data.
     */
    static final int SEARCH_LIMIT = 30;

    /**
     * Stops a second exam download from starting while one is in progress.
     */
    boolean mDownloading = false;
    /**
     * Set by the progress dialog's button on the UI thread and polled by the download loop on the
     * background thread, which then stops the task.
     */
    boolean mStopDownloading;
    /**
     * Held by reloadData, loadMore and seeAnswerMarkReport from start until their onPostExecute,
     * so a second call returns at once.
     */
    boolean mLoading = false;
    boolean mExporting = false;
    /**
     * Records an onRefresh that arrived while mLoading was set; each of the three loaders checks
     * it when it finishes.
     */
    boolean mRefreshPending = false;

    /**
     * Null means nothing has been loaded yet, which makes reloadData fetch the first page.
     */
    public ArrayList<GroupMember> list;

    /**
     * Index of the last row in list, or -1 when nothing is loaded; the next page starts at mStart
     * + 1, so after a first page of 30 rows mStart is 29 and loadMore asks from 30.
     */
    int mStart;
    /**
     * Becomes true when a page returns fewer than SEARCH_LIMIT rows, and is cleared only by
     * onRefresh or onCreate.
     */
    boolean mNoMoreData;
    String mSearchText;
    boolean mSearchMode;

    /**
     * Stays null when no arguments were given, yet every loader reads its Id().
     */
    MTOGroupHomework mHomework;

    public String searchText() {return mSearchText; }
    public void setSearchText(String text) {mSearchText = text;}
    public boolean searchMode() {return mSearchMode;}
    public void setSearchMode(boolean mode) {mSearchMode = mode;}
    public boolean noMoreData() { return mNoMoreData;}
    public MTOGroupHomework getHomework() {return mHomework;}

    @Override
    public void onCreate(Bundle arguments, Bundle savedInstanceState) {
        super.onCreate(arguments, savedInstanceState);
        mLoading = false;
        list = null;
        mStart = -1;
        mNoMoreData = false;
        mSearchText = "";
        mSearchMode = false;

        if (arguments != null) {
            long homeworkHandle = MTOGroupHomework.copyFromHandle(arguments.getLong(ARG_HOMEWORK_HANDLE));
            mHomework = new MTOGroupHomework(homeworkHandle);
        }
        // Only the paging counters come back, not list; because list stays null, reloadData still
        // fetches from offset 0.
        if (savedInstanceState != null) {
            mStart = savedInstanceState.getInt("start");
            mNoMoreData = savedInstanceState.getBoolean("no_more_data");
        }
    }

    /**
     * Drops the loaded rows and paging state and fetches the first page again.
     */
    public void onRefresh() {
        // While a load runs, the refresh waits until it finishes.
        if (mLoading) {
            mRefreshPending = true;
            return;
        }
        mStart = -1;
        mNoMoreData = false;
        list = null;

        reloadData();
    }

    /**
     * Reads the marked count from the local store; the first output value is not used and neither
     * is index.
     */
    public int getItemLocalMarkedCount(int index, String memberId) {
        MTOInteger pending = new MTOInteger();
        MTOInteger marked = new MTOInteger();
        Globals.examManager().localGetMTGroupMemberMarkedCount(mHomework.Id(), memberId, pending, marked);
        return marked.value;
    }

    @Override
    public void onBindView(IGroupHomeworkMemberMarkView iView) {
        super.onBindView(iView);

        reloadData();
    }

    /**
     * Fetches the first page when nothing is loaded, otherwise just re-shows list, and then
     * replays any deferred refresh.
     */
    void reloadData() {
        if (mLoading) return;
        mLoading = true;

        new AsyncTask<Void, Void, Void>() {
            MTOGroupMember[] items = null;
            MTOError error = null;

            @Override
            protected Void doInBackground(Void... params) {
                MTOExamManager examManager = Globals.examManager();

                // Only fetches when nothing is loaded, from offset 0, also when mStart was restored
                // without the list. On a rebind with rows already present, the current list is
                // shown again without a server call.
                if(list == null || mStart == -1) {
                    items = examManager.getMTGroupHomeworkMemberMarks(mHomework.Id(), mSearchText, 0, 0, SEARCH_LIMIT);
                    // A null array means the call failed, and the manager's error is kept for the
                    // alert.
                    if (items == null) {
                        error = examManager.getError();
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                if (error == null) {
                    if(list == null) {
                        list = new ArrayList<GroupMember>();
                    }
                    // items stays null when the list is already loaded
                    if (items != null) {
                        // For example, 30 rows leaves paging open, while 12 rows ends it.
                        mNoMoreData = items.length < SEARCH_LIMIT;
                        for (int i = 0; i < items.length; ++i) {
                            MTOGroupMember item = items[i];
                            GroupMember m = new GroupMember();
                            m.id = item.Id();
                            m.name = item.name();
                            m.markedCount = item.markedCount();
                            m.totalMarkCount = item.totalMarkCount();
                            m.hasThumbnail = item.hasThumbnail();

                            list.add(m);
                        }
                    }

                    // After 30 rows mStart is 29; an empty result gives -1, so the next reloadData
                    // fetches again.
                    mStart = list.size() - 1;

                    if(getView() != null) {
                        getView().showView(list);
                    }
                } else {
                    if(getView() != null) {
                        getView().alertMessage(error);
                    }
                }
                // Cleared before the deferred refresh is replayed, because onRefresh returns early
                // while mLoading is set.
                mLoading = false;
                if (mRefreshPending) {
                    mRefreshPending = false;
                    onRefresh();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Appends the next page, starting after mStart, to list and returns the whole list to the
     * view; mNoMoreData is not checked here.
     */
    public void loadMore() {
        if (mLoading) return;
        mLoading = true;

        new AsyncTask<Void, Void, Void>() {
            MTOGroupMember[] items = null;
            MTOError error = null;
            @Override
            protected Void doInBackground(Void... params) {
                MTOExamManager examManager = Globals.examManager();

                items = examManager.getMTGroupHomeworkMemberMarks(mHomework.Id(), mSearchText, 0, mStart + 1, SEARCH_LIMIT);
                // The error is read whether or not rows came back, and any non-null error makes
                // the page count as failed.
                error = examManager.getError();
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                if (error == null) {
                    // Only ever sets the flag to true; a full page leaves an earlier true value as
                    // it is.
                    if (items.length < SEARCH_LIMIT) {
                        mNoMoreData = true;
                    }

                    if (list == null) {
                        list = new ArrayList<GroupMember>();
                    }

                    for (int i = 0; i < items.length; ++i) {
                        MTOGroupMember item = items[i];
                        GroupMember m = new GroupMember();
                        m.id = item.Id();
                        m.name = item.name();
                        m.markedCount = item.markedCount();
                        m.totalMarkCount = item.totalMarkCount();
                        m.hasThumbnail = item.hasThumbnail();

                        list.add(m);
                    }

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
     * Finds a thumbnail file path for one row and reports it with the row position, or with an
     * empty path when none is found. When hasThumbnail is false, the local copy is tried first: a
     * result of 1 ends the lookup, and the path is kept only if error.value is also 1. Otherwise
     * the lookup goes to the remote getThumbnail. Thumbnail tasks run one after another on the
     * serial executor, apart from the data loads on the thread pool.
     */
    public void loadThumbnail(final int position, final String contactId, final boolean hasThumbnail) {
        new AsyncTask<Void, Void, Void>() {
            String filePath = "";

            @Override
            protected Void doInBackground(Void[] params) {
                MTOExamManager examManager = Globals.examManager();
                MTOInteger error = new MTOInteger();
                MTOString out = new MTOString();
                if (!hasThumbnail) {
                    if (Globals.contactManager().localGetThumbnail(contactId, error, out) == 1){
                        if (error.value == 1) {
                            filePath = out.value;
                        }
                        return null;
                    }
                }

                if (Globals.contactManager().getThumbnail(contactId, error, out) == 1) {
                    if (error.value == 1) {
                        filePath = out.value;
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                if (getView() != null) {
                    getView().loadThumbnailCompleted(position, filePath);
                }

            }
        }.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    /**
     * Downloads the homework's exam under a cancellable progress dialog, then opens the member's
     * mark report with the new exam id. It is reached from seeAnswerMarkReport when the exam is
     * not found locally.
     */
    void downloadExam(final String memberId, final String memberName, final boolean hasThumbnail) {
        if(mDownloading) {
            return;
        }

        mDownloading = true;
        mStopDownloading = false;
        if(getView() != null) {
            getView().startProgressWithMessage(MTestMApplication.sContext.getString(R.string.downloading), new DialogInterface.OnClickListener() {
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

                MTODownloadExamTask task = new MTODownloadExamTask(
                        MTOLocalDB.getInstance().getInstanceHandle(), Globals.account().getInstanceHandle());
                // A result of 0 means the download started; any other value skips polling and is
                // treated as the failure code.
                if((ret = task.downloadHomework(mHomework.examServerId(), mHomework.Id(), mHomework.groupId())) == 0) {
                    // Publishes progress every 200 ms until the task stops running or the user
                    // cancels.
                    while (true) {
                        publishProgress(task.progress(), task.total());
                        try {
                            Thread.sleep(200);
                        } catch (Exception ignored) {
                        }
                        if (mStopDownloading) {
                            task.stop();
                            break;
                        }
                        if (!task.running()) {
                            break;
                        }
                    }
                    // Gives the final result both after a normal finish and after a cancel.
                    ret = task.waitTillFinish();
                }

                if (ret != 0) {
                    // Without an error object errorMessage stays null, and onPostExecute then
                    // shows no alert.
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

                if (getView() != null) {
                    // The maximum is set before the progress on each update, so the bar always has
                    // the current total.
                    getView().setProgressWithMax(values[1]);
                }

                if ((getView() != null)) {
                    getView().setProgressWithProgress(values[0]);
                }
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                if (getView() != null) {
                    getView().stopIndicator();
                }
                // Cleared only here, so a second download can start only once this one has
                // finished or failed.
                mDownloading = false;
                if (ret == 0) {
                    if (getView() != null) {
                        getView().seeAnswerMarkReport(memberId, memberName, hasThumbnail, examId);
                    }
                } else {
                    if (getView() != null && errorMessage != null) {
                        getView().alertMessage(errorMessage);
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }



    /**
     * Makes sure the member's answer is present locally and current, then opens its mark report,
     * or downloads the exam first if it is missing. The answer is refreshed only when local
     * marking data disagrees with the list, and downloaded when it is absent. Exam lookup and the
     * alerts run in onPostExecute on the UI thread.
     */
    public void seeAnswerMarkReport(final GroupMember member) {
        if (mLoading) {
            return;
        }
        mLoading = true;

        if (getView() != null) {
            getView().startIndicatorWithMessage();
        }

        new AsyncTask<Void, Integer, Void>() {
            int ret = 0;
            MTOString examId = new MTOString();

            @Override
            protected Void doInBackground(Void... params) {
                MTOExamManager examManager = Globals.examManager();

                MTOInteger isDownloaded = new MTOInteger();
                if ( (ret = examManager.isMTGroupMemberAnswerDownloaded(mHomework.Id(), member.id, member.handedIn, isDownloaded)) == 0) {
                    if (isDownloaded.value == 1) {
                        boolean needUpdate = false;
                        // With markStatus() equal to 2, an update is made when the local mark
                        // status is 1. Otherwise one is made when nothing is marked locally but
                        // the list row reports marks; for example, markedCount 3 in the row
                        // against 0 locally triggers it.
                        if (mHomework.markStatus() == 2) {
                            MTOInteger isMarked = new MTOInteger();
                            examManager.localGetHomeworkAnswerMarkStatus(mHomework.Id(), member.id, isMarked);
                            needUpdate = (isMarked.value == 1);
                        } else {
                            MTOInteger totalMarkCount = new MTOInteger();
                            MTOInteger markedCount = new MTOInteger();
                            Globals.examManager().localGetMTGroupMemberMarkedCount(mHomework.Id(), member.id, totalMarkCount, markedCount);
                            needUpdate = (markedCount.value == 0 && member.markedCount > 0);
                        }

                        if (needUpdate) {
                            ret = examManager.updateMTGroupMemberAnswer(mHomework.Id(), member.id);
                        }

                        // ret now holds the update's result, or 0 when no update was needed, and
                        // the download step is skipped.
                        return null;
                    }
                }

                // Reached when the answer is absent or the check failed; a failed check keeps its
                // nonzero code, and no download is tried.
                if (ret == 0) {
                    ret = examManager.downloadMTGroupMemberAnswer(mHomework.Id(), member.id);
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // The flag is released and a deferred refresh started before the result is
                // handled, so a pending reload can run while the report or download begins.
                mLoading = false;
                if (mRefreshPending) {
                    mRefreshPending = false;
                    onRefresh();
                }
                if (getView() != null) {
                    getView().stopIndicator();
                    if (ret == 0) {
                        // ret is reused here: 1 means the exam was found locally and examId was
                        // filled, and any other value starts downloadExam.
                        if ((ret = Globals.examManager().localFindServerId(mHomework.examServerId(), examId)) == 1) {
                            // No stored answer for this member means there is nothing to mark, so
                            // an alert is shown in place of the report.
                            if(Globals.examManager().localGetMTGroupMemberAnswer(mHomework.Id(), member.id) == null) {
                                getView().alertMessage(MTestMApplication.sContext.getString(R.string.no_answer_need_mark));
                            } else {
                                getView().seeAnswerMarkReport(member.id, member.name, member.hasThumbnail, examId.value);
                            }
                        } else {
                            downloadExam(member.id, member.name, member.hasThumbnail);

                        }
                    } else {
                        getView().alertMessage(Globals.examManager().getError());
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Read back in onCreate; the saved loading flag is not.
        outState.putInt("start", mStart);
        outState.putBoolean("no_more_data", mNoMoreData);
        outState.putBoolean("loading", mLoading);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
