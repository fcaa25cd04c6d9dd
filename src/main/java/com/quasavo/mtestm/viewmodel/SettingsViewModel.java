/*
 * Backs the settings screen. Most methods read or write a single MTOPrefs value; a few report
 * storage use or run maintenance jobs through the shared exam manager. Each job (cache delete,
 * repair, clear, sync) first starts the view's indicator, then runs on a pool thread. In
 * onPostExecute it clears its own busy flag, stops the indicator and reports either success or the
 * manager's error. A job called while its own flag is set returns at once; each job has its own
 * flag, so different jobs can overlap. Policy page addresses are built with a host chosen by the
 * edition flags in Globals.
 */
package com.quasavo.mtestm.viewmodel;

import android.os.AsyncTask;
import android.os.Bundle;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.MTestMApplication;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.common.MTODataConverter;
import com.quasavo.mtestm.common.MTOError;
import com.quasavo.mtestm.common.MTOExamManager;
import com.quasavo.mtestm.common.MTOInteger;
import com.quasavo.mtestm.common.MTOLong;
import com.quasavo.mtestm.common.MTOPrefs;
import com.quasavo.mtestm.util.FileUtil;
import com.quasavo.mtestm.viewinterface.ISettingsView;

import eu.inloop.viewmodel.AbstractViewModel;

import java.io.File;

public class SettingsViewModel extends AbstractViewModel<ISettingsView> {

    /**
     * Busy flag for deleteLocalCache, set on the main thread before its task starts and cleared in
     * its onPostExecute.
     */
    private boolean mDeleting;
    /**
     * Busy flag for syncWFNMQuestions, handled the same way.
     */
    private boolean mSyncing;
    /**
     * Busy flag for repairLocalDB.
     */
    private boolean mRepairing;
    /**
     * Busy flag for clearLocalDB.
     */
    private boolean mClearing;

    public SettingsViewModel() {

    }

    @Override
    public void onCreate(Bundle arguments, Bundle savedInstanceState) {
        super.onCreate(arguments, savedInstanceState);
        // Every job starts idle when the view model is created.
        mDeleting = false;
        mSyncing = false;
        mRepairing = false;
        mClearing = false;
    }

    @Override
    public void onBindView(ISettingsView view) {
        super.onBindView(view);
    }

    public boolean getSoundEffect() {
        return MTOPrefs.getSoundEffect();
    }

    public void setSoundEffect(boolean yesOrNo) {
        MTOPrefs.setSoundEffect(yesOrNo);
    }

    public boolean getPracticeChoiceRandomization() {
        return MTOPrefs.getPracticeChoiceRandomization();
    }

    public void setPracticeChoiceRandomization(boolean yesOrNo) {
        MTOPrefs.setPracticeChoiceRandomization(yesOrNo);
    }

    public boolean getPracticeAutoPageDown() {
        return MTOPrefs.getPracticeAutoPageDown();
    }

    public void setPracticeAutoPageDown(boolean yesOrNo) {
        MTOPrefs.setPracticeAutoPageDown(yesOrNo);
    }

    public int getPracticeBatchSize() {
        return MTOPrefs.getPracticeBatchSize();
    }

    /**
     * These four display settings are stored as strings and passed through unchanged in both
     * directions.
     */
    public String getPracticeShowAnswerButton() { return MTOPrefs.getPracticeShowAnswerButton(); }
    public void setPracticeShowAnswerButton(String showAnswerButton) {
        MTOPrefs.setPracticeShowAnswerButton(showAnswerButton);
    }

    public String getPracticeShowRest() { return MTOPrefs.getPracticeShowRest(); }
    public void setPracticeShowRest(String showRest) {
        MTOPrefs.setPracticeShowRest(showRest);
    }
    public String getPracticeShowAnswerIfWrong() { return MTOPrefs.getPracticeShowAnswerIfWrong(); }
    public void setPracticeShowAnswerIfWrong(String showAnswerIfWrong) {
        MTOPrefs.setPracticeShowAnswerIfWrong(showAnswerIfWrong);
    }
    public String getPreviewShowAnswer() { return MTOPrefs.getPreviewShowAnswer(); }
    public void setPreviewShowAnswer(String showAnswer) {
        MTOPrefs.setPreviewShowAnswer(showAnswer);
    }

    public void setPracticeBatchSize(int batchSize) {
        MTOPrefs.setPracticeBatchSize(batchSize);
    }

    public float getPracticeCorrectInterval() {
        return MTOPrefs.getPracticeCorrectInterval();
    }

    public void setPracticeCorrectInterval(float days) {
        MTOPrefs.setPracticeCorrectInterval(days);
    }

    public float getPracticeWrongInterval() {
        return MTOPrefs.getPracticeWrongInterval();
    }

    public void setPracticeWrongInterval(float days) {
        MTOPrefs.setPracticeWrongInterval(days);
    }

    /**
     * Exposed as the ARFW count but read from and written to the ARWContCorrectTimes preference.
     */
    public int getARFWCount() {
        return MTOPrefs.getARWContCorrectTimes();
    }

