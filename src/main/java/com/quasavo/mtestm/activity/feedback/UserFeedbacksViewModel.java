/*
 * Keeps the user's feedback list and loads it from the exam manager in pages of SEARCH_LIMIT on
 * background threads. reloadData replaces the list from the first row, while loadMore appends the
 * next page after the last loaded index. Both share one loading flag, so only one request runs at
 * a time. The paging position and the end-of-data flag survive a state restore, but the list
 * itself does not. A new feedback session, reported through the listener registered in onCreate,
 * triggers a full reload.
 */
package com.quasavo.mtestm.activity.feedback;

import android.os.AsyncTask;
import android.os.Bundle;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.MainListener;
import com.quasavo.mtestm.common.MTOError;
import com.quasavo.mtestm.common.MTOExamManager;
import com.quasavo.mtestm.common.MTOFeedback;
import com.quasavo.mtestm.common.MTOInteger;

import eu.inloop.viewmodel.AbstractViewModel;

import java.util.ArrayList;

public class UserFeedbacksViewModel extends AbstractViewModel<UserFeedbacksViewInterface> implements AddFeedbackSessionListener {

    ArrayList<MTOFeedback> mFeedbacks;
    boolean mLoading;
    /**
     * Index of the last loaded row, or -1 when none is loaded; each request starts at mStart + 1.
     */
    int mStart;
    boolean mNoMoreData;

    static final int SEARCH_LIMIT = 20;


    @Override
    public void onCreate(Bundle input, Bundle savedInput) {
        super.onCreate(input, savedInput);

        mFeedbacks = null;
        mStart = -1;
        mNoMoreData = false;
        mLoading = false;

        // Only the paging position and end flag are restored. The list stays null, so the next
        // loadMore starts again from index 0.
        if (savedInput != null) {
            mStart = savedInput.getInt("start");
            mNoMoreData = savedInput.getBoolean("no_more_data");
            // No task survives a restore, so nothing is loading at this point.
            mLoading = false;
        }

        MainListener.getInstance().registAddFeedbackSessionListener(this);
    }

    void showView() {
        if (getView() == null)
            return;

        getView().showFeedbacks(mFeedbacks);
    }

    /**
     * Nothing is shown or loaded on bind while the list is null; the first rows come when the view
     * asks for more.
     */
    @Override
    public void onBindView(UserFeedbacksViewInterface view) {
        super.onBindView(view);
        if (mFeedbacks != null)
            showView();
    }

    public MTOFeedback getFeedback(int index) {
        if (mFeedbacks == null)
            return null;
        if (index >= mFeedbacks.size())
            return null;
        return mFeedbacks.get(index);
    }

    @Override
    public void onAddFeedbackSessionSuccess() {
        reloadData();
    }

    @Override
    public void onFeedbackReplyArrived(String feedbackId) {

    }

    /**
     * Starts over from index 0 and replaces the list. For example, if 20 rows come back,
     * mNoMoreData is false and mStart is 19; if 12 come back, mNoMoreData is true and mStart is
     * 11. On error the old list and position are kept.
     */
    public void reloadData() {
        if (mLoading)
            return;

        mLoading = true;

        new AsyncTask<Void, Void, Void>() {
            MTOError error = null;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                if (getView() != null)
                    getView().startIndicatorWithMessage();
            }

            @Override
            protected Void doInBackground(Void... args) {
                MTOExamManager mgr = Globals.examManager();
                mStart = -1;

                MTOInteger countInt = new MTOInteger();
                MTOFeedback[] feedbacks = mgr.getUserFeedbacks(0, mStart + 1, SEARCH_LIMIT, countInt);

                error = mgr.getError();

                if (error != null)
                    return null;

                if (feedbacks != null) {
                    if (feedbacks.length < SEARCH_LIMIT) {
                        mNoMoreData = true;
                    } else {
                        mNoMoreData = false;
                    }

                    mFeedbacks = new ArrayList<MTOFeedback>();
                    for (int i = 0; i < feedbacks.length; i++) {
                        mFeedbacks.add(feedbacks[i]);
                    }

                    mStart = mFeedbacks.size() - 1;
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void value) {
                super.onPostExecute(value);
                if (getView() != null)
                    getView().stopIndicator();
                showView();
                mLoading = false;
                if (error != null && getView() != null)
                    getView().alertMessage(error);
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Appends the next page. For example, with mStart 19 the fetch starts at 20; if 7 rows come
     * back, mNoMoreData turns true and mStart becomes 26. Here mNoMoreData is only ever set, never
     * cleared; only reloadData clears it.
     */
    public void loadMore() {
        if (mLoading)
            return;

        mLoading = true;

        new AsyncTask<Void, Void, Void>() {
            MTOFeedback[] feedbacks;
            MTOError error = null;

            @Override
            protected Void doInBackground(Void... args) {
                MTOExamManager mgr = Globals.examManager();

                MTOInteger countInt = new MTOInteger();
                // Without a list there is nothing loaded, so the fetch starts at index 0.
                if (mFeedbacks == null)
                    mStart = -1;
                feedbacks = mgr.getUserFeedbacks(0, mStart + 1, SEARCH_LIMIT, countInt);

                error = mgr.getError();

                if (error != null)
                    return null;

                if (feedbacks != null) {
                    if (feedbacks.length < SEARCH_LIMIT) {
                        mNoMoreData = true;
                    }

                    if (mFeedbacks == null)
                        mFeedbacks = new ArrayList<MTOFeedback>();

                    for (int i = 0; i < feedbacks.length; i++) {
                        mFeedbacks.add(feedbacks[i]);
                    }

                    mStart = mFeedbacks.size() - 1;
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void value) {
                super.onPostExecute(value);
                // The view gets only this page, or null on error, so it can show the failure
                // state.
                if (getView() != null)
                    getView().loadMoreCompleted(feedbacks);
                mLoading = false;
                if (error != null) {
                    if (getView() != null)
                        getView().alertMessage(error);
                }
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public boolean noMoreData() {
        return mNoMoreData;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        MainListener.getInstance().unRegistAddFeedbackSessionListener(this);
    }

    /**
     * The loading flag is saved, but onCreate always resets it to false on restore.
     */
    @Override
    public void onSaveInstanceState(Bundle output) {
        super.onSaveInstanceState(output);
        output.putInt("start", mStart);
        output.putBoolean("no_more_data", mNoMoreData);
        output.putBoolean("loading", mLoading);
    }
}
