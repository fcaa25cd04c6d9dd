/*
 * Runs server-side searches for public exams or public questions and pages through the results
 * SEARCH_LIMIT (50) at a time. mSearchMode picks the kind: exam results are kept in mExams, while
 * question results stay inside the exam manager and this class tracks only the index of the last
 * one loaded. didSearch and onRefresh reset paging and call reloadData or reloadQuestionData, and
 * loadMore and loadQuestionMore append the next page. All four loaders share the single mLoading
 * flag, so only one query runs at a time, and each reports to the bound view from onPostExecute on
 * the main thread.
 */
package com.quasavo.mtestm.viewmodel;

import android.os.AsyncTask;
import android.os.Bundle;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.common.MTODataConverter;
import com.quasavo.mtestm.common.MTOError;
import com.quasavo.mtestm.common.MTOExamManager;
import com.quasavo.mtestm.common.MTOInteger;
import com.quasavo.mtestm.common.MTOPublicExam;
import com.quasavo.mtestm.common.MTOPublicQuestion;
import com.quasavo.mtestm.common.MTOUser;
import com.quasavo.mtestm.model.PublicExam;
import com.quasavo.mtestm.model.PublicQuestion;
import com.quasavo.mtestm.viewinterface.ISearchServerExamView;

import eu.inloop.viewmodel.AbstractViewModel;

import java.util.ArrayList;

import org.apache.commons.lang3.StringUtils;

public class SearchServerExamViewModel extends AbstractViewModel<ISearchServerExamView> {
    static final String TAG = "SSExamViewModel";
    /**
     * Page size for every exam and question query. A page shorter than this marks the end of the
     * results.
     */
    static final int SEARCH_LIMIT = 50;

    ArrayList<PublicExam> mExams;
    /**
     * Index of the last exam loaded into mExams, or -1 when nothing is loaded. The next page
     * starts at mExamStart + 1.
     */
    int mExamStart;
    boolean mExamNoMoreData;

    ArrayList<PublicQuestion> mQuestions;
    /**
     * Same paging index for questions, counted from the manager's question store; mQuestionStart +
     * 1 is the number of questions loaded.
     */
    int mQuestionStart;
    boolean mQuestionNoMoreData;

    /**
     * Shared by exam and question loads, so an exam load in progress also blocks a question load.
     */
    boolean mLoading;
    String mQueryString;
    int mSearchMode; // 0 exams, 1 questions.

    public static final String ARG_QUERY_STRING = "ARG_QUERY_STRING";
    public static final String ARG_SEARCH_QUESTION = "ARG_SEARCH_QUESTION";

    @Override
    public void onCreate(Bundle arguments, Bundle savedInstanceState) {
        super.onCreate(arguments, savedInstanceState);

        mExams = null;
        mQuestions = null;
        mQueryString = null;
        mExamStart = -1;
        mQuestionStart = -1;
        mExamNoMoreData = false;
        mQuestionNoMoreData = false;
        mLoading = false;
        mSearchMode = 0;

        // Any non-null value under ARG_SEARCH_QUESTION switches to question mode; only its
        // presence is checked.
        if(arguments != null && arguments.get(ARG_QUERY_STRING)!=null) {
            mQueryString = (String) arguments.getSerializable(ARG_QUERY_STRING);
        }

        if(arguments != null && arguments.get(ARG_SEARCH_QUESTION)!=null) {
            // searching questions
            mSearchMode = 1;
        }

        // Only paging counters, flags and the query are restored. The exam list is not saved, so
        // mExams stays null until a load runs.
        if(savedInstanceState != null){
            mExamStart = savedInstanceState.getInt("mExamStart");
            mQuestionStart = savedInstanceState.getInt("mQuestionStart");
            mExamNoMoreData = savedInstanceState.getBoolean("mExamNoMoreData");
            mQuestionNoMoreData = savedInstanceState.getBoolean("mQuestionNoMoreData");
            mQueryString = savedInstanceState.getString("mQueryString");
        }
    }

    @Override
    public void onStart(){
        super.onStart();
    }

    @Override
    public void onBindView(ISearchServerExamView iSSEView){
        super.onBindView(iSSEView);
        // Every view binding redraws from current state, so a reattached view gets the results
        // loaded so far.
        showView();
    }

    void showView(){
        if(getView() == null){
            return;
        }
        getView().setSearchMode(mSearchMode);

        if(mSearchMode == 0) {
            getView().showExams(mExams);
        } else {
            // Passes the number of loaded questions: mQuestionStart of -1 gives 0, and 49 gives
            // 50.
            getView().showQuestions(mQuestionStart + 1);
        }
    }