    public void setARFWCount(int cnt) {
        MTOPrefs.setARWContCorrectTimes(cnt);
    }

    public boolean getTestProtected() {
        return MTOPrefs.getTestProtected();
    }

    public void setTestProtected(boolean yesOrNo) {
        MTOPrefs.setTestProtected(yesOrNo);
    }

    public void resetTestProtectPassword() {
        // Overwrites the stored protection password with a fixed default instead of clearing it.
        MTOPrefs.setTestProtectedPassword("1234");
    }

    public String getTestProtectedPassword() {
        return MTOPrefs.getTestProtectedPassword();
    }

    public boolean getIncludeWrongLogs() {
        return MTOPrefs.getIncludeWrongLogs();
    }

    public void setIncludeWrongLogs(boolean yesOrNo) {
        MTOPrefs.setIncludeWrongLogs(yesOrNo);
    }

    public int getAutoSaveDraftInterval() {
        return MTOPrefs.getAutoSaveDraftInterval();
    }

    public void setAutoSaveDraftInterval(int seconds) {
        MTOPrefs.setAutoSaveDraftInterval(seconds);
    }

    public String getHomeworkStorage() {
        MTOExamManager examManager = Globals.examManager();
        MTOInteger count = new MTOInteger();
        MTOLong storage = new MTOLong();
        // The manager fills both holders; only the byte total is formatted, and the count is
        // ignored.
        examManager.localGetHomeworkStatistics(count, storage);
        return MTODataConverter.localizedStorageFrom(storage.value);
    }

    public String getLocalCacheStorage() {
        MTOExamManager examManager = Globals.examManager();
        // Total of three sources: the homework storage figure, the on-disk size of the cache root
        // folder, and the storage figure from udbLocalGetStatistics.
        long totalStorage = 0;
        {
            MTOInteger count = new MTOInteger();
            MTOLong storage = new MTOLong();
            examManager.localGetHomeworkStatistics(count, storage);
            totalStorage += storage.value;
        }
        {
            MTOInteger bep_exams = new MTOInteger();
            MTOLong        s = new MTOLong();
            MTOInteger bep_attempts = new MTOInteger();
            MTOInteger bep_stats = new MTOInteger();
            MTOInteger bep_answers = new MTOInteger();
            MTOInteger bep_questions = new MTOInteger();
            MTOInteger bep_files = new MTOInteger();
            String bep_root_dir = Globals.getCacheRootPath();
            totalStorage += FileUtil.getFolderSize(new File(bep_root_dir));
            // This fills seven holders, but only s adds to the total.
            examManager.udbLocalGetStatistics(bep_exams, s,
                    bep_attempts, bep_stats, bep_answers, bep_questions, bep_files);
            totalStorage += s.value;
        }
        return MTODataConverter.localizedStorageFrom(totalStorage);
    }

    public boolean isLogin() {
        // Login state comes from the global account's validity check.
        return Globals.account().isValid();
    }

