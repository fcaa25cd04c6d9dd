/*
 * Adds a whole group of the user's exam questions (wrongs, favorites or notes, chosen by mode) to
 * the user question bank, then downloads the bank again. batchAddToUDB first checks that a
 * category is chosen. On a background thread it then uploads question logs and calls the batch
 * add. On success, onPostExecute chains into doDownloadUDB, which starts a download task and polls
 * its progress into the view until the task stops. Both steps share mLoading, so only one runs at
 * a time, and the flag is cleared before the chained call so the download can start.
 */
package com.quasavo.mtestm.viewmodel.udb;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.MTestMApplication;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.common.MTODownloadUDBTask;
import com.quasavo.mtestm.common.MTOError;
import com.quasavo.mtestm.common.MTOInteger;
import com.quasavo.mtestm.common.MTOLocalDB;
import com.quasavo.mtestm.common.MTOPrefs;
import com.quasavo.mtestm.viewinterface.udb.IUDBBatchAddQuestionsView;

import eu.inloop.viewmodel.AbstractViewModel;

public class UDBBatchAddQuestionsVM extends AbstractViewModel<IUDBBatchAddQuestionsView>
{
    public static final String ARG_SERVER_ID = "ARG_SERVER_ID";
    public static final String ARG_QUESTIONS_COUNT = "ARG_QUESTIONS_COUNT";
    public static final String ARG_UDB_BATCH_ADD_MODE = "ARG_UDB_BATCH_ADD_MODE";
    
    // 1 = wrongs, 2 = favorites, 3 = notes
    int mMode;
    
    /**
     * Shared by the batch add and the download; each method returns early while it is set.
     */
    boolean mLoading;
    int mDifficultyLevel;
    int mCategoryId;
    String mCategoryTitle;
    String mServerId;
    int mQuestionsCount;

