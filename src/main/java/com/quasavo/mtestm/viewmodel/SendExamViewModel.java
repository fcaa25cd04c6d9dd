/*
 * Backs a screen that sends a server exam to chosen recipients with a message. onCreate takes the
 * ServerExam from the arguments, and the view pushes recipients and message in through the
 * setters. sendExam requires at least one recipient id, shows a progress indicator and calls the
 * exam manager on a background thread. mProcessing blocks a second send while one is in flight,
 * and the outcome reaches the view as sendSuccess or as an alert carrying the manager's error.
 */
package com.quasavo.mtestm.viewmodel;

import android.os.AsyncTask;
import android.os.Bundle;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.MTestMApplication;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.common.MTOError;
import com.quasavo.mtestm.common.MTOExamManager;
import com.quasavo.mtestm.model.ServerExam;
import com.quasavo.mtestm.viewinterface.ISendExamView;

import eu.inloop.viewmodel.AbstractViewModel;

public class SendExamViewModel extends AbstractViewModel<ISendExamView> {
    /**
     * Argument key for the serialized ServerExam; its serverId identifies the exam when it is
     * sent.
     */
    public static final String ARG_SERVER_EXAM = "ARG_SERVER_EXAM";

    static final String TAG = "SendExamViewModel";
    ServerExam mExam;
    /**
     * Display text for the chosen recipients, kept apart from mRecipientIds; only the ids are
     * sent.
     */
    String mRecipientNames;

    String mFrom;
    /**
     * Recipient ids sent with the exam; null or empty stops sendExam before anything runs.
     */
    String []mRecipientIds;
    String mMessage;

    boolean mProcessing;


    @Override
    public void onCreate(Bundle arguments, Bundle savedInstanceState) {
        super.onCreate(arguments, savedInstanceState);

        mExam = null;
        if (arguments != null)
            mExam = (ServerExam)arguments.getSerializable(ARG_SERVER_EXAM);
        mRecipientIds = null;
        mRecipientNames = "";
        mProcessing = false;
    }

    @Override
    public void onBindView(ISendExamView view) {
        super.onBindView(view);

        // Shows the exam with the current account's name as the sender.
        if (getView() != null)
            getView().showExam(mExam, Globals.account().name());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    public void setMessage(String message) {
        mMessage = message;
    }

    public String []recipientIds() {
        return mRecipientIds;
    }

    public void setRecipientIds(String []ids) {
        mRecipientIds = ids;
    }

    public void setRecipientNames(String names) {
        mRecipientNames = names;
    }

    public String recipientNames() {
        return mRecipientNames;
    }

    public void sendExam() {
        if (mProcessing)
            return;

        // With no recipients, the user gets a toast and mProcessing is never set, so a later send
        // can proceed.
        if (mRecipientIds == null || mRecipientIds.length == 0) {
            if (getView() != null)
                getView().toastMessage(MTestMApplication.sContext.getString(R.string
                        .not_select_one_recipient));
            return;
        }
        mProcessing = true;
        if (getView() != null)
            getView().startIndicatorWithMessage();
        new AsyncTask<Void, Integer, Void>() {
            // A result of 0 means success; any other value leads to reading the manager's error
            // for the alert.
            int ret = 0;
            MTOError error = null;

            @Override
            protected Void doInBackground(Void... voids) {
                MTOExamManager examManager = Globals.examManager();
                ret = examManager.sendExam(mExam.serverId, mMessage, mRecipientIds);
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
                // Cleared before reporting, so after a failure the user can send again.
                mProcessing = false;
                if (ret == 0) {
                    if (getView() != null)
                        getView().sendSuccess();
                } else {
                    if (getView() != null)
                        getView().alertMessage(error);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
