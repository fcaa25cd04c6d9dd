/*
 * Backs the group-sharing screen by loading the user's created and joined groups, unread group
 * notices and homework lists from the exam manager on background tasks and handing them to the
 * bound view. The group list is cached to a file for one hour. reloadData refetches when there is
 * no list, the start index is -1, listener callbacks have marked the data stale, or the account is
 * expired. One mLoading flag keeps refresh, join lookup, homework reads and statistics lookups
 * from overlapping, and each of them releases it through loadFinished, which also replays a
 * refresh that was deferred. Opening statistics for a created homework finds the exam locally or
 * downloads it behind a cancelable progress dialog, then fetches the statistics and shows the
 * report.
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
import com.quasavo.mtestm.common.MTOGroup;
import com.quasavo.mtestm.common.MTOGroupHomework;
import com.quasavo.mtestm.common.MTOGroupNotice;
import com.quasavo.mtestm.common.MTOInteger;
import com.quasavo.mtestm.common.MTOLocalDB;
import com.quasavo.mtestm.common.MTOOrg;
import com.quasavo.mtestm.common.MTOPrefs;
import com.quasavo.mtestm.common.MTOString;
import com.quasavo.mtestm.listenerinterface.AccountListener;
import com.quasavo.mtestm.listenerinterface.GroupsListener;
import com.quasavo.mtestm.listenerinterface.HomeworkListener;
import com.quasavo.mtestm.model.GroupHomework;
import com.quasavo.mtestm.model.GroupMain;
import com.quasavo.mtestm.util.SerializableManager;
import com.quasavo.mtestm.viewinterface.IShareExamFragmentView;

import eu.inloop.viewmodel.AbstractViewModel;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class ShareExamFragmentViewModel extends AbstractViewModel<IShareExamFragmentView> implements AccountListener, GroupsListener, HomeworkListener {
    /**
     * Set before a guarded background task starts and cleared only by loadFinished; calls that
     * find it set either return at once or, for onRefresh, defer.
     */
    boolean mLoading = false;
    /**
     * Records a refresh that arrived while a task was running, so loadFinished can run it
     * afterwards instead of dropping it.
     */
    boolean mRefreshPending;
    ArrayList<GroupMain> listMain;
    /**
     * Carries the join-lookup result from doInBackground to onPostExecute of
     * getMTGroupForJoiningHandle.
     */
    GroupMain groupTemp;
    int ret;
    /**
     * Number of created groups at the front of listMain; joined groups start at this index.
     */
    int dividerCount;
    /**
     * Index of the last entry in listMain; -1 means nothing usable is loaded and forces reloadData
     * to fetch.
     */
    int mStart;
    int mUnreadShare;
    /**
     * Badge total: the server's unread share count plus every joined group's unread share and
     * homework counts, lowered by one per recent homework read.
     */
    int mMainUnreadShare;
    /**
     * Set by the listener callbacks so the next reloadData refetches even when a list is already
     * held.
     */
    boolean mDataUpdated;
    MTOGroupNotice[] mUnreadNotices;
    /**
     * Reset to 0 on every successful fetch, otherwise only changed through setUnreadNoticeNo, and
     * kept across recreation via the saved state.
     */
    int mUnreadNoticeNo;
    ArrayList<MTOGroupHomework> mCreatedHWs;
    ArrayList<MTOGroupHomework> mRecentHWs;
    MTOOrg mOrg;
    /**
     * Downloads use their own guard rather than mLoading; the stop flag is set from the progress
     * dialog's button and polled by the download loop.
     */
    boolean mDownloading, mStopDownloading;
    @Override
    public void onCreate(final Bundle savedInstanceState, final Bundle restoredState) {
        super.onCreate(savedInstanceState, restoredState);
        listMain = null;
        // The cache read may set mStart, but mStart is reset to -1 just below, so a cached list is
        // reused by reloadData only when restoredState brings back a start index other than -1.
        readShareExamsFromFile();
        ret = -1;
        dividerCount = 0;
        mStart = -1;
        mUnreadShare = 0;
        mMainUnreadShare = 0;
        mDataUpdated = false;
        mUnreadNotices = null;
        mCreatedHWs = null;
        mRecentHWs = null;
        mDownloading = false;
        mStopDownloading = false;
        // Restores the values written by onSaveInstanceState under the same keys.
        if (restoredState != null) {
            mStart = restoredState.getInt("start");
            mDataUpdated = restoredState.getBoolean("data_updated");
            mUnreadNoticeNo = restoredState.getInt("mUnreadNoticeNo");
            dividerCount = restoredState.getInt("divider_count");
        }
        // Registration lets account, group and homework events mark the data stale; onDestroy
        // removes all three registrations.
        MainListener.getInstance().registAccountListener(this);
        MainListener.getInstance().registGroupsListener(this);
        MainListener.getInstance().registHomeworkListener(this);
    }

    public int getUnreadShare() {
        return mUnreadShare;
    }

    @Override
    public void onBindView(IShareExamFragmentView view) {
        super.onBindView(view);
    }

    /**
     * A refresh during a load is remembered rather than lost; resetting mStart to -1 makes
     * reloadData refetch instead of reusing the held list.
     */
    public void onRefresh() {
        if (mLoading) {
            mRefreshPending = true;
            return;
        }
        mStart = -1;
        reloadData(true);
    }

    // Clears the loading flag and runs a refresh that came while the task ran.
    void loadFinished() {
        mLoading = false;
        if (mRefreshPending) {
            mRefreshPending = false;
            onRefresh();
        }
    }

    /**
     * Serializes the whole listMain to the same path readShareExamsFromFile reads; the result is
     * always 0.
     */
    int saveShareExamsToFile() {
        String path = Globals.getCacheRootPath() + "cache_group";
        SerializableManager.saveSerializable(MTestMApplication.sContext, listMain, path);
        return 0;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        MainListener.getInstance().unRegistAccountListener(this);
        MainListener.getInstance().unRegistGroupsListener(this);
        MainListener.getInstance().unRegistHomeworkListener(this);
    }

    /**
     * Leaves listMain null when the cache file is absent or stale. For example, a file written 70
     * minutes ago gives lastModified + 3,600,000 ms < now, so it is ignored.
     */
    void readShareExamsFromFile() {
        listMain = null;
        String path = Globals.getCacheRootPath() + "cache_group";
        File cache = new File(path);
        if (!cache.exists()) {
            return;
        }
        final long timeDiff = 60 * 60 * 1000; //ms
        if (cache.lastModified() + timeDiff < System.currentTimeMillis()) {
            return;
        }

        listMain = (ArrayList<GroupMain>) SerializableManager.readSerializable(MTestMApplication.sContext, path);
        if (listMain != null) {
            // An empty cached list gives mStart -1, which still forces a fetch.
            mStart = listMain.size() - 1;
        }
    }

    public boolean isExit() {
        return Globals.account().isExpired();
    }
    public int getDividerCount() {
        return dividerCount;
    }
    /**
     * Unlike onRefresh, a call made while loading is dropped, not deferred; showError only
     * controls whether a fetch error is alerted.
     */
    public void reloadData(final boolean showError) {
        if (mLoading) {
            return;
        }
        mLoading = true;
        new AsyncTask<Void, Void, Void>() {
            MTOError error = null;
            @Override
            protected Void doInBackground(final Void... voids) {
                // The fetch is skipped only when all four conditions are false; in that case only
                // the badge update below runs.
                if (listMain == null || mStart == -1 || mDataUpdated || isExit()) {
                    mDataUpdated = false;
                    listMain = new ArrayList<>();
                    mCreatedHWs = null;
                    mRecentHWs = null;
                    MTOExamManager mtExamManager = Globals.examManager();
                    MTOInteger integer = new MTOInteger();
                    // On success (0) the org, created and joined getters below read the results of
                    // this call, and integer carries the unread share count.
                    ret = mtExamManager.getMTGroups(integer);
                    mUnreadShare = integer.value;
                    if (ret == 0) {
                        mOrg = mtExamManager.getMTGroupsOrg();
                        MTOGroup[] groupsCreated = mtExamManager.getMTGroupsCreated();
                        // The badge sum starts from the server count; the joined-group loop then
                        // adds to it.
                        mMainUnreadShare = mUnreadShare;
                        for (int i = 0; i < groupsCreated.length; i ++) {
                            MTOGroup group = groupsCreated[i];
                            final GroupMain groupMain = new GroupMain();
                            groupMain.mGroupName = group.name();
                            groupMain.mMaster = group.creatorName();
                            groupMain.mGroupPublicId = group.publicId();
                            groupMain.mGroupId = group.Id();
                            groupMain.mCreatorId = group.creatorId();
                            groupMain.noticesCount = group.noticesCount();
                            groupMain.orgId = group.orgId();
                            groupMain.orgLogoUrl = group.orgLogoUrl();
                            groupMain.orgName = group.orgName();
                            groupMain.isAdmin = group.isAdmin();
                            listMain.add(groupMain);
                        }
                        // Example: 3 created and 2 joined groups give dividerCount 3, with joined
                        // groups at indices 3 and 4.
                        dividerCount = listMain.size();
                        MTOGroup[] groupsJoin = mtExamManager.getMTGroupsJoined();
                        int mUnreadNoticeCount = 0;
                        for (int j = 0; j < groupsJoin.length; j ++) {
                            MTOGroup group = groupsJoin[j];
                            final GroupMain groupMain = new GroupMain();
                            groupMain.mGroupName = group.name();
                            groupMain.mModified = group.modified();
                            // The status text is built by getTime from the group's modified date,
                            // status and rejected flag.
                            groupMain.mStatus = getTime(group.modified(), group.status(), group.rejected());
                            groupMain.mMaster = group.creatorName();
                            groupMain.mGroupPublicId = group.publicId();
                            groupMain.mGroupId = group.Id();
                            groupMain.mJoiningWay = group.joiningWay();
                            groupMain.mDesc = group.desc();
                            groupMain.mCreatorId = group.creatorId();
                            groupMain.mUnreadHomeworkCount = group.unreadHomeworkCount();
                            groupMain.mUnreadShareCount = group.unreadShareCount();
                            groupMain.noticesCount = group.noticesCount();
                            groupMain.unreadNoticesCount = group.unreadNoticesCount();
                            mUnreadNoticeCount += groupMain.unreadNoticesCount;
                            groupMain.orgId = group.orgId();
                            groupMain.orgLogoUrl = group.orgLogoUrl();
                            groupMain.orgName = group.orgName();
                            // Example: mUnreadShare 4 and joined groups with (share 1, homework 2)
                            // and (share 0, homework 1) give a total of 8.
                            mMainUnreadShare += groupMain.mUnreadShareCount+groupMain.mUnreadHomeworkCount;
                            listMain.add(groupMain);
                        }
                        // Only the group list is cached, and only after a successful fetch;
                        // notices and homework are fetched fresh each time.
                        saveShareExamsToFile();

                        mUnreadNotices = null;
                        mUnreadNoticeNo = 0;
                        // Notices are requested, with arguments 0 and 20, only when at least one
                        // joined group reports unread notices.
                        if (mUnreadNoticeCount > 0) {
                            mUnreadNotices = Globals.examManager().getMTUnreadGroupNotices(0, 20);
                        }

                        MTOGroupHomework[] hws = mtExamManager.getMTGroupsCreatedHWs();
                        if (hws != null) {
                            mCreatedHWs = new ArrayList<>();
                            for (int j = 0; j < hws.length; j += 1) {
                                hws[j].setWeakReference(true);
                                mCreatedHWs.add(hws[j]);
                            }
                        }

                        hws = mtExamManager.getMTGroupsRecentHWs();
                        if (hws != null) {
                            mRecentHWs = new ArrayList<>();
                            for (int j = 0; j < hws.length; j += 1) {
                                hws[j].setWeakReference(true);
                                mRecentHWs.add(hws[j]);
                            }
                        }
                    } else {
                        // On failure listMain stays empty, so mStart becomes -1 below and the next
                        // reload fetches again.
                        error = mtExamManager.getError();
                    }

                    mStart = listMain.size() - 1;
                }

                // Runs on every reload, including one that reuses the held list: the stored badge
                // total is the share total plus the saved unread notice count.
                int n=MTOPrefs.getUnreadNoticeCount();
                MTOPrefs.setTotalBadges(mMainUnreadShare+n);
                MainListener.getInstance().postNewSharesArrivedCallback(mMainUnreadShare);
                return null;
            }

            @Override
            protected void onPostExecute(final Void s) {
                // An error alert is shown only when showError is set, but the view is refreshed in
                // either case with whatever lists are held.
                if (error != null) {
                    if (showError && (getView() != null)) {
                        getView().alertMessage(error);
                    }
                }

                if (getView() != null) {
                    getView().showView(mOrg, listMain, mCreatedHWs, mRecentHWs);
                }
                // Called last so a deferred refresh starts only after the view has been updated.
                loadFinished();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public MTOGroupNotice[] getUnreadNotices() {
        return mUnreadNotices;
    }

    public int getUnreadNoticeNo() {
        return mUnreadNoticeNo;
    }

    public void setUnreadNoticeNo(int unreadNoticeNo) {
        mUnreadNoticeNo = unreadNoticeNo;
    }

    /**
     * Fire-and-forget: it neither checks nor sets mLoading and reports nothing back to the view.
     */
    public void readUnreadGroupNotice(final String noticeId) {
        new AsyncTask<Void, Void, Void>() {
            MTOError error = null;

            @Override
            protected Void doInBackground(final Void... voids) {
                Globals.examManager().readMTUnreadGroupNotice(noticeId);

                return null;
            }

            @Override
            protected void onPostExecute(final Void s) {
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

    }


    /**
     * These keys must match the ones onCreate reads from restoredState.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("start", mStart);
        outState.putBoolean("data_updated", mDataUpdated);
        outState.putInt("mUnreadNoticeNo", mUnreadNoticeNo);
        outState.putInt("divider_count", dividerCount);
    }

    /**
     * Ignored while another guarded task runs; on success the view receives groupTemp, otherwise
     * the manager's error.
     */
    public void getMTGroupForJoiningHandle(final String groupPublicId) {
        if (mLoading) {
            return;
        }
        mLoading = true;
        new AsyncTask<Void, Void, Void>() {
            MTOError error = null;

            @Override
            protected Void doInBackground(Void... voids) {
                MTOExamManager mtExamManager = Globals.examManager();
                MTOGroup group = mtExamManager.getMTGroupForJoining(groupPublicId);
                if (group == null) {
                    error = mtExamManager.getError();
                } else {
                    groupTemp = new GroupMain();
                    groupTemp.mGroupName = group.name();
                    groupTemp.mGroupId = group.Id();
                    groupTemp.mDesc = group.desc();
                    groupTemp.mJoiningWay = group.joiningWay();
                    groupTemp.orgId = group.orgId();
                    groupTemp.orgLogoUrl = group.orgLogoUrl();
                    groupTemp.orgName = group.orgName();
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {

                if (error != null) {
                    if (getView() != null) {
                        getView().alertMessage(error);
                    }
                } else {
                    if (getView() != null) {
                        getView().mGroupForJoining(groupTemp);
                    }
                }
                loadFinished();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Status 0: a rejected group gets the left text. Otherwise the age is counted in whole days by
     * integer division, e.g. 30 hours gives 108,000,000 / 86,400,000 = 1, which is yesterday, and
     * 23 hours is today. A modified time in the future returns the plain formatted date. Statuses
     * 9 and 10 are closed, and any other status gives an empty string.
     */
    public String getTime(final Date modified, int status, boolean rejected) {
        switch (status) {
            case 0:
                if (rejected) {
                    return MTestMApplication.sContext.getString(R.string.homework_state_left);
                }
                long delta = new Date(System.currentTimeMillis()).getTime() - modified.getTime();
                // SimpleDateFormat here uses the device's default locale and time zone.
                String pubDate = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(modified);
                if (delta <= 0) {
                    return pubDate;
                }
                long deltaDays = delta / (24 * 3600 * 1000);
                if (deltaDays == 0) {
                    return MTestMApplication.sContext.getString(R.string.homework_state_today_updated);
                } else if(deltaDays == 1) {
                    return MTestMApplication.sContext.getString(R.string.homework_state_yesterday_updated);
                } else if(deltaDays == 2) {
                    return MTestMApplication.sContext.getString(R.string.homework_state_2days_ago_updated);
                } else if(deltaDays >= 3) {
                    return String.format(MTestMApplication.sContext.getString(R.string.homework_state_updated_on), pubDate);
                }
                return MTestMApplication.sContext.getString(R.string.homework_state_closed);
            case 9:
            case 10:
                return MTestMApplication.sContext.getString(R.string.homework_state_closed);
            default:
                return "";
        }
    }

    /**
     * Indexes past the list end are ignored. An item already marked read is handed straight to the
     * view with no server call, even while another task is loading.
     */
    public void readRecentHomework(final int index) {
        if (mRecentHWs == null) {
            return;
        }
        if (index >= mRecentHWs.size()) {
            return;
        }
        if (mRecentHWs.get(index).isRead()) {
            if (getView() != null) {
                getView().readRecentHomeworkFinished(mRecentHWs.get(index));
            }
            return;
        }
        if (mLoading) {
            return;
        }
        mLoading = true;
        new AsyncTask<Void, Void, Void>() {
            MTOError error = null;

            @Override
            protected Void doInBackground(final Void... voids) {
                MTOExamManager mtGroupsManager = Globals.examManager();
                // Writes the shared ret field; a nonzero result is treated as failure and the
                // manager's error is kept.
                ret = mtGroupsManager.readMTGroupHomework(mRecentHWs.get(index).Id());
                if (ret != 0) {
                    error = mtGroupsManager.getError();
                } else {
                    mRecentHWs.get(index).setIsRead(true);
                    // Both the in-memory share total and the stored badge total drop by one and
                    // never go below zero; listeners then get the new share total.
                    if (mMainUnreadShare > 0) {
                        mMainUnreadShare -= 1;
                    }
                    int n = MTOPrefs.getTotalBadges() - 1;
                    if (n < 0) {
                        n = 0;
                    }
                    MTOPrefs.setTotalBadges(n);
                    MainListener.getInstance().postNewSharesArrivedCallback(mMainUnreadShare);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                if (error != null) {
                    if (getView() != null) {
                        getView().alertMessage(error);
                    }
                } else if (getView() != null) {
                    getView().readRecentHomeworkFinished(mRecentHWs.get(index));
                }
                loadFinished();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Chooses between showing statistics for a locally stored exam and downloading it first. The
     * lookup must not overlap another guarded task, but the download it may start is guarded by
     * mDownloading instead.
     */
    public void getCreatedHWStatistics(final int index) {
        if (ShareExamFragmentViewModel.this.mCreatedHWs == null) {
            return;
        }
        if (index >= mCreatedHWs.size()) {
            return;
        }
        if (mLoading) {
            return;
        }
        mLoading = true;
        new AsyncTask<Void, Void, Void>() {
            MTOExam exam;
            int ret = -1;

            @Override
            protected Void doInBackground(final Void... voids) {
                MTOString examServerIdString = new MTOString();
                MTOExamManager mtGroupsManager = Globals.examManager();
                // A return of 1 means the server id maps to a local exam whose id is put into
                // examServerIdString; any other value leads to a download.
                ret = mtGroupsManager.localFindServerId(mCreatedHWs.get(index).examServerId(), examServerIdString);
                if (ret == 1) {
                    exam = mtGroupsManager.localGetExam(examServerIdString.value);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // the exam is already stored locally, otherwise download it first
                if (ret == 1) {
                    seeAnswerReport(mCreatedHWs.get(index), exam);
                } else {
                    downloadExam(mCreatedHWs.get(index));
                }
                // Released as soon as the next step is started, not when the download or report
                // finishes.
                loadFinished();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * A second call while a download runs is ignored. The dialog's button only sets
     * mStopDownloading; the background loop notices it within one polling interval.
     */
    void downloadExam(final MTOGroupHomework groupHomework) {
        if (mDownloading) {
            return;
        }
        mDownloading = true;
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
            MTOError error = null;
            MTOExam exam;
            int ret;

            @Override
            protected Void doInBackground(Void... voids) {
                Context ctx = MTestMApplication.sContext;
                MTODownloadExamTask downloadExamTask = new MTODownloadExamTask(MTOLocalDB.getInstance().getInstanceHandle(), Globals.account().getInstanceHandle());
                // A 0 return means the download started; progress is then polled until it ends.
                ret = downloadExamTask.downloadHomework(groupHomework.examServerId(), groupHomework.Id(), groupHomework.groupId());

                if (ret == 0) {
                    // Publishes progress and total every 200 ms. It exits when a stop is requested
                    // (after calling stop) or when the task is no longer running. waitTillFinish
                    // then supplies the final result code.
                    for (; ; ) {
                        publishProgress(downloadExamTask.progress(), downloadExamTask.total());
                        try {
                            Thread.sleep(200);
                        } catch (Exception E) {

                        }
                        if (mStopDownloading) {
                            downloadExamTask.stop();
                            break;
                        } else if (!downloadExamTask.running()) {
                            break;
                        }
                    }
                    ret = downloadExamTask.waitTillFinish();
                }

                // A failure with no error from the task shows no alert and only closes the
                // progress dialog.
                if (ret != 0) {
                    if (downloadExamTask.getError() != null) {
                        error = downloadExamTask.getError();
                    }
                } else {
                    MTOExamManager mtExamManager = Globals.examManager();
                    // The downloaded exam is loaded locally by the id the download task reports.
                    exam = mtExamManager.localGetExam(downloadExamTask.examId());
                }

                return null;
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                if (getView() != null) {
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
                // Cleared before the report step so a later download can start.
                mDownloading = false;
                if (ret == 0) {
                    seeAnswerReport(groupHomework, exam);
                } else {
                    if ((getView() != null) && (error != null)) {
                        getView().alertMessage(error);
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Fetches homework statistics and then the correct rates, which the manager provides after
     * that statistics call. It has no loading guard. The report is shown only when statistics were
     * returned; otherwise the indicator just stops.
     */
    void seeAnswerReport(final MTOGroupHomework homework, final MTOExam exam) {
        if (getView() != null) {
            getView().startIndicatorWithMessage();
        }
        new AsyncTask<Void, Integer, Void>() {
            MTOGroupHomework groupHomework = null;
            float[] correctRates;

            @Override
            protected Void doInBackground(Void... voids) {
                MTOExamManager mtGroupsManager = Globals.examManager();
                groupHomework = mtGroupsManager.getMTGroupHomeworkStatistics(homework.Id());
                if (groupHomework != null) {
                    correctRates = mtGroupsManager.getMTGroupHomeworkStatisticsCorrectRates();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                if (getView() != null) {
                    getView().stopIndicator();
                }
                if ((groupHomework != null) && (getView() != null)) {
                    getView().seeHomeworkReport(groupHomework, exam.Id(), "", correctRates);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Each of these event callbacks only marks the data stale; the refetch happens on the next
     * reloadData.
     */
    @Override
    public void onAccountLoginLogout() {
        mDataUpdated = true;
    }

    @Override
    public void onAccountProfileChanged() {

    }

    @Override
    public void onGroupsUpdated() {
        mDataUpdated = true;
    }

    @Override
    public void onHomeworkHandedInSuccess() {
        mDataUpdated = true;
    }

    @Override
    public void onHomeworkUpdated(GroupHomework hw) {
        mDataUpdated = true;
    }

    @Override
    public void onHomeworkDeleted(GroupHomework hw) {
        mDataUpdated = true;
    }
}
