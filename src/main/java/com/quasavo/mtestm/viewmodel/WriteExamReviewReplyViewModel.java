/*
 * Edits the reply to one exam review passed in through the arguments. The reply text starts from
 * the review's stored reply, is shown whenever a view binds, is changed by setReviewReply, and
 * saveReply sends it to the exam manager on an AsyncTask pool thread. On success the shared
 * ExamReview object is updated in place and a saved callback is posted with it.
 */
package com.quasavo.mtestm.viewmodel;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.MTestMApplication;
import com.quasavo.mtestm.MainListener;
import com.quasavo.mtestm.common.MTOError;
import com.quasavo.mtestm.model.ExamReview;
import com.quasavo.mtestm.viewinterface.IWriteExamReviewReplyView;

import eu.inloop.viewmodel.AbstractViewModel;

import java.util.Date;

public class WriteExamReviewReplyViewModel extends AbstractViewModel<IWriteExamReviewReplyView> {

    public static final String ARG_EXAM_REVIEW = "ARG_EXAM_REVIEW";

    ExamReview mReview;
    Boolean mLoading;
    String mReply;

    @Override
    public void onCreate(Bundle arguments, Bundle savedInstanceState) {
        super.onCreate(arguments, savedInstanceState);

        Context appContext = MTestMApplication.sContext;
        Globals.account();

        // arguments must be non-null and hold an ExamReview under ARG_EXAM_REVIEW; otherwise this
        // line throws and the view model cannot start.
        mReview = (ExamReview)arguments.get(ARG_EXAM_REVIEW);
        mReply = mReview.reply();

        mLoading = false;
    }

    @Override
    public void onBindView(IWriteExamReviewReplyView view) {
        super.onBindView(view);
        // Re-shows mReply on every bind, so text set through setReviewReply before a rebind is
        // what appears.
        showView();
    }

    void showView() {
        if (getView() == null) return;
        getView().showReview(mReply);
    }

    public void setReviewReply(String reply) {
        mReply = reply;
    }

    public void saveReply() {
        if (mLoading) return;
        mLoading = true;

        if (getView() != null) {
            getView().startIndicatorWithMessage();
        }
        new AsyncTask<Void, Void, Void>() {
            MTOError error = null;

            @Override
            protected Void doInBackground(Void... args) {

                Context appContext = MTestMApplication.sContext;

                int ret = Globals.examManager().addExamUserReviewReply(mReview.serverId(), mReview.userId(), mReply);
                if (ret == 0) {
                    // The review object is changed on the background thread only after the server
                    // call returns 0, so a failed save leaves its reply and modified date
                    // untouched.
                    mReview.setReply(mReply);
                    mReview.setReplyModified(new Date());
                } else {
                    error = Globals.examManager().getError();
                }

                return null;
            }

            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                if (getView() != null) getView().stopIndicator();

                mLoading = false;

                // A null error means success, since error is set only when ret is nonzero.
                if (error == null) {
                    if (getView() != null) {
                        getView().writeReviewReplySuccess();
                        // The saved callback is posted only while a view is bound; if the view
                        // went away, the review was updated but no callback is sent.
                        MainListener.getInstance().postExamReviewSavedCallback(mReview);
                    }
                } else {
                    if (getView() != null) getView().alertMessage(error);
                }
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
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
