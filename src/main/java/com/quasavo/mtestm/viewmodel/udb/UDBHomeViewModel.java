/*
 * Drives the user question database home screen: each bind downloads the database in the
 * background with progress, then builds a flat list of visible category rows from the category
 * tree. mFullCategory holds that tree, and loadCategories rebuilds mSubCategories from it; the
 * view reads rows, statistics and question-number lists from these two. mUDBUpdated is set by the
 * UDBListener callbacks and consumed by reloadData, so reloadData refetches only after a change is
 * reported. The object registers as a listener in onCreate and unregisters in onDestroy.
 */
package com.quasavo.mtestm.viewmodel.udb;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.MTestMApplication;
import com.quasavo.mtestm.MainListener;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.common.MTODownloadUDBTask;
import com.quasavo.mtestm.common.MTOError;
import com.quasavo.mtestm.common.MTOInteger;
import com.quasavo.mtestm.common.MTOJNICallback;
import com.quasavo.mtestm.common.MTOLocalDB;
import com.quasavo.mtestm.common.MTOLong;
import com.quasavo.mtestm.common.MTOUDBFullQuestionCategory;
import com.quasavo.mtestm.common.MTOUDBQuestionCategory;
import com.quasavo.mtestm.common.MTOUDBQuestionNo;
import com.quasavo.mtestm.listenerinterface.UDBListener;
import com.quasavo.mtestm.model.UDBCategory;
import com.quasavo.mtestm.model.UDBQuestionNo;
import com.quasavo.mtestm.viewinterface.udb.IUDBHomeView;

import eu.inloop.viewmodel.AbstractViewModel;

import java.util.ArrayList;

public class UDBHomeViewModel extends AbstractViewModel<IUDBHomeView> implements UDBListener {

    static final String TAG = "UDBHomeViewModel";

    /**
     * Set while a download task runs; doDownloadUDB returns at once while it is true.
     */
    boolean mDownloading;
    /**
     * Polled by the download loop every 200 ms; when it is true the loop stops the task and exits.
     */
    boolean mStopDownloading;
    /**
     * Set while an upload runs, so uploadQuestionWrongs refuses to start a second one.
     */
    boolean mUploading;

    ArrayList<UDBCategory> mSubCategories;
    MTOUDBFullQuestionCategory mFullCategory;

    /**
     * Starts true so the first reloadData fetches the tree. Either UDBListener callback sets it
     * again, and each forced reload clears it.
     */
    boolean mUDBUpdated;

    @java.lang.Override
    public void onCreate(Bundle arguments, Bundle savedInstanceState) {
        super.onCreate(arguments, savedInstanceState);

        mDownloading = false;
        mStopDownloading = false;
        mUploading = false;

        mUDBUpdated = true;

        mFullCategory = null;
        mSubCategories = new ArrayList<UDBCategory>();

        MainListener.getInstance().registUDBListener(this);
    }

    @Override
    public void onBindView(IUDBHomeView view) {
        super.onBindView(view);

        // Every bind starts a download unless one is already running.
        doDownloadUDB();
    }

