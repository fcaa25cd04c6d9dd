/*
 * Loads one group member's homework list for an IMemberAnswerSituationView in pages of ten, then
 * opens that member's answer report for a chosen homework. Each step runs in an AsyncTask: the
 * background part calls Globals.examManager() or a download task, and onPostExecute updates mExams
 * or the bound view on the main thread. mLoading lets only one of reloadData, loadMore and
 * seeAnswerReport run at a time, and mDownloading does the same for exam downloads. Opening a
 * report goes from seeMemberReport to downloadExam when the exam is not stored locally, and then
 * to seeAnswerReport, which makes sure the member's answer is local before passing its id to the
 * view. On login or logout, an expired account closes the view; otherwise reloadData is called.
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
import com.quasavo.mtestm.common.MTOExamAnswer;
import com.quasavo.mtestm.common.MTOExamManager;
import com.quasavo.mtestm.common.MTOGroupHomework;
import com.quasavo.mtestm.common.MTOInteger;
import com.quasavo.mtestm.common.MTOLocalDB;
import com.quasavo.mtestm.common.MTOString;
import com.quasavo.mtestm.listenerinterface.AccountListener;
import com.quasavo.mtestm.viewinterface.IMemberAnswerSituationView;

import eu.inloop.viewmodel.AbstractViewModel;

import java.util.ArrayList;

public class MemberAnswerSituationViewModel extends AbstractViewModel<IMemberAnswerSituationView> implements AccountListener {

    int                         ret;
    MTOString                   examId;
    MTOExamAnswer               mtoExamAnswer;

    String                      memberId;
    String                      groupId;
    String                      memberName;

    /**
     * Index of the last loaded homework; -1 means nothing is loaded yet. The next request starts
     * at mStart + 1, so after a first page of 10 items mStart is 9 and the next page starts at
     * offset 10.
     */
    int                         mStart;
    /**
     * Set once a page returns fewer than SEARCH_LIMIT items, which marks the end of the server
     * list.
     */
    boolean                     mNoMoreData;
    /**
     * Busy flag shared by reloadData, loadMore and seeAnswerReport. It is set on the main thread
     * before a task starts and cleared in that task's onPostExecute.
     */
    boolean                     mLoading;
    ArrayList<MTOGroupHomework> mExams;
    boolean                     mDownloading;
    /**
     * Written on the main thread by the progress dialog's button and polled by the download loop
     * on a background thread.
     */
    boolean                     mStopDownloading;

    final static int            SEARCH_LIMIT = 10;

    /**
     * Reads the member and group from the arguments and resets the paging state, so the first
     * onBindView starts a load.
     */
    public void onCreate(Bundle args, Bundle savedInstanceState) {
        super.onCreate(args, savedInstanceState);

        if (args != null) {
            memberId   = args.getString("member_id" );
            groupId    = args.getString("group_id"  );
            memberName = args.getString("member_name");
        }

        mNoMoreData = false;
        mStart      = -1;
        mExams      = null;
        mLoading    = false;
        mDownloading = false;
        ret         = -1;
    }

    public String getMemberName() {
        return memberName;
    }

    @Override
    public void onBindView(IMemberAnswerSituationView view) {
        super.onBindView(view);

        // A cached list, for example after the view is recreated, is shown again without a new
        // request.
        if (mExams == null) {
            reloadData();
        } else {
            showView();
        }
    }

    void showView() {
        if (getView() == null) return;

        getView().showHomework(mExams);
    }

    /**
     * These index accessors assume mExams has already been loaded and that index is within range.
     */
    public boolean getIsFinish(int index) {
        return mExams.get(index).isHandedIn();
    }

    public String getServerId(int index) {
        return mExams.get(index).examServerId();
    }

    public String getHomeworkId(int index) {
        return mExams.get(index).Id();
    }

    public boolean noMoreData() {
        return mNoMoreData;
    }

    /**
     * Fetches only when nothing is loaded (mExams null or mStart -1), so the offset is mStart + 1
     * = 0. If data is already loaded, the task only shows the current list again.
     */
    public void reloadData() {
        if (mLoading) return;
        mLoading = true;

        new AsyncTask<Void,Void,Void>() {
            MTOError error = null;

            protected Void doInBackground(Void... params) {
                MTOExamManager manager = Globals.examManager();

                if (mExams == null || mStart == -1) {
                    MTOGroupHomework[] exams = manager.getMTGroupMemberHomeworks(groupId, memberId, mStart + 1, SEARCH_LIMIT);

                    // On error, mExams is left unchanged; onPostExecute still shows the current
                    // list and then shows the alert.
                    if ((error = manager.getError()) != null) return null;

                    if (exams != null) {
                        // Example: 7 results are fewer than 10, so there is no further page.
                        if (exams.length < SEARCH_LIMIT) mNoMoreData = true;

                        mExams = new ArrayList<>();
                        for (int i = 0; i < exams.length; ++i) {
                            mExams.add(exams[i]);
                        }
                        mStart = mExams.size() - 1;
                    }
                }

                return null;
            }

            protected void onPostExecute(Void args) {
                super.onPostExecute(args);

                // The list is shown before mLoading is cleared, and the error alert comes last.
                showView();
                mLoading = false;

                if (error != null && getView() != null) getView().alertMessage(error);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Appends the next page at offset mStart + 1. For example, mStart 9 requests items starting at
     * 10, and after 10 more items mStart becomes 19.
     */
    public void loadMore() {
        if (mLoading) return;
        mLoading = true;

        new AsyncTask<Void,Void,Void>() {
            MTOError error = null;
            MTOGroupHomework[] exams;

            protected Void doInBackground(Void... params) {
                MTOExamManager manager = Globals.examManager();

                exams = manager.getMTGroupMemberHomeworks(groupId, memberId, mStart+1, SEARCH_LIMIT);
                if ((error = manager.getError()) != null) return null;

                if (exams != null) {
                    if (exams.length < SEARCH_LIMIT) mNoMoreData = true;

                    // Creates the list if loadMore runs before any successful reload.
                    if (mExams == null) {
                        mExams = new ArrayList<>();
                    }
                    for (int i = 0; i < exams.length; ++i) {
                        mExams.add(exams[i]);
                    }
                    mStart = mExams.size() - 1;
                }

                return null;
            }

            protected void onPostExecute(Void args) {
                super.onPostExecute(args);

                // The view receives only the newly fetched page, which is null on error, not the
                // whole list.
                if (getView() != null) getView().loadMoreCompleted(exams);

                if (error != null) {
                    if (getView() != null) getView().alertMessage(error);
                    mLoading = true;
                }

                // Cleared on both the success path and the error path.
                mLoading = false;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Looks up the local exam id for the homework's server id. A result of 1 means it was found
     * and examId.value holds it; any other result falls back to downloading the exam. This step is
     * not guarded by mLoading.
     */
    public void seeMemberReport(final MTOGroupHomework homework) {
        new AsyncTask<Void,Void,Void>() {
            int     ret = -1;
            MTOString examId = new MTOString();

            protected Void doInBackground(Void... params) {
                MTOExamManager manager = Globals.examManager();

                ret = manager.localFindServerId(homework.examServerId(), examId);

                return null;
            }

            protected void onPostExecute(Void args) {
                super.onPostExecute(args);

                if (ret == 1) {
                    seeAnswerReport(homework, examId.value);
                } else {
                    downloadExam(homework);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Shows a progress dialog whose button sets mStopDownloading, and starts the download task.
     * The background loop polls the task every 200 ms until it stops running or is cancelled.
     */
    void downloadExam(final MTOGroupHomework homework) {
        if (mDownloading) return;
        mDownloading = true;
        // Cleared here so a cancellation from an earlier download does not stop this one.
        mStopDownloading = false;

        if (getView() != null) {
            getView().startProgressWithMessage(MTestMApplication.sContext.getString(R.string.downloading), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    mStopDownloading = true;
                }
            });
        }

        new AsyncTask<Void, Integer, Void>() {
            int ret;
            String examId;
            String errorMessage;

            protected Void doInBackground(Void... params) {
                Context context = MTestMApplication.sContext;
                MTODownloadExamTask task;

                task = new MTODownloadExamTask(MTOLocalDB.getInstance().getInstanceHandle(), Globals.account().getInstanceHandle());
                // A result of 0 means the download started. Any other value skips the polling loop
                // and goes straight to error handling.
                if ((ret = task.downloadHomework(homework.examServerId(), homework.Id(), homework.groupId())) == 0) {
                    while (true) {
                        // Published as (progress, total); onProgressUpdate reads values[1] as the
                        // maximum and values[0] as the current progress.
                        publishProgress(task.progress(), task.total());
                        try { Thread.sleep(200); } catch (Exception ignore) {}

                        // The cancel flag is checked after each sleep. stop() is called and then
                        // waitTillFinish still supplies the final result.
                        if (mStopDownloading == true) {
                            task.stop();
                            break;
                        } else if (task.running() == false) {
                            break;
                        }
                    }

                    // The final result replaces the start result and decides between opening the
                    // report and showing an error.
                    ret = task.waitTillFinish();
                }

                if (ret != 0) {
                    // An alert is shown only when the task reports an error object; otherwise a
                    // failure is silent.
                    if (task.getError() != null) errorMessage = task.getError().getLocalizedMessage();
                    return null;
                }

                examId = task.examId();
                return null;
            }

            protected void onProgressUpdate(Integer... values) {
                if(getView() != null) {
                    getView().setProgressWithMax(values[1]);
                }

                if(getView() != null) {
                    getView().setProgressWithProgress(values[0]);
                }
            }

            protected void onPostExecute(Void args) {
                super.onPostExecute(args);

                if (getView() != null) {
                    getView().stopIndicator();
                }

                // Cleared before chaining into seeAnswerReport so that another download can be
                // started later.
                mDownloading = false;

                if (ret == 0) {
                    seeAnswerReport(homework, examId);
                } else {
                    if (getView() != null && errorMessage != null) getView().alertMessage(errorMessage);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Checks whether this member's answer is stored locally, downloads it if not, then reads it
     * locally to get its id. On success, the homework, memberId, examId and answerId are handed to
     * the view.
     */
    void seeAnswerReport(final MTOGroupHomework homework, final String examId) {
        if (mLoading) return;
        mLoading = true;

        if (getView() != null) {
            getView().startIndicatorWithMessage();
        }

        new AsyncTask<Void,Void,Void>() {
            MTOError error = null;
            String answerId = null;

            protected Void doInBackground(Void... params) {
                MTOExamManager manager = Globals.examManager();
                MTOInteger isFinish = new MTOInteger();
                int ret;

                ret = manager.isMTGroupMemberAnswerDownloaded(homework.Id(), memberId, homework.answerEnded(), isFinish);
                // ret 0 with isFinish 0 means the answer is not yet local. ret 0 with any other
                // isFinish means it is already local. A non-zero ret is an error.
                if (ret == 0 && isFinish.value == 0) {
                    // need download
                    ret = manager.downloadMTGroupMemberAnswer(homework.Id(), memberId);
                    if (ret != 0) {
                        error = manager.getError();
                    }
                } else if (ret != 0) {
                    error = manager.getError();
                }

                // The local answer is read only when no error has occurred; a null answer turns
                // into the manager's error.
                if (error == null) {
                    MTOExamAnswer answer = manager.localGetMTGroupMemberAnswer(homework.Id(), memberId);

                    if(answer != null) {
                        answerId = answer.Id();
                    } else {
                        error = manager.getError();
                    }
                }

                return null;
            }

            protected void onPostExecute(Void args) {
                super.onPostExecute(args);

                // Cleared even when no view is bound, so later loads are not blocked.
                mLoading = false;

                if (getView() != null) {
                    getView().stopIndicator();

                    if (error == null) {
                        getView().seeAnswerReport(homework, memberId, examId, answerId);
                    } else {
                        getView().alertMessage(error);
                    }
                }
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onAccountLoginLogout() {
        if (Globals.account().isExpired()) {
            if (getView() != null) {
                getView().finish();
            }
        } else {
            reloadData();
        }
    }

    @Override
    public void onAccountProfileChanged() {

    }
}
