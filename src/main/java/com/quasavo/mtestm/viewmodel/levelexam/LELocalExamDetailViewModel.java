/*
 * Backs a detail screen for one exam held in the local store: it loads the exam and its level data
 * through the global exam manager, reconciles them with server statistics, and pushes the results
 * into an ILELocalExamDetailView. On first bind, sync fetches statistics on a background task,
 * writes newer server values into the local record, and downloads newer logs, questions, levels
 * and best answers. It then calls reloadData, which rebuilds the author text, level counts and
 * answer history and redraws everything through showView. reloadData, uploadQuestionLogs and
 * addFavorite refuse to start while mProcessing is set; sync sets that flag without checking it.
 * Section expand states and cached statistics survive recreation through onSaveInstanceState and
 * onCreate.
 */
package com.quasavo.mtestm.viewmodel.levelexam;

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
import com.quasavo.mtestm.common.MTOExamFullLevel;
import com.quasavo.mtestm.common.MTOExamLevel;
import com.quasavo.mtestm.common.MTOExamLevelAnswer;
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
import com.quasavo.mtestm.viewinterface.levelexam.ILELocalExamDetailView;

import eu.inloop.viewmodel.AbstractViewModel;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

/**
 * View model for the exam detail screen. It also listens for exam, account and exam-edit events
 * from MainListener between onCreate and onDestroy, so its cached exam follows edits made
 * elsewhere.
 */
