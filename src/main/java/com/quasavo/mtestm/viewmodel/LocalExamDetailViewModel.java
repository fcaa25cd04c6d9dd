/*
 * Backs the detail screen of an exam stored on the device: it loads the exam from the local
 * database by id, syncs it against server statistics and pushes the results to an
 * ILocalExamDetailView. The first bind loads the exam and runs sync(), whose completion calls
 * reloadData(). reloadData() counts local question flags, resolves the author label and ends in
 * showView(), which renders the exam, statistics text, more-menu flags and answer history.
 * Background work runs in AsyncTasks on the thread pool, writes this object's fields and reports
 * back through the view, which may be detached, so every view call is guarded. The mProcessing
 * flag keeps sync, reloadData, favorite toggling and log upload from overlapping, and the
 * listeners registered in onCreate are removed in onDestroy.
 */
package com.quasavo.mtestm.viewmodel;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.MTestMApplication;
import com.quasavo.mtestm.MainListener;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.common.MTOAccount;
import com.quasavo.mtestm.common.MTOBundle;
import com.quasavo.mtestm.common.MTOContactManager;
import com.quasavo.mtestm.common.MTODataConverter;
import com.quasavo.mtestm.common.MTOError;
import com.quasavo.mtestm.common.MTOExam;
import com.quasavo.mtestm.common.MTOExamAnswer;
import com.quasavo.mtestm.common.MTOExamManager;
import com.quasavo.mtestm.common.MTOExamStatistics;
import com.quasavo.mtestm.common.MTOExportExamTask;
import com.quasavo.mtestm.common.MTOInteger;
import com.quasavo.mtestm.common.MTOJNICallback;
import com.quasavo.mtestm.common.MTOLocalDB;
import com.quasavo.mtestm.common.MTOLong;
import com.quasavo.mtestm.common.MTOPrefs;
import com.quasavo.mtestm.common.MTOString;
import com.quasavo.mtestm.common.MTOUser;
import com.quasavo.mtestm.listenerinterface.AccountListener;
import com.quasavo.mtestm.listenerinterface.EditExamListener;
import com.quasavo.mtestm.listenerinterface.ExamListener;
import com.quasavo.mtestm.model.ServerExam;
import com.quasavo.mtestm.util.FileUtil;
import com.quasavo.mtestm.viewinterface.ILocalExamDetailView;

import eu.inloop.viewmodel.AbstractViewModel;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * Listens for exam, account and edit-exam events through MainListener, so changes made elsewhere
 * mark the shown data as stale or swap the exam id.
 */
public class LocalExamDetailViewModel extends AbstractViewModel<ILocalExamDetailView> implements ExamListener, AccountListener, EditExamListener
{
    /**
     * Argument key under which the caller passes the local exam id to onCreate.
     */
    public final static String ARG_EXAM_ID = "ARG_EXAM_ID";
    /**
     * Local id of the shown exam; onEditExamSaved can replace it, and so can the id stored in
     * preferences when the model is restored.
     */
    String mExamId;
    /**
     * Author label shown for the exam. It is empty for local exams and otherwise a name followed
     * by " >", built in reloadData.
     */
    String mAuthor;
    /**
     * Exam loaded from the local database; null until onBindView or reloadData reads it, and never
     * written to the saved instance state.
     */
    MTOExam mExam;
    /**
     * Server-side counts copied from the statistics in sync and shown by showCount.
     */
    int mFavorited;
    int mDownloaded;
    /**
     * True once a statistics fetch has succeeded; it gates showCount, showAverageRating,
     * showLatestVersion and the bundle view.
     */
    boolean mFoundStatistics;
    /**
     * Whether the current user has favorited this exam on the server. addFavorite uses it to
     * choose between adding and deleting, and flips it on success.
     */
    boolean mIsMyFavorited;
    /**
     * Expansion state of the collapsible sections, toggled by the expand methods and kept across
     * recreation through the saved state.
     */
    boolean mInfoExpanded;
    boolean mDescExpanded;
    boolean mKeywordsExpanded;
    boolean mLastUpdatesExpanded;
    boolean mActionsExpanded;
    boolean mAnswersExpanded;
    float mAverageRating;
    int mTotalReviews;
    /**
     * Set when the exam changed, by a saved edit, an exam update, a login change or a sync that
     * rewrote it; cleared by reloadData.
     */
    Boolean mDataUpdated;
    /**
     * Busy flag shared by sync, reloadData, uploadQuestionLogs and addFavorite; each of the last
     * three returns without work while it is set.
     */
    Boolean mProcessing;
    /**
     * Number of completed batch questions for this exam, read in reloadData and passed to
     * showExam.
     */
    int mBPCompletedCount;

    /**
     * Statistics from the last successful server fetch. The bundle getters read it, so they need a
     * sync that found statistics first.
     */
    MTOExamStatistics mExamSt;
    /**
     * Server status of the exam. It is seeded from the stored exam, then replaced by the server's
     * value, or set to 9 when the server reports error 96; allowAccess checks it.
     */
    int mExamStatus;

    /**
     * Export state: mExporting blocks a second export, and the next three fields carry the outcome
     * from the background thread to onPostExecute.
     */
    Boolean mExporting;
    String mErrorMessage;
    Boolean mSuccess;
    String mExportedFilePath;
    /**
     * Latest server id reported by the statistics, exposed through latestServerId().
     */
    String mLatestServerId;

    /**
     * Local counts of wrong, favorited, noted and mastered questions, filled by reloadData.
     */
    int mWrongsCount;
    int mFavoritesCount;
    int mNotesCount;
    int mMasteredCount;
    /**
     * Editing flag held on behalf of the view; in this class only its getter and setter touch it.
     */
    boolean mIsEditingExamAnswers;
    /**
     * Answer history behind the rows of the answer list. showView refreshes it, and
     * getHistoryAnswer indexes it by row.
     */
    MTOExamAnswer[] mHistoryAnswers;

