/*
 * Shows one exam review for editing its reply and keeps it in step with reply changes reported
 * through MainListener. The review comes from the creation arguments. The view model registers
 * with MainListener on creation and unregisters on destroy. onExamReviewSaved copies a saved reply
 * onto the held review and redraws it. deleteReply clears the reply by saving an empty one on a
 * background thread, and mLoading makes repeated calls return early.
 */
package com.quasavo.mtestm.viewmodel;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.MTestMApplication;
import com.quasavo.mtestm.MainListener;
import com.quasavo.mtestm.common.MTOError;
import com.quasavo.mtestm.listenerinterface.ExamReviewListener;
import com.quasavo.mtestm.model.ExamReview;
import com.quasavo.mtestm.util.TextUtil;
import com.quasavo.mtestm.viewinterface.IEditExamReviewView;

import eu.inloop.viewmodel.AbstractViewModel;

public class EditExamReviewViewModel extends AbstractViewModel<IEditExamReviewView> implements ExamReviewListener {
    public static final String ARG_EXAM_REVIEW = "ARG_EXAM_REVIEW";
    ExamReview mReview;
    Boolean mLoading;

    @Override
    public void onCreate(Bundle args, Bundle savedInstance) {
        super.onCreate(args, savedInstance);
        Context context = MTestMApplication.sContext;

        // Requires non-null args carrying an ExamReview under ARG_EXAM_REVIEW. deleteReply and
        // onExamReviewSaved edit this same object in place.
        mReview = (ExamReview)args.get(ARG_EXAM_REVIEW);
        mLoading = false;

        MainListener.getInstance().registExamReviewListener(this);
    }

    @Override
    public void onBindView(IEditExamReviewView view) {
        super.onBindView(view);

        showView();
    }

    void showView() {
        if (getView() == null) {
            return;
        }
        getView().showExamReview(mReview);
    }

    public ExamReview getExamReview() {
        return mReview;
    }

    /**
     * True when there is no review or when TextUtil.isEmpty judges its reply empty.
     */
    public boolean noreply() {
        if (mReview == null) {
            return true;
        }

        if (TextUtil.isEmpty(mReview.reply())) {
            return true;
        } else {
            return false;
        }
    }

    public void deleteReply() {
        if (mLoading) {
            return;
        }

        mLoading = true;
        if (getView() != null) {
            getView().startIndicatorWithMessage();
        }

        new AsyncTask<Void, Void, Void>() {
            MTOError error = null;

            @Override
            protected Void doInBackground(Void... params) {
                Context context = MTestMApplication.sContext;

                // Deleting works by saving an empty reply for the review's server id and user id.
                // The local copy is blanked only when that call returns 0.
                if (Globals.examManager().addExamUserReviewReply(mReview.serverId(), mReview.userId(), "") == 0) {
                    mReview.setReply("");
                } else {
                    error = Globals.examManager().getError();
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                if (getView() != null) {
                    getView().stopIndicator();
                }
                // Cleared before the outcome is shown, so a retry is possible right after a
                // failure alert.
                mLoading = false;

                if (error == null) {
                    if (getView() != null) {
                        getView().deleteReviewReplySuccess();
                        showView();
                        // Runs only while a view is bound, together with the success message and
                        // redraw.
                        MainListener.getInstance().postExamReviewSavedCallback(mReview);
                    }
                } else {
                    if (getView() != null) {
                        getView().alertMessage(error);
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onExamReviewSaved(ExamReview reply) {
        mReview.setReply(reply.reply());
        mReview.setReplyModified(reply.replyModified());
        showView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate, so MainListener no longer holds this instance
        // as an exam review listener.
        MainListener.getInstance().unRegistExamReviewListener(this);
    }
}
