/*
 * Runs the main screen's background work: a throttled new-version check, a throttled daily account
 * request whose fields are cached in MTOPrefs, fetching a group to join by its public id, and
 * uploading question logs. The times for the version and paid checks are kept in MTOPrefs as Unix
 * seconds, so both throttles hold across restarts. LoginViewModel writes the same paid-check time.
 * Most network work runs in thread-pool AsyncTasks and reports through IMainView when a view is
 * bound, but checkNewVersion and uploadQuestionLogsOnDestory run on the calling thread.
 */
package com.quasavo.mtestm.viewmodel;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.MTestMApplication;
import com.quasavo.mtestm.MainListener;
import com.quasavo.mtestm.common.MTOError;
import com.quasavo.mtestm.common.MTOExamManager;
import com.quasavo.mtestm.common.MTOGroup;
import com.quasavo.mtestm.common.MTOInteger;
import com.quasavo.mtestm.common.MTOJNICallback;
import com.quasavo.mtestm.common.MTOLong;
import com.quasavo.mtestm.common.MTOPrefs;
import com.quasavo.mtestm.common.MTOString;
import com.quasavo.mtestm.model.GroupMain;
import com.quasavo.mtestm.util.LogUtil;
import com.quasavo.mtestm.util.StringUtil;
import com.quasavo.mtestm.viewinterface.IMainView;

import eu.inloop.viewmodel.AbstractViewModel;

import java.util.Date;

public class MainViewModel extends AbstractViewModel<IMainView> {

    /**
     * Installed version name, read once in onCreate and compared with the server's latest version.
     */
    String mVersion;
    /**
     * Written on the worker thread and read in onPostExecute; each successful fetch replaces it
     * with a new object.
     */
    GroupMain groupTemp;
    /**
     * Boxed flag set to false in onCreate; it keeps getMTGroupForJoiningHandle to one request at a
     * time.
     */
    Boolean mLoading;

    static final String TAG = "MainViewModel";

    @Override
    public void onCreate(Bundle arguments, Bundle savedInstanceState) {
        super.onCreate(arguments, savedInstanceState);

        mLoading = false;
        mVersion = MTestMApplication.getInstance().getAppVersionName(MTestMApplication.sContext);
    }

    @Override
    public void onBindView(IMainView view) {
        super.onBindView(view);
    }

    /**
     * Runs at most once per 172800 s. Example: with a last check at 1,000,000 and now at
     * 1,100,000, diffTime is 100,000, so it returns. The lookup runs on the calling thread, and
     * the time is stamped only when it returns 0, so a failed lookup is tried again on the next
     * call.
     */
    public void checkNewVersion() {
        long checkVersionTime = MTOPrefs.getCheckVersionTime();  // 获取上次检查新版本的时间
        long currTime = new Date().getTime() / 1000;
        long diffTime = currTime - checkVersionTime;
        if (diffTime < 172800)  // 两天检查一次
            return;

        Boolean hasNewVersion = false;

        MTOString version = new MTOString();
        MTOString versionNote = new MTOString();
        if (Globals.examManager().localGetAppLatestVersion(version, versionNote) == 0) {
            MTOPrefs.setCheckVersionTime(currTime);  // 存储现在时间, 下次再检查

            // Only a negative result from versionCompare(installed, server) counts as a new
            // version; the view gets the server's version and note either way.
            int iRet = StringUtil.versionCompare(mVersion, version.value);
            if (iRet < 0) {
                hasNewVersion = true;
            }

            if (getView() != null)
                getView().checkNewVersionCompleted(hasNewVersion, version.value, versionNote.value);
        }
    }

