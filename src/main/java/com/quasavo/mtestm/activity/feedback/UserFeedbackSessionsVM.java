/*
 * Loads all sessions of one feedback, whose id comes from the input bundle, and hands them to the
 * bound view. The load runs on a background thread and pages through the server results until a
 * short page arrives, then builds the feedback object from the instance handle it got back. Loaded
 * sessions are kept in memory, so a rebound view is filled from them without a new load. When a
 * new session is added, the listener registered in onCreate starts a fresh load; onDestroy removes
 * that listener.
 */
package com.quasavo.mtestm.activity.feedback;

import android.os.AsyncTask;
import android.os.Bundle;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.MainListener;
import com.quasavo.mtestm.common.MTOError;
import com.quasavo.mtestm.common.MTOExamManager;
import com.quasavo.mtestm.common.MTOFeedback;
import com.quasavo.mtestm.common.MTOFeedbackSession;
import com.quasavo.mtestm.common.MTOInteger;
import com.quasavo.mtestm.common.MTOLong;
import com.quasavo.mtestm.util.FileUtil;

import eu.inloop.viewmodel.AbstractViewModel;

import java.io.File;
import java.util.ArrayList;

public class UserFeedbackSessionsVM extends AbstractViewModel<UserFeedbackSessionsInterface> implements AddFeedbackSessionListener {

    public static final String ARG_FEEDBACK_ID = "ARG_FEEDBACK_ID";

    MTOFeedback mFeedback;
    ArrayList<MTOFeedbackSession> mSessions;
    /**
     * This flag allows only one load at a time; reloadData returns at once while it is set.
     */
    boolean mLoading;
    String mFeedbackId;

    /**
     * Each request asks for twice this many rows, so 40 sessions per page.
     */
    static final int SEARCH_LIMIT = 20;


    @Override
    public void onCreate(Bundle input, Bundle savedInput) {
        super.onCreate(input, savedInput);

        mSessions = null;
        mLoading = false;

        // The input bundle must be present and carry ARG_FEEDBACK_ID, which UserFeedbacksActivity
        // puts in its intent.
        mFeedbackId = input.getString(ARG_FEEDBACK_ID);

        if (savedInput != null) {
            // No load task survives a restore, so the saved flag is not applied.
            mLoading = false;
        }

        MainListener.getInstance().registAddFeedbackSessionListener(this);
    }

    /**
     * The path is the absolute cache root plus "/feedback_session/", with a trailing slash so that
     * file names can be appended to it directly. The folder is created when missing.
     */
    public String getAttachmentRootFilePath() {
        String path = new File(Globals.getCacheRootPath()).getAbsolutePath() + "/feedback_session/";
        File folder = new File(path);
        if (!folder.exists())
            FileUtil.createDir(folder);
        return path;
    }

    /**
     * With no sessions yet, this starts a load instead of showing anything; the load's
     * onPostExecute calls back here to show the result.
     */
    void showView() {
        if (getView() == null)
            return;

        if (mSessions == null) {
            reloadData();
        }
        else {
            getView().showFeedbackSessions(mFeedback, mSessions);
        }
    }

    public MTOFeedback getFeedback() {
        return mFeedback;
    }

    @Override
    public void onBindView(UserFeedbackSessionsInterface view) {
        super.onBindView(view);
        showView();
    }

    @Override
    public void onAddFeedbackSessionSuccess() {
        reloadData();
    }

    @Override
    public void onFeedbackReplyArrived(String feedbackId) {

    }


    /**
     * The server call depends on whether the account is valid: a valid account uses the user
     * query, any other the guest query.
     */
    public void reloadData() {
        if (mLoading)
            return;

        mLoading = true;

        new AsyncTask<Void, Void, Void>() {
            MTOError error = null;
            ArrayList<MTOFeedbackSession> sessions = null;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                if (getView() != null)
                    getView().startIndicatorWithMessage();
            }

            @Override
            protected Void doInBackground(Void... args) {
                MTOExamManager mgr = Globals.examManager();

                MTOFeedbackSession[] objs;
                MTOInteger countInt = new MTOInteger();
                MTOLong feedbackInstance = new MTOLong();

                if (Globals.account().isValid())
                    objs = mgr.getUserFeedbackSessions(mFeedbackId, 0, 0, SEARCH_LIMIT*2, countInt, feedbackInstance);
                else
                    objs = mgr.getGuestFeedbackSessions(mFeedbackId, 0, 0, SEARCH_LIMIT*2, countInt, feedbackInstance);

                error = mgr.getError();

                if (error != null)
                    return null;

                // The manager fills feedbackInstance through this out-parameter, and the view's
                // feedback is rebuilt from it on each load.
                mFeedback = new MTOFeedback(feedbackInstance.value);

                sessions = new ArrayList<MTOFeedbackSession>();
                for (int i = 0; i < objs.length; i++) {
                    sessions.add(objs[i]);
                }

                // A full page means more rows may follow, so the next request starts at the count
                // loaded so far. For example, pages of 40, 40 and 15 take three calls and give 95
                // sessions. An error on a later page drops everything loaded.
                while (objs.length >= SEARCH_LIMIT*2) {
                    // load more
                    if (Globals.account().isValid())
                        objs = mgr.getUserFeedbackSessions(mFeedbackId, 0, sessions.size(), SEARCH_LIMIT*2, countInt, feedbackInstance);
                    else
                        objs = mgr.getGuestFeedbackSessions(mFeedbackId, 0, sessions.size(), SEARCH_LIMIT*2, countInt, feedbackInstance);
                    error = mgr.getError();
                    if (error != null)
                        return null;
                    for (int i = 0; i < objs.length; i++) {
                        sessions.add(objs[i]);
                    }
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void value) {
                super.onPostExecute(value);
                if (getView() != null)
                    getView().stopIndicator();
                // On failure the earlier sessions are kept. showView runs while mLoading is still
                // true, so if there are still no sessions, its call to reloadData returns at once
                // instead of looping on the error.
                if (sessions != null)
                    mSessions = sessions;
                showView();
                mLoading = false;
                if (error != null && getView() != null)
                    getView().alertMessage(error);
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        MainListener.getInstance().unRegistAddFeedbackSessionListener(this);
    }

    @Override
    public void onSaveInstanceState(Bundle output) {
        super.onSaveInstanceState(output);
        // This is written to the saved state, but onCreate does not restore it.
        output.putBoolean("loading", mLoading);
    }
}
