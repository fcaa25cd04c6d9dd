/*
 * Drives an Android exam-detail screen for the exam whose server id arrives in the arguments. It
 * loads the exam, its author text and its statistics on a background thread, then pushes them to
 * the bound view. Each user action runs as an AsyncTask: toggling a favorite, downloading, saving
 * into a folder, exporting to a file or fetching a bundle. Its doInBackground calls the exam
 * manager from Globals, and its onPostExecute reports to the view, which is null-checked before
 * each call. reloadData and doDownloadExam fill mExam and mServerExam, which showView,
 * showMoreMenu and most getters then read. Section flags and statistics survive recreation through
 * onSaveInstanceState and onCreate.
 */
package com.quasavo.mtestm.viewmodel;

import android.content.Context;
import android.content.DialogInterface;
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
import com.quasavo.mtestm.common.MTODownloadExamTask;
import com.quasavo.mtestm.common.MTOError;
import com.quasavo.mtestm.common.MTOExam;
import com.quasavo.mtestm.common.MTOExamManager;
import com.quasavo.mtestm.common.MTOExamStatistics;
import com.quasavo.mtestm.common.MTOExportExamTask;
import com.quasavo.mtestm.common.MTOGroupHomework;
import com.quasavo.mtestm.common.MTOInteger;
import com.quasavo.mtestm.common.MTOLocalDB;
import com.quasavo.mtestm.common.MTOLong;
import com.quasavo.mtestm.common.MTOString;
import com.quasavo.mtestm.common.MTOUser;
import com.quasavo.mtestm.listenerinterface.AccountListener;
import com.quasavo.mtestm.model.ServerExam;
import com.quasavo.mtestm.util.FileUtil;
import com.quasavo.mtestm.viewinterface.IServerExamDetailView;

import eu.inloop.viewmodel.AbstractViewModel;

import java.io.File;
import java.util.Locale;

public class ServerExamDetailViewModel extends AbstractViewModel<IServerExamDetailView> implements AccountListener {

    @SuppressWarnings("unused")
    static final String TAG = "ServerExamDetailVM";
    /**
     * Argument key for the server id of the exam to show; it is read once in onCreate and then
     * used by every server lookup.
     */
    public static final String ARG_SERVER_ID = "ARG_SERVER_ID";
    /**
     * Argument key that, when true, starts downloadExam as soon as reloadData finds the exam.
     */
    public static final String ARG_DOWNLOAD_NOW = "ARG_DOWNLOAD_NOW";

    /**
     * mAuthor holds the author display text with a trailing " >", as built in reloadData.
     */
    String mServerId, mAuthor;
    /**
     * Counts taken from the exam statistics; they stay zero until statistics are found.
     */
    int  mFavorited, mDownloaded;
    /**
     * Set only when statistics came back; showView shows the count, rating and latest version only
     * when it is true.
     */
    boolean mFoundStatistics;
    /**
     * Whether the current user has favorited the exam; addFavorite uses it to choose between
     * adding and removing, and flips it on success.
     */
    boolean mIsMyFavorited;
    /**
     * Open or closed states of the view's sections, toggled by the expand methods and kept across
     * recreation.
     */
    boolean mInfoExpanded, mDescExpanded, mKeywordsExpanded, mLastUpdatesExpanded;
    float mAverageRating;
    int mTotalReviews;
    /**
     * True when localFindServerId returns 1 for the exam, after a successful save, or after a
     * homework download.
     */
    boolean mLocalFound;
    boolean mIsLevelExam;
    boolean mDownloadNow;
    String mErrorMessage;
    /**
     * mSuccess and mErrorMessage carry the export result from doInBackground to onPostExecute.
     */
    Boolean mSuccess;
    /**
     * Guards exportExam against starting a second export while one is running.
     */
    Boolean mExporting;
    String mExportedFilePath;

    /**
     * Server id of the latest version, as reported by the statistics.
     */
    String mLatestServerId;
    ServerExam mServerExam;
    MTOExam mExam;
    MTOExamStatistics mExamSt;
    /**
     * First homework of the user's groups tied to this exam; when set, downloads go through
     * downloadHomework instead of download.
     */
    MTOGroupHomework mHomework;

