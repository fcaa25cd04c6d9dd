/*
 * Loads the current user's received exam shares in pages of 6 from the exam manager and turns each
 * into a ReceivedExam for a bound IShareExamView. reloadData fetches the first page and loadMore
 * appends later ones, both on the thread pool; mLoading lets only one of them run at a time.
 * onRefresh resets paging, and waits for the running load when there is one. Account login/logout
 * and new-share events reset mStart, and mStartReset makes a reload that is already running leave
 * mStart at -1. Once a load finishes, an unread count passed in the arguments is subtracted from
 * the stored badge total a single time, and the new total is broadcast. Sender thumbnails load one
 * at a time, first from the local contact cache and then from the contact manager.
 */
package com.quasavo.mtestm.viewmodel;

import android.os.AsyncTask;
import android.os.Bundle;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.MTestMApplication;
import com.quasavo.mtestm.MainListener;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.common.MTODataConverter;
import com.quasavo.mtestm.common.MTOError;
import com.quasavo.mtestm.common.MTOExamManager;
import com.quasavo.mtestm.common.MTOInteger;
import com.quasavo.mtestm.common.MTOPrefs;
import com.quasavo.mtestm.common.MTOReceivedExam;
import com.quasavo.mtestm.common.MTOString;
import com.quasavo.mtestm.common.MTOUser;
import com.quasavo.mtestm.listenerinterface.AccountListener;
import com.quasavo.mtestm.listenerinterface.NewSharesListener;
import com.quasavo.mtestm.model.ReceivedExam;
import com.quasavo.mtestm.util.SerializableManager;
import com.quasavo.mtestm.viewinterface.IShareExamView;

import eu.inloop.viewmodel.AbstractViewModel;

import java.io.File;
import java.util.ArrayList;

public class ShareExamViewModel extends AbstractViewModel<IShareExamView> implements AccountListener, NewSharesListener {
    static final String TAG = "ShareExamViewModel";
    /**
     * Page size for getReceivedExams; a shorter page marks the end of the list.
     */
    static final int SEARCH_LIMIT = 6;

    ArrayList<ReceivedExam> mExams;
    /**
     * Index of the last loaded exam, or -1 when nothing is loaded; requests start at mStart + 1.
     */
    int mStart;
    boolean mNoMoreData;
    boolean mLoading = false;
    boolean mRefreshPending;
    /**
     * Raised by account or new-share events. reloadData clears it when it starts, so only events
     * that arrive during a reload make that reload set mStart back to -1 once it finishes.
     */
    boolean mStartReset = false;
    AsyncTask<Void, Void, Void> mLoadMoreTask;
    AsyncTask<Void, Void, Void> mReloadTask;
    AsyncTask<Void, Void, Void> mLoadThumbnailTask;
    /**
     * Unread share count taken from the arguments; after the first finished load it is subtracted
     * from the badge total and set to 0.
     */
    int unReadShareCount;
    boolean unReadShareCountChanged;