    /**
     * Returns false with no work while the stored next-check time is still ahead. Otherwise it
     * starts the daily request in the background and returns true at once, before any result is
     * known.
     */
    public boolean checkUserIsPaid() {
        // 未到校验时间
        if (MTOPrefs.getCheckUserIsPaidTime() > new Date().getTime() / 1000)
            return false;

        new AsyncTask<Void, Void, Void>() {
            int ret = -1;
            MTOError error = null;

            @Override
            protected Void doInBackground(Void... voids) {
                Context context = MTestMApplication.sContext;

                MTOExamManager examManager = Globals.examManager();

                MTOInteger isPaid = new MTOInteger();
                MTOInteger hadBeenPaid = new MTOInteger();
                MTOInteger individualVip = new MTOInteger();
                MTOLong vipExpired = new MTOLong();
                MTOInteger vipDaysLeft = new MTOInteger();
                MTOInteger payVipUserEnabled = new MTOInteger();
                MTOInteger payAlipayEnabled = new MTOInteger();
                MTOString policyUpdateVersion = new MTOString();
                MTOString policyUpdateNote = new MTOString();
                MTOInteger watchAdsPromoEnabled = new MTOInteger();
                MTOInteger unreadNoticeCount = new MTOInteger();
                MTOInteger totalBadges = new MTOInteger();

                // Success caches the same fields as LoginViewModel.callLoginPostProcess and moves
                // the next check 28800 s ahead.
                if ((ret = examManager.dailyRequest(isPaid, hadBeenPaid, individualVip, vipExpired, vipDaysLeft, payVipUserEnabled, payAlipayEnabled, policyUpdateVersion, policyUpdateNote, watchAdsPromoEnabled, unreadNoticeCount, totalBadges)) == 0) {
                    MTOPrefs.setCheckUserIsPaidTime(new Date().getTime() / 1000 + (3600*8));  // 8 小时校验一次
                    MTOPrefs.setUserIsPaid(isPaid.value != 0);
                    MTOPrefs.setUserHadBeenPaid(hadBeenPaid.value != 0);
                    MTOPrefs.setUserIsIndividualVip(individualVip.value != 0);
                    MTOPrefs.setUserVipExpired(vipExpired.value);
                    MTOPrefs.setUserVipDaysLeft(vipDaysLeft.value);
                    MTOPrefs.setPayVIPUserEnabled(payVipUserEnabled.value != 0);
                    MTOPrefs.setPayAlipayEnabled(payAlipayEnabled.value != 0);
                    MTOPrefs.setPolicyUpdateVersion(policyUpdateVersion.value);
                    MTOPrefs.setPolicyUpdateNote(policyUpdateNote.value);
                    LogUtil.d("TAG", "policyUpdateVersion = " + policyUpdateVersion.value);
                    LogUtil.d("TAG", "policyUpdateNote = " + policyUpdateNote.value);
                    MTOPrefs.setWatchAdPromoEnabled(watchAdsPromoEnabled.value != 0);
                    MTOPrefs.setUnreadNoticeCount(unreadNoticeCount.value);
                    MTOPrefs.setTotalBadges(totalBadges.value);

                    Globals.account().sync();
                } else {
                    // On failure the next check is set 1200 s ahead only for a valid account. For
                    // an invalid one the stored time is already past, so the next call runs the
                    // request again.
                    if (Globals.account().isValid())
                        MTOPrefs.setCheckUserIsPaidTime(new Date().getTime() / 1000 + (1200));  // 校验失败, 20 分钟后再验证
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                // Only the isMTestMCN build reads the mourning-time flag, and it posts the
                // login/logout callback again when the flag is set.
                if (Globals.isMTestMCN()) {
                    if (MTOPrefs.getIsMourningTimeChanged()) {  // 哀悼时段是否改变
                        MainListener.getInstance().postLoginLogoutCallback();
                    }
                }

            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        return true;
    }

    public void login() {
    }

    /**
     * Skipped while a lookup is running. A null group counts as failure and shows the exam
     * manager's error; otherwise the name, id, description and joining way are copied into a
     * GroupMain for the view.
     */
    public void getMTGroupForJoiningHandle(String groupPublicId) {
        if (mLoading)
            return;

        mLoading = true;

        new AsyncTask<Void, Void, Void>() {
            MTOError error = null;

            @Override
            protected Void doInBackground(Void... voids) {

                MTOExamManager em = Globals.examManager();

                MTOGroup group;
                if ((group = em.getMTGroupForJoining(groupPublicId)) == null)
                    error = em.getError();
                else
                {
                    groupTemp = new GroupMain();
                    groupTemp.mGroupName = group.name();
                    groupTemp.mGroupId = group.Id();
                    groupTemp.mDesc = group.desc();
                    groupTemp.mJoiningWay = group.joiningWay();
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {

                if (error != null) {
                    if (getView() != null)
                        getView().alertMessage(error);
                } else {
                    if (getView() != null)
                        getView().mGroupForJoining(groupTemp);
                }

                // Reset after the view is told, on both paths.
                mLoading = false;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Uploads on the calling thread and returns the upload status; returns 0 at once, without
     * uploading, when the reachability status is 0.
     */
    public int uploadQuestionLogsOnDestory() {
        if (MTOJNICallback.currentReachabilityStatus() == 0)
            return 0;  // 无网络时不上传

        MTOExamManager em = Globals.examManager();

        int ret = 0;
        // Read from prefs on each call, so a changed setting applies to the next upload.
        boolean includeWrongLogs = MTOPrefs.getIncludeWrongLogs();
        ret = em.uploadQuestionLogsV2(includeWrongLogs);  // 上传做题记录
        LogUtil.d("TAG", "MainActivity uploadQuestionLogsOnDestory 返回 ret = " + ret);
        return ret;
    }

    /**
     * Same upload as uploadQuestionLogsOnDestory but in a worker task; the status is only logged
     * and the view is not told.
     */
    public void uploadQuestionLogsInBackground() {
        if (MTOJNICallback.currentReachabilityStatus() == 0)
            return;

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                MTOExamManager em = Globals.examManager();
                boolean includeWrongLogs = MTOPrefs.getIncludeWrongLogs();
                int ret = em.uploadQuestionLogsV2(includeWrongLogs);  // 上传做题记录
                LogUtil.d("TAG", "MainActivity uploadQuestionLogsInBackground 返回 ret = " + ret);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Calls stopUploadingQL on the shared exam manager directly on the calling thread.
     */
    public void stopUploadQuestionLogsInBackground() {
        MTOExamManager em = Globals.examManager();
        em.stopUploadingQL();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