    /**
     * mDownloading blocks a second download; mStopDownloading is set by the progress dialog's
     * button and polled by the download loop.
     */
    boolean mDownloading, mStopDownloading;
    /**
     * True while reloadData runs; onCreate starts it as true, so isReloading reports loading
     * before the first bind.
     */
    Boolean mReloading;


    @Override
    public void onCreate(Bundle arguments, Bundle savedInstanceState) {
        super.onCreate(arguments, savedInstanceState);

        // Defaults come first; arguments and saved state then overwrite them, so a restored value
        // wins over a default.
        mServerId = null;
        mAuthor = null;
        mFavorited = 0;
        mDownloaded = 0;
        mFoundStatistics = false;
        mIsMyFavorited = false;
        mInfoExpanded = true;
        mDescExpanded = true;
        mKeywordsExpanded = false;
        mLastUpdatesExpanded = false;
        mAverageRating = 0;
        mTotalReviews = 0;
        mLocalFound = false;
        mIsLevelExam = false;
        mDownloadNow = false;
        mExporting = false;

        mExamSt = null;
        mReloading = true;

        // With no arguments mServerId stays null, and reloadData then looks up a null id.
        if (arguments != null) {
            mServerId = arguments.getString(ARG_SERVER_ID);
            mDownloadNow = arguments.getBoolean(ARG_DOWNLOAD_NOW, false);
        }

        mDownloading = false;
        mServerExam = null;

        // Restores the section flags, statistics and serialized exam under the same keys
        // onSaveInstanceState writes; "lastest_server_id" must keep that exact spelling in both
        // places.
        if (savedInstanceState != null) {
            mAuthor = savedInstanceState.getString("author");
            mInfoExpanded = savedInstanceState.getBoolean("info_expanded");
            mDescExpanded = savedInstanceState.getBoolean("desc_expanded");
            mKeywordsExpanded = savedInstanceState.getBoolean("keywords_expanded");
            mLastUpdatesExpanded = savedInstanceState.getBoolean("last_updates_expanded");
            mFoundStatistics = savedInstanceState.getBoolean("found_statistics");
            mFavorited = savedInstanceState.getInt("favorited");
            mDownloaded = savedInstanceState.getInt("downloaded");
            mIsMyFavorited = savedInstanceState.getBoolean("is_my_favorited");
            mAverageRating = savedInstanceState.getFloat("average_rating");
            mTotalReviews = savedInstanceState.getInt("total_reviews");
            mLatestServerId = savedInstanceState.getString("lastest_server_id");
            mLocalFound = savedInstanceState.getBoolean("local_found");
            mIsLevelExam = savedInstanceState.getBoolean("is_level_exam");
            // mExam is not saved, so onBindView still reloads after a restore.
            mServerExam = (ServerExam)savedInstanceState.getSerializable("server_exam");
        }

        // Registered here and removed in onDestroy, so login changes reach onAccountLoginLogout
        // for as long as the view model lives.
        MainListener.getInstance().registAccountListener(this);
    }

    @Override
    public void onBindView(IServerExamDetailView view) {
        super.onBindView(view);

        // Loads when the exam is not loaded yet, after a restore included. Otherwise the current
        // state is shown as is.
        if (mServerExam == null || mExam == null) {
            reloadData();
        } else {
            // No load runs in this branch, so the flag is cleared before the saved state is shown.
            mReloading = false;
            showView();
        }
    }

    /**
     * Reports whether a reloadData pass is still unfinished.
     */
    public boolean isReloading() {
        return mReloading;
    }