    @Override
    public void onCreate(Bundle args, Bundle savedInstances)
    {
        super.onCreate(args, savedInstances);

        // Defaults for a first creation: the info and answers sections start open and the other
        // sections collapsed.
        mExamId = null;
        mAuthor = null;
        mFavorited = 0;
        mDownloaded = 0;
        mFoundStatistics = false;
        mIsMyFavorited = false;
        mInfoExpanded = true;
        mDescExpanded = false;
        mKeywordsExpanded = false;
        mLastUpdatesExpanded = false;
        mActionsExpanded = false;
        mAnswersExpanded = true;
        mAverageRating = 0;
        mTotalReviews = 0;
        mDataUpdated = false;
        mExporting = false;
        mProcessing = false;
        mExamStatus = 0;
        mWrongsCount = 0;
        mFavoritesCount = 0;
        mNotesCount = 0;
        mMasteredCount = 0;
        mIsEditingExamAnswers = false;
        mHistoryAnswers = null;

        // The id from the arguments is used unless a saved state supplies one below.
        if (args != null)
        {
            mExamId = args.getString(ARG_EXAM_ID);
        }

        // On recreation, restores the toggles and server figures written by onSaveInstanceState.
        if (savedInstances != null)
        {
            mAuthor = savedInstances.getString("author");
            mInfoExpanded = savedInstances.getBoolean("info_expanded");
            mDescExpanded = savedInstances.getBoolean("desc_expanded");
            mKeywordsExpanded = savedInstances.getBoolean("keywords_expanded");
            mLastUpdatesExpanded = savedInstances.getBoolean("last_updates_expanded");
            mAnswersExpanded = savedInstances.getBoolean("answers_expanded");
            mActionsExpanded = savedInstances.getBoolean("actions_expanded");
            mFoundStatistics = savedInstances.getBoolean("found_statistics");
            mFavorited = savedInstances.getInt("favorited");
            mDownloaded = savedInstances.getInt("downloaded");
            mIsMyFavorited = savedInstances.getBoolean("is_my_favorited");
            mAverageRating = savedInstances.getFloat("average_rating");
            mLatestServerId = savedInstances.getString("lastest_server_id");
            mDataUpdated = savedInstances.getBoolean("data_updated");
            mExamId = savedInstances.getString("exam_id");
            // An edit saved while this model existed stores the new id under this key (see
            // onEditExamSaved), so it takes precedence over the id in the saved state.
            String updatedExamId = MTOPrefs.getUpdatedExamId("LocalExamDetailVM");
            if(TextUtils.isEmpty(updatedExamId) == false) {
                mExamId = updatedExamId;
            }
            // The exam is never restored from state. Leaving it null makes onBindView load it
            // again and run sync again.
            mExam = null;
        }
        else
        {
            mExam = null;
        }

        // Clears the stored id so it applies only to the one recreation that follows the edit.
        MTOPrefs.setUpdatedExamId("LocalExamDetailVM", "");
        // These registrations are paired with the unregister calls in onDestroy.
        MainListener.getInstance().registExamListener(this);
        MainListener.getInstance().registAccountListener(this);
        MainListener.getInstance().registEditExamListener(this);
    }

    /**
     * Follows the exam to its new id when an edit of the shown exam is saved; events for other
     * exams, or with a null old id, are ignored. The new id also goes to preferences, so a later
     * restore whose saved exam_id still holds the old id picks up the new one.
     */
    @Override
    public void onEditExamSaved(String oldExamId, String newExamId) {
        if(oldExamId == null)
            return;
        if(!oldExamId.equals(mExamId))
            return;
        mExamId = newExamId;
        MTOPrefs.setUpdatedExamId("LocalExamDetailVM", newExamId);
        mExam = Globals.examManager().localGetExam(mExamId);
        mDataUpdated = true;
    }

    /**
     * Re-reads the shown exam from the local database and marks the data as changed.
     */
    @Override
    public void onExamUpdated(String examId)
    {
        mExam = Globals.examManager().localGetExam(mExamId);
        mDataUpdated = true;
    }

    /**
     * A login or logout only marks the data as changed; the next reloadData clears the mark.
     */
    @Override
    public void onAccountLoginLogout()
    {
        mDataUpdated = true;
    }

    /**
     * Profile changes cause no work on this screen.
     */
    @Override
    public void onAccountProfileChanged()
    {
    }

    /**
     * Loads the exam and starts sync only on a bind where no exam is held, which is the first bind
     * after onCreate; later rebinds keep the current state. When the id has no local exam, the
     * view shows a message and closes.
     */
    @Override
    public void onBindView(ILocalExamDetailView iView)
    {
        super.onBindView(iView);

        if(mExam == null)
        {
            mExam = Globals.examManager().localGetExam(mExamId);
            if(mExam==null) {
                if(getView() != null) {
                    getView().toastMessage(MTestMApplication.sContext.getString(R.string.not_found_exam_local));
                    getView().finish();
                }
                return;
            }
            sync();
        }
    }

    /**
     * Decides whether the exam may be opened. It returns false with no exam, and true for local
     * exams or exams whose author is the logged-in user. Otherwise it returns false when
     * mExamStatus is 9 or 20, and true for any other status. For example, another author's server
     * exam that sync set to 9 after error 96 is refused.
     */
    public boolean allowAccess()
    {
        if(mExam == null)
            return false;

        if(mExam.isLocal())
            return true;

        if(mExam.authorIdIs(Globals.account().userId()))
            return true;

        if(mExamStatus == 9
                || mExamStatus == 20)
            return false;

        return true;
    }