    public void doDownloadUDB() {

        if (mDownloading)
            return;

        if (getView() != null)
            getView().keepScreenOn(true);

        mDownloading = true;

        if (getView() != null)
            getView().startProgressWithMessage(MTestMApplication.sContext.getString(R.string.downloading));

        // Progress is published as an Integer pair: element 0 is the amount done and element 1 is
        // the total.
        new AsyncTask<Void, Integer, Void>() {

            int ret;
            MTOError error;

            @Override
            protected Void doInBackground(Void... params) {

                Context ctx = MTestMApplication.sContext;
                MTODownloadUDBTask dtask = new MTODownloadUDBTask(MTOLocalDB.getInstance().getInstanceHandle(),
                        Globals.account().getInstanceHandle());

                // Starts the download. Its return value is later replaced by the result of
                // waitTillFinish, which is the value onPostExecute checks.
                ret = dtask.downloadUDB();
                // Publishes progress, sleeps 200 ms and then checks the exit conditions. It leaves
                // when the task is no longer running or a stop was requested.
                for (; ; ) {
                    publishProgress(dtask.progress(), dtask.total());
                    try {
                        Thread.sleep(200);
                    } catch (Exception e) {
                    }

                    if (mStopDownloading) {
                        dtask.stop();
                        break;
                    }

                    if (!dtask.running())
                        break;
                }

                // Both exits from the loop, including the stopped case, reach this wait, so ret
                // holds the finished task's result.
                if ((ret = dtask.waitTillFinish()) != 0) {
                    error = dtask.getError();
                }

                return null;
            }

            @Override
            protected void onProgressUpdate(Integer... values) {

                // The maximum is set before the progress. Example: progress 30 of total 120 sets
                // max 120, then progress 30.
                if (getView() != null)
                    getView().setProgressWithMax(values[1]);

                if (getView() != null)
                    getView().setProgressWithProgress(values[0]);
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                if (getView() != null)
                    getView().stopIndicator();

                if (getView() != null)
                    getView().keepScreenOn(false);

                // Cleared before the reload so that a later bind can start another download.
                mDownloading = false;

                // On success the tree is refetched whatever mUDBUpdated holds. On failure the
                // screen closes: after the alert is dismissed when the task gave an error, or at
                // once when it gave none.
                if (ret == 0) {
                    reloadDataAnyway();
                }
                else {
                    if (getView() != null && error != null) {
                        getView().alertMessage(error.getLocalizedMessage(),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        getView().finish();
                                    }
                                });
                    } else if (getView() != null)
                        getView().finish();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Returns false without starting anything in four cases: an upload is running, the count of
     * unuploaded wrong answers can't be read, that count is 0, or the reachability status is 0.
     * Returning true means a background upload started and the view will get
     * uploadQuestionWrongsFinished.
     */
    public boolean uploadQuestionWrongs() {
        if (mUploading)
            return false;

        MTOInteger count = new MTOInteger();
        if (Globals.examManager().udbLocalGetUnuploadQuestionWrongsCount(count) != 0)
            return false;
        if (count.value == 0)
            return false;

        if (MTOJNICallback.currentReachabilityStatus() == 0)
            return false;

        mUploading = true;
        if (getView() != null)
            getView().startIndicatorWithMessage(MTestMApplication.sContext.getString(R.string.uploading_error_prone_questions));

        new AsyncTask<Void, Void, Void>() {

            int ret;

            @Override
            protected Void doInBackground(Void... params) {

                MTOInteger uploadCount = new MTOInteger();
                ret = Globals.examManager().udbUploadQuestionWrongs(uploadCount);

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                // uploadQuestionWrongsFinished is called after a failure toast too, so the view
                // hears back in both outcomes.
                mUploading = false;

                if (getView() != null) {
                    getView().stopIndicator();
                    if (ret != 0)
                        getView().toastMessage(MTestMApplication.sContext.getString(R.string.failed_to_upload));
                    getView().uploadQuestionWrongsFinished();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        return true;
    }

    /**
     * Refetches the tree when none is cached or forceRefresh is set; a null fetch keeps the
     * previous tree. It then rebuilds mSubCategories from the unfolded rows in index order, so row
     * i matches index i in getSubQuestionNoes and getUncategoryQuestionCount.
     */
    private void loadCategories(boolean forceRefresh) {

        if (mFullCategory == null || forceRefresh) {
            MTOUDBFullQuestionCategory fetched = Globals.examManager().udbLocalGetFullCategory();
            if (fetched != null)
                mFullCategory = fetched;
        }
        // With no tree even after the fetch, the current rows are left untouched.
        if (mFullCategory == null)
            return;

        int total = mFullCategory.totalUnfoldedSubCategories();
        mSubCategories.clear();

        for (int i = 0; i < total; i++) {
            MTOUDBQuestionCategory category = mFullCategory.getUnfoldedSubCategory(i);

            UDBCategory udbCategory = new UDBCategory();
            udbCategory.categoryId = category.Id();
            udbCategory.title = category.title();
            udbCategory.questionCount = category.questionCount();
            udbCategory.level = category.level();
            udbCategory.folded = category.folded();
            udbCategory.hasSub = category.hasSub();

            mSubCategories.add(udbCategory);
        }
    }

    /**
     * Reads the count of unfolded row 0. mSubCategories is filled only while mFullCategory is set,
     * so a non-empty list means the tree exists; an empty list gives 0.
     */
    public int getUncategoryQuestionCount() {

        if (mSubCategories == null)
            return 0;
        if (mSubCategories.size() == 0)
            return 0;

        return mFullCategory.getUnfoldedSubCategory(0).questionCount();
    }

    /**
     * Refetches only when a change was reported since the last load; otherwise it just redraws the
     * current rows.
     */
    public void reloadData() {
        if (mUDBUpdated) {
            loadCategories(true);
            mUDBUpdated = false;
        }

        showView();
    }

    /**
     * Forces a refetch and clears the flag; it is called after the download or delete this class
     * ran itself.
     */
    public void reloadDataAnyway() {
        loadCategories(true);
        mUDBUpdated = false;

        showView();
    }

    /**
     * Changes the fold state on the cached tree and rebuilds the rows without refetching, so they
     * come from the tree that just received the change.
     */
    public void setFolded(int index, boolean folded) {
        if (mFullCategory == null)
            return;

        mFullCategory.setFolded(index, folded);
        loadCategories(false);

        showView();
    }

    /**
     * Passes the output holders straight to the exam manager and returns its status code
     * unchanged.
     */
    public int getUDBLocalStatistics(
            MTOInteger total,
            MTOLong averageMilliseconds,
            MTOInteger answered,
            MTOInteger correct,
            MTOInteger wrong,
            MTOInteger mastered,
            MTOInteger noted) {

        return Globals.examManager().udbLocalGetStatistics(total, averageMilliseconds, answered, correct,
                wrong, mastered, noted);
    }

    public ArrayList<UDBCategory> getCategories() {
        return mSubCategories;
    }

    /**
     * Copies each question id and number into a list in array order. Returns null when no tree is
     * loaded, as do the other list getters below.
     */
    public ArrayList<UDBQuestionNo> getQuestionNoes() {
        if (mFullCategory != null) {
            MTOUDBQuestionNo[] qnos = mFullCategory.getAllQuestionNoes();
            ArrayList<UDBQuestionNo> list = new ArrayList<>();
            for (int i = 0; i < qnos.length; i++) {
                list.add(new UDBQuestionNo(qnos[i].questionId(), qnos[i].questionNo()));
            }
            return list;
        }
        else
            return null;
    }

    public ArrayList<UDBQuestionNo> getMasteredQuestionNoes() {
        if (mFullCategory != null) {
            MTOUDBQuestionNo[] qnos = mFullCategory.getAllMasteredQuestionNoes();
            ArrayList<UDBQuestionNo> list = new ArrayList<>();
            for (int i = 0; i < qnos.length; i++) {
                list.add(new UDBQuestionNo(qnos[i].questionId(), qnos[i].questionNo()));
            }
            return list;
        }
        else
            return null;
    }

    public ArrayList<UDBQuestionNo> getNotedQuestionNoes() {
        if (mFullCategory != null) {
            MTOUDBQuestionNo[] qnos = mFullCategory.getAllNotedQuestionNoes();
            ArrayList<UDBQuestionNo> list = new ArrayList<>();
            for (int i = 0; i < qnos.length; i++) {
                list.add(new UDBQuestionNo(qnos[i].questionId(), qnos[i].questionNo()));
            }
            return list;
        }
        else
            return null;
    }

    public ArrayList<UDBQuestionNo> getWrongedQuestionNoes() {
        if (mFullCategory != null) {
            MTOUDBQuestionNo[] qnos = mFullCategory.getAllWrongedQuestionNoes();
            ArrayList<UDBQuestionNo> list = new ArrayList<>();
            for (int i = 0; i < qnos.length; i++) {
                list.add(new UDBQuestionNo(qnos[i].questionId(), qnos[i].questionNo()));
            }
            return list;
        }
        else
            return null;
    }

    public ArrayList<UDBQuestionNo> getFavoritedQuestionNoes() {
        if (mFullCategory != null) {
            MTOUDBQuestionNo[] qnos = mFullCategory.getAllFavoritedQuestionNoes();
            ArrayList<UDBQuestionNo> list = new ArrayList<>();
            for (int i = 0; i < qnos.length; i++) {
                list.add(new UDBQuestionNo(qnos[i].questionId(), qnos[i].questionNo()));
            }
            return list;
        }
        else
            return null;
    }

    /**
     * index refers to the unfolded rows, in the same order as getCategories.
     */
    public ArrayList<UDBQuestionNo> getSubQuestionNoes(int index) {
        if (mFullCategory != null) {
            MTOUDBQuestionNo[] qnos = mFullCategory.getUnfoldedSubQuestionNoes(index);
            ArrayList<UDBQuestionNo> list = new ArrayList<>();
            for (int i = 0; i < qnos.length; i++) {
                list.add(new UDBQuestionNo(qnos[i].questionId(), qnos[i].questionNo()));
            }
            return list;
        }
        else
            return null;
    }

    void showView() {
        if (getView() == null)
            return;

        getView().showView();
    }

    /**
     * No in-progress flag guards this task, unlike the download and upload.
     */
    public void deleteUncategoryQuestion() {
        if (getView() != null)
            getView().startIndicatorWithMessage();

        new AsyncTask<Void, Void, Void>() {
            int ret;

            String errorMessage = "";

            @Override
            protected Void doInBackground(Void... params) {

                ret = Globals.examManager().udbDeleteUncategoryQuestions();

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                if (getView() != null)
                    getView().stopIndicator();

                // On success it announces the change to listeners, shows a success toast and
                // refetches the rows. On failure it reads the error from the exam manager on the
                // UI thread and shows it only when it is not null.
                if (ret == 0) {
                    MainListener.getInstance().postUDBQuestionChangedCallback();
                    if (getView() != null)
                        getView().toastMessage(MTestMApplication.sContext.getString(R.string.success));
                    reloadDataAnyway();
                }
                else {
                    errorMessage = Globals.examManager().getError().getLocalizedMessage();
                    if (getView() != null && errorMessage != null)
                        getView().toastMessage(errorMessage);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onUDBQuestionChanged() {
        mUDBUpdated = true;
    }

    @Override
    public void onUDBCategoryChanged() {
        mUDBUpdated = true;
    }

    @java.lang.Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @java.lang.Override
    public void onDestroy() {
        super.onDestroy();

        // Pairs with the registration in onCreate, so that MainListener stops calling this object.
        MainListener.getInstance().unRegistUDBListener(this);
    }
}