    /*
     * showMoreMenu
     */
    public void showMoreMenu() {
        // Works out the menu flags from the exam and the current account; mServerExam must already
        // be set, since it is read without a null check.
        boolean canEdit = false;
        boolean canDelete = false;
        boolean canFavorite = false;
        // Local exams may only be edited. A server exam may be favorited; if it is public and by
        // another author it may be deleted, if private and by another author neither applies, and
        // the user's own exam may be edited and deleted.
        if (mServerExam.isLocal) {
            canEdit = true;
        } else {
            canFavorite = true;
            if (!mServerExam.isPrivate && !mServerExam.authorIdIs(Globals.account().userId())) {
                canDelete = true;
            } else if (mServerExam.isPrivate && !mServerExam.authorIdIs(Globals.account().userId())) {
                // private exam of another author
            } else {
                canEdit = true;
                canDelete = true;
            }
        }
        // Once favorited, the menu gets bFavorited instead of canFavorite, so only one of the two
        // is offered; for example, a server exam with mIsMyFavorited true yields canFavorite false
        // and bFavorited true.
        boolean bFavorited = false;
        if (canFavorite) {
            if (mIsMyFavorited) {
                bFavorited = true;
                canFavorite = false;
            }
        }

        // canRemove ends up true only when the exam is loaded, its author is not the current user,
        // and Globals.isMTestMCN() is true.
        boolean canRemove = false;
        if (mExam == null || mExam.authorIdIs(Globals.account().userId())) {
            canRemove = false;
        } else {
            canRemove = true;
        }
        if (Globals.isMTestMCN() == false) {
            canRemove = false;
        }

        // The fifth flag passed here is always false.
        if (getView() != null)
            getView().showMoreMenu(canEdit, canDelete, canFavorite, bFavorited, false, canRemove);
    }


