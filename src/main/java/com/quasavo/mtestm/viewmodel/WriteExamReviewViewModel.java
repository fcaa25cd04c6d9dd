/*
 * Loads, shows and submits the current user's review of one exam, identified by the server id in
 * the arguments. Binding a view triggers reloadData, which fetches rating, text, status and reject
 * reason from the exam manager on an AsyncTask pool thread and then pushes them to the view;
 * setRating and setReview collect edits, and sendReview either saves or deletes the review. Both
 * requests share the mLoading guard, and rating, review, status and reject reason go through the
 * instance-state Bundle across recreation.
 */
package com.quasavo.mtestm.viewmodel;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.MTestMApplication;
import com.quasavo.mtestm.common.MTOAccount;
import com.quasavo.mtestm.common.MTOError;
import com.quasavo.mtestm.common.MTOInteger;
import com.quasavo.mtestm.common.MTOString;
import com.quasavo.mtestm.viewinterface.IWriteExamReviewView;

import eu.inloop.viewmodel.AbstractViewModel;

public class WriteExamReviewViewModel extends AbstractViewModel<IWriteExamReviewView> {

    public static final String ARG_SERVER_ID = "ARG_SERVER_ID";

    String mServerId;
    String mUserId;
    Boolean mLoading;
    int mRating;
    String mReview;
    int mStatus;
    String mRejectReason;

    @Override
    public void onCreate(Bundle arguments, Bundle savedInstanceState) {
        super.onCreate(arguments, savedInstanceState);

        Context appContext = MTestMApplication.sContext;
        MTOAccount account = Globals.account();

        mUserId = account.userId();
        if (arguments != null) {
            // Without the ARG_SERVER_ID argument mServerId stays null and is passed as is to every
            // exam manager call.
            if (arguments.get(ARG_SERVER_ID) != null) mServerId = arguments.getString(ARG_SERVER_ID);
        }
        mLoading = false;
        mStatus = 0;
        mRejectReason = "";

        // Restored values fill the fields first, but the reload started on bind replaces all four
        // once getExamUserReview returns 0.
        if (savedInstanceState != null) {
            mRating = savedInstanceState.getInt("rating");
            mReview = savedInstanceState.getString("review");
            mStatus = savedInstanceState.getInt("mStatus");
            mRejectReason = savedInstanceState.getString("mRejectReason");
        }
    }

    @Override
    public void onBindView(IWriteExamReviewView view) {
        super.onBindView(view);
        reloadData();
    }

    void showView() {
        if (getView() == null) return;
        getView().showReview(mRating, mReview, mStatus, mRejectReason);
    }

    public void setRating(int rating) {
        mRating = rating;
    }

    public void setReview(String review) {
        mReview = review;
    }

    public void reloadData() {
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

                // Out-parameter holders: the manager writes results into their value fields, which
                // are copied only when it returns 0, so a failed fetch keeps the current values.
                MTOString userId = new MTOString();
                MTOInteger rating = new MTOInteger();
                MTOString review = new MTOString();
                MTOString rejectReason = new MTOString();
                MTOInteger status = new MTOInteger();

                int ret = Globals.examManager().getExamUserReview(mServerId, rating, userId, review, status, rejectReason);
                if (0 == ret) {
                    mRating = rating.value;
                    mReview = review.value;
                    mStatus = status.value;
                    mRejectReason = rejectReason.value;
                } else {
                    error = Globals.examManager().getError();
                }

                return null;
            }

            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                if (getView() != null) getView().stopIndicator();
                // The view is refreshed on both paths, so after a failed fetch it still shows the
                // previous or restored values before the alert appears.
                showView();

                mLoading = false;

                if (error != null) {
                    if (getView() != null) getView().alertMessage(error);
                }
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void sendReview() {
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

                int ret;
                // Empty or null review text means removal: with mReview "" the review is deleted
                // and mRating is ignored; any other text is saved together with mRating.
                if (TextUtils.isEmpty(mReview)) {
                    ret = Globals.examManager().deleteExamUserReview(mServerId);
                } else {
                    ret = Globals.examManager().addExamUserReview(mServerId, mRating, "", mReview);
                }
                if (0 != ret) {
                    error = Globals.examManager().getError();
                }

                return null;
            }

            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                if (getView() != null) getView().stopIndicator();

                mLoading = false;

                if (error == null) {
                    if (getView() != null) getView().writeReviewSuccess();
                } else {
                    if (getView() != null) getView().alertMessage(error);
                }
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Keys written here must match those read in onCreate; a mismatched key makes getInt
        // restore 0 and getString restore null.
        outState.putBoolean("loading", mLoading);
        outState.putInt("rating", mRating);
        outState.putString("review", mReview);
        outState.putInt("mStatus", mStatus);
        outState.putString("mRejectReason", mRejectReason);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


}
