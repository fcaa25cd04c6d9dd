/*
 * Searches the local question store for a text and passes the matching question numbers to the
 * bound view. The text comes from launch arguments or saved state. Every view bind starts a
 * search: the work runs on a pool thread, and the result reaches the view in onPostExecute. The
 * mLoading and mReloadPending flags keep searches one at a time.
 */
package com.quasavo.mtestm.viewmodel.udb;

import android.os.AsyncTask;
import android.os.Bundle;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.common.MTOExamManager;
import com.quasavo.mtestm.common.MTOUDBQuestionNo;
import com.quasavo.mtestm.common.MTOUDBQuestionSummary;
import com.quasavo.mtestm.model.UDBQuestionNo;
import com.quasavo.mtestm.viewinterface.udb.IUDBSearchQuestionView;

import eu.inloop.viewmodel.AbstractViewModel;

import java.util.ArrayList;

public class UDBSearchQuestionViewModel extends AbstractViewModel<IUDBSearchQuestionView> {

    static final String TAG = "UDBSearchQuestionVM";

    public static String ARG_SEARCH_TEXT = "ARG_SEARCH_TEXT";

    String mSearchText;
    boolean mSearchMode;
    boolean mLoading;
    boolean mReloadPending;

    MTOUDBQuestionNo[] mQuestionNoes;

    @Override
    public void onCreate(Bundle arguments, Bundle savedInstanceState) {
        super.onCreate(arguments, savedInstanceState);

        if (arguments != null && arguments.get(ARG_SEARCH_TEXT) != null) {
            mSearchText = arguments.getString(ARG_SEARCH_TEXT);
        }

        mLoading = false;
        mSearchMode = false;

        // Saved state wins over the arguments. getString returns null when the key is absent,
        // which clears a text taken from the arguments.
        if (savedInstanceState != null) {
            mSearchText = savedInstanceState.getString("search_text");
        }
    }

    public ArrayList<UDBQuestionNo> udbQuestionNos() {
        if (mQuestionNoes == null) {
            // Null, not an empty list, tells callers that no search has finished yet.
            return null;
        }

        ArrayList<UDBQuestionNo> arrayList = new ArrayList<UDBQuestionNo>();
        for (int i = 0; i < mQuestionNoes.length; ++i) {
            arrayList.add(new UDBQuestionNo(mQuestionNoes[i].questionId(), mQuestionNoes[i].questionNo()));
        }

        return arrayList;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onBindView(IUDBSearchQuestionView view) {
        super.onBindView(view);
        // Every bind, including a rebind after a configuration change, starts a new search instead
        // of reusing mQuestionNoes.
        reloadData();
    }

    public void reloadData() {
        // Only one search runs at a time. A call made during a search is queued and runs after it.
        if (mLoading) {
            // Example: three calls during one search set this flag once, so exactly one more
            // search runs, using the text current when it starts.
            mReloadPending = true;
            return;
        }

        mLoading = true;
        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                MTOExamManager examManager = Globals.examManager();
                mQuestionNoes = examManager.udbLocalSearchQuestionNo(mSearchText);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                showView();
                // This is cleared only after the results are shown. A reloadData made from inside
                // showUDBQuestions is therefore queued until then.
                mLoading = false;
                if (mReloadPending) {
                    mReloadPending = false;
                    reloadData();
                }
            }
        };

        // The parallel pool is used instead of the default serial executor, so the mLoading flag,
        // not the executor, limits this view model to one search.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    void showView() {
        // With no bound view the result is only kept in mQuestionNoes, and the next bind searches
        // again anyway.
        if (this.getView() == null) {
            return;
        }

        this.getView().showUDBQuestions(mQuestionNoes);
    }

    public MTOUDBQuestionSummary getQuestionSummary(int questionId, int questionNo) {
        MTOExamManager examManager = Globals.examManager();
        return examManager.udbLocalGetQuestionSummary(questionId, questionNo);
    }

    public String searchText() {
        return mSearchText;
    }

    public void setSearchText(String searchText) {
        // Does not start a search; callers call reloadData afterwards to apply the new text.
        mSearchText = searchText;
    }

    public boolean searchMode() {
        return mSearchMode;
    }

    public void setSearchMode(boolean searchMode) {
        // Not saved in onSaveInstanceState, so onCreate resets it to false.
        mSearchMode = searchMode;
    }

    @Override
    public  void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("search_text", mSearchText);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
