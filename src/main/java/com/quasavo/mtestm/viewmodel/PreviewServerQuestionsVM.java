/*
 * Pages through the questions of one server exam for preview. The fetched questions stay in the
 * exam manager; this class tracks only the paging state. mQuestionStart is the index of the last
 * fetched question, so mQuestionStart + 1 is the count handed to the view, and -1 means nothing
 * has been fetched. onRefresh resets that state and calls reloadQuestionData to fetch the first
 * page, while loadMore fetches the next page from the current count; a shared mLoading flag lets
 * only one of these tasks run at a time.
 */
package com.quasavo.mtestm.viewmodel;

import android.os.AsyncTask;
import android.os.Bundle;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.common.MTOError;
import com.quasavo.mtestm.common.MTOExamManager;
import com.quasavo.mtestm.common.MTOInteger;
import com.quasavo.mtestm.common.MTOPublicQuestion;
import com.quasavo.mtestm.model.PublicQuestion;
import com.quasavo.mtestm.viewinterface.IPreviewServerQuestionsView;

import eu.inloop.viewmodel.AbstractViewModel;

import java.util.ArrayList;

public class PreviewServerQuestionsVM extends AbstractViewModel<IPreviewServerQuestionsView> {

    static final String TAG = "PreviewServerQVM";
    public static final String ARG_SERVER_ID = "ARG_SERVER_ID";

    /**
     * Number of questions asked for per fetch; a fetch that reports fewer than this marks the end
     * of the list.
     */
    static final int SEARCH_LIMIT = 50;

    ArrayList<PublicQuestion> mQuestions;
    int mQuestionStart;
    boolean mQuestionNoMoreData;
    boolean mLoading;
    String mServerId;

    @Override
    public void onCreate(Bundle args, Bundle savedInstanceState) {
        super.onCreate(args, savedInstanceState);

        mQuestions = null;
        mQuestionStart = -1;
        mQuestionNoMoreData = false;
        mLoading = false;

        // The arguments must be present, because the server id is read from args without a null
        // check.
        mServerId = (String) args.getSerializable(ARG_SERVER_ID);

        // Only the paging position and the end flag are restored; the questions themselves are
        // read back from the exam manager by index.
        if (savedInstanceState != null) {
            mQuestionStart = savedInstanceState.getInt("mQuestionStart");
            mQuestionNoMoreData = savedInstanceState.getBoolean("mQuestionNoMoreData");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onBindView(IPreviewServerQuestionsView view) {
        super.onBindView(view);
        showView();
    }

    void showView() {
        if (getView() == null) return;
        getView().showQuestions(mQuestionStart + 1);
    }

    public void onRefresh() {
        mQuestionStart = -1;
        mQuestionNoMoreData = false;
        reloadQuestionData();
    }

    public void reloadQuestionData() {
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
            protected Void doInBackground(Void... voids) {
                MTOExamManager emMgr = Globals.examManager();

                // Fetches only when nothing is loaded, so a reload while questions are held just
                // redisplays them. The new position comes from the manager's question count: 50
                // held questions give 49.
                if (mQuestionStart == -1) {
                    MTOInteger total = new MTOInteger();
                    if (emMgr.pqManagerPreviewExamQuestions(mServerId, mQuestionStart + 1, SEARCH_LIMIT, total) != 0) {
                        error = emMgr.getError();
                        return null;
                    }
                    mQuestionStart = emMgr.pqManagerQuestionsCount() - 1;
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                if (getView() != null) {
                    getView().stopIndicator();
                }
                
                // The view is refreshed even after an error, so the list shows whatever the
                // manager holds.
                showView();

                if (error != null) {
                    if (getView() != null) {
                        getView().alertMessage(error);
                    }
                }
                mLoading = false;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void loadMore() {
        if (mLoading) {
            return;
        }
        mLoading = true;

        // The indicator appears only when no question has been loaded yet; later pages load
        // without it.
        if (getView() != null && mQuestionStart + 1 == 0) {
            getView().startIndicatorWithMessage();
        }

        new AsyncTask<Void, Void, Void>() {
            int			start = mQuestionStart + 1, limit = 0;
            MTOError    error = null;

            @Override
            protected Void doInBackground(Void... voids) {
                MTOExamManager emMgr = Globals.examManager();

                MTOInteger total = new MTOInteger();
                if (emMgr.pqManagerPreviewExamQuestions(mServerId, mQuestionStart + 1, SEARCH_LIMIT, total) != 0) {
                    error = emMgr.getError();
                    return null;
                }
                limit = total.value;
                // The reported total is compared with the page size. A value of 50 leaves more
                // pages possible, while 30 marks this as the last page.
                if (total.value < SEARCH_LIMIT) {
                    mQuestionNoMoreData = true;
                }
                mQuestionStart = emMgr.pqManagerQuestionsCount() - 1;

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                if (getView() != null) {
                    getView().stopIndicator();
                }

                if (getView() != null) {
                    if (error != null) {
                        if (getView() != null) {
                            getView().alertMessage(error);
                        }
                    }
                    // Also called after an error, in which case it passes the count from before
                    // the failed fetch.
                    getView().loadQuestionsMoreCompleted(mQuestionStart + 1);
                }
                mLoading = false;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public String getServerId() {
        return mServerId;
    }

    public boolean noMoreData() {
        return mQuestionNoMoreData;
    }

    /**
     * Valid indexes run from 0 to mQuestionStart and are read directly from the exam manager.
     */
    public MTOPublicQuestion getPublicQuestion(int i) {
        return Globals.examManager().pqManagerGetQuestion(i);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt("mQuestionStart", mQuestionStart);
        outState.putBoolean("mQuestionNoMoreData", mQuestionNoMoreData);
        outState.putBoolean("mLoading", mLoading);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