    /**
     * Fetches server statistics for the exam in the background and merges newer server data into
     * the local copy. Back on the main thread it reports errors, reloads local data and shows the
     * statistics.
     */
    public void sync()
    {
        // Set before the task starts and cleared in onPostExecute, on every path and before
        // reloadData(), which would otherwise return early.
        mProcessing = true;
        if(getView() != null)
            getView().startIndicatorWithMessage("");

        new AsyncTask<Void, Void, Void>()
        {
            int ret;
            MTOError error = null;

            @Override
            protected Void doInBackground(Void... voids)
            {
                MTOExamManager mgr = Globals.examManager();
                MTOExamStatistics st = null;

                MTOInteger ar = new MTOInteger();
                mgr.clearError();
                // Starts from the stored status, so allowAccess has a value even when the
                // statistics cannot be fetched.
                mExamStatus = mExam.serverStatus();

                // An exam without a server id makes no request, leaving st null so the error
                // branch below is taken.
                if(mExam.serverId().length() > 0) {
                    st = mgr.getExamStatisticsLoginUser(mExam.serverId(), ar);
                }

                // Statistics count as fetched only when the call returns an object and sets ar to
                // 1; any other outcome takes the manager's error.
                if(st == null || ar.value != 1)
                {
                    error = mgr.getError();
                }
                else
                {
                    mExamSt = st;
                    MTOInteger rankDuration = new MTOInteger();
                    // Rank duration only grows: the server value replaces the local one when
                    // larger. For example, local 600 and server 900 store 900, while local 900 and
                    // server 600 change nothing. A failed local read (non-zero ret) skips the
                    // update.
                    ret = mgr.localGetExamRankDuration(mExam.Id(), rankDuration);
                    if(ret == 0) {
                        if(rankDuration.value < st.rankDuration()) {
                            mgr.localSetExamRankDuration(mExam.Id(), st.rankDuration());
                        }
                    }

                    mLatestServerId = st.latestServerId();

                    boolean need_update = false;
                    // A revision mismatch in either direction pulls the full exam from the server
                    // and copies its descriptive and settings fields into the local record. If
                    // that download returns null, the local record is left as it is.
                    if(mExam.revision() != st.revision())
                    {
                        MTOExam exam = mgr.getExam(mExam.serverId());
                        if(exam != null)
                        {
                            mExam.setDesc(exam.desc());
                            mExam.setLastUpdates(exam.lastUpdates());
                            mExam.setKeywords(exam.keywords());
                            mExam.setRevision(exam.revision());
                            mExam.setIsPrivate(exam.isPrivate());
                            mExam.setModified(exam.modified());
                            mExam.setDuration(exam.duration());
                            mExam.setOptionNoType(exam.optionNoType());
                            mExam.setRandomQuestions(exam.randomQuestions());
                            mgr.localUpdateExam(mExam);
                            need_update = true;
                        }
                    }

                    // Privacy and server status are taken from the statistics whenever they
                    // differ, independent of the revision check above.
                    if(st.isPrivate() != mExam.isPrivate()
                            || st.status() != mExam.serverStatus())
                    {
                        mExam.setIsPrivate(st.isPrivate());
                        mExam.setServerStatus(st.status());
                        mgr.localUpdateExam(mExam);
                        need_update = true;
                    }

                    mFavorited = st.favorited();
                    mDownloaded = st.downloaded();
                    mIsMyFavorited = st.myFavorited();
                    mAverageRating = st.averageRating();
                    mTotalReviews = st.totalReviews();
                    mFoundStatistics = true;
                    mExamStatus = st.status();

                    // Each study-log kind has a modification time both locally and on the server.
                    // If any local time is older than the server's, for example a local wrong-log
                    // time of 100 against a server time of 150, all logs are downloaded in one
                    // call.
                    MTOLong wrongModified = new MTOLong();
                    MTOLong favoriteModified = new MTOLong();
                    MTOLong noteModified = new MTOLong();
                    MTOLong masteredModified = new MTOLong();
                    ret = mgr.localGetExamQuestionLogModified(mExam.Id(), wrongModified, favoriteModified, noteModified, masteredModified);
                    if(ret == 0)
                    {
                        if(wrongModified.value < st.wrongModifiedSeconds()
                                || favoriteModified.value < st.favoriteModifiedSeconds()
                                || noteModified.value < st.noteModifiedSeconds()
                                || masteredModified.value < st.masteredModifiedSeconds())
                        {
                            ret = mgr.downloadQuestionLogs(mExam.Id(), mExam.serverId());
                        }
                    }

                    // Questions and sections are downloaded only when the server revision is
                    // strictly newer; a local revision ahead of the server's triggers nothing.
                    if(st.questionRevision() > mExam.questionRevision())
                    {
                        ret = mgr.downloadExamOneQuestions(mExamId);
                    }

                    if(st.sectionRevision() > mExam.sectionRevision())
                    {
                        ret = mgr.downloadExamOneSections(mExamId);
                    }

                    // Only the revision and status merges above mark the data as changed.
                    if(need_update) {
                        mDataUpdated = true;
                    }
                }
                return null;
            }

            // Runs on the main thread. Some errors end the screen: an invalid account, or any
            // error other than the two handled cases. The others show an alert and then fall
            // through to show the local data.
            @Override
            protected void onPostExecute(Void aVoid)
            {
                super.onPostExecute(aVoid);
                if(getView() != null)
                    getView().stopIndicator();
                mProcessing = false;

                if(error != null)
                {
                    // With no valid account, the failure is reported and the screen closed,
                    // whatever the error code.
                    if(Globals.account().isValid() == false)
                    {
                        if(getView() != null) {
                            getView().toastMessage(error.getLocalizedMessage());
                            getView().finish();
                        }
                        return;
                    }

                    // Offline: warns that questions could not be synced, but keeps showing the
                    // local copy.
                    if(error.getErrorCode() == MTOError.MTRetCode_No_Internet)
                    {
                        if(getView() != null)
                            getView().alertMessage(MTestMApplication.sContext.getString(R.string.no_internet_sync_questions));
                    }
                    else if(error.getRetCode() == MTOError.MTRetCode_Http_Bad_Request
                            && error.getErrorCode() == 96)
                    {
                        // exam no longer available on the server
                        mExamStatus = 9;
                        // Writes status 9 to the local record only when it differs, so repeated
                        // syncs don't rewrite an unchanged exam.
                        if(mExam.serverStatus() != 9) {
                            mExam.setServerStatus(9);
                            Globals.examManager().localUpdateExam(mExam);
                            mDataUpdated = true;
                        }
                        if(getView() != null)
                            getView().alertMessage(MTestMApplication.sContext.getString(R.string.not_found_exam_sync_questions));
                    }
                    else
                    {
                        if(getView() != null) {
                            getView().toastMessage(error.getLocalizedMessage());
                            getView().finish();
                        }
                        return;
                    }
                }

                // The statistics text is built from the local database after the background
                // merges, and shown once reloadData has been started.
                String examStatisticsText = getExamStatisticsText();

                reloadData();

                if(getView() != null)
                    getView().showStatistic(examStatisticsText);

                // Server figures, the more menu and the bundle view appear only after a successful
                // statistics fetch. The bundle view also needs the statistics to name a bundle.
                if(mFoundStatistics) {
                    showCount();
                    showAverageRating();
                    showLatestVersion();
                    showMoreMenu();
                    if(mExamSt != null
                            && !TextUtils.isEmpty(mExamSt.bundleId())
                            && getView() != null) {
                        getView().showExamBundle();
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Uploads local study logs in the background when there is something to upload. It returns
     * false without starting anything in four cases: another operation runs, reachability status
     * is 0, the need check fails, or neither the wrong-log nor the study-log flag is 1. It returns
     * true once the task has started, and the view later receives uploadQuestionLogsFinished.
     */
    public boolean uploadQuestionLogs()
    {
        if(mProcessing) {
            return false;
        }

        if(MTOJNICallback.currentReachabilityStatus() == 0)
        {
            return false;
        }

        MTOExamManager mgr = Globals.examManager();
        MTOInteger ret_need_upload_wrong_logs = new MTOInteger();
        MTOInteger ret_need_upload_study_logs = new MTOInteger();
        // The preference is read once here, and the same value serves both the need check and the
        // upload.
        boolean includeWrongLogs = MTOPrefs.getIncludeWrongLogs();

        int ret = mgr.localIsNeedUploadQuestionLogs(includeWrongLogs, ret_need_upload_wrong_logs, ret_need_upload_study_logs);
        if(ret != 0)
        {
            return false;
        }
        else if((ret_need_upload_wrong_logs.value != 1) && (ret_need_upload_study_logs.value != 1))
        {
            return false;
        }
        // Held as final so the background task can pass it on to the upload.
        final boolean needUploadStudyLogs = (ret_need_upload_study_logs.value==1);

        mProcessing = true;
        if(getView() != null)
            getView().startIndicatorWithMessage(MTestMApplication.sContext.getString(R.string.upload_wrong_fav_note));

        new AsyncTask<Void, Void, Void>()
        {
            int ret;

            @Override
            protected Void doInBackground(Void... voids)
            {
                MTOExamManager mgr = Globals.examManager();

                MTOInteger modified = new MTOInteger();
                ret = mgr.uploadQuestionLogs(modified, includeWrongLogs, needUploadStudyLogs);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid)
            {
                super.onPostExecute(aVoid);

                // A failed upload gets a toast, but uploadQuestionLogsFinished is called either
                // way.
                mProcessing = false;

                if(getView() != null) {
                    getView().stopIndicator();
                    if (ret != 0)
                    {
                        getView().toastMessage(MTestMApplication.sContext.getString(R.string.failed_to_upload));
                    }

                    getView().uploadQuestionLogsFinished();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        return true;
    }

    /**
     * Works out which more-menu actions apply and passes them to the view. Local exams allow
     * delete and edit. Server exams by other authors allow favorite and report when public, and
     * only report when private. The author's own server exam allows delete, favorite, report and
     * edit.
     */
    public void showMoreMenu()
    {
        boolean can_delete_exam = false;
        boolean can_add_favorite = false;
        boolean can_report = false;
        boolean can_remove_favorite = false;
        boolean can_edit_exam = false;
        boolean can_send_to_mtestmcn = false;

        if(mExam.isLocal())
        {
            can_delete_exam = true;
            can_edit_exam = true;
        }
        else if(!mExam.isPrivate() && !mExam.authorIdIs(Globals.account().userId()))
        {
            can_add_favorite = true;
            can_report = true;
        }
        else if(mExam.isPrivate() && !mExam.authorIdIs(Globals.account().userId()))
        {
            can_report = true;
        }
        else
        {
            can_delete_exam = true;
            can_add_favorite = true;
            can_report = true;
            can_edit_exam = true;
        }

        // An exam already in the user's favorites shows remove-favorite in place of report, while
        // add-favorite is left as computed. For example, a favorited public exam by another user
        // yields add true, report false, remove true.
        if(can_report && mIsMyFavorited) {
            can_remove_favorite = true;
            can_report = false;
        }

        // The send option needs a server exam by another author, and is further limited by
        // Globals.isMTestMCN().
        if(mExam.isLocal() == false
                && (mExam.authorIdIs(Globals.account().userId()) == false)) {
            can_send_to_mtestmcn = true;
        }

        if(!Globals.isMTestMCN())
        {
            can_send_to_mtestmcn = false;
        }

        if(getView() != null)
            getView().showMoreMenu(can_delete_exam, can_add_favorite, can_report, can_remove_favorite, can_edit_exam, can_send_to_mtestmcn);
    }

    /**
     * Reads local counts and the author label in the background, then renders through showView and
     * calls reloadDataFinished. A call made while another operation holds mProcessing is dropped,
     * not queued.
     */
    public void reloadData()
    {
        if(mProcessing)
        {
            return;
        }
        mProcessing = true;

        new AsyncTask<Void, Void, Void>()
        {
            @Override
            protected Void doInBackground(Void... voids)
            {
                // Loads the exam if no bind has done so yet; with no local exam, the counts and
                // the label are skipped.
                if(mExam == null)
                    mExam = Globals.examManager().localGetExam(mExamId);

                if(mExam == null)
                    return null;

                MTOInteger wrongs_count = new MTOInteger();
                MTOInteger notes_count = new MTOInteger();

                Globals.examManager().localGetExamWrongAnswersCount(mExamId, wrongs_count);
                mWrongsCount = wrongs_count.value;
                mFavoritesCount = Globals.examManager().localGetExamFavoritedCount(mExamId);
                Globals.examManager().localGetExamNotedCount(mExamId, notes_count);
                mNotesCount = notes_count.value;
                mMasteredCount = Globals.examManager().localGetExamMasteredCount(mExamId);


                // Every reload that finds the exam clears the change mark.
                if(mDataUpdated)
                {
                    mDataUpdated = false;
                }

                // Author label: empty for local exams. Otherwise it is the contact's display name
                // when the author is a known contact, else the exam's author name resolved against
                // the current user id, each followed by " >".
                if(mExam.isLocal())
                {
                    mAuthor = "";
                }
                else {
                    MTOContactManager cmgr = Globals.contactManager();
                    MTOAccount account = Globals.account();
                    MTOUser user = cmgr.localGetContact(mExam.authorId());

                    if(user != null)
                        mAuthor = String.format(Locale.US, "%s >", user.displayedName());
                    else
                        mAuthor = String.format(Locale.US, "%s >", mExam.authorName(account.userId()));
                }

                mBPCompletedCount = Globals.examManager().localGetBatchQuestionCompletedCount(mExam.Id());

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                // showView runs before the flag is cleared, so the view is filled before it hears
                // reloadDataFinished.
                showView();

                mProcessing = false;
                if(getView() != null)
                    getView().reloadDataFinished();

            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Toggles the server favorite: it deletes the favorite when mIsMyFavorited is set and adds it
     * otherwise. On success the flag is flipped and the more menu rebuilt; on failure the
     * manager's error is shown. The favorited count shown by showCount is not changed here.
     */
    public void addFavorite() {
        if(mProcessing) {
            return;
        }
        mProcessing = true;

        if(getView() != null)
            getView().startIndicatorWithMessage(MTestMApplication.sContext.getString(R.string.processing));

        new AsyncTask<Void, Void, Void>()
        {
            int ret;
            MTOError error = null;

            @Override
            protected Void doInBackground(Void... voids)
            {
                if (mIsMyFavorited)
                {
                    ret = Globals.examManager().deleteFavoritedExam(mExam.serverId());
                }
                else
                {
                    ret = Globals.examManager().addFavoritedExam(mExam.serverId());
                }

                if (ret != 0)
                {
                    error = Globals.examManager().getError();
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid)
            {
                super.onPostExecute(aVoid);

                if(getView() != null)
                    getView().stopIndicator();

                mProcessing = false;

                if (ret == 0)
                {
                    // XOR with true negates the flag.
                    mIsMyFavorited = mIsMyFavorited ^ true;
                    showMoreMenu();
                    if(getView() != null)
                        getView().toastMessage(MTestMApplication.sContext.getString(R.string.success));
                }
                else
                {
                    if(getView() != null)
                        getView().alertMessage(error);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Renders the held exam and the UI state, and does nothing with no view attached. Besides the
     * exam fields, it shows the statistics text, the more menu and the answer history list.
     */
    void showView()
    {
        if(getView() == null)
            return;

        getView().showExam(mExam, mAuthor, mBPCompletedCount);
        getView().expandInfo(mInfoExpanded);
        getView().expandDesc(mDescExpanded);
        getView().expandKeywords(mKeywordsExpanded);
        getView().expandLastUpdates(mLastUpdatesExpanded);
        getView().showLastUpdates(!TextUtils.isEmpty(mExam.lastUpdates()));
        getView().showKeywords(!TextUtils.isEmpty(mExam.keywords()));
        getView().expandAnswers(mAnswersExpanded);

        if(mFoundStatistics) {
            showCount();
            showAverageRating();
            showLatestVersion();
        }
        getView().showStatistic(getExamStatisticsText());
        showMoreMenu();

        // History is read from the local database on each render and kept, so row taps can be
        // mapped back through getHistoryAnswer.
        mHistoryAnswers = Globals.examManager().localGetExamAnswers(mExamId);
        if (mHistoryAnswers != null) {
            // Each row is a map with the keys id, date, handed_in, duration and score. The
            // duration entry holds a label for the kind of session, not a time.
            ArrayList<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();
            for(MTOExamAnswer answer: mHistoryAnswers) {
                HashMap<String, Object> map = new HashMap<String, Object>();
                map.put("id", answer.Id());
                map.put("date", MTODataConverter.localizedDateTimeShortFrom(answer.started()));
                map.put("handed_in", answer.handedIn());

                // Partial sessions are labelled custom test, or else by batch type: 1 wrongs, 2
                // favorites, 3 notes, 4 mastered, and anything else custom practice. Full sessions
                // are labelled test or sequential practice.
                if (answer.isPartQuestions())
                {
                    if(answer.isTest()) {
                        map.put("duration", MTestMApplication.sContext.getString(R.string.action_custom_test));
                    }
                    else
                    {
                        int batch_type = answer.batchType();
                        if(batch_type == 1)
                            map.put("duration", MTestMApplication.sContext.getString(R.string.action_practice_wrongs));
                        else if(batch_type == 2)
                            map.put("duration", MTestMApplication.sContext.getString(R.string.action_practice_favorites));
                        else if(batch_type == 3)
                            map.put("duration", MTestMApplication.sContext.getString(R.string.action_practice_notes));
                        else if(batch_type == 4)
                            map.put("duration", MTestMApplication.sContext.getString(R.string.action_practice_mastered));
                        else
                            map.put("duration", MTestMApplication.sContext.getString(R.string.action_custom_practice));
                    }
                }
                else
                {
                    if(answer.isTest()) {
                        map.put("duration", MTestMApplication.sContext.getString(R.string.action_test));
                    }
                    else
                    {
                        map.put("duration", MTestMApplication.sContext.getString(R.string.action_practice_sequential));
                    }
                }

                // Answers not handed in show answered over total; for example, 20 questions with 5
                // unanswered gives "15/20". Handed-in answers show the localized score, which is
                // told whether the full score is zero.
                if(answer.handedIn() == false) {
                    String score = String.format(Locale.US, "%d/%d",
                            answer.questions() - answer.unanswers(),
                            answer.questions());
                    map.put("score", score);
                }
                else {
                    boolean fullScoreZero = answer.fullScore() == 0.0;
                    String score = MTODataConverter.localizedScore(answer.score(), fullScoreZero);
                    map.put("score", score);
                }
                data.add(map);
            }
            getView().showExamAnswers(data);
        }
    }

    /**
     * Maps a list row back to its answer. Returns null before the first showView, or for a row at
     * or past the end.
     */
    public MTOExamAnswer getHistoryAnswer(int row) {
        if(mHistoryAnswers == null)
            return null;
        if(row >= mHistoryAnswers.length)
            return null;
        return mHistoryAnswers[row];
    }

    /**
     * Each expand method flips its flag with XOR true and forwards the new state to the view;
     * onSaveInstanceState keeps the flags across recreation.
     */
    public void expandInfo() {
        mInfoExpanded = mInfoExpanded ^ true;
        if(getView() != null)
            getView().expandInfo(mInfoExpanded);
    }

    public void expandDesc() {
        mDescExpanded = mDescExpanded ^ true;
        if(getView() != null)
            getView().expandDesc(mDescExpanded);
    }

    public void expandKeywords() {
        mKeywordsExpanded = mKeywordsExpanded ^ true;
        if(getView() != null)
            getView().expandKeywords(mKeywordsExpanded);
    }

    public void expandLastUpdates() {
        mLastUpdatesExpanded = mLastUpdatesExpanded ^ true;
        if(getView() != null)
            getView().expandLastUpdates(mLastUpdatesExpanded);
    }

    public boolean actionsExpanded() {
        return mActionsExpanded;
    }

    public void expandActions() {
        mActionsExpanded = mActionsExpanded ^ true;
        if(getView() != null)
            getView().expandActions(mActionsExpanded);
    }

    public boolean answersExpanded() {
        return mAnswersExpanded;
    }

    public void expandAnswers() {
        mAnswersExpanded = mAnswersExpanded ^ true;
        if(getView() != null)
            getView().expandAnswers(mAnswersExpanded);
    }

    /**
     * Deletes the exam's answer history from the local database and re-renders. Homework keeps one
     * entry: every element but the last of the returned array is deleted. So three answers lose
     * the first two, and a single-entry or empty array loses none.
     */
    public void clearExamAnswers()
    {
        if(mExam.isHomework()) {
            // homework keeps its last answer
            MTOExamAnswer[] answers = Globals.examManager().localGetExamAnswers(mExamId);
            if (answers != null) {
                for (int i = 0; i < answers.length - 1; i++) {
                    Globals.examManager().localDeleteExamAnswer(answers[i].Id());
                }
            }
        }
        else {
            Globals.examManager().localDeleteExamAnswers(mExamId);
        }
        showView();
    }

    /**
     * Deletes one stored answer by id, then re-renders so the list and mHistoryAnswers match the
     * database.
     */
    public void deleteExamAnswer(String answerId)
    {
        Globals.examManager().localDeleteExamAnswer(answerId);
        showView();
    }

    /**
     * The count getters return the values from the last reloadData and are zero before it
     * finishes.
     */
    public int getWrongsCount()
    {
        return mWrongsCount;
    }

    public int getFavoritesCount()
    {
        return mFavoritesCount;
    }

    public int getNotesCount()
    {
        return mNotesCount;
    }

    public int getMasteredCount()
    {
        return mMasteredCount;
    }

    public String getExamId() {
        return mExamId;
    }

    public MTOExam getExam() {
        return mExam;
    }

    /**
     * Returns false when no exam is loaded yet.
     */
    public boolean examIsHomework()
    {
        if(mExam == null)
            return false;
        return mExam.isHomework();
    }

    /**
     * Needs a loaded exam, since it reads mExam without a null check.
     */
    public String getAuthorId() {
        return mExam.authorId();
    }

    /**
     * Gives an empty string before the exam is loaded.
     */
    public String getServerId() {
        if(mExam == null)
            return "";
        else
            return mExam.serverId();
    }

    public String latestServerId()
    {
        return mLatestServerId;
    }

    /**
     * Status as last set by sync; 0 until sync has started.
     */
    public int examStatus()
    {
        return mExamStatus;
    }

    /**
     * True only when the local question count can be read and differs from the count recorded on
     * the exam, for example 48 stored questions against a recorded 50. A failed read or a missing
     * exam gives false.
     */
    public Boolean questionsCountIsWrong()
    {
        MTOLong question_count = new MTOLong();
        boolean wrong_count = false;
        if (Globals.examManager().localGetQuestionsCount(mExamId, question_count) == 0)
        {
            if(mExam != null)
            {
                if(question_count.value != mExam.questionsCount())
                    wrong_count = true;
            }
        }
        return wrong_count;
    }

    /**
     * True only when the local question count is read successfully and is 0; a failed read gives
     * false.
     */
    public Boolean noQuestions()
    {
        MTOLong question_count = new MTOLong();
        boolean wrong_count = false;
        if (Globals.examManager().localGetQuestionsCount(mExamId, question_count) == 0)
        {
            if(question_count.value == 0)
                wrong_count = true;
        }
        return wrong_count;
    }

    public ServerExam serverExam() {
        return new ServerExam(mExam);
    }

    /**
     * These three helpers do nothing without a view; sync and showView call them only after
     * statistics were found.
     */
    void showCount()
    {
        if(getView() == null)
            return;

        getView().showCount(mFavorited, mDownloaded);
    }

    void showAverageRating()
    {
        if(getView() == null)
            return;

        getView().showAverageRating(mAverageRating, mTotalReviews);
    }

    void showLatestVersion()
    {
        if(getView() == null)
            return;

        getView().showLatestVersion(mExam);
    }

    /**
     * The batch size comes from the practice preference; picking the numbers is left to the exam
     * manager.
     */
    public int[] getBatchQuestionNoes()
    {
        int batch_size = MTOPrefs.getPracticeBatchSize();

        return Globals.examManager().localGetBatchQuestionNoes(mExamId, batch_size);
    }

    /**
     * Collects the zero-based numbers of questions flagged wrong, querying each number from 0 to
     * questionsCount-1 in turn. It returns null rather than an empty array when none is flagged,
     * so callers must check for null. Needs a loaded exam.
     */
    public int[] getWrongNoes()
    {
        ArrayList<Integer> al = new ArrayList<>();

        for(int question_no = 0; question_no < mExam.questionsCount(); ++question_no) {
            MTOInteger wrong = new MTOInteger();
            Globals.examManager().localGetQuestionWrong(mExamId, question_no, wrong);
            if(wrong.value == 1)
                al.add(new Integer(question_no));
        }

        if(al.size()==0)
            return null;

        int[] np = new int[al.size()];
        for(int i = 0; i < al.size(); ++i) {
            np[i] = al.get(i);
        }
        return np;
    }

    /**
     * Asks the exam manager for a random set of question numbers, sized by the practice batch
     * preference.
     */
    public int[] getRandomPracticeNoes()
    {
        ArrayList<Integer> al = new ArrayList<>();

        int count = MTOPrefs.getPracticeBatchSize();
        return Globals.examManager().localGetRandomQuestionNoes(mExamId, count);
    }

    /**
     * Same scan as getWrongNoes, keeping questions whose favorited flag is 1, with null when none
     * match.
     */
    public int[] getFavoritedNoes()
    {
        ArrayList<Integer> al = new ArrayList<>();

        for(int question_no = 0; question_no < mExam.questionsCount(); ++question_no) {
            MTOInteger favorited = new MTOInteger();
            Globals.examManager().localGetQuestionFavorited(mExamId, question_no, favorited);
            if(favorited.value == 1)
                al.add(new Integer(question_no));
        }

        if(al.size()==0)
            return null;

        int[] np = new int[al.size()];
        for(int i = 0; i < al.size(); ++i) {
            np[i] = al.get(i);
        }
        return np;
    }

    /**
     * Same scan, keeping questions whose mastered flag is 1.
     */
    public int[] getMasteredNoes()
    {
        ArrayList<Integer> al = new ArrayList<>();

        for(int question_no = 0; question_no < mExam.questionsCount(); ++question_no) {
            MTOInteger noted = new MTOInteger();
            Globals.examManager().localGetQuestionMastered(mExamId, question_no, noted);
            if(noted.value == 1)
                al.add(new Integer(question_no));
        }

        if(al.size()==0)
            return null;

        int[] np = new int[al.size()];
        for(int i = 0; i < al.size(); ++i) {
            np[i] = al.get(i);
        }
        return np;
    }

    /**
     * Same scan over the noted flag; the note text and its modified value are read but not used.
     */
    public int[] getNotedNoes()
    {
        ArrayList<Integer> al = new ArrayList<>();

        for(int question_no = 0; question_no < mExam.questionsCount(); ++question_no) {
            MTOInteger noted = new MTOInteger();
            MTOString note = new MTOString();
            MTOString note_modified = new MTOString();
            Globals.examManager().localGetQuestionNoted(mExamId, question_no, noted, note, note_modified);
            if(noted.value == 1)
                al.add(new Integer(question_no));
        }

        if(al.size()==0)
            return null;

        int[] np = new int[al.size()];
        for(int i = 0; i < al.size(); ++i) {
            np[i] = al.get(i);
        }
        return np;
    }

    /**
     * Keys must match those read in onCreate, including the spelling lastest_server_id. The exam
     * itself is not stored and is reloaded on the next bind.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putString("author", mAuthor);
        outState.putBoolean("info_expanded", mInfoExpanded);
        outState.putBoolean("desc_expanded", mDescExpanded);
        outState.putBoolean("keywords_expanded", mKeywordsExpanded);
        outState.putBoolean("last_updates_expanded", mLastUpdatesExpanded);
        outState.putBoolean("answers_expanded", mAnswersExpanded);
        outState.putBoolean("actions_expanded", mActionsExpanded);
        outState.putBoolean("found_statistics", mFoundStatistics);
        outState.putInt("favorited", mFavorited);
        outState.putInt("downloaded", mDownloaded);
        outState.putBoolean("is_my_favorited", mIsMyFavorited);
        outState.putFloat("average_rating", mAverageRating);
        outState.putString("lastest_server_id", mLatestServerId);
        outState.putBoolean("data_updated", mDataUpdated);
        outState.putString("exam_id", mExamId);
    }

    public boolean getIsEditingExamAnswers(){
        return mIsEditingExamAnswers;
    }

    public void setIsEditingExamAnswers(boolean isEditingExamAnswers){
        mIsEditingExamAnswers = isEditingExamAnswers;
    }

    /**
     * The bundle getters read mExamSt, which is set only after a successful statistics fetch in
     * sync.
     */
    public  String getExamBundleId() {
        return mExamSt.bundleId();
    }

    public String getExamBundleTitle()
    {
        return mExamSt.bundleTitle();
    }

    public String getExamBundleDesc()
    {
        return mExamSt.bundleDesc();
    }

    public String getExamBundleLogoUrl()
    {
        return mExamSt.bundleLogoUrl();
    }

    /**
     * Always false here.
     */
    public boolean getExamBundleIsEditing(){
        return false;
    }

    public void unRandomExamQuestions() {
        Globals.examManager().localUnRandomExamQuestionNoes(mExamId);
    }

    public int[] getExamAnswerQuestionNoes(String examAnswerId) {
        return Globals.examManager().localGetExamAnswerQuestionNoes(examAnswerId);
    }

    /**
     * Builds the statistics line from local data: answered share, correct rate and learned time.
     * Rank duration is in seconds. 5400 gives 1 hour and (5400 - 3600)/60 = 30 minutes, so
     * learned_hours_mins; 7200 gives 2 hours and no minutes, so learned_hours. 1500 gives
     * learned_mins with 25, and anything under 60 leaves the time part empty.
     */
    public String getExamStatisticsText()
    {
        MTOInteger rankDuration = new MTOInteger();
        String rankDurationStr = "";
        Globals.examManager().localGetExamRankDuration(mExamId, rankDuration);
        int minutes = rankDuration.value/60;
        if(minutes > 0)
        {
            int hours = rankDuration.value/3600;
            if(hours > 0)
            {
                minutes = (rankDuration.value - hours * 3600)/60;
                if(minutes > 0)
                    rankDurationStr = String.format(Locale.US, MTestMApplication.sContext.getString(R.string.learned_hours_mins), hours, minutes);
                else
                    rankDurationStr = String.format(Locale.US, MTestMApplication.sContext.getString(R.string.learned_hours), hours);
            }
            else
            {
                rankDurationStr = String.format(Locale.US, MTestMApplication.sContext.getString(R.string.learned_mins), minutes);
            }
        }

        MTOInteger answeredCount = new MTOInteger();
        MTOInteger wrongCount = new MTOInteger();
        Globals.examManager().localGetExamAnswersCount(mExamId, answeredCount);
        Globals.examManager().localGetExamWrongAnswersCount(mExamId, wrongCount);

        String examStat;
        // With answers, the correct rate is added. For example, 40 answered of 50 questions with
        // 10 wrong gives 80.0 percent answered, 40/50, and 30 correct of 40, which is 75.0
        // percent. With no answers only the answered share is shown, so nothing is divided by the
        // zero answered count.
        if(answeredCount.value > 0)
        {
            examStat = String.format(MTestMApplication.sContext.getString(R.string.statistics_answered_and_correct_rate),
                    answeredCount.value * 100./mExam.questionsCount(),
                    answeredCount.value, mExam.questionsCount(),
                    (answeredCount.value - wrongCount.value) * 100./answeredCount.value,
                    answeredCount.value - wrongCount.value, answeredCount.value, rankDurationStr);
        }
        else {
            examStat = String.format(MTestMApplication.sContext.getString(R.string.statistics_answered),
                    answeredCount.value * 100./mExam.questionsCount(),
                    answeredCount.value, mExam.questionsCount(), rankDurationStr);
        }

        return examStat;
    }

    /**
     * Exports the exam to a file under the app cache in the background while showing progress,
     * then hands the file path to the view or shows an error. A call made while an export runs is
     * ignored, and the screen is kept on until the export ends.
     */
    public void exportExam()
    {
        if(mExporting)
            return;

        if(getView() != null)
            getView().keepScreenOn(true);
        mExporting = true;
        if(getView() != null)
            getView().startProgressWithMessage(MTestMApplication.sContext.getString(R.string.exporting));
        mErrorMessage = "";
        mSuccess = false;
        new AsyncTask<Void, Integer, Void>()
        {
            @Override
            protected Void doInBackground(Void... params)
            {
                Context context = MTestMApplication.sContext;
                // The export directory is deleted before each run, so files from an earlier export
                // don't remain.
                String export_path = MTestMApplication.sContext.getCacheDir().getAbsolutePath()+"/export/";
                File export_file = new File(export_path);
                if(export_file.exists())
                    FileUtil.deleteDir(export_file);

                // Exporting without a valid account passes an empty user id.
                String user_id = "";
                MTOAccount account = Globals.account();
                if(account.isValid())
                    user_id = account.userId();

                MTOExportExamTask export_task = new MTOExportExamTask(MTOLocalDB.getInstance().getInstanceHandle(),
                        user_id, export_file.getAbsolutePath(),
                        MTOError.getCurrentLanguage());

                int ret = export_task.exportExam(mExamId);
                // Progress is polled every 200 ms, publishing current progress and total, until
                // the task reports it is no longer running; waitTillFinish then gives the final
                // result code.
                if(ret == 0)
                {
                    while(true)
                    {
                        publishProgress(export_task.progress(), export_task.total());
                        try
                        {
                            Thread.sleep(200);
                        }
                        catch (Exception ex)
                        {
                        }
                        if(export_task.running() == false) {
                            break;
                        }
                    }

                    ret = export_task.waitTillFinish();
                    if(ret == 0)
                        mExportedFilePath = export_task.exportedFilePath();
                }

                // A non-zero code, from either starting or finishing the export, leaves mSuccess
                // false and sets the message that onPostExecute shows.
                if(ret != 0)
                {
                    mErrorMessage = context.getString(R.string.failed_to_export_exam);
                    return null;
                }
                else
                {
                    mSuccess = true;
                }

                return null;
            }

            @Override
            protected void onProgressUpdate(Integer... values)
            {
                // values[0] is the progress and values[1] the total, as published in the polling
                // loop.
                if(getView() != null)
                {
                    getView().setProgressWithProgress(values[0]);
                    getView().setProgressWithMax(values[1]);
                }
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                if(getView() != null)
                    getView().keepScreenOn(false);
                if(getView()!=null)
                    getView().stopIndicator();
                if(getView() != null)
                    getView().keepScreenOn(false);
                mExporting = false;
                if(mSuccess)
                {
                    if(getView() != null)
                        getView().exportExamSuccess(mExportedFilePath);
                }
                else
                {
                    if(getView() != null)
                        getView().alertMessage(mErrorMessage);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Fetches a bundle by id from the server in the background. On null it shows the manager's
     * error if there is one, else a not-found message; otherwise the view gets the bundle. It
     * neither checks nor sets mProcessing.
     */
    public void getBundle(String bundleId, boolean isEdit)
    {
        if(getView() != null)
            getView().startIndicatorWithMessage("");
        new AsyncTask<Void, Integer, Void>()
        {
            MTOError error;
            int ret;
            MTOBundle bundle;

            @Override
            protected Void doInBackground(Void... params)
            {
                Context context = MTestMApplication.sContext;

                bundle = Globals.examManager().getBundle(bundleId, isEdit);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                if(getView() != null)
                    getView().stopIndicator();


                if (bundle == null)
                {
                    if(Globals.examManager().getError() != null)
                    {
                        if(getView() != null)
                            getView().alertMessage(Globals.examManager().getError());
                    }
                    else
                    {
                        if(getView() != null)
                            getView().alertMessage(MTestMApplication.sContext.getString(R.string.not_found_bundle_on_server));
                    }
                }
                else
                {
                    if(getView() != null)
                        getView().getBundleSuccess(bundle);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    /**
     * True when the user has paid or the last reward ad was under an hour ago, otherwise false.
     * For example, an ad 30 minutes ago gives 1800 s, below 3600, so true. saveRewardTime records
     * the time compared here.
     */
    public boolean hasNoRewardAdPreviledge()
    {
        if(MTOPrefs.getUserIsPaid())
            return true;

        Date current_date = new Date(System.currentTimeMillis());
        long since_last_seconds = (current_date.getTime() - MTOPrefs.getLastRewardAdTime())/1000;
        if(since_last_seconds < 60*60) {
            return true;
        }

        return false;
    }

    /**
     * Stores the current time in milliseconds, the unit hasNoRewardAdPreviledge subtracts from.
     */
    public void saveRewardTime()
    {
        MTOPrefs.setLastRewardAdTime(new Date().getTime());
    }


    /**
     * Applies four gates in turn. Once the prompt has been shown, it is blocked for 864000 s (ten
     * days) after the last show, and for good after 5 shows. It then needs a turn-in recorded
     * within the last 600 s, and a zero time blocks it. Wrong, favorited and noted questions
     * together must reach 10; mastered ones are read but not counted. Example: shown 12 days ago,
     * 2 shows so far, turned in 5 minutes ago, 6 + 3 + 2 = 11 gives true.
     */
    public boolean canShowInAppReview()
    {
        boolean show_in_app_review = true;
        Date current_date = new Date();
        long since_last_seconds = 0;
        if(MTOPrefs.getLastShowInAppReviewTime() > 0) {
            since_last_seconds = (current_date.getTime() - MTOPrefs.getLastShowInAppReviewTime()) / 1000;
            if ((since_last_seconds < 864000L))
            {
                show_in_app_review = false;
            }

            if(MTOPrefs.getShowInAppReviewCount() >= 5)
            {
                show_in_app_review = false;
            }
        }

        if (show_in_app_review)
        {
            if(MTOPrefs.getLastTurnedInTime() != 0) {
                since_last_seconds = (current_date.getTime() - MTOPrefs.getLastTurnedInTime()) / 1000;
                if (since_last_seconds > 10L*60L)
                {
                    show_in_app_review = false;
                }
            }
            else
                show_in_app_review = false;
        }

        if(show_in_app_review) {
            MTOInteger wrongs = new MTOInteger();
            MTOInteger fav = new MTOInteger();
            MTOInteger note = new MTOInteger();
            MTOInteger mastered = new MTOInteger();
            Globals.examManager().localGetUserQuestionCount(wrongs, fav, note, mastered);
            if ((wrongs.value + fav.value + note.value) < 10)
                show_in_app_review = false;
        }

        return show_in_app_review;
    }


    /**
     * Removes the three listener registrations made in onCreate.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        MainListener.getInstance().unRegistExamListener(this);
        MainListener.getInstance().unRegistAccountListener(this);
        MainListener.getInstance().unRegistEditExamListener(this);
    }
}