    @Override
    public void onCreate(Bundle arguments, Bundle savedInstanceState) {
        super.onCreate(arguments, savedInstanceState);
        mExams = null;
        mStart = -1;
        mNoMoreData = false;
        mLoadMoreTask = null;
        mReloadTask = null;
        mLoadThumbnailTask = null;
        unReadShareCount = 0;
        unReadShareCountChanged = false;

        if (arguments != null) {
            unReadShareCount = arguments.getInt("unread_share_count");
        }

        // Registered here and unregistered in onDestroy, so this instance gets account and
        // new-share events for its whole life.
        MainListener.getInstance().registAccountListener(this);
        MainListener.getInstance().registNewSharesListener(this);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onBindView(IShareExamView view) {
        super.onBindView(view);
        showView();
    }

    void showView() {
        if (getView() == null)
            return;
        getView().showExams(mExams);
        // The empty message is shown only for a loaded but empty list; a null list, meaning not
        // loaded yet, shows none.
        if (mExams != null && mExams.size() == 0)
            getView().showListEmptyMessage(MTestMApplication.sContext.getString(R.string.empty_share_exam));
    }

    public boolean unReadShareCountChanged() {
        return unReadShareCountChanged;
    }

    /**
     * Writes the whole mExams list to the cache file in the cache root; the result is always 0.
     */
    int saveShareExamsToFile() {
        String filename = Globals.getCacheRootPath() + "cache_share_exams";
        SerializableManager.saveSerializable(MTestMApplication.sContext, mExams, filename);
        return 0;
    }

    void readShareExamsFromFile() {
        // Cleared first, so every early return leaves the list null.
        mExams = null;

        String filename = Globals.getCacheRootPath() + "cache_share_exams";
        File file = new File(filename);
        if (!file.exists())
            return;

        // the cached list expires after one hour
        final long period = 60 * 60 * 1000;
        long now = System.currentTimeMillis();
        long fileTimestamp = file.lastModified();
        // For example, a file last modified 61 minutes ago is too old, and mExams stays null.
        if (fileTimestamp + period < now)
            return;

        mExams = (ArrayList) SerializableManager.readSerializable(MTestMApplication.sContext, filename);
        // Paging then goes on after the cached items: with 6 cached, mStart is 5 and the next
        // loadMore starts at offset 6.
        if (mExams != null)
            mStart = mExams.size() - 1;
    }

    public void onRefresh() {
        if (mLoading) {
            mRefreshPending = true;
            return;
        }
        mStart = -1;
        mNoMoreData = false;
        reloadData();
    }

    public void reloadData() {
        if (mLoading)
            return;
        mLoading = true;
        mStartReset = false;
        // Paired with the stopped callback in onPostExecute, which runs after both success and
        // error.
        MainListener.getInstance().postShareExamTaskStartedCallback();
        mReloadTask = new AsyncTask<Void, Void, Void>() {
            MTOError error = null;

            @Override
            protected Void doInBackground(Void... params) {
                MTOExamManager emgr = Globals.examManager();
                // A list that is already loaded with a valid mStart is kept, and no request is
                // made.
                if (mExams != null && mStart != -1)
                    return null;

                MTOReceivedExam[] retExams = emgr.getReceivedExams(mStart + 1, SEARCH_LIMIT);
                if ((error = emgr.getError()) != null) {
                    // On error the list is dropped, so showView passes null and no empty message
                    // appears.
                    mExams = null;
                    return null;
                }
                if (retExams != null) {
                    if (retExams.length < SEARCH_LIMIT)
                        mNoMoreData = true;
                    mExams = new ArrayList<>();
                    for (int i = 0; i < retExams.length; ++i) {
                        ReceivedExam exam = new ReceivedExam();
                        exam.serverId = retExams[i].serverId();
                        exam.senderId = retExams[i].senderId();
                        exam.senderName = retExams[i].senderName();
                        exam.message = retExams[i].message();
                        exam.title = retExams[i].title();
                        exam.authorName = retExams[i].authorName();
                        exam.favorited = retExams[i].favorited();
                        exam.downloaded = retExams[i].downloaded();
                        exam.created = retExams[i].created();
                        exam.senderThumbnail = null;
                        exam.senderHasThumbnail = retExams[i].senderHasThumbnail();

                        mExams.add(exam);
                    }
                } else {
                    // A null result is treated as an empty list, and mStart then becomes -1.
                    mExams = new ArrayList<>();
                }
                int oldStart = mStart;
                mStart = mExams.size() - 1;

                return null;
            }


            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // Checked before the list is shown, so an account or share event during the reload
                // makes the next reload fetch again instead of keeping this list.
                if (mStartReset)
                    mStart = -1;
                showView();
                if (error != null && getView() != null)
                    getView().alertMessage(error);
                mLoading = false;
                MainListener.getInstance().postShareExamTaskStoppedCallback();
                if (mRefreshPending) {
                    mRefreshPending = false;
                    // mLoading was cleared above, so the deferred refresh starts at once.
                    onRefresh();
                }
                // For example, 10 badges with 3 unread gives 7; 2 badges with 5 unread gives -3,
                // which is clamped to 0.
                if (unReadShareCount > 0) {
                    unReadShareCountChanged = true;
                    int totalNewShares = MTOPrefs.getTotalBadges() - unReadShareCount;
                    unReadShareCount = 0;
                    if (totalNewShares < 0)
                        totalNewShares = 0;
                    MTOPrefs.setTotalBadges(totalNewShares);
                    MainListener.getInstance().postNewSharesArrivedCallback(totalNewShares);
                }
            }
        };
        mReloadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void loadMore() {
        if (mLoading)
            return;
        mLoading = true;
        mLoadMoreTask = new AsyncTask<Void, Void, Void>() {
            ArrayList<ReceivedExam> moreExams = null;
            MTOError error = null;

            @Override
            protected Void doInBackground(Void... params) {
                // Once the end is known, no request is made and the view gets an empty page.
                if (mNoMoreData) {
                    moreExams = new ArrayList<>();
                    return null;
                }

                MTOExamManager emgr = Globals.examManager();
                MTOReceivedExam[] retExams = emgr.getReceivedExams(mStart + 1, SEARCH_LIMIT);
                // On error moreExams stays null and mExams is not changed.
                if ((error = emgr.getError()) != null)
                    return null;
                moreExams = new ArrayList<>();
                if (retExams != null) {
                    if (retExams.length < SEARCH_LIMIT)
                        mNoMoreData = true;
                    if (mExams == null)
                        mExams = new ArrayList<>();
                    for (int i = 0; i < retExams.length; ++i) {
                        ReceivedExam exam = new ReceivedExam();
                        exam.serverId = retExams[i].serverId();
                        exam.senderId = retExams[i].senderId();
                        exam.senderName = retExams[i].senderName();
                        exam.message = retExams[i].message();
                        exam.title = retExams[i].title();
                        exam.authorName = retExams[i].authorName();
                        exam.favorited = retExams[i].favorited();
                        exam.downloaded = retExams[i].downloaded();
                        exam.created = retExams[i].created();
                        exam.senderThumbnail = null;
                        exam.senderHasThumbnail = retExams[i].senderHasThumbnail();

                        moreExams.add(exam);
                        // Each new exam goes both to moreExams, for the view, and to the full
                        // list.
                        mExams.add(exam);
                    }
                    mStart = mExams.size() - 1;
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // Cleared before the pending refresh so that onRefresh does not defer again; that
                // reload starts before the view gets this page.
                mLoading = false;
                if (mRefreshPending) {
                    mRefreshPending = false;
                    onRefresh();
                }
                if (getView() != null) {
                    getView().loadMoreCompleted(moreExams);
                    if (error != null)
                        getView().alertMessage(error);
                    // Unlike in reloadData, the badge update here runs only while a view is bound.
                    if (unReadShareCount > 0) {
                        unReadShareCountChanged = true;
                        int totalNewShares = MTOPrefs.getTotalBadges() - unReadShareCount;
                        unReadShareCount = 0;
                        if (totalNewShares < 0)
                            totalNewShares = 0;
                        MTOPrefs.setTotalBadges(totalNewShares);
                        MainListener.getInstance().postNewSharesArrivedCallback(totalNewShares);
                    }
                }
            }
        };
        mLoadMoreTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * position is only passed back to the view. filePath stays empty unless a lookup returns 1
     * with ret.value equal to 1.
     */
    public void loadThumbnail(final int position, final String senderId) {
        mLoadThumbnailTask = new AsyncTask<Void, Void, Void>() {
            String filePath = "";

            @Override
            protected Void doInBackground(Void... params) {
                Globals.examManager();
                MTOInteger ret = new MTOInteger();
                MTOString path = new MTOString();
                // The network lookup through getThumbnail runs only when the local lookup does not
                // return 1.
                if (Globals.contactManager().localGetThumbnail(senderId, ret, path) == 1) {
                    if (ret.value == 1)
                        filePath = path.value;
                } else {
                    int status = Globals.contactManager().getThumbnail(senderId, ret, path);
                    if (status == 1) {
                        if (ret.value == 1)
                            filePath = path.value;
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                if (getView() != null)
                    getView().loadThumbnailCompleted(position, filePath);
            }
        };
        // The serial executor makes thumbnail lookups run one after another, apart from the pool
        // used for list loads.
        mLoadThumbnailTask.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    /**
     * Looks only at the reload task; a running loadMore or thumbnail task is not counted.
     */
    public boolean taskIsRunning() {
        if (mReloadTask == null)
            return false;
        if (mReloadTask.getStatus() != AsyncTask.Status.FINISHED)
            return true;
        return false;
    }

    @Override
    public void onNewSharesArrived(int unreadCount) {
        // Makes the next reloadData fetch again; mStartReset covers a reload that is already
        // running.
        mStart = -1;
        mStartReset = true;
    }

    @Override
    public void onAccountLoginLogout() {
        mStart = -1;
        mStartReset = true;
    }

    @Override
    public void onAccountProfileChanged() {
    }

    public boolean noMoreData() {
        return mNoMoreData;
    }

    public String examId(MTOReceivedExam exam) {
        return exam.serverId();
    }

    public String examTitle(MTOReceivedExam exam) {
        // For example, title "Algebra" with version 2 gives "Algebra v2".
        return String.format("%s v%s", exam.title(), exam.version());
    }

    public String senderName(MTOReceivedExam exam) {
        return exam.senderName();
    }

    public String senderId(MTOReceivedExam exam) {
        return exam.senderId();
    }

    public String shareMessage(MTOReceivedExam exam) {
        return exam.message();
    }

    public String examAuthor(MTOReceivedExam exam) {
        // Prefers the locally known contact's display name over the author name stored with the
        // share.
        MTOUser author = Globals.contactManager().localGetContact(exam.authorId());
        if (author == null)
            return exam.authorName();
        else
            return author.displayedName();
    }

    public String examCreated(MTOReceivedExam exam) {
        // Formatted as a localized time span measured from the creation date.
        return MTODataConverter.localizedTimeIntervalFrom(exam.created());
    }

    public String examFavorited(MTOReceivedExam exam) {
        return MTODataConverter.localizedCount(exam.favorited());
    }

    public String examDownloaded(MTOReceivedExam exam) {
        return MTODataConverter.localizedCount(exam.downloaded());
    }

    @Override
    public void onSaveInstanceState(Bundle savedViewState) {
        super.onSaveInstanceState(savedViewState);
        // unReadShareCount is read from arguments in onCreate but is not written here.
        savedViewState.putInt("start", mStart);
        savedViewState.putBoolean("no_more_data", mNoMoreData);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Undoes the registration made in onCreate.
        MainListener.getInstance().unRegistAccountListener(this);
        MainListener.getInstance().unRegistNewSharesListener(this);
    }
}