    /**
     * An empty or null query only redraws. Otherwise paging restarts at -1, so the next load
     * fetches from offset 0.
     */
    public void onRefresh(String query) {
        mQueryString = query;
        if(mSearchMode == 0){
            mExamStart = -1;
            mExamNoMoreData = false;
            if(StringUtils.isEmpty(mQueryString)){
                showView();
            } else {
                reloadData();
            }
        } else {
            mQuestionStart = -1;
            mQuestionNoMoreData = false;
            if(StringUtils.isEmpty(mQueryString)){
                showView();
            } else {
                reloadQuestionData();
            }
        }
    }

    public void reloadData(){
        if(mLoading){
            return;
        }
        mLoading = true;
        if(getView() != null){
            getView().startIndicatorWithMessage();
        }

        new AsyncTask<Void,Void,Void>(){
            MTOError error = null;

            @Override
            protected Void doInBackground(Void... voids) {
                MTOExamManager manager = Globals.examManager();

                // The mExams null check also makes a restored instance, which has a start index
                // but no list, fetch again.
                if(mExams == null || mExamStart == -1 ) {
                    MTOPublicExam[] searchExams = manager.queryPublicExams(mQueryString, mExamStart + 1, SEARCH_LIMIT);
                    // The manager's error is checked before the result, so a failed query leaves
                    // mExams and mExamStart as they were.
                    error = manager.getError();
                    if(error != null){
                        return null;
                    }

                    if(searchExams != null){
                        // A fresh query replaces the list rather than appending; for example, 50
                        // results give mExamStart 49. This path never sets mExamNoMoreData.
                        mExams = new ArrayList<PublicExam>();
                        for (int i = 0; i < searchExams.length; i++) {
                            PublicExam pe = new PublicExam(searchExams[i]);

                            mExams.add(pe);
                        }
                        mExamStart = mExams.size() - 1;
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                if(getView() != null){
                    getView().stopIndicator();
                }

                // On error the view gets an alert and is not redrawn; in either case the shared
                // loading flag is released afterwards.
                if(error != null){
                    if(getView() != null) {
                        getView().alertMessage(error);
                    }
                } else {
                    showView();
                }
                mLoading = false;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void reloadQuestionData(){
        if(mLoading){
            return;
        }
        mLoading = true;
        if(getView() != null){
            getView().startIndicatorWithMessage();
        }

        new AsyncTask<Void,Void,Void>(){
            MTOError error = null;

            @Override
            protected Void doInBackground(Void... voids) {

                MTOExamManager manager = Globals.examManager();

                // Runs only after a reset to -1, so a second call without didSearch or onRefresh
                // does nothing.
                if (mQuestionStart == -1) {
                    MTOInteger limit = new MTOInteger();
                    int result = manager.pqManagerQueryQuestions(mQueryString, mQuestionStart + 1, SEARCH_LIMIT, limit);
                    // A non-zero result means failure, and the manager's error is taken for the
                    // alert.
                    if(result != 0){
                        error = manager.getError();
                        return null;
                    }

                    // The question count is read from the manager, which holds the results; 50
                    // stored questions give mQuestionStart 49.
                    mQuestionStart = manager.pqManagerQuestionsCount() - 1;
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                if(getView() != null){
                    getView().stopIndicator();
                }

                if(error != null){
                    if(getView() != null) {
                        getView().alertMessage(error);
                    }
                } else {
                    showView();
                }
                mLoading = false;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void loadMore(){
        // Nothing is queried without a query string; the view is only redrawn.
        if(StringUtils.isEmpty(mQueryString)){
            showView();
            return;
        }

        // Question mode delegates before the mLoading check because loadQuestionMore applies the
        // same guard itself.
        if(mSearchMode == 1){
            loadQuestionMore();
            return;
        }

        if(mLoading){
            return;
        }
        mLoading = true;
        if(getView() != null){
            // The full-screen indicator is shown only for the first page (mExamStart + 1 == 0),
            // not for later pages.
            if(mExamStart + 1 == 0) {
                getView().startIndicatorWithMessage();
            }
        }

        new AsyncTask<Void,Void,Void>(){
            MTOPublicExam[] exams = null;

            @Override
            protected Void doInBackground(Void... voids) {
                MTOExamManager manager = Globals.examManager();
                // Starts right after the last loaded exam. For example, mExamStart 49 queries
                // offset 50; 30 results then set mExamNoMoreData and move mExamStart to 79.
                exams = manager.queryPublicExams(mQueryString, mExamStart + 1, SEARCH_LIMIT);

                // A null result leaves the list, the index and the end flag unchanged, and the
                // view then receives null.
                if(exams != null){
                    if(exams.length < SEARCH_LIMIT ){
                        mExamNoMoreData = true;
                    }

                    if(mExams == null){
                        mExams = new ArrayList<PublicExam>();
                    }

                    for(int i=0; i<exams.length; i++){
                        PublicExam pe = new PublicExam(exams[i]);
                        mExams.add(pe);
                    }
                    mExamStart = mExams.size() - 1;
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                if(getView() != null){
                    getView().stopIndicator();
                }

                if(getView() != null){
                    PublicExam[] pexams = null;

                    if(exams != null){
                        pexams = new PublicExam[exams.length];

                        for(int i=0; i<exams.length; i++){
                            PublicExam pe = new PublicExam(exams[i]);
                            pexams[i] = pe;
                        }
                    }
                    getView().loadMoreCompleted(pexams);
                }

                mLoading = false;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void loadQuestionMore(){
        if(mLoading){
            return;
        }
        mLoading = true;
        if(getView() != null){
            if(mQuestionStart + 1 == 0) {
                getView().startIndicatorWithMessage();
            }
        }

        new AsyncTask<Void,Void,Void>(){
            int start = mQuestionStart + 1;
            int limit = 0;
            MTOError error = null;

            @Override
            protected Void doInBackground(Void... voids) {

                MTOExamManager manager = Globals.examManager();
                MTOInteger ret_limit = new MTOInteger();
                // Fetches the page after mQuestionStart; the manager keeps the results, and
                // ret_limit receives the size of the page that came back.
                int result = manager.pqManagerQueryQuestions(mQueryString, mQuestionStart + 1, SEARCH_LIMIT, ret_limit);
                if(result != 0){
                    error = manager.getError();
                    return null;
                }

                limit = ret_limit.value;
                // A page shorter than SEARCH_LIMIT means the server has no more questions for this
                // query.
                if(limit < SEARCH_LIMIT){
                    mQuestionNoMoreData = true;
                }

                mQuestionStart = manager.pqManagerQuestionsCount() - 1;
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                if(getView() != null){
                    getView().stopIndicator();
                }

                if(error != null){

                    if(getView() != null) {
                        // The view is told the page failed before the alert, so it can end its
                        // load-more state.
                        getView().loadQuestionsMoreFail();
                        getView().alertMessage(error);
                    }

                } else {
                    if(getView() != null) {
                        // Passes the total number of questions now held by the manager, not the
                        // size of the new page.
                        getView().loadQuestionsMoreCompleted(mQuestionStart + 1);
                    }
                }
                mLoading = false;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void clickedExam(final String serverId){
        // Records the chosen exam through the manager on a worker thread. Nothing is reported back
        // to the view.
        new AsyncTask<Void,Void,Void>(){
            @Override
            protected Void doInBackground(Void... voids) {
                MTOExamManager manager = Globals.examManager();
                manager.addSearchedExam(serverId);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Only switches the mode and tells the view. Nothing is reloaded here.
     */
    public void setSearchMode(int mode){
        mSearchMode = mode;
        if(getView() != null){
            getView().setSearchMode(mSearchMode);
        }
    }

    public int getSearchMode(){
        return mSearchMode;
    }

    public String getQueryString(){
        return mQueryString;
    }

    /**
     * Unlike onRefresh, this queries even when the query string is empty.
     */
    public void didSearch(String queryString){
        mQueryString = queryString;

        if(mSearchMode == 0){
            mExamStart = -1;
            mExamNoMoreData = false;
            reloadData();
        } else {
            mQuestionStart = -1;
            mQuestionNoMoreData = false;
            reloadQuestionData();
        }
    }

    public String queryString(){
        return mQueryString;
    }

    public String examId(PublicExam exam){
        return exam.serverId;
    }

    public String examTitle(PublicExam exam){
        return String.format("%s v%s", exam.title, exam.version);
    }

    public String examAuthor(PublicExam exam){
        MTOUser user = Globals.contactManager().localGetContact(exam.authorId);
        if(user == null){
            return exam.authorName;
        }
        return user.displayedName();
    }

    public String examFavorited(PublicExam exam){
        return MTODataConverter.localizedCount(exam.favorited);
    }

    public String examDownloaded(PublicExam exam){
        return MTODataConverter.localizedCount(exam.downloaded);
    }

    /**
     * Reports the end flag of the current mode only.
     */
    public boolean noMoreData(){
        if(mSearchMode == 0){
            return mExamNoMoreData;
        } else {
            return mQuestionNoMoreData;
        }
    }

    /**
     * Reads from the exam manager's question store on the calling thread; the loaded indices run
     * from 0 to mQuestionStart.
     */
    public MTOPublicQuestion getPublicQuestion(int idx){
        MTOExamManager manager = Globals.examManager();
        return manager.pqManagerGetQuestion(idx);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Keys read back in onCreate; the exam list itself is not saved.
        outState.putInt("mExamStart", mExamStart);
        outState.putInt("mQuestionStart", mQuestionStart);
        outState.putBoolean("mExamNoMoreData", mExamNoMoreData);
        outState.putBoolean("mQuestionNoMoreData", mQuestionNoMoreData);
        outState.putBoolean("mLoading", mLoading);
        outState.putString("mQueryString", mQueryString);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