    @Override
    public void onCreate(Bundle arguments, Bundle savedState) {
        super.onCreate(arguments, savedState);
        
        mLoading = false;
        mDifficultyLevel = 2;
        mCategoryTitle = "";
        mCategoryId = 0;
        mServerId = "";
        mQuestionsCount = 0;
        // The default of 1 applies only without arguments; with arguments a missing mode key reads
        // as 0, which matches none of the three titles.
        mMode = 1;

        if (arguments != null) {
            mMode = arguments.getInt(ARG_UDB_BATCH_ADD_MODE);
            mServerId = arguments.getString(ARG_SERVER_ID);
            mQuestionsCount = arguments.getInt(ARG_QUESTIONS_COUNT);
        }
        
        // Saved values override the arguments; mMode is not saved, so it always comes from the
        // arguments.
        if (savedState != null) {
            mServerId = savedState.getString("mServerId");
            mQuestionsCount = savedState.getInt("mQuestionsCount");
            mCategoryId = savedState.getInt("mCategoryId");
            mCategoryTitle = savedState.getString("mCategoryTitle");
            mDifficultyLevel = savedState.getInt("mDifficultyLevel");
        }
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString("mServerId", mServerId);
        outState.putInt("mQuestionsCount", mQuestionsCount);
        outState.putInt("mCategoryId", mCategoryId);
        outState.putString("mCategoryTitle", mCategoryTitle);
        outState.putInt("mDifficultyLevel", mDifficultyLevel);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Maps the mode to a string resource; any value other than 1, 2 or 3 gives an empty title.
     */
    public String getQuestionsTitle() {
        if (mMode == 1)
            return MTestMApplication.sContext.getString(R.string.wrongs_count);
        else if (mMode == 2)
            return MTestMApplication.sContext.getString(R.string.favorites_count);
        else if (mMode == 3)
            return MTestMApplication.sContext.getString(R.string.notes_count);
        return "";
    }

    public String getQuestionsDetail() {
        // mQuestionsCount is substituted into the localized format; for example, 12 fills that
        // string with 12.
        return String.format(MTestMApplication.sContext.getString(R.string.total_questions_n), mQuestionsCount);
    }

    public void setDifficultyLevel(int difficultyLevel) {
        mDifficultyLevel = difficultyLevel;
    }

    public void setCategory(int categoryId, String categoryTitle) {
        mCategoryId = categoryId;
        mCategoryTitle = categoryTitle;
    }

    public int getCategoryId() {
        return mCategoryId;
    }

    public String getCategoryTitle() {
        return mCategoryTitle;
    }

    public int getDifficultyLevel() {
        return mDifficultyLevel;
    }

    public void batchAddToUDB() {
        // Category 0 is the initial unset value, so the batch is refused with an alert before
        // mLoading is touched.
        if (mCategoryId == 0) {
            if (getView() != null) {
                getView().alertMessage(MTestMApplication.sContext.getString(R.string.category_cannot_empty));
            }
            return;
        }

        if (mLoading)
            return;

        mLoading = true;

        if (getView() != null)
            getView().startIndicatorWithMessage();

        new AsyncTask<Void, Void, Void>() {
            int ret = 0;
            MTOError error = null;

            @Override
            protected Void doInBackground(Void... params) {
                // Logs are uploaded first, honoring the include-wrong-logs preference. The batch
                // add runs only if the upload returned 0, so the first nonzero result is the one
                // whose manager error is shown. newLogIds receives output that is not read here.
                boolean includeWrongLogs = MTOPrefs.getIncludeWrongLogs();
                MTOInteger newLogIds = new MTOInteger();
                ret = Globals.examManager().uploadQuestionLogs(newLogIds, includeWrongLogs, false);
                if (ret == 0)
                    ret = Globals.examManager().udbBatchAddUserExamQuestions(mMode, mServerId, mCategoryId, mDifficultyLevel);
                if (ret != 0)
                    error = Globals.examManager().getError();
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                if (getView() != null)
                    getView().stopIndicator();
                // Must be cleared before doDownloadUDB, because that method returns at once while
                // the flag is set.
                mLoading = false;
                if (ret == 0) {
                    doDownloadUDB();
                }
                else {
                    if (getView() != null)
                        getView().alertMessage(error);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Keeps the screen on and shows a progress bar for the length of the download; the flag and
     * the screen-on request are both released in onPostExecute.
     */
    public void doDownloadUDB() {
        if (mLoading) {
            return;
        }

        if (getView() != null) {
            getView().keepScreenOn(true);
        }
        mLoading = true;

        if (getView() != null)
            getView().startProgressWithMessage(MTestMApplication.sContext.getString(R.string.downloading));

        new AsyncTask<Void, Integer, Void>() {
            int ret;
            MTOError error;
            @Override
            protected Void doInBackground(Void... params) {
                Context context = MTestMApplication.sContext;
                MTOLocalDB localDB = MTOLocalDB.getInstance();
                MTODownloadUDBTask downloadTask = new MTODownloadUDBTask(localDB.getInstanceHandle(), Globals.account().getInstanceHandle());
                // This return value is replaced by waitTillFinish below. The loop publishes
                // progress, then total, every 200 ms and checks running only after sleeping, so at
                // least one update reaches the view even when the task ends at once.
                ret = downloadTask.downloadUDB();
                while (true) {
                    publishProgress(downloadTask.progress(), downloadTask.total());

                    try {
                        // An interrupted sleep is ignored and the loop keeps polling.
                        Thread.sleep(200);
                    } catch (Exception e) {
                    }

                    if (!downloadTask.running())
                        break;
                }

                // Blocks until the task ends and gives the result that decides success or failure.
                ret = downloadTask.waitTillFinish();
                if (ret != 0)
                    error = downloadTask.getError();

                return null;
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                // values[0] is progress and values[1] is total, in the order publishProgress sends
                // them; the maximum is set before the progress.
                if (getView() != null)
                    getView().setProgressWithMax(values[1]);
                if (getView() != null)
                    getView().setProgressWithProgress(values[0]);
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                if (getView() != null)
                    getView().stopIndicator();
                // The screen-on request is released whatever the outcome.
                if (getView() != null)
                    getView().keepScreenOn(false);
                mLoading = false;
                if (ret == 0) {
                    if (getView() != null)
                        getView().onBatchAddToUDBSuccess();
                } else {
                    // A failure shows an alert only when the task supplied an error; otherwise the
                    // only sign is the stopped indicator.
                    if (getView() != null && error != null) {
                        getView().alertMessage(error);
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onBindView(IUDBBatchAddQuestionsView view) {
        super.onBindView(view);

        // Runs on every bind, so a re-attached view redraws from the retained choices.
        if (getView() != null)
            getView().showView();
    }
}