public class LELocalExamDetailViewModel
        extends AbstractViewModel<ILELocalExamDetailView>
        implements ExamListener, AccountListener, EditExamListener {

    /**
     * Argument key whose string value gives the exam to show; onCreate reads it, and a saved
     * "exam_id" overrides it.
     */
    public static final String ARG_EXAM_ID = "ARG_EXAM_ID";
    public static final String TAG = "LEExamDetailVM";

    /**
     * Local id of the shown exam; every local-store query in this class is keyed by it.
     * onEditExamSaved can replace it when an edit assigns a new id.
     */
    String mExamId = null;
    /**
     * Cached exam record, loaded lazily by onBindView or reloadData; most getters and showMoreMenu
     * dereference it without a null check, so they assume it has been loaded.
     */
    MTOExam mExam;
    String mAuthor = null;
    int mFavorited = 0;
    int mDownloaded = 0;
    boolean mFoundStatistics = false;
    boolean mIsMyFavorited = false;
    boolean mInfoExpanded = true;
    boolean mDescExpanded = false;
    boolean mKeywordsExpanded = false;
    boolean mLastUpdatesExpanded = false;
    boolean mActionsExpanded = false;
    boolean mAnswersExpanded = true;
    float mAverageRating = (float) 0.0;
    int mTotalReviews = 0;
    /**
     * Set whenever local exam data changes behind the screen (listener callbacks, sync writes);
     * reloadData clears it, and it is saved and restored with the instance state.
     */
    Boolean mDataUpdated = false;
    /**
     * Guards exportExam against running twice; it is separate from mProcessing, so an export can
     * overlap a sync or reload.
     */
    Boolean mExporting = false;
    String mExportedFilePath;

    String mErrorMessage;
    Boolean mSuccess;

    /**
     * Server status of the exam, taken from the statistics in sync or forced by sync's bad-request
     * branch; allowAccess compares it against specific values.
     */
    int mExamStatus = 0;

    MTOExamFullLevel mExamFullLevel;
    /**
     * Highest level number treated as reached; see reloadExamLevels and sync for how local and
     * server values are merged. getAvailableLevelsCount and showMoreMenu read it.
     */
    int mMaxLevelNo;
    int mLevelsCount;
    int mTotalRank;
    int mBPCompletedCount;
    String mLatestServerId;
    /**
     * Last statistics object from a successful sync, null until then; the bundle getters read it
     * directly and so require a prior successful sync.
     */
    MTOExamStatistics mExamSt;
    /**
     * Shared busy flag for the background tasks started by sync, reloadData, uploadQuestionLogs
     * and addFavorite; it is set on the main thread before a task starts and cleared in that
     * task's onPostExecute.
     */
    Boolean mProcessing = false;

    @Override
    public void onCreate(Bundle arguments, Bundle savedInstanceState) {
        super.onCreate(arguments, savedInstanceState);

        // The exam id arrives in the arguments; a saved "exam_id" below overwrites it after
        // recreation.
        if (arguments != null)
            mExamId = arguments.getString(ARG_EXAM_ID);

        if (savedInstanceState != null) {
            // The keys read here must match those written in onSaveInstanceState, including the
            // "lastest_server_id" spelling, or values silently fall back to defaults.
            mAuthor = savedInstanceState.getString("author");
            mInfoExpanded = savedInstanceState.getBoolean("info_expanded");
            mDescExpanded = savedInstanceState.getBoolean("desc_expanded");
            mKeywordsExpanded = savedInstanceState.getBoolean("keywords_expanded");
            mLastUpdatesExpanded = savedInstanceState.getBoolean("last_updates_expanded");
            mAnswersExpanded = savedInstanceState.getBoolean("answers_expanded");
            mActionsExpanded = savedInstanceState.getBoolean("actions_expanded");
            mFoundStatistics = savedInstanceState.getBoolean("found_statistics");
            mFavorited = savedInstanceState.getInt("favorited");
            mDownloaded = savedInstanceState.getInt("downloaded");
            mIsMyFavorited = savedInstanceState.getBoolean("is_my_favorited");
            mAverageRating = savedInstanceState.getFloat("average_rating");
            mLatestServerId = savedInstanceState.getString("lastest_server_id");
            mDataUpdated = savedInstanceState.getBoolean("data_updated");
            mExamId = savedInstanceState.getString("exam_id");
            // mExam is left null in both branches so that onBindView reloads it from the local
            // store and starts a sync.
            mExam = null;
        } else {

            mExam = null;
        }

        // These three registrations are undone in onDestroy; without that the singleton would keep
        // calling into a dead view model.
        MainListener.getInstance().registExamListener(this);
        MainListener.getInstance().registAccountListener(this);
        MainListener.getInstance().registEditExamListener(this);
    }

    /**
     * Follows an exam whose id changed on save: the event is ignored when oldId is null or names a
     * different exam, otherwise this screen switches to the new id and reloads its record.
     */
    @Override
    public void onEditExamSaved(String oldId, String examId) {
        if (oldId == null)
            return;
        if (!oldId.equals(mExamId))
            return;
        mExamId = examId;
        mExam = Globals.examManager().localGetExam(mExamId);
        mDataUpdated = true;
    }

    @Override
    public void onExamUpdated(String examId) {
        // Reloads by mExamId, whatever id the event carries, so any exam-update notification
        // refreshes this screen's copy and marks the data as changed.
        mExam = Globals.examManager().localGetExam(mExamId);
        mDataUpdated = true;
    }

    @Override
    public void onAccountLoginLogout() {

        // Login state changes affect author checks and menu contents, so the data is only flagged
        // as changed here.
        mDataUpdated = true;
    }

    @Override
    public void onAccountProfileChanged() {

    }

    @Override
    public void onBindView(ILELocalExamDetailView view) {
        super.onBindView(view);
        // Only the first bind with no cached exam loads it and syncs; later binds, such as after a
        // configuration change with the exam already cached, do nothing extra.
        if (mExam == null) {
            mExam = Globals.examManager().localGetExam(mExamId);
            sync();
        }
    }

    /**
     * Runs on the reloadData background thread. mMaxLevelNo takes the local highest answered
     * level, raised to the server value once a sync has succeeded.
     */
    public void reloadExamLevels() {
        // The full level set is kept for getExamLevel; the level count is fetched separately into
        // mLevelsCount. Example: local highest answered level 2 with server maxLevelNo 4 gives
        // mMaxLevelNo 4.
        mExamFullLevel = Globals.examManager().localGetExamFullLevel(mExamId);
        Globals.examManager().localGetExamLevelAnswers(mExamId);
        MTOInteger levelNo = new MTOInteger();
        Globals.examManager().localGetHighestAnsweredExamLevel(mExamId, levelNo);
        mMaxLevelNo = mExamSt != null ? Math.max(levelNo.value, mExamSt.maxLevelNo()) : levelNo.value;
        MTOInteger levelsCount = new MTOInteger();
        Globals.examManager().localGetExamLevelsCount(mExamId, levelsCount);
        mLevelsCount = levelsCount.value;
    }

    /**
     * Access check in a fixed order: no exam denies, a local exam allows, the author is allowed
     * before the status is checked, and only two status values deny everyone else.
     */
    public boolean allowAccess() {
        if (mExam == null)
            return false;

        if (mExam.isLocal())
            return true;

        // 作者肯定可以访问
        if (mExam.authorIdIs(Globals.account().userId()))
            return true;

        // 被禁止或excluded then can't access
        if (mExamStatus == 9 || mExamStatus == 20) // excluded 或 forbidden
            return false;

        return true;
    }

    /**
     * Starts the server refresh; the indicator is shown with an empty message, and mProcessing
     * blocks reloadData, uploads and favorite toggles until onPostExecute clears it.
     */
    public void sync() {
        mProcessing = true;
        if (getView() != null)
            getView().startIndicatorWithMessage("");

        new AsyncTask<Void, Void, Void>() {

            // Task-local results: st holds the fetched statistics and error the manager's error
            // when the fetch fails.
            MTOExamStatistics st;
            boolean examLevelsUpdated = false;
            int ret;
            MTOError error = null;

            @Override
            protected Void doInBackground(Void... voids) {
                MTOExamManager examMgr = Globals.examManager();
                MTOInteger retCode = new MTOInteger();
                // Clearing first makes the getError call below reflect only this sync's request.
                examMgr.clearError();
                st = null;
                // An exam with an empty server id is never queried, so st stays null and the
                // failure branch takes whatever error the manager reports; if that is null,
                // onPostExecute proceeds as on success without new statistics.
                if (mExam.serverId().length() > 0)
                    st = examMgr.getExamStatisticsLoginUser(mExam.serverId(), retCode);

                // A return code other than 1 counts as failure even when statistics came back.
                if (st == null || retCode.value != 1) {
                    error = examMgr.getError();
                } else {
                    mExamSt = st;
                    mTotalRank = st.totalLevelRank();
                    boolean examOrStatUpdated = false;

                    // mMaxLevelNo only ever rises here, so a server value lower than the local
                    // highest answered level never lowers progress.
                    if (mMaxLevelNo < st.maxLevelNo()) {
                        examLevelsUpdated = true;
                        mMaxLevelNo = st.maxLevelNo();
                    }

                    MTOInteger rankDuration = new MTOInteger();
                    // The local rank duration is raised to the server's value only when the local
                    // read succeeded and the local value is smaller; it is never lowered.
                    // getExamStatisticsText reads this stored value.
                    ret = examMgr.localGetExamRankDuration(mExam.Id(), rankDuration);
                    if (ret == 0) {
                        if (rankDuration.value < st.rankDuration())
                            examMgr.localSetExamRankDuration(mExam.Id(), st.rankDuration());
                    }

                    mLatestServerId = st.latestServerId();
                    // Update exam
                    if (mExam.revision() != st.revision()) {
                        MTOExam exam = examMgr.getExam(mExam.serverId());
                        if (exam != null) {
                            mExam.setDesc(exam.desc());
                            mExam.setLastUpdates(exam.lastUpdates());
                            mExam.setKeywords(exam.keywords());
                            mExam.setRevision(exam.revision());
                            mExam.setIsPrivate(exam.isPrivate());
                            mExam.setModified(exam.modified());
                            examMgr.localUpdateExam(mExam);
                            examOrStatUpdated = true;
                        }
                    }
                    // Runs after the revision copy, so the privacy flag and status from the
                    // statistics win over those from the fetched exam.
                    if (st.isPrivate() != mExam.isPrivate()
                            || st.status() != mExam.serverStatus()) {
                        mExam.setIsPrivate(st.isPrivate());
                        mExam.setServerStatus(st.status());
                        examMgr.localUpdateExam(mExam);
                        examOrStatUpdated = true;
                    }

                    mFavorited = st.favorited();
                    mDownloaded = st.downloaded();
                    mIsMyFavorited = st.myFavorited();
                    mAverageRating = st.averageRating();
                    mTotalReviews = st.totalReviews();
                    mFoundStatistics = true;
                    // showMoreMenu and allowAccess read these cached values; mFoundStatistics lets
                    // showView redraw them after a reload without another sync.
                    mExamStatus = st.status();

                    // Download question logs
                    MTOLong wrongModifiedTime = new MTOLong();
                    MTOLong favoriteModifiedTime = new MTOLong();
                    MTOLong noteModifiedTime = new MTOLong();
                    MTOLong masteredModifiedTime = new MTOLong();
                    // Reads the local modified times of the wrong, favorite, note and mastered
                    // logs; a download happens only when the read succeeded and at least one local
                    // time is older than the server's.
                    ret = examMgr.localGetExamQuestionLogModified(mExam.Id(), wrongModifiedTime, favoriteModifiedTime,
                            noteModifiedTime, masteredModifiedTime);
                    if (ret == 0 &&
                            (wrongModifiedTime.value < st.wrongModifiedSeconds()
                                    || favoriteModifiedTime.value < st.favoriteModifiedSeconds()
                                    || noteModifiedTime.value < st.noteModifiedSeconds()
                                    || masteredModifiedTime.value < st.masteredModifiedSeconds())) {
                        ret = examMgr.downloadQuestionLogs(mExam.Id(), mExam.serverId());
                    }

                    // Download questions
                    if (st.questionRevision() > mExam.questionRevision())
                        ret = examMgr.downloadExamOneQuestions(mExamId);

                    // Download levels from server
                    if (ret == 0 && st.levelRevision() > mExam.levelRevision()) {
                        ret = examMgr.downloadExamOneLevels(mExamId);
                        if (ret == 0)
                            examLevelsUpdated = true;
                    }

                    // Download level best answers
                    if (st.levelAnswerModifiedSeconds() > 0
                            && examMgr.downloadLevelBestAnswers(mExamId, st.levelAnswerModifiedSeconds()))
                        examLevelsUpdated = true;

                    // mDataUpdated is raised only when the exam record or its status was written
                    // locally, not for downloaded logs, questions or levels.
                    if (examOrStatUpdated)
                        mDataUpdated = true;
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                if (getView() != null)
                    getView().stopIndicator();
                // Cleared on every path, and before reloadData, which returns at once while the
                // flag is set.
                mProcessing = false;

                // When no valid account exists, any error ends the screen with a toast; with no
                // error it falls through to the normal refresh.
                if (!Globals.account().isValid()) { // 未登入
                    if (error != null) {
                        if (getView() != null) {
                            getView().toastMessage(error.getLocalizedMessage());
                            getView().finish();
                        }
                        return;
                    }
                } else if (error != null) {
                    // For a logged-in user, lost connectivity only alerts and the screen stays,
                    // showing local data.
                    if (error.getErrorCode() == MTOError.MTRetCode_No_Internet) {
                        if (getView() != null)
                            getView().alertMessage(MTestMApplication.sContext.getString(R.string.no_internet_sync_questions));
                    } else if (error.getRetCode() == MTOError.MTRetCode_Http_Bad_Request && error.getErrorCode() == 96) {
                        mExamStatus = 9;
                        if (mExam.serverStatus() != 9) {
                            mExam.setServerStatus(9);
                            Globals.examManager().localUpdateExam(mExam);
                            mDataUpdated = true;
                        }
                        if (getView() != null)
                            getView().alertMessage(MTestMApplication.sContext.getString(R.string.not_found_exam_sync_questions));
                    } else {
                        if (getView() != null) {
                            getView().toastMessage(error.getLocalizedMessage());
                            getView().finish();
                        }
                        return;
                    }
                }
                // The study-time text is built from the rank duration that doInBackground may just
                // have raised.
                String stText = getExamStatisticsText();

                // Called after mProcessing was cleared above, so this reload is not skipped; it
                // redraws the exam and level data asynchronously.
                reloadData();

                if (getView() != null) {
                    getView().showStatistic(stText);
                }
                // These views are drawn only when statistics have been found at some point,
                // whether in this sync or restored from saved state.
                if (mFoundStatistics) {
                    showCount();
                    showAverageRating();
                    showLatestVersion();
                    showMoreMenu();
                    // The bundle section appears only when the statistics name a non-empty bundle
                    // id.
                    if (mExamSt != null && !TextUtils.isEmpty(mExamSt.bundleId()) && getView() != null) {
                        getView().showExamBundle();
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }

    /**
     * Returns true only when an upload task was started; it returns false when busy, offline, when
     * the need check fails, or when nothing needs uploading. When it returns true, the view hears
     * back through uploadQuestionLogsFinished on both success and failure.
     */
    public boolean uploadQuestionLogs() {
        if (mProcessing)
            return false;
        // A reachability status of 0 is treated as offline, and no upload is tried.
        int reachabilityStatus = MTOJNICallback.currentReachabilityStatus();
        if (reachabilityStatus == 0) {
            return false;
        }

        // check if need upload question logs
        boolean includeWrongLogs = MTOPrefs.getIncludeWrongLogs();
        MTOExamManager examMgr = Globals.examManager();
        MTOInteger needUploadWrongLogs = new MTOInteger();
        MTOInteger needUploadStudyLogs = new MTOInteger();
        int ret = examMgr.localIsNeedUploadQuestionLogs(includeWrongLogs,
                needUploadWrongLogs, needUploadStudyLogs);
        if (ret == 0 && (needUploadWrongLogs.value == 1 || needUploadStudyLogs.value == 1)) {
            boolean needUploadStudy = false;
            if (needUploadStudyLogs.value == 1)
                needUploadStudy = true;
            // Copied into a final local so the anonymous task below can capture it.
            final boolean needUploadStudyLogs1 = needUploadStudy;
            mProcessing = true;
            if (getView() != null)
                getView().startIndicatorWithMessage(MTestMApplication.sContext.getString(R.string.upload_wrong_fav_note));

            new AsyncTask<Void, Void, Void>() {
                int ret;

                @Override
                protected Void doInBackground(Void... voids) {
                    MTOInteger overallWrongCount = new MTOInteger();
                    ret = Globals.examManager().uploadQuestionLogs(overallWrongCount,
                            includeWrongLogs, needUploadStudyLogs1);
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    super.onPostExecute(aVoid);
                    mProcessing = false;
                    if (getView() != null)
                        getView().stopIndicator();

                    // A failed upload still ends with uploadQuestionLogsFinished, so the caller
                    // continues either way.
                    if (ret != 0) {
                        if (getView() != null)
                            getView().toastMessage(MTestMApplication.sContext.getString(R.string.failed_to_upload));
                    }

                    if (getView() != null)
                        getView().uploadQuestionLogsFinished();
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

            return true;
        }
        return false;
    }

    /**
     * Builds the overflow menu flags. Local exams can be deleted but not shared or favorited;
     * private exams hide edit, share and start from non-authors; public exams hide edit from
     * non-authors.
     */
    public void showMoreMenu() {
        boolean showEdit = true;
        boolean showShare = true;
        boolean showStart = true;
        boolean showDelete = false;
        boolean showFavorite = true;
        boolean showUnFavorite = false;

        if (mExam.isLocal()) { // 本地
            showDelete = true;
            showFavorite = false;
            showShare = false;
        } else if (mExam.isPrivate()) {
            // 非作者不能使用编辑、分享和开始功能
            if (!mExam.authorIdIs(Globals.account().userId())) {
                showStart = false;
                showEdit = false;
                showShare = false;
            }
        } else if (!mExam.authorIdIs(Globals.account().userId())) { // 非作者
            showEdit = false;
        }

        // Local exams and the author's own exams always show delete; for other exams, start is
        // hidden while mMaxLevelNo is below 0. For example, a public exam by another user with
        // mMaxLevelNo -1 shows neither edit nor start.
        if (mExam.isLocal() || mExam.authorIdIs(Globals.account().userId()))
            showDelete = true;
        else if (maxLevelNo() < 0)
            showStart = false;

        // Favorite and unfavorite are mutually exclusive; when the exam is already favorited,
        // unfavorite replaces favorite, but only where favorite was allowed at all.
        if (showFavorite && mIsMyFavorited) {
            showFavorite = false;
            showUnFavorite = true;
        }

        if (getView() != null)
            getView().showMoreMenu(showEdit, showShare, showFavorite, showUnFavorite, showStart, showDelete);
    }

    /**
     * Reloads local data in the background and redraws; it returns at once while any other task
     * holds mProcessing, so callers cannot rely on it always running.
     */
    public void reloadData() {

        if (mProcessing)
            return;

        mProcessing = true;

        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... voids) {
                // Handles the case where sync or the listeners have not loaded the exam yet.
                if (mExam == null) {
                    mExam = Globals.examManager().localGetExam(mExamId);
                }

                if (mExam == null)
                    return null;

                if (mDataUpdated) {
                    mDataUpdated = false;
                }

                // Author text is empty for local exams; otherwise it is the contact's display name
                // when the contact is stored locally, else the name the exam reports for the
                // current user id, each followed by " >".
                if (mExam.isLocal()) {
                    mAuthor = "";
                } else {
                    MTOContactManager contactMgr = Globals.contactManager();
                    MTOAccount account = Globals.account();
                    MTOUser user = contactMgr.localGetContact(mExam.authorId());
                    if (user != null)
                        mAuthor = String.format(Locale.US, "%s >", user.displayedName());
                    else
                        mAuthor = String.format(Locale.US, "%s >", mExam.authorName(account.userId()));
                }

                mBPCompletedCount = Globals.examManager().localGetBatchQuestionCompletedCount(mExam.Id());

                // Runs on this background thread, so the level data and mMaxLevelNo are ready
                // before showView runs in onPostExecute.
                reloadExamLevels();
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // The view is redrawn before the flag is cleared and reloadDataFinished is sent,
                // so the listener sees fresh data.
                showView();
                mProcessing = false;
                if (getView() != null)
                    getView().reloadDataFinished();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Toggles the favorite on the server: it removes the favorite when the exam is favorited and
     * adds one otherwise, with the direction taken from mIsMyFavorited when the task runs.
     */
    public void addFavorite() {
        if (mProcessing)
            return;
        mProcessing = true;
        if (getView() != null)
            getView().startIndicatorWithMessage(MTestMApplication.sContext.getString(R.string.processing));
        new AsyncTask<Void, Void, Void>() {
            MTOError error = null;
            int ret;

            @Override
            protected Void doInBackground(Void... voids) {
                if (mIsMyFavorited)
                    ret = Globals.examManager().deleteFavoritedExam(mExam.serverId());
                else
                    ret = Globals.examManager().addFavoritedExam(mExam.serverId());
                if (ret != 0) {
                    error = Globals.examManager().getError();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                if (getView() != null)
                    getView().stopIndicator();
                mProcessing = false;
                if (ret == 0) {
                    // Change local exam fields
                    mIsMyFavorited = !mIsMyFavorited;
                    showMoreMenu();
                    if (getView() != null)
                        getView().toastMessage(MTestMApplication.sContext.getString(R.string.success));
                } else {
                    if (getView() != null)
                        getView().alertMessage(error);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Full redraw from cached fields; it is a no-op without a bound view and re-reads the answer
     * list from the local store on the calling thread.
     */
    void showView() {
        if (getView() == null)
            return;

        getView().showExam(mExam, mAuthor, mBPCompletedCount);
        getView().expandInfo(mInfoExpanded);
        getView().expandDesc(mDescExpanded);
        getView().expandKeywords(mKeywordsExpanded);
        getView().expandLastUpdates(mLastUpdatesExpanded);
        // Empty or null text hides the last-updates and keywords sections.
        getView().showLastUpdates(!TextUtils.isEmpty(mExam.lastUpdates()));
        getView().showKeywords(!TextUtils.isEmpty(mExam.keywords()));
        getView().expandAnswers(mAnswersExpanded);
        // Statistics views are only redrawn once a sync has found statistics.
        if (mFoundStatistics) {
            showCount();
            showAverageRating();
            showLatestVersion();
        }
        getView().showStatistic(getExamStatisticsText());
        showMoreMenu();

        // Each answer becomes a map with the keys "id", "date", "success" (1 or 0) and "level_no";
        // the view must read these exact keys. A null result leaves the shown list unchanged.
        MTOExamLevelAnswer[] answers = Globals.examManager().localGetExamLevelAnswers(mExamId);
        if (answers != null) {
            ArrayList<HashMap<String, Object>> examAnswerListData = new ArrayList<HashMap<String, Object>>();
            HashMap<String, Object> map;
            for (MTOExamLevelAnswer answer : answers) {
                map = new HashMap<>();
                map.put("id", answer.answerId());
                map.put("date", MTODataConverter.localizedDateFrom(answer.handedIn()));
                map.put("success", answer.success() ? 1 : 0);
                map.put("level_no", answer.levelNo());
                examAnswerListData.add(map);
            }

            getView().showExamAnswers(examAnswerListData);
        }
    }

    /**
     * Each expand method flips its stored flag and pushes it to the view; the flags persist even
     * with no view bound and are reapplied by showView.
     */
    public void expandInfo() {
        mInfoExpanded = !mInfoExpanded;
        if (getView() != null)
            getView().expandInfo(mInfoExpanded);
    }

    public void expandDesc() {
        mDescExpanded = !mDescExpanded;
        if (getView() != null)
            getView().expandDesc(mDescExpanded);
    }

    public void expandKeywords() {
        mKeywordsExpanded = !mKeywordsExpanded;
        if (getView() != null)
            getView().expandKeywords(mKeywordsExpanded);
    }

    public void expandLastUpdates() {
        mLastUpdatesExpanded = !mLastUpdatesExpanded;
        if (getView() != null)
            getView().expandLastUpdates(mLastUpdatesExpanded);
    }

    public boolean actionsExpanded() {
        return mActionsExpanded;
    }

    public void expandActions() {
        mActionsExpanded = !mActionsExpanded;
        if (getView() != null)
            getView().expandActions(mActionsExpanded);
    }

    public boolean answersExpanded() {
        return mAnswersExpanded;
    }

    public void expandAnswers() {
        mAnswersExpanded = !mAnswersExpanded;
        if (getView() != null)
            getView().expandAnswers(mAnswersExpanded);
    }

    /**
     * Deletes all stored answers for this exam, then redraws so the answer list is re-read.
     */
    public void clearExamAnswers() {
        Globals.examManager().localDeleteExamAnswers(mExamId);
        showView();
    }

    /**
     * Deletes a single answer by its own id and redraws the list.
     */
    public void deleteLevelExamAnswer(String answerId) {
        Globals.examManager().localDeleteExamAnswer(answerId);
        showView();
    }

    public int maxLevelNo() {
        return mMaxLevelNo;
    }

    /**
     * Local exams and the author's exams unlock every level; other users get levels up to
     * mMaxLevelNo plus one, capped at the level count. Example: mMaxLevelNo 2 with 10 levels gives
     * 3, and mMaxLevelNo -1 gives 0.
     */
    public int getAvailableLevelsCount() {
        // 本地题目或作者
        if (mExam.isLocal() || mExam.authorIdIs(Globals.account().userId()))
            return levelsCount();

        int count = maxLevelNo() + 1;

        return count > levelsCount() ? levelsCount() : count;
    }

    public int levelsCount() {
        return mLevelsCount;
    }

    public int totalRank() {
        return mTotalRank;
    }

    /**
     * The value set here is overwritten by the next successful sync.
     */
    public void setTotalRank(int rank) {
        mTotalRank = rank;
    }

    public MTOExam getExam() {
        return mExam;
    }

    public String getExamId() {
        return mExamId;
    }

    public boolean getExamIsLocal() {
        return mExam.isLocal();
    }

    public String getAuthorId() {
        return mExam.authorId();
    }

    /**
     * Returns an empty string rather than failing when the exam has not been loaded.
     */
    public String getServerId() {
        if (mExam == null)
            return "";

        return mExam.serverId();
    }

    public String latestServerId() {
        return mLatestServerId;
    }

    public int examStatus() {
        return mExamStatus;
    }

    /**
     * True only when the local count read succeeds, the exam is loaded, and the stored count
     * differs from the exam's questionsCount; a failed read gives false.
     */
    public Boolean questionsCountIsWrong() {
        MTOLong questionsCount = new MTOLong();
        if (Globals.examManager().localGetQuestionsCount(mExamId, questionsCount) == 0 &&
                mExam != null &&
                questionsCount.value != mExam.questionsCount()) {
            return true;
        } else
            return false;
    }

    /**
     * A failed count read gives false, so only a successful read of exactly zero reports no
     * questions.
     */
    public Boolean noQuestions() {
        MTOLong questionsCount = new MTOLong();

        if (Globals.examManager().localGetQuestionsCount(mExamId, questionsCount) == 0
                && questionsCount.value == 0)
            return true;
        else
            return false;
    }

    public ServerExam serverExam() {
        return new ServerExam(mExam);
    }

    void showCount() {
        if (getView() == null)
            return;

        getView().showCount(mFavorited, mDownloaded);
    }

    void showAverageRating() {
        if (getView() == null)
            return;

        getView().showAverageRating(mAverageRating, mTotalReviews);
    }

    void showLatestVersion() {
        if (getView() == null)
            return;

        getView().showLatestVersion(mExam);
    }

    /**
     * Batch size comes from the practice preference; the local store picks the question numbers.
     */
    public int[] getBatchQuestionNoes() {
        int count = MTOPrefs.getPracticeBatchSize();
        return Globals.examManager().localGetBatchQuestionNoes(mExamId, count);
    }

    /**
     * Scans every question index from 0 to questionsCount minus 1 and keeps those whose wrong flag
     * is 1. It returns null, not an empty array, when none match; for example, 5 questions with
     * wrong flags at 1 and 3 give [1, 3].
     */
    public int[] getWrongNoes() {
        ArrayList<Integer> result = new ArrayList<>();
        for (int i = 0; i < mExam.questionsCount(); i++) {
            MTOInteger wrong = new MTOInteger();
            Globals.examManager().localGetQuestionWrong(mExamId, i, wrong);
            if (wrong.value == 1) {
                result.add(new Integer(i));
            }
        }

        if (result.size() == 0)
            return null;

        int[] indesies = new int[result.size()];
        for (int i = 0; i < result.size(); i++) {
            indesies[i] = result.get(i).intValue();
        }
        return indesies;
    }

    /**
     * Same batch-size preference as getBatchQuestionNoes, but the local store selects random
     * question numbers.
     */
    public int[] getRandomPracticeNoes() {
        ArrayList<Integer> result = new ArrayList<>();
        int count = MTOPrefs.getPracticeBatchSize();
        return Globals.examManager().localGetRandomQuestionNoes(mExamId, count);
    }

    /**
     * Same scan as getWrongNoes using the favorited flag, with null when none match.
     */
    public int[] getFavoritedNoes() {
        ArrayList<Integer> result = new ArrayList<>();
        for (int i = 0; i < mExam.questionsCount(); i++) {
            MTOInteger favorited = new MTOInteger();
            Globals.examManager().localGetQuestionFavorited(mExamId, i, favorited);
            if (favorited.value == 1) {
                result.add(new Integer(i));
            }
        }

        if (result.size() == 0)
            return null;

        int[] indesies = new int[result.size()];
        for (int i = 0; i < result.size(); i++) {
            indesies[i] = result.get(i).intValue();
        }
        return indesies;
    }

    /**
     * Same scan using the noted flag; the note text and time are fetched but only the flag decides
     * inclusion.
     */
    public int[] getNotedNoes() {
        ArrayList<Integer> result = new ArrayList<>();
        for (int i = 0; i < mExam.questionsCount(); i++) {
            MTOInteger noted = new MTOInteger();
            MTOString noteText = new MTOString();
            MTOString noteModified = new MTOString();
            Globals.examManager().localGetQuestionNoted(mExamId, i, noted, noteText, noteModified);
            if (noted.value == 1) {
                result.add(new Integer(i));
            }
        }

        if (result.size() == 0)
            return null;

        int[] indesies = new int[result.size()];
        for (int i = 0; i < result.size(); i++) {
            indesies[i] = result.get(i).intValue();
        }
        return indesies;
    }


    /**
     * The bundle getters require mExamSt, which exists only after a successful sync; sync shows
     * the bundle section only when bundleId is non-empty.
     */
    public String getExamBundleId() {
        return mExamSt.bundleId();
    }

    public boolean getExamBundleIsEditing() {
        return false;
    }

    public String getExamBundleTitle() {
        return mExamSt.bundleTitle();
    }

    public String getExamBundleDesc() {
        return mExamSt.bundleDesc();
    }

    public String getExamBundleLogoUrl() {
        return mExamSt.bundleLogoUrl();
    }

    public void unRandomExamQuestions() {
        Globals.examManager().localUnRandomExamQuestionNoes(mExamId);
    }

    /**
     * Treats the stored rank duration as seconds and returns an empty string under one minute.
     * Example: 3900 gives hours 1 and mins (3900-3600)/60 = 5, using the hours-and-minutes text;
     * 3600 uses the hours-only text; 1800 gives 30 minutes.
     */
    public String getExamStatisticsText() {
        String st = "";

        MTOInteger rankDuration = new MTOInteger();
        Globals.examManager().localGetExamRankDuration(mExamId, rankDuration);
        int mins = rankDuration.value / 60;
        int hours = rankDuration.value / 3600;
        if (mins > 0) {
            if (hours > 0) {
                mins = (rankDuration.value - hours * 3600) / 60;
                if (mins > 0) {
                    st = String.format(Locale.US, MTestMApplication.sContext.getString(R.string.learned_hours_mins),
                            hours, mins);
                } else
                    st = String.format(Locale.US, MTestMApplication.sContext.getString(R.string.learned_hours), hours);

            } else
                st = String.format(Locale.US, MTestMApplication.sContext.getString(R.string.learned_mins),
                        mins);
        }
        return st;
    }

    /**
     * Exports the exam to a file under the cache directory, showing a progress dialog; a second
     * call while exporting is ignored, and the screen is kept on for the duration.
     */
    public void exportExam() {
        if (mExporting)
            return;
        if (getView() != null)
            getView().keepScreenOn(true);
        mExporting = true;
        if (getView() != null)
            getView().startProgressWithMessage(MTestMApplication.sContext.getString(R.string.exporting));
        mErrorMessage = "";
        mSuccess = false;

        new AsyncTask<Void, Integer, Void>() {

            @Override
            protected Void doInBackground(Void... voids) {
                int ret = -1;
                Context context = MTestMApplication.sContext;
                // Any previous export directory is deleted first, so each export starts from an
                // empty folder.
                String cacheDirPath = MTestMApplication.sContext.getCacheDir().getAbsolutePath() + "/export/";
                File cacheDir = new File(cacheDirPath);
                if (cacheDir.exists()) {
                    FileUtil.deleteDir(cacheDir);
                }
                // An empty user id is passed when no valid account exists.
                String userId = "";
                if (Globals.account().isValid())
                    userId = Globals.account().userId();
                MTOLocalDB localDB = MTOLocalDB.getInstance();
                MTOExportExamTask task = new MTOExportExamTask(localDB.getInstanceHandle(),
                        userId, cacheDir.getAbsolutePath(), MTOError.getCurrentLanguage());
                // A zero return means the export task started; progress is then polled every 200
                // ms and published as the pair (progress, total) until the task stops running.
                ret = task.exportExam(mExamId);
                if (ret == 0) {// succ
                    int progress = 0;
                    int total = 0;
                    while (true) {
                        progress = task.progress();
                        total = task.total();
                        publishProgress(progress, total);
                        try {
                            // 阻塞200ms
                            Thread.sleep(200);
                        } catch (Exception ex) {
                        }
                        if (!task.running())
                            break;
                    }

                    // The final result comes from waitTillFinish; only a zero result records the
                    // exported file path.
                    ret = task.waitTillFinish();
                    if (ret == 0) {// succ
                        mExportedFilePath = task.exportedFilePath();
                    }
                }
                if (ret != 0) {
                    mErrorMessage = context.getString(R.string.failed_to_export_exam);
                } else {
                    mSuccess = true;
                }
                return null;
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                if (getView() != null)
                    getView().setProgressWithProgress(values[0]);
                if (getView() != null)
                    getView().setProgressWithMax(values[1]);
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                if (getView() != null)
                    getView().keepScreenOn(false);
                if (getView() != null)
                    getView().stopIndicator();
                if (getView() != null)
                    getView().keepScreenOn(false);
                mExporting = false;
                // Success passes the exported path to the view; failure shows the generic export
                // error message.
                if (mSuccess) {
                    if (getView() != null)
                        getView().exportExamSuccess(mExportedFilePath);
                } else {
                    if (getView() != null)
                        getView().alertMessage(mErrorMessage);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Fetches a bundle from the server in the background; a null result shows the manager's error
     * when one exists, otherwise a not-found message.
     */
    public void getBundle(final String bundleId, final boolean isEditing) {
        if (getView() != null)
            getView().startIndicatorWithMessage("");
        new AsyncTask<Void, Integer, Void>() {
            MTOBundle bundle;
            MTOError error;
            int ret;

            @Override
            protected Void doInBackground(Void... voids) {
                Context context = MTestMApplication.sContext;
                bundle = Globals.examManager().getBundle(bundleId, isEditing);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                if (getView() != null)
                    getView().stopIndicator();

                if (bundle == null) {
                    if (Globals.examManager().getError() != null) {
                        if (getView() != null)
                            getView().alertMessage(Globals.examManager().getError());
                    } else {
                        if (getView() != null)
                            getView().alertMessage(MTestMApplication.sContext.getString(R.string.not_found_bundle_on_server));
                    }
                } else {
                    if (getView() != null)
                        getView().getBundleSuccess(bundle);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Keys written here must stay in step with those read in onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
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

    public String getExamTitle() {
        if (mExam == null)
            return "";
        return mExam.title();
    }

    /**
     * Requires reloadExamLevels to have run; before that mExamFullLevel is null.
     */
    public MTOExamLevel getExamLevel(int levelNo) {
        return mExamFullLevel.getLevel(levelNo);
    }

    /**
     * True for paid users, or when fewer than 3600 seconds have passed since the stored reward
     * time. Example: a reward 30 minutes ago gives 1800 seconds and returns true.
     */
    public boolean hasNoRewardAdPreviledge() {
        if (MTOPrefs.getUserIsPaid())
            return true;

        long rewardTime = (new Date(System.currentTimeMillis())).getTime();
        long lastRewardTime = MTOPrefs.getLastRewardAdTime();

        long seconds = (rewardTime - lastRewardTime) / 1000;

        return seconds < 3600;

    }

    /**
     * Stores the current time in milliseconds, the same unit hasNoRewardAdPreviledge subtracts
     * before dividing by 1000.
     */
    public void saveRewardTime() {
        MTOPrefs.setLastRewardAdTime(new Date().getTime());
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