    /*
     * reloadData
     */
    public void reloadData() {
        // Marks loading and shows the indicator before the work starts on the thread pool; the
        // fields are written on the background thread and reach the view only in onPostExecute.
        mReloading = true;
        if (getView() != null)
            getView().startIndicatorWithMessage();
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                MTOExamManager examManager = Globals.examManager();
                // A null exam ends the background work early; onPostExecute then shows an error
                // and closes the screen.
                mExam = examManager.getExam(mServerId);
                if (mExam == null) {
                    return null;
                }
                if (mExam.isHomework()) {
                    // Only the first homework returned is kept; when none is found, mHomework
                    // keeps whatever it held before.
                    MTOGroupHomework arrHomework[] = examManager.getMyMTGroupHomeworksByExamId(mServerId);
                    if (arrHomework != null && arrHomework.length > 0) {
                        mHomework = arrHomework[0];     // get first homework
                    }
                }
                mIsLevelExam = mExam.isLevelExam();

                MTOString realServerId = new MTOString();
                // localFindServerId returning 1 means a local copy exists; any other result clears
                // mLocalFound.
                if (examManager.localFindServerId(mExam.serverId(), realServerId) == 1) {
                    mLocalFound = true;
                } else {
                    mLocalFound = false;
                }
                MTOContactManager contactManager = Globals.contactManager();
                MTOAccount account = Globals.account();
                // The local contact's display name is preferred, else authorName is asked with the
                // current user id; either way " >" is appended, giving text such as "<name> >".
                MTOUser user = contactManager.localGetContact(mExam.authorId());
                if (user != null)
                    mAuthor = String.format(Locale.US, "%s >", user.displayedName());
                else
                    mAuthor = String.format(Locale.US, "%s >", mExam.authorName(account.userId()));
                MTOInteger isFavorited = new MTOInteger();
                MTOExamStatistics examST = null;
                // Logged-in and guest accounts use different statistics calls; both take
                // isFavorited as an out parameter.
                if (account.isValid())
                    examST = examManager.getExamStatisticsLoginUser(mExam.serverId(), isFavorited);
                else
                    examST = examManager.getExamStatisticsGuestUser(mExam.serverId(), isFavorited);
                // With no statistics returned, the earlier values and mFoundStatistics are left as
                // they were.
                if (examST != null) {
                    mExamSt = examST;
                    mLatestServerId = examST.latestServerId();
                    mFavorited = examST.favorited();
                    mDownloaded = examST.downloaded();
                    mIsMyFavorited = examST.myFavorited();
                    mAverageRating = examST.averageRating();
                    mTotalReviews = examST.totalReviews();
                    mFoundStatistics = true;
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // onPostExecute runs on the UI thread, so the view is touched only from here.
                if (getView() != null)
                    getView().stopIndicator();
                if (mExam == null) {
                    // The manager's last error is shown when one is set, else a not-found message;
                    // either dialog finishes the screen when dismissed.
                    if (Globals.examManager().getError() != null) {
                        if (getView() != null)
                            getView().alertMessage(Globals.examManager().getError().getLocalizedMessage(),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        getView().finish();
                                    }
                                });
                    } else {
                        if (getView() != null)
                            getView().alertMessage(MTestMApplication.sContext.getString(R.string.not_found_exam_on_server),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        getView().finish();
                                    }
                                });
                    }
                } else {
                    // mServerExam is rebuilt from the fresh mExam before showView, which reads it.
                    mServerExam = new ServerExam(mExam);
                    showView();
                    // With ARG_DOWNLOAD_NOW the download starts right after the first successful
                    // load.
                    if (mDownloadNow) {
                        downloadExam();
                    }
                }
                // Cleared on both the found and the not-found paths.
                mReloading = false;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /*
     * onAccountListener methods
     */
    @Override
    public void onAccountLoginLogout() {
        // Reloads only when the account is valid after the change, which is the login case.
        if (Globals.account().isValid())
            reloadData();
    }

    /**
     * Profile changes need no action on this screen.
     */
    @Override
    public void onAccountProfileChanged() {
    }


    /*
     * addFavorite
     */
    public void addFavorite() {
        // Toggles rather than always adding: mIsMyFavorited chooses between delete and add, and a
        // zero return means success.
        if (getView() != null)
            getView().startIndicatorWithMessage(MTestMApplication.sContext.getString(R.string.processing));
        new AsyncTask<Void, Void, Void>() {

            int ret;
            MTOError error = null;

            @Override
            protected Void doInBackground(Void... params) {
                if (mIsMyFavorited)
                    ret = Globals.examManager().deleteFavoritedExam(mServerExam.serverId);
                else
                    ret = Globals.examManager().addFavoritedExam(mServerExam.serverId);
                if (ret != 0) {
                    // The error is read on the background thread right after the failed call,
                    // before a later manager call can replace it.
                    error = Globals.examManager().getError();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                if (getView() != null)
                    getView().stopIndicator();
                if (ret == 0) {
                    // The flag flips only after the server confirms, and the menu is redrawn so
                    // its favorite item matches.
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

    /*
     * showView
     */
    void showView() {
        // Pushes the whole current state to the view and returns early without one; mServerExam
        // must be non-null.
        if (getView() == null) {
            return;
        }
        getView().showExam(mServerExam, mAuthor);
        getView().expandInfo(mInfoExpanded);
        getView().expandDesc(mDescExpanded);
        getView().expandLastUpdates(mLastUpdatesExpanded);
        // The last-updates section is shown only when its text is non-empty.
        getView().showLastUpdates(!TextUtils.isEmpty(mServerExam.lastUpdates));

        // Without statistics, the count, rating and latest version are not pushed at all.
        if (mFoundStatistics) {
            showCount();
            showAverageRating();
            showLatestVersion();
        }

        // show bundle
        if (mExam != null) {
            MTOBundle bundle = mExam.getBundle();
            if (bundle != null)
                getView().showBundle(bundle);
        }

        // The menu is refreshed last, so it reflects the loaded exam and the favorite state.
        showMoreMenu();
    }

    /**
     * Null until reloadData finds a homework for this exam.
     */
    public MTOGroupHomework getHomework() {
        return mHomework;
    }
    public boolean localFound() { return mLocalFound; }
    public boolean isIsLevelExam() { return mIsLevelExam; }

    public void expandInfo() {
        mInfoExpanded = !mInfoExpanded;
        if (getView() != null)
            getView().expandInfo(mInfoExpanded);
    }

    public void expandDesc() {
        mDescExpanded = !mDescExpanded;
        if (getView() != null) {
            getView().expandDesc(mDescExpanded);
        }
    }

    public void expandLastUpdates() {
        mLastUpdatesExpanded = !mLastUpdatesExpanded;
        if (getView() != null) {
            getView().expandLastUpdates(mLastUpdatesExpanded);
        }
    }

    /**
     * Returns an empty string when no exam is loaded, so callers can compare the id without a null
     * check.
     */
    public String getAuthorId() {
        if (mServerExam == null) {
            return "";
        }
        return mServerExam.authorId;
    }

    public String getServerId() {
        return mServerId;
    }

    /**
     * getExamId and getExamTitle need mServerExam set; before a load they throw
     * NullPointerException.
     */
    public String getExamId() {
        return mServerExam.Id;
    }

    public MTOExam getExam() {
        return mExam;
    }

    public String getExamTitle() {
        return mServerExam.title;
    }

    public String latestServerId() {
        return mLatestServerId;
    }

    /**
     * Builds a new ServerExam from mExam on each call rather than returning mServerExam.
     */
    public ServerExam serverExam() {
        return new ServerExam(mExam);
    }

    public MTOBundle getExamBundle() {
        return mExam.getBundle();
    }
    /**
     * Returns an empty string when the exam has no bundle; mExam must be loaded.
     */
    public String getExamBundleId() {
        MTOBundle bundle = mExam.getBundle();
        if (bundle == null)
            return "";
        return bundle.Id();
    }
    /**
     * Returns false when the exam has no bundle.
     */
    public boolean getExamBundleIsEditing() {
        MTOBundle bundle = mExam.getBundle();
        if (bundle == null)
            return false;
        return bundle.isEditing();
    }

    /**
     * Each of these show helpers does nothing while no view is bound.
     */
    void showCount() {
        if (getView() == null) {
            return;
        }
        getView().showCount(mFavorited, mDownloaded);
    }

    void showAverageRating() {
        if (getView() == null) {
            return;
        }
        getView().showAverageRating(mAverageRating, mTotalReviews);
    }

    void showLatestVersion() {
        if (getView() == null) {
            return;
        }
        getView().showLatestVersion(mServerExam);
    }

    /*
     * downloadExam
     */
    public void downloadExam() {
        // Needs both mServerExam and mExam; with either one missing it returns without doing
        // anything.
        if (mServerExam == null)
            return;

        if (mExam == null)
            // exam is not found on server
            return;

        // On the MTestMCN build, a user with a company id downloads directly. Others first ask the
        // server whether the download is allowed, and the view gets the answer with the remaining
        // question counts; this path does not start the download itself.
        if (Globals.isMTestMCN()) {
            // check allow to download or not

            String userCompany = Globals.account().getCurrentCompanyId();
            if (userCompany.length() > 0) {
                // ignore check allow download
                // can download exam
                doDownloadExam();
                return;
            }

            if (getView() != null)
                getView().startIndicatorWithMessage("");
            new AsyncTask<Void, Integer, Void>() {
                int ret;
                MTOError error;

                MTOInteger allowed = new MTOInteger();
                MTOLong remainQuestionsBefore = new MTOLong();
                MTOLong remainQuestionsAfter = new MTOLong();

                @Override
                protected Void doInBackground(Void... params) {
                    final Context context = MTestMApplication.sContext;
                    // The three out parameters are filled by the call, and allowed.value == 1
                    // means allowed; for example allowed 1, before 100 and after 80 gives
                    // allowDownloadExamComplete(true, 100, 80).
                    ret = Globals.examManager().allowDownloadExam(mServerExam.serverId, allowed, remainQuestionsBefore, remainQuestionsAfter);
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

                    if (ret == 0) {
                        if (getView() != null)
                            getView().allowDownloadExamComplete(allowed.value == 1, remainQuestionsBefore.value, remainQuestionsAfter.value);
                    } else {
                        // A failure without an error object shows nothing.
                        if (getView() != null && error != null)
                            getView().alertMessage(error);
                    }
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
            // Other builds download without the permission check.
            doDownloadExam();
        }
    }

    public void doDownloadExam() {
        // mDownloading makes repeated calls a no-op until onPostExecute clears it.
        if (mDownloading) {
            return;
        }
        if (getView() != null) {
            // The screen stays on until onPostExecute turns this off, whatever the outcome.
            getView().keepScreenOn(true);
        }
        mDownloading = true;
        // Reset so that a cancel from an earlier download does not stop this one.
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
            MTOError error;

            @Override
            protected Void doInBackground(Void... params) {
                final Context context = MTestMApplication.sContext;
                String examId = null;
                // The task works on the handles of the local database and of the current account.
                MTODownloadExamTask task = new MTODownloadExamTask(MTOLocalDB.getInstance().getInstanceHandle(),
                    Globals.account().getInstanceHandle());

                // download as homework when one is found
                if (mHomework != null) {
                    ret = task.downloadHomework(mServerExam.serverId, mHomework.Id(), mHomework.groupId());
                } else {
                    ret = task.download(mServerExam.serverId);
                }
                // A zero return means the task started; the loop then publishes progress every 200
                // ms until the task stops running or the user cancels, and waitTillFinish supplies
                // the final result.
                if (ret == 0) {
                    do {
                        publishProgress(task.progress(), task.total());
                        try {
                            Thread.sleep(200);
                        } catch (Exception ex) {

                        }
                        // After a cancel, stop() is called and the loop still ends through
                        // waitTillFinish, whose result decides success or failure.
                        if (mStopDownloading) {
                            // stop download
                            task.stop();
                        } else {
                            if (task.running())
                                continue;
                        }
                        ret = task.waitTillFinish();
                        break;
                    } while (true);
                }
                // On success the new local exam id is taken; on failure the task's error, when
                // present, is kept for onPostExecute.
                if (ret == 0)
                    examId = task.examId();
                else {
                    if (task.getError() != null) {
                        error = task.getError();
                    }
                    return null;
                }

                // load mExam
                mExam = Globals.examManager().localGetExam(examId);
                mServerExam = new ServerExam(mExam);
                mIsLevelExam = mExam.isLevelExam();

                // A homework download counts as a local copy; a plain download leaves mLocalFound
                // unchanged.
                if (mHomework != null) {
                    mLocalFound = true;
                }
                return null;
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                if (getView() != null) {
                    // values[0] is the progress and values[1] the total, as published by the loop;
                    // the maximum is set before the progress.
                    getView().setProgressWithMax(values[1]);
                }
                if (getView() != null) {
                    getView().setProgressWithProgress(values[0]);
                }
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                if (getView() != null)
                    getView().stopIndicator();
                if (getView() != null) {
                    getView().keepScreenOn(false);
                }
                // Cleared before the result is shown, so a handler reacting to success or failure
                // can start another download.
                mDownloading = false;
                if (ret == 0) {
                    if (getView() != null)
                        getView().downloadSuccess();
                } else {
                    if (getView() != null && error != null)
                        getView().alertMessage(error);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /*
     * saveExam
     */
    public void saveExam(final String parentFolderId) {
        // Imports the exam into the given local folder through the exam manager.
        if (getView() != null)
            getView().startIndicatorWithMessage(MTestMApplication.sContext.getString(R.string.downloading));
        new AsyncTask<Void, Void, Void>() {

            int ret;
            String errorMessage;

            @Override
            protected Void doInBackground(Void... params) {
                // When no exam is loaded, it is read from local storage by the ServerExam Id,
                // which must then exist.
                if (mExam == null) {
                    mExam = Globals.examManager().localGetExam(mServerExam.Id);
                    mIsLevelExam = mExam.isLevelExam();
                }
                // Zero means success; otherwise the message comes from the manager's error, read
                // on the background thread.
                ret = Globals.examManager().localAddImportedExam(mExam, parentFolderId);
                if (ret != 0)
                    errorMessage = Globals.examManager().getError().getLocalizedMessage();
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                if (getView() != null)
                    getView().stopIndicator();
                if (ret == 0) {
                    // After the flag is set, MainListener is told so that exam and folder lists
                    // can refresh.
                    mLocalFound = true;
                    if (getView() != null)
                        getView().saveSuccess();
                    // notify that exams or folders changed
                    MainListener.getInstance().postExamOrFolderUpdatedCallback();
                } else {
                    if (getView() != null)
                        getView().alertMessage(errorMessage);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /*
     * exportExam
     */
    public void exportExam() {
        // mExporting stops a second export while one is still running.
        if (mExporting)
            return;

        if (getView() != null)
            getView().keepScreenOn(true);

        mExporting = true;

        if (getView() != null)
            getView().startProgressWithMessage(MTestMApplication.sContext.getString(R.string.exporting));
        // The result fields are reset before the task; doInBackground sets mSuccess to true only
        // at its very end.
        mErrorMessage = "";
        mSuccess = false;
        new AsyncTask<Void, Integer, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                final Context context = MTestMApplication.sContext;
                // clear export folder
                String exportFolder = MTestMApplication.sContext.getCacheDir().getAbsolutePath() + "/export/";
                File folder = new File(exportFolder);
                if (folder.exists()) {
                    FileUtil.deleteDir(folder);
                }

                // export exam
                int ret;
                // A guest export passes an empty user id.
                String userId = "";
                if (Globals.account().isValid())
                    userId = Globals.account().userId();
                MTOExportExamTask task = new MTOExportExamTask(MTOLocalDB.getInstance().getInstanceHandle(),
                    userId, folder.getAbsolutePath(), MTOError.getCurrentLanguage());
                // Uses the same 200 ms polling loop as the download, but without a way to cancel.
                ret = task.exportExam(mServerExam.Id);
                if (ret == 0) {
                    do {
                        publishProgress(task.progress(), task.total());
                        try {
                            Thread.sleep(200);
                        } catch (Exception ex) {

                        }
                        if (task.running())
                            continue;
                        ret = task.waitTillFinish();
                        break;
                    } while (true);
                }

                // On failure, a fixed localized message is shown instead of any error from the
                // task.
                if (ret == 0)
                    mExportedFilePath = task.exportedFilePath();
                else {
                    mErrorMessage = context.getString(R.string.failed_to_export_exam);
                    return null;
                }

                mSuccess = true;
                return null;
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                if (getView() != null) {
                    // Here the progress is set before the maximum, the opposite order to the
                    // download.
                    getView().setProgressWithProgress(values[0]);
                    getView().setProgressWithMax(values[1]);
                }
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
                // Cleared on both outcomes, so the next export can start.
                mExporting = false;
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

    /*
     * getBundle
     */
    public void getBundle(final String bundleId, final boolean isEditor) {
        // Fetches a bundle by id from the exam manager, passing isEditor through unchanged.
        if (getView() != null)
            getView().startIndicatorWithMessage("");
        new AsyncTask<Void, Integer, Void>() {
            int ret;
            MTOError error;
            MTOBundle bundle;

            @Override
            protected Void doInBackground(Void... params) {
                final Context context = MTestMApplication.sContext;
                bundle = Globals.examManager().getBundle(bundleId, isEditor);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                if (getView() != null)
                    getView().stopIndicator();

                // A null bundle shows the manager's error when one is set, else a not-found
                // message.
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

    /*
     * onSaveInstanceState
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The keys written here must match those read in onCreate.
        super.onSaveInstanceState(outState);
        outState.putString("author", mAuthor);

        outState.putBoolean("info_expanded", mInfoExpanded);
        outState.putBoolean("desc_expanded", mDescExpanded);
        outState.putBoolean("keywords_expanded", mKeywordsExpanded);
        outState.putBoolean("last_updates_expanded", mLastUpdatesExpanded);

        outState.putBoolean("found_statistics", mFoundStatistics);
        outState.putInt("favorited", mFavorited);
        outState.putInt("downloaded", mDownloaded);
        outState.putBoolean("is_my_favorited", mIsMyFavorited);
        outState.putFloat("average_rating", mAverageRating);
        outState.putInt("total_reviews", mTotalReviews);

        outState.putString("lastest_server_id", mLatestServerId);
        outState.putBoolean("local_found", mLocalFound);
        outState.putBoolean("is_level_exam", mIsLevelExam);
        outState.putBoolean("downloading", mDownloading);
        // The exam is saved with the rest of the screen state.
        outState.putSerializable("server_exam", mServerExam);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregisters the listener added in onCreate, so login events stop reaching this instance
        // after it is destroyed.
        MainListener.getInstance().unRegistAccountListener(this);
    }
}
