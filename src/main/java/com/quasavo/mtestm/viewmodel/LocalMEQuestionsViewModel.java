/*
 * Loads the local exam question numbers that match a search text and passes them to the bound
 * view. It also uploads the user's question logs when the device is reachable and the exam manager
 * reports pending logs. Binding a view starts a load, and only one load runs at a time. The search
 * text comes from the arguments and is replaced by the saved value whenever a saved state exists.
 * The search mode flag is only stored here for the view to read and change.
 */
package com.quasavo.mtestm.viewmodel;

import android.os.AsyncTask;
import android.os.Bundle;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.MTestMApplication;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.common.MTOExamManager;
import com.quasavo.mtestm.common.MTOExamQuestionNo;
import com.quasavo.mtestm.common.MTOExamQuestionSummary;
import com.quasavo.mtestm.common.MTOInteger;
import com.quasavo.mtestm.common.MTOJNICallback;
import com.quasavo.mtestm.common.MTOPrefs;
import com.quasavo.mtestm.viewinterface.ILocalMEQuestionsView;

import eu.inloop.viewmodel.AbstractViewModel;

public class LocalMEQuestionsViewModel extends AbstractViewModel<ILocalMEQuestionsView> {
    static final String TAG = "MEQuestionsViewModel";
    //values
    boolean mLoading;
    String mSearchText;
    boolean mSearchMode;

    MTOExamQuestionNo[] mQuestionNoes;

    public static String ARG_SEARCH_TEXT = "ARG_SEARCH_TEXT";

    public void onCreate(Bundle args, Bundle savedInstance) {
        super.onCreate(args, savedInstance);
        if (args != null && args.get(ARG_SEARCH_TEXT) != null)
            mSearchText = args.getString(ARG_SEARCH_TEXT);
        mLoading = false;
        mSearchMode = false;

        // When a saved state exists, its search text replaces the one from the arguments, even if
        // the saved value is null.
        if (savedInstance != null)
            mSearchText = savedInstance.getString("search_text");
    }

    public MTOExamQuestionNo[] examQuestionNos() {
        return mQuestionNoes;
    }

    public void onStart() {
        super.onStart();
    }

    /**
     * Every bind, including a rebind after the view is recreated, triggers a reload.
     */
    public void onBindView(ILocalMEQuestionsView view) {
        super.onBindView(view);
        reloadData();
    }

    /**
     * A call made while a load is running is dropped, not queued, so a search text set in the
     * meantime takes effect only on the next call. The query reads mSearchText when the background
     * work runs.
     */
    public void reloadData() {
        if (mLoading)
            return;
        mLoading = true;

        new AsyncTask<Void, Void, Void>(){
            @Override
            protected Void doInBackground(Void... params) {
                MTOExamManager examManager = Globals.examManager();
                mQuestionNoes = examManager.localSearchExamQuestionNoes(mSearchText);

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // mLoading is cleared only after showing, so a reload requested from inside
                // showLocalQuestions is ignored.
                showView();
                mLoading = false;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    void showView() {
        if (getView() == null)
            return;

        getView().showLocalQuestions(mQuestionNoes);
    }

    public MTOExamQuestionSummary getQuestionSummary(String examId, int questionId) {
        return Globals.examManager().localGetQuestionSummary(examId, questionId);
    }

    public String searchText() {
        return mSearchText;
    }

    public void setSearchText(String searchText) {
        mSearchText = searchText;
    }

    public boolean searchMode() {
        return mSearchMode;
    }

    public void setSearchMode(boolean searchMode) {
        mSearchMode = searchMode;
    }

    /**
     * Returns early when reachability is 0, when the pending check returns non-zero, or when
     * neither flag is 1. Example: a wrong-log flag of 1 and a study-log flag of 0 upload with
     * needUploadStudyLogs false. The indicator started here is stopped in onPostExecute, and only
     * a non-zero upload result shows the failure toast.
     */
    public void uploadQuestionLogs() {
        if (MTOJNICallback.currentReachabilityStatus() == 0)
            return;

        final boolean includeWrongLogs = MTOPrefs.getIncludeWrongLogs();

        MTOExamManager examManager = Globals.examManager();
        MTOInteger wrongLogFlag = new MTOInteger();
        MTOInteger studyLogFlag = new MTOInteger();
        int ret = examManager.localIsNeedUploadQuestionLogs(includeWrongLogs, wrongLogFlag, studyLogFlag);
        if (ret != 0)
            return;

        if (wrongLogFlag.value != 1 && studyLogFlag.value != 1)
            return;

        final boolean needUploadStudyLogs = (studyLogFlag.value == 1);
        if (getView() != null)
            getView().startIndicatorWithMessage(MTestMApplication.sContext.getString(R.string.upload_wrong_fav_note));

        new AsyncTask<Void, Void, Void>(){
            // Holds the upload result for onPostExecute, which runs on the main thread.
            int ret;
            @Override
            protected Void doInBackground(Void... params) {
                MTOInteger remindCount = new MTOInteger();
                ret = Globals.examManager().uploadQuestionLogs(remindCount, includeWrongLogs, needUploadStudyLogs);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                if (getView() != null) {
                    getView().stopIndicator();
                    if (ret != 0)
                        getView().toastMessage(MTestMApplication.sContext.getString(R.string.failed_to_upload));
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Only the search text survives recreation. mSearchMode resets to false in onCreate.
     */
    public void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);
        savedState.putString("search_text", mSearchText);
    }

    public void onDestroy() {
        super.onDestroy();
    }
}
