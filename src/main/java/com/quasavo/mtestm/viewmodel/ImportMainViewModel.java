/*
 * Imports an exam archive file chosen by the user and keeps track of which of the resulting exams
 * have been saved. onCreate reads the SDFile from the params and registers for save callbacks from
 * MainListener. onBindView starts the import the first time a view is bound and otherwise
 * redisplays the results already held. importExam runs an MTOImportExamTask on a background
 * thread, relays its progress to the view, and on the UI thread either shows the imported sheets
 * or shows an error and exits. After that the view reads counts, sheet results and saved-id state
 * through the getters.
 */
package com.quasavo.mtestm.viewmodel;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.MTestMApplication;
import com.quasavo.mtestm.MainListener;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.common.MTOImportExamTask;
import com.quasavo.mtestm.common.MTOImportSheetResult;
import com.quasavo.mtestm.common.MTOLocalDB;
import com.quasavo.mtestm.listenerinterface.ImportSaveExamListener;
import com.quasavo.mtestm.model.SDFile;
import com.quasavo.mtestm.util.FileUtil;
import com.quasavo.mtestm.util.LogUtil;
import com.quasavo.mtestm.viewinterface.IImportMainView;

import eu.inloop.viewmodel.AbstractViewModel;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ImportMainViewModel extends AbstractViewModel<IImportMainView> implements ImportSaveExamListener{
    public static final String ARG_IMPORTED_FILE = "ARG_IMPORTED_FILE";

    /**
     * Taken from the params under ARG_IMPORTED_FILE, and dereferenced right away in onCreate, so
     * the params must carry it.
     */
    SDFile mImportedFile;

    MTOImportExamTask mImportTask;
    /**
     * Stays null until an import succeeds; onBindView uses that null to decide whether to start
     * importing or just redisplay.
     */
    MTOImportSheetResult[] mImportResults;

    boolean mCanCombineSheets;

    String mErrorMessage;

    /**
     * mImporting blocks a second concurrent import; mSuccess is written on the background thread
     * and read in onPostExecute.
     */
    boolean mImporting, mSuccess;

    /**
     * Ids the view has staged for saving, set through setWillSaveExamIds.
     */
    String[] mWillSaveExamIds;
    /**
     * Grows in onImportSaveExamSuccess by appending the staged ids.
     */
    String[] mSuccessSaveExamIds;

    @Override
    public void onCreate(Bundle params, Bundle savedState) {
        super.onCreate(params, savedState);

        Context context = MTestMApplication.sContext;

        mImportedFile = (SDFile) params.getSerializable(ARG_IMPORTED_FILE);
        LogUtil.d("TAG", "ImportMainViewModel, file=" + mImportedFile.file().getAbsolutePath());
        
        mImporting = false;

        mImportResults = null;

        mWillSaveExamIds = null;
        mSuccessSaveExamIds = null;

        mCanCombineSheets = false;

        // Paired with the unregister in onDestroy; save events then arrive in
        // onImportSaveExamSuccess.
        MainListener.getInstance().registImportSaveExamListener(this);
    }

    @Override
    public void onBindView(IImportMainView view) {
        super.onBindView(view);
        
        // A rebind after a configuration change finds results already held and shows them instead
        // of importing again.
        if(null == mImportResults) {
            importExam();
        } else {
            showView();
        }
    }

    void showView() {
        if(null == getView()) {
            return;
        }

        getView().showImportedExam(mImportResults);
    }

    @Override
    public void onImportSaveExamSuccess() {
        //There is an exam saved

        if(null == mWillSaveExamIds) {
            return;
        }

        // Builds old saved ids followed by staged ids, e.g. saved {a} plus staged {b, c} gives {a,
        // b, c}, then redisplays.
        List<String> examIds = new ArrayList<>();

        if(null != mSuccessSaveExamIds) {
            for(String id : mSuccessSaveExamIds) {
                examIds.add(id);
            }
        }

        if(null != mWillSaveExamIds) {
            for(String id : mWillSaveExamIds) {
                examIds.add(id);
            }
        }

        mSuccessSaveExamIds = new String[examIds.size()];
        for(int i = 0;i < examIds.size();i ++) {
            mSuccessSaveExamIds[i] = examIds.get(i);
        }

        showView();
    }

    public void importExam() {
        // Repeated calls while a task is running return at once; the flag is cleared in
        // onPostExecute.
        if(mImporting) {
            return;
        }

        if(null != getView()) {
            // Keeps the screen awake during a possibly long import; switched off again in
            // onPostExecute.
            getView().keepScreenOn(true);
        }

        mImporting = true;

        AsyncTask<Void, Integer, Void> task = new AsyncTask<Void, Integer, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                Context context = MTestMApplication.sContext;

                mSuccess = false;

                // A missing file sets the error text and leaves mSuccess false, so onPostExecute
                // calls showErrorAndExit.
                if(!mImportedFile.file().exists()) {
                    mErrorMessage = String.format(context.getString(R.string.file_does_not_exist),
                        mImportedFile.name());
                    return null;
                }

                // Scratch directory for extraction in the app cache; it is deleted first so files
                // from an earlier import do not mix in.
                String tempPath = MTestMApplication.sContext.getCacheDir().getAbsolutePath() + "/unzip/";
                File tempDir = new File(tempPath);
                if(tempDir.exists()) {
                    FileUtil.deleteDir(tempDir);
                }
                
                mImportTask = new MTOImportExamTask(MTOLocalDB.getInstance().getInstanceHandle(),
                                                    Globals.account().getInstanceHandle(),
                                                    mImportedFile.file().getAbsolutePath(),
                                                    tempDir.getAbsolutePath());
                // A non-zero status here skips polling and falls through to the failure message.
                int eval = mImportTask.importExam(false);
                if(0 == eval) {
                    // Polls every 200 ms, publishing (progress, total, current sheet) before each
                    // check, so at least one update is sent even if the task is already done.
                    while(true) {
                        publishProgress(mImportTask.progress(), mImportTask.total(), mImportTask.getCurrentSheetNo());
                        try {
                            Thread.sleep(200);
                        } catch(Exception e) {
                        }
                
                        if(!mImportTask.running()) {
                            break;
                        }
                    }
                    
                    // The final status comes from waitTillFinish; results and the combine flag are
                    // read only when it is 0.
                    eval = mImportTask.waitTillFinish();

                    if(0 == eval) {
                        mImportResults = mImportTask.getResults();
                        mCanCombineSheets = mImportTask.canCombineSheets();
                    }
                }
        
                // Success needs status 0 and at least one sheet result; an empty result array
                // counts as a failure.
                if(0 == eval && null != mImportResults && mImportResults.length >= 1) {
                    mSuccess = true;
                    return null;
                } else {
                    mErrorMessage = String.format(context.getString(R.string.failed_to_import_file),
                        mImportedFile.name());
                }
        
                return null;
            }

            @Override
            protected void onProgressUpdate(Integer... progress) {
                if(null != getView()) {
                    // Indexes follow the publishProgress argument order: progress, total, sheet
                    // number.
                    getView().showImportProgress(progress[0], progress[1], progress[2]);
                }
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);

                mImporting = false;

                if(null != getView()) {
                    getView().hideImportProgress();
                }

                if(null != getView()) {
                    getView().keepScreenOn(false);
                }

                if(mSuccess) {
                    if(null != getView()) {
                        getView().showImportedExam(mImportResults);
                    }
                } else {
                    if(null != getView()) {
                        getView().showErrorAndExit(mErrorMessage);
                    }
                }
            }
        };
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public SDFile getImportedFile() {
        return mImportedFile;
    }

    public int getSheetCount() {
        // Before the background thread has created the task, both counts report 0.
        if(null == mImportTask) {
            return 0;
        }
        return mImportTask.getSheetCount();
    }

    public int getTotalQuestionsCount() {
        if(null == mImportTask) {
            return 0;
        }
        return mImportTask.getTotalQuestionsCount();
    }

    public MTOImportSheetResult getSheetResult(int index) {
        // An index at or past the end, or no results yet, gives null.
        if(null == mImportResults || index >= mImportResults.length) {
            return null;
        }
        return mImportResults[index];
    }

    public String[] getWillSaveExamIds() {
        return mWillSaveExamIds;
    }
    public void setWillSaveExamIds(String[] ids) {
        if(null == ids) {
            mWillSaveExamIds = null;
            return;
        }

        // Copies the caller's array, so later changes to it do not alter the staged ids.
        mWillSaveExamIds = new String[ids.length];
        for(int i = 0;i < ids.length; i ++) {
            mWillSaveExamIds[i] = ids[i];
        }
    }

    public String[] getSuccessSaveExamIds() {
        return mSuccessSaveExamIds;
    }
    public boolean isExamSuccessSaved(String id) {
        if(null == mSuccessSaveExamIds) {
            return false;
        }
        boolean saved = false;
        // Linear search; id is dereferenced, so it must not be null once any ids are saved.
        for(String savedId : mSuccessSaveExamIds) {
            if(id.equals(savedId)) {
                saved = true;
                break;
            }
        }
        return saved;
    }

    public boolean canCombineSheets() {
        return mCanCombineSheets;
    }

    public MTOImportExamTask getImportTask() {
        return mImportTask;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putBoolean("importing", mImporting);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        
        MainListener.getInstance().unRegistImportSaveExamListener(this);
    }
}
