/*
 * Backs a homework detail screen: it wraps a group homework from a long handle passed in the
 * arguments, looks up the matching local exam, and works out progress, status text and button
 * flags on a background thread for the bound view. Listener callbacks only set mDataUpdated, and
 * the next reloadData pass refetches the exam and homework before recomputing. When no local exam
 * exists, reloadData starts downloadExam instead, and a successful download calls reloadData
 * again. Answer-mark refresh, deletion and answer re-upload run as separate AsyncTasks that report
 * back to the view in onPostExecute on the UI thread.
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
import com.quasavo.mtestm.common.MTOExamAnswer;
import com.quasavo.mtestm.common.MTOExamManager;
import com.quasavo.mtestm.common.MTOGroupHomework;
import com.quasavo.mtestm.common.MTOLocalDB;
import com.quasavo.mtestm.common.MTOString;
import com.quasavo.mtestm.listenerinterface.AccountListener;
import com.quasavo.mtestm.listenerinterface.ExamListener;
import com.quasavo.mtestm.listenerinterface.HomeworkListener;
import com.quasavo.mtestm.model.GroupHomework;
import com.quasavo.mtestm.viewinterface.IHomeworkDetailView;

import eu.inloop.viewmodel.AbstractViewModel;

import java.util.Date;
import java.util.Locale;

public class HomeworkDetailViewModel extends AbstractViewModel<IHomeworkDetailView> implements ExamListener, AccountListener, HomeworkListener {

    /**
     * Argument key for a long handle; onCreate passes the stored value through
     * MTOGroupHomework.copyFromHandle and wraps the returned handle.
     */
    public final static String ARG_HOMEWORK_HANDLE = "ARG_HOMEWORK_HANDLE";

    MTOExam mExam;
    MTOGroupHomework mHomework;

    /**
     * Set by the listener callbacks, onDataUpdated and updateHomework, then read and cleared by
     * reloadData's background pass; it is saved and restored with the instance state.
     */
    Boolean mDataUpdated;

    /**
     * Cancel flag written by the download dialog's click handler on the UI thread and polled every
     * 200 ms by the background loops in downloadExam and updateExamAnswerMark.
     */
    boolean mStopDownloading;

    /**
     * Section expansion states; they start true, are toggled by expandInfo and expandDesc, and are
     * saved across recreation.
     */
    boolean mInfoExpanded;
    boolean mDescExpanded;

    /**
     * Guard for deleteHomework and updateHomework: each returns at once while it is set, and their
     * onPostExecute clears it.
     */
    boolean mLoading;

    /**
     * These four values are derived in reloadData's background pass and read through the getters
     * once showView has run.
     */
    double mProgress;
    String mHomeworkStatus;
    boolean mStartEnabled;
    boolean mRedoEnabled;

    @Override
    public void onCreate(Bundle arguments, Bundle savedInstanceState) {
        super.onCreate(arguments, savedInstanceState);

        // Defaults are set before the bundles are read, so a fresh instance shows both sections
        // expanded and has no pending refresh.
        mExam = null;
        mHomework = null;

        mInfoExpanded = true;
        mDescExpanded = true;

        mDataUpdated = false;

        mLoading = false;

        mProgress = 0;
        mHomeworkStatus = "";
        mStartEnabled = false;
        mRedoEnabled = false;

        if (arguments != null) {
            long handle = MTOGroupHomework.copyFromHandle(arguments.getLong(ARG_HOMEWORK_HANDLE));
            mHomework = new MTOGroupHomework(handle);
        }

        // Only the expansion states and the refresh flag are restored; progress, status and button
        // flags are rebuilt by the next reloadData.
        if (savedInstanceState != null) {
            mInfoExpanded = savedInstanceState.getBoolean("info_expanded");
            mDescExpanded = savedInstanceState.getBoolean("desc_expanded");

            mDataUpdated = savedInstanceState.getBoolean("data_updated");
        }

        MTOString examId = new MTOString();
        // The exam is loaded only when the lookup by server id returns 1; otherwise mExam stays
        // null and reloadData downloads the exam first.
        if (Globals.examManager().localFindServerId(mHomework.examServerId(), examId) == 1) {
            mExam = Globals.examManager().localGetExam(examId.value);
        }

        // These registrations are undone in onDestroy.
        MainListener.getInstance().registExamListener(this);
        MainListener.getInstance().registAccountListener(this);
        MainListener.getInstance().registHomeworkListener(this);
    }

    @Override
    public void onExamUpdated(String examId) {
        // No reload starts here; the flag makes the next reloadData fetch fresh exam and homework
        // data.
        mDataUpdated = true;
    }

    @Override
    public void onAccountLoginLogout() {
        mDataUpdated = true;
    }

    @Override
    public void onAccountProfileChanged() {

    }

    @Override
    public void onHomeworkUpdated(GroupHomework homework) {

    }

    @Override
    public void onHomeworkHandedInSuccess() {
        // Both handed-in flags are set on the cached homework, so progress and buttons reflect the
        // submission even before a refresh fetches new data.
        mDataUpdated = true;

        if (mHomework != null) {

            mHomework.setIsHandedIn(true);

            mHomework.setLocalIsHandedIn(true);
        }
    }

    @Override
    public void onHomeworkDeleted(GroupHomework homework) {

    }

    @Override
    public void onBindView(IHomeworkDetailView view) {
        super.onBindView(view);
    }

    public void onDataUpdated() {

        // Marks local data stale and sends other listeners a GroupHomework built from the current
        // homework.
        mDataUpdated = true;

        MainListener.getInstance().postHomeworkUpdatedCallback(new GroupHomework(mHomework));
    }

    /**
     * Needs a homework with an id. With no exam it defers to downloadExam; otherwise it recomputes
     * all derived fields in the background and then calls showView on the UI thread.
     */
    public void reloadData() {
        if (mHomework == null || mHomework.Id() == null)
            return;

        if (mExam == null) {
            // downloadExam calls reloadData again from its onPostExecute when the download returns
            // 0.
            downloadExam();
            return;
        }

        if (getView() != null) {
            getView().startIndicatorWithMessage();
        }

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {

                if (mDataUpdated) {

                    // The exam is reloaded by its local id and the homework is fetched for the
                    // current user. A null result keeps the cached homework, but the flag is
                    // cleared either way.
                    mExam = Globals.examManager().localGetExam(mExam.Id());

                    MTOGroupHomework updatedHomework = Globals.examManager().getMTGroupMemberHomework(mHomework.groupId(), mHomework.Id(), Globals.account().userId());

                    if (updatedHomework != null) {
                        mHomework = updatedHomework;
                        MainListener.getInstance().postHomeworkUpdatedCallback(new GroupHomework(mHomework));
                    }

                    mDataUpdated = false;
                }

                // A redo in progress reopens a handed-in homework, so the progress and button
                // rules below check it along with isHandedIn.
                boolean isRedoing = Globals.examManager().localIsMTGroupHomeworkRedoing(mHomework.Id());

                //update progress
                mProgress = 0;
                // Handed in and not redoing gives 100; otherwise a started homework with, for
                // example, 7 of 20 questions answered gives 7 * 100.0 / 20 = 35.0. With no answers
                // the value stays 0.
                if (mHomework.isHandedIn() && !isRedoing) {
                    mProgress = 100;
                } else if (mHomework.isStarted() && mHomework.answeredQuestionsCount() > 0) {
                    mProgress = mHomework.answeredQuestionsCount() * 100.0 / mHomework.totalQuestionsCount();
                }

                //update homework status
                if (!mHomework.isStarted()) {
                    // Minutes until the start time, as a fraction: a start 90 seconds from now
                    // gives 1.5. Locale.US fixes the number format regardless of the device
                    // locale.
                    Date now = new Date();
                    double diff = (mHomework.started().getTime() - now.getTime()) / 1000.0 / 60;
                    mHomeworkStatus = String.format(Locale.US, MTestMApplication.sContext.getString(R.string.homework_not_started_minutes), diff);
                } else if (mHomework.isEnded()) {

                    // mark status 1: marking has begun
                    if (mHomework.markStatus() == 1) {
                        mHomeworkStatus = MTestMApplication.sContext.getString(R.string.homework_closed_beging_marked);
                    } else {
                        mHomeworkStatus = MTestMApplication.sContext.getString(R.string.homework_closed);
                    }

                } else {
                    // Minutes left until the end time, computed the same way from ended().
                    Date now = new Date();
                    double diff = (mHomework.ended().getTime() - now.getTime()) / 1000.0 / 60;
                    mHomeworkStatus = String.format(Locale.US, MTestMApplication.sContext.getString(R.string.homework_in_progress_minutes), diff);
                }

                //update homework button visibility
                mStartEnabled = true;
                mRedoEnabled = false;
                if (!mHomework.isStarted() || mHomework.isEnded() || (mHomework.isHandedIn() && !isRedoing)) {
                    mStartEnabled = false;
                }

                // Redo is offered only for an open, handed-in homework that is not already being
                // redone, and only when canRedo accepts its current score.
                if (!mHomework.isEnded() && mHomework.isHandedIn() && !isRedoing){
                    if (mHomework.canRedo(mHomework.score())) {
                        mRedoEnabled = true;
                    }
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                // onPostExecute runs on the UI thread, and the view may have been unbound while
                // the task ran, so it is checked again.
                if (getView() != null) {
                    getView().stopIndicator();
                }

                showView();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public double getProgress() {
        return mProgress;
    }

    public String getHomeworkStatus() {
        return mHomeworkStatus;
    }

    public boolean getStartEnabled() {
        return mStartEnabled;
    }

    public boolean getRedoEnabled() {
        return mRedoEnabled;
    }

    /**
     * Shows a progress dialog whose button sets mStopDownloading and asks the view to cancel. The
     * background loop sees the flag within one 200 ms sleep.
     */
    public void downloadExam() {

        mStopDownloading = false;

        if (getView() != null) {
            getView().startProgressWithMessage(MTestMApplication.sContext.getString(R.string.downloading),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            mStopDownloading = true;

                            if (getView() != null) {
                                getView().cancelDownload();
                            }
                        }
                    });
        }

        new AsyncTask<Void, Integer, Void>() {

            // ret starts at -1, so the result counts as a failure unless the task reports 0.
            int ret = -1;
            String errorMessage;

            @Override
            protected Void doInBackground(Void... voids) {

                final Context c = MTestMApplication.sContext;

                final MTODownloadExamTask task = new MTODownloadExamTask(MTOLocalDB.getInstance().getInstanceHandle(), Globals.account().getInstanceHandle());
                // A return of 0 means the task started; the loop then polls it until it stops on
                // its own or is cancelled.
                ret = task.downloadHomework(mHomework.examServerId(), mHomework.Id(), mHomework.groupId());

                if (ret == 0) {

                    while (true) {

                        // Current progress and total reach onProgressUpdate as values[0] and
                        // values[1].
                        publishProgress(task.progress(), task.total());

                        try {
                            Thread.sleep(200);
                        } catch (Exception e) {

                        }

                        // On cancel, the task is stopped and its final status replaces ret, so a
                        // download that does not finish with 0 takes the error path below.
                        if (mStopDownloading) {

                            task.stop();
                            ret = task.waitTillFinish();
                            break;

                        } else if (!task.running()) {

                            ret = task.waitTillFinish();
                            break;
                        }
                    }
                }

                // errorMessage stays null when the task has no error object, and onPostExecute
                // then closes the indicator without an alert.
                if (ret != 0) {

                    if (task.getError() != null) {
                        errorMessage = task.getError().getLocalizedMessage();
                    }

                    return null;
                }

                // The exam is loaded by the local id the finished task reports, so the reloadData
                // call in onPostExecute can use it.
                mExam = Globals.examManager().localGetExam(task.examId());

                return null;
            }

            @Override
            protected void onProgressUpdate(Integer... values) {

                if (getView() != null) {
                    // The maximum is set before the current value on each update.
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

                if (ret == 0) {

                    reloadData();

                } else {
                    if (getView() != null) {
                        if (errorMessage != null) {
                            getView().alertMessage(errorMessage);
                        }
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Uses the same start-then-poll pattern as downloadExam, without progress updates. It resets
     * the shared cancel flag, and its indicator has no cancel button, so the flag is only set if a
     * download dialog is also showing.
     */
    public void updateExamAnswerMark(final String answerId) {

        mStopDownloading = false;

        if (getView() != null) {
            getView().startIndicatorWithMessage();
        }

        new AsyncTask<Void, Integer, Void>() {

            int ret = -1;
            String errorMessage;

            @Override
            protected Void doInBackground(Void... voids) {

                final Context c = MTestMApplication.sContext;

                final MTODownloadExamTask task = new MTODownloadExamTask(MTOLocalDB.getInstance().getInstanceHandle(), Globals.account().getInstanceHandle());
                // The homework's server exam id, homework id and group id identify which answer
                // mark to refresh, together with answerId.
                ret = task.updateExamAnswerMark(mHomework.examServerId(), mHomework.Id(), mHomework.groupId(), answerId);

                if (ret == 0) {

                    while (true) {

                        try {
                            Thread.sleep(200);
                        } catch (Exception e) {

                        }

                        if (mStopDownloading) {

                            task.stop();
                            ret = task.waitTillFinish();
                            break;

                        } else if (!task.running()) {

                            ret = task.waitTillFinish();
                            break;
                        }
                    }
                }

                if (ret != 0) {

                    if (task.getError() != null) {
                        errorMessage = task.getError().getLocalizedMessage();
                    }

                    return null;
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                // Success and error are only shown when a view is bound; otherwise the result is
                // dropped.
                if (getView() != null) {

                    getView().stopIndicator();

                    if (ret == 0) {

                        getView().updateExamAnswerSuccess();

                    } else {
                        if (errorMessage != null) {
                            getView().alertMessage(errorMessage);
                        }
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Deletes the homework through the exam manager. On success it notifies the view and then
     * broadcasts the deletion, whether or not a view is bound.
     */
    public void deleteHomework() {

        if (mLoading)
            return;

        mLoading = true;

        if (getView() != null) {
            getView().startIndicatorWithMessage();
        }

        new AsyncTask<Void, Void, Void>() {

            MTOError error = null;
            int ret = -1;

            @Override
            protected Void doInBackground(Void... voids) {

                ret = Globals.examManager().deleteMTGroupMemberHomework(mHomework.Id());

                if (ret != 0) {
                    // The manager's error is captured on the background thread, right after the
                    // failed call.
                    error = Globals.examManager().getError();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void v) {

                mLoading = false;

                if (getView() != null) {

                    getView().stopIndicator();

                    if (ret == 0) {

                        getView().deleteSuccess();

                    } else {

                        // This overload of alertMessage takes the MTOError itself, which may be
                        // null if the manager reported none.
                        getView().alertMessage(error);
                    }
                }

                if (ret == 0) {
                    MainListener.getInstance().postHomeworkDeletedCallback(new GroupHomework(mHomework));
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Pushes the current exam, homework and both expansion states to the view; it does nothing
     * when no view is bound.
     */
    void showView() {

        if (getView() == null)
            return;

        getView().showExam(mExam, mHomework);

        getView().expandInfo(mInfoExpanded);
        getView().expandDesc(mDescExpanded);
    }

    /**
     * Toggles the stored state, so the value survives view rebinding and is restored by showView.
     */
    public void expandInfo() {

        mInfoExpanded = !mInfoExpanded;

        if (getView() != null) {
            getView().expandInfo(mInfoExpanded);
        }
    }

    public void expandDesc() {

        mDescExpanded = !mDescExpanded;

        if (getView() != null) {
            getView().expandDesc(mDescExpanded);
        }
    }

    /**
     * Both exam getters need a loaded exam; mExam is null until a lookup or download has found
     * one.
     */
    public String getExamId() {
        return mExam.Id();
    }

    public String getServerId() {
        return mExam.serverId();
    }

    public MTOExam getExam() {
        return mExam;
    }

    public MTOGroupHomework getHomework() {
        return mHomework;
    }

    /**
     * Returns false without a homework id; otherwise asks the exam manager whether a redo is in
     * progress.
     */
    public boolean redoing() {
        if (mHomework == null || mHomework.Id() == null) {
            return false;
        }

        return Globals.examManager().localIsMTGroupHomeworkRedoing(mHomework.Id());
    }

    /**
     * Prefers the answer found by localExamIsHandedIn and falls back to the first local answer;
     * returns null when neither exists.
     */
    public MTOExamAnswer getExamAnswer() {

        MTOExamAnswer answer = Globals.examManager().localExamIsHandedIn(mExam.Id(), true);
        if (answer == null) {

            MTOExamAnswer[] answers = Globals.examManager().localGetExamAnswers(mExam.Id());
            if (answers != null && answers.length != 0) {
                answer = answers[0];
            }
        }

        return answer;
    }

    /**
     * Takes the first local answer, returning silently if there is none, before the mLoading guard
     * is checked. The answer is saved as not yet uploaded and then uploaded.
     */
    public void updateHomework() {

        MTOExamAnswer[] answers = Globals.examManager().localGetExamAnswers(mExam.Id());
        if (answers == null || answers.length == 0) {
            return;
        }

        MTOExamAnswer answer = answers[0];
        final String examAnswerId = answer.Id();

        if (mLoading)
            return;

        mLoading = true;

        if (getView() != null) {
            getView().startIndicatorWithMessage();
        }

        new AsyncTask<Void, Void, Void>() {

            MTOError error = null;

            @Override
            protected Void doInBackground(Void... voids) {

                final MTOExamManager manager = Globals.examManager();

                manager.localSaveHomeworkExamAnswerUnUploaded(mHomework.Id(), examAnswerId);

                int ret = manager.uploadMTGroupHomeworkAnswer(mHomework.Id());

                if (ret != 0) {

                    error = manager.getError();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void v) {

                mLoading = false;

                if (getView() != null) {

                    getView().stopIndicator();
                }

                // A failure lets the view offer a re-upload with the error text. Success marks the
                // homework handed in, ends the local redo, flags the data as stale and reloads, so
                // progress and buttons are recomputed.
                if (error != null) {
                    if (getView() != null) {
                        getView().reUploadHomework(error.getLocalizedMessage());
                    }

                } else {
                    if (getView() != null) {
                        getView().toastMessage(MTestMApplication.sContext.getString(R.string.success_upload_scores));
                    }

                    mHomework.setIsHandedIn(true);

                    Globals.examManager().localMTRedoGroupHomeworkEnd(mHomework.Id());

                    mDataUpdated = true;

                    reloadData();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // These keys match the ones read in onCreate; the derived display values are not saved.
        outState.putBoolean("info_expanded", mInfoExpanded);
        outState.putBoolean("desc_expanded", mDescExpanded);

        outState.putBoolean("data_updated", mDataUpdated);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Unregistering here stops the shared MainListener from holding and calling this view
        // model after it is destroyed.
        MainListener.getInstance().unRegistExamListener(this);
        MainListener.getInstance().unRegistAccountListener(this);
        MainListener.getInstance().unRegistHomeworkListener(this);
    }
}
