/*
 * Loads settings through udbLocalGetSettings once at creation, lets the screen edit them in place,
 * and writes them back on a background thread when the user saves. mUdbParamChanged records
 * whether any setter ran since the last successful write. mProcessing keeps a second write from
 * starting while one is running. The view shows an indicator around the write and then gets either
 * a success callback or an error alert.
 */
package com.quasavo.mtestm.viewmodel.udb;

import android.os.AsyncTask;
import android.os.Bundle;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.common.MTOError;
import com.quasavo.mtestm.common.MTOExamManager;
import com.quasavo.mtestm.common.MTOUDBParam;
import com.quasavo.mtestm.viewinterface.udb.IUDBSettingsView;

import eu.inloop.viewmodel.AbstractViewModel;

public class UDBSettingsViewModel extends AbstractViewModel<IUDBSettingsView> {

    private boolean mProcessing;

    MTOUDBParam mUdbParam;
    boolean mUdbParamChanged;

    @Override
    public void onCreate(Bundle arguments, Bundle savedInstanceState) {
        super.onCreate(arguments, savedInstanceState);
        mProcessing = false;

        // Read synchronously on the calling thread during creation.
        mUdbParam = Globals.examManager().udbLocalGetSettings();
        mUdbParamChanged = false;
    }

    @Override
    public void onBindView(IUDBSettingsView view) {
        super.onBindView(view);
    }

    public void saveUdbSettings() {
        // With nothing changed no write happens and success is reported at once. This check comes
        // before the mProcessing check, so it also answers while a write is running.
        if (!mUdbParamChanged) {
            if (this.getView() != null) {
                this.getView().saveUdbSettingsSuccess();
            }
            return;
        }

        if (mProcessing) {
            // A save requested during a write is dropped with no callback to the view.
            return;
        }

        mProcessing = true;
        mUdbParamChanged = false;

        if (this.getView() != null) {
            this.getView().startIndicatorWithMessage();
        }

        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            // ret keeps its default 0 until doInBackground assigns it, and error is set only when
            // the write returns nonzero.
            int ret;
            MTOError error;

            @Override
            protected Void doInBackground(Void... params) {
                MTOExamManager examManager = Globals.examManager();

                if ((ret = examManager.udbSetSettings(mUdbParam)) == 0) {
                    // The changed flag was cleared before the write started, so a change made
                    // during the write stays pending.
                } else {
                    error = examManager.getError();
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                // Cleared before the callbacks, so a save started from inside them is not blocked.
                mProcessing = false;

                if (UDBSettingsViewModel.this.getView() != null) {
                    UDBSettingsViewModel.this.getView().stopIndicator();
                }

                if (ret == 0) {
                    if (UDBSettingsViewModel.this.getView() != null) {
                        UDBSettingsViewModel.this.getView().saveUdbSettingsSuccess();
                    }
                } else {
                    // A failed save keeps the changes pending, so a retry writes them again.
                    mUdbParamChanged = true;
                    if (UDBSettingsViewModel.this.getView() != null) {
                        UDBSettingsViewModel.this.getView().alertMessage(error);
                    }
                }
            }
        };

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public MTOUDBParam getUdbParam() {
        return mUdbParam;
    }

    public void setAutoAddWrongs(boolean autoAddWrongs) {
        // Each setter edits the loaded object in place and marks it changed even when the value is
        // the same, so the next save writes it.
        mUdbParam.setAutoAddWrongs(autoAddWrongs);
        mUdbParamChanged = true;
    }

    public void setLimitContWrongTimes(int times) {
        mUdbParam.setLimitContWrongTimes(times);
        mUdbParamChanged = true;
    }

    public void setLimitContCorrectTimes(int times) {
        mUdbParam.setLimitContCorrectTimes(times);
        mUdbParamChanged = true;
    }

    @Override
    public  void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