    public void deleteLocalCache() {
        if (mDeleting) return;
        mDeleting = true;
        if (getView() != null) {
            getView().startIndicatorWithMessage();
        }
        new AsyncTask<Void, Void, Void>() {
            MTOError error;
            int ret;
            @Override
            protected Void doInBackground(Void... params) {
                String cache_dir = Globals.getCacheRootPath();
                // The cache folder is removed first and its result is not checked, so it is gone
                // even if a later step fails.
                FileUtil.deleteDir(new File(cache_dir));
                MTOExamManager examManager = Globals.examManager();
                // Each manager step runs only while the previous one returned 0. The first
                // non-zero code stops the chain and stays in ret.
                if ((ret = examManager.localDeleteHomeworks()) == 0) {
                    ret = examManager.localDeleteBatchPracticeExamAnswers();
                }
                if (ret == 0) {
                    ret = examManager.udbLocalDeleteAllUDBQuestions();
                }
                if (ret == 0) {
                    ret = examManager.pqManagerDeleteAllFiles();
                }
                if (ret != 0) {
                    // Read only on failure, so on success error stays null and the view gets
                    // deleteLocalCacheSuccess.
                    error = examManager.getError();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // Cleared before the view is checked, so another delete is accepted even when no
                // view is bound.
                mDeleting = false;
                if (getView() != null) {
                    getView().stopIndicator();
                }
                if (ret == 0) {
                    if (getView() != null) {
                        getView().deleteLocalCacheSuccess();
                    }
                } else {
                    if (getView() != null) {
                        getView().alertMessage(error);
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void repairLocalDB() {
        if (mRepairing) return;
        mRepairing = true;
        if (getView() != null) {
            getView().startIndicatorWithMessage();
        }
        new AsyncTask<Void, Void, Void>() {
            MTOError error;
            int ret;
            @Override
            protected Void doInBackground(Void... params) {
                MTOExamManager examManager = Globals.examManager();
                // A non-zero return from the manager means failure; the details come from
                // getError.
                if ((ret = examManager.repairLocalDB()) != 0) {
                    error = examManager.getError();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                mRepairing = false;
                if (getView() != null) {
                    getView().stopIndicator();
                }
                if (ret == 0) {
                    if (getView() != null) {
                        getView().toastMessage(MTestMApplication.sContext.getString(R.string.success));
                    }
                } else {
                    if (getView() != null) {
                        getView().alertMessage(error);
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void clearLocalDB() {
        if (mClearing) return;
        mClearing = true;
        if (getView() != null) {
            getView().startIndicatorWithMessage();
        }
        new AsyncTask<Void, Void, Void>() {
            MTOError error;
            int ret;
            @Override
            protected Void doInBackground(Void... params) {
                MTOExamManager examManager = Globals.examManager();
                if ((ret = examManager.clearLocalDB()) != 0) {
                    error = examManager.getError();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // Cleared before touching the view, as in the other jobs.
                mClearing = false;
                if (getView() != null) {
                    getView().stopIndicator();
                }
                if (ret == 0) {
                    if (getView() != null) {
                        getView().toastMessage(MTestMApplication.sContext.getString(R.string.success));
                    }
                    // After a successful clear, the stored policy acceptance time is reset to 0
                    // before the view receives clearDBSuccess. A failed clear leaves it unchanged.
                    MTOPrefs.setAcceptPolicyTime(0L);
                    if (getView() != null) {
                        getView().clearDBSuccess();
                    }
                } else {
                    if (getView() != null) {
                        getView().alertMessage(error);
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void syncWFNMQuestions() {
        if (mSyncing) return;
        mSyncing = true;
        // Read on the main thread before the task starts, so changing the setting while the sync
        // runs does not affect it.
        final boolean include_wrong_logs = MTOPrefs.getIncludeWrongLogs();
        if (getView() != null) {
            getView().startIndicatorWithMessage();
        }
        new AsyncTask<Void, Void, Void>() {
            MTOError error;
            int ret;
            @Override
            protected Void doInBackground(Void... params) {
                MTOExamManager examManager = Globals.examManager();
                // The include-wrong-logs choice goes to the manager; a non-zero return means the
                // sync failed.
                if ((ret = examManager.syncWFNMQuestions(include_wrong_logs)) != 0) {
                    error = examManager.getError();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                mSyncing = false;
                if (getView() != null) {
                    getView().stopIndicator();
                }
                if (ret == 0) {
                    if (getView() != null) {
                        getView().toastMessage(MTestMApplication.sContext.getString(R.string.success));
                    }
                } else {
                    if (getView() != null) {
                        getView().alertMessage(error);
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public boolean getNightMode() {
        return MTOPrefs.getNightMode();
    }
    public void setNightMode(boolean yesOrNo) {
        MTOPrefs.setNightMode(yesOrNo);
    }

    public boolean getShowGuessYouLike() {
        return MTOPrefs.getShowGuessYouLike();
    }
    public void setShowGuessYouLike(boolean yesOrNo) {
        MTOPrefs.setShowGuessYouLike(yesOrNo);
    }

    public boolean getAllowPersonalizedAd() {
        return MTOPrefs.getAllowPersonalizedAd();
    }
    public void setAllowPersonalizedAd(boolean yesOrNo) {
        MTOPrefs.setAllowPersonalizedAd(yesOrNo);
    }

    public String getPrivacyPolicyUrl() {
        String domain = "";
        // Both named editions use the first host; every other build uses the second. The empty
        // default is always replaced.
        if (Globals.isMTestMCN() || Globals.isMTestMEECN()) {
            domain = "https://app-cn.example";
        } else {
            domain = "https://app-intl.example";
        }
        String path = "/privacy?single_page=true";
        // The result is host, then path, then "&lang=" and the code from
        // MTOError.getCurrentLanguage(). The path already has "?single_page=true", so lang is
        // added with &.
        return String.format("%s%s&lang=%s", domain, path, MTOError.getCurrentLanguage());
    }

    public String getUserInfoCollectionChecklistUrl() {
        String domain = "";
        // Same host choice as getPrivacyPolicyUrl.
        if (Globals.isMTestMCN() || Globals.isMTestMEECN()) {
            domain = "https://app-cn.example";
        } else {
            domain = "https://app-intl.example";
        }
        String path = "/user_info_collection_checklist?single_page=true";
        // Same layout as the privacy address, with this path.
        return String.format("%s%s&lang=%s", domain, path, MTOError.getCurrentLanguage());
    }

    public String getInfoShareChecklistUrl() {
        String domain = "";
        // Same host choice as getPrivacyPolicyUrl.
        if (Globals.isMTestMCN() || Globals.isMTestMEECN()) {
            domain = "https://app-cn.example";
        } else {
            domain = "https://app-intl.example";
        }
        String path = "/info_share_checklist?single_page=true";
        // Same layout as the privacy address, with this path.
        return String.format("%s%s&lang=%s", domain, path, MTOError.getCurrentLanguage());
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
