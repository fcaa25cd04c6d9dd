/*
 * Backs the detail screen for one custom test, identified by the exam id passed in the arguments.
 * onCreate loads the test from the exam manager and closes the screen when none exists; otherwise
 * it subscribes to custom-test update notifications until onDestroy. reloadData does the central
 * work: it re-reads the test and its stored answers, then derives whether an attempt is still
 * open, the progress percentage, the start-button title, the count of finished attempts and the
 * score. It pushes the result to the bound view through showView. Actions that delete answers call
 * reloadData again so these values stay in step with storage.
 */
package com.quasavo.mtestm.viewmodel.customtest;

import android.os.AsyncTask;
import android.os.Bundle;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.MTestMApplication;
import com.quasavo.mtestm.MainListener;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.common.MTOCustomTest;
import com.quasavo.mtestm.common.MTOExamAnswer;
import com.quasavo.mtestm.common.MTOFloat;
import com.quasavo.mtestm.common.MTOInteger;
import com.quasavo.mtestm.listenerinterface.CustomTestListener;
import com.quasavo.mtestm.viewinterface.customtest.ICustomTestDetailView;

import eu.inloop.viewmodel.AbstractViewModel;

public class CustomTestDetailVM extends AbstractViewModel<ICustomTestDetailView> implements CustomTestListener{

    /**
     * Bundle key under which the caller supplies the id of the exam to show.
     */
    public static final  String ARG_EXAM_ID = "ARG_EXAM_ID";

    String mExamId;
    float mProgress;
    float mScore;
    String mStartTitle;
    /**
     * Number of attempts counted as finished; when an attempt is still open it is left out of this
     * count.
     */
    int mHandedInCount;
    boolean mIsHandedIn;
    /**
     * Set when an update notification arrives or onDataUpdated runs, and written to the saved
     * state bundle.
     */
    boolean mDataUpdated;
    MTOCustomTest mCustomTest;
    boolean mDescExpanded;
    boolean mAnswersExpanded;
    String mStatus;

    boolean mIsEditingExamAnswers;

    MTOExamAnswer[] mExamAnswers;

    @Override
    public void onCreate(Bundle arguments, Bundle savedInstanceState) {
        super.onCreate(arguments, savedInstanceState);

        mProgress = 0;
        mScore = 0;
        mStartTitle = "";
        mHandedInCount = 0;
        mIsHandedIn = false;
        mDataUpdated = false;
        mCustomTest = null;
        mDescExpanded = true;
        mAnswersExpanded = true;

        mStatus = "";

        mExamId = "";

        mIsEditingExamAnswers = false;

        if(arguments!=null){
            mExamId = arguments.getString(ARG_EXAM_ID);
        }

        // Only the description's expanded state survives recreation; the answers section always
        // starts expanded.
        if(savedInstanceState != null){
            mDescExpanded = savedInstanceState.getBoolean("desc_expanded");
        }

        mCustomTest = Globals.examManager().localGetCustomTest(mExamId);

        // A missing test ends the screen early, so the listener is not registered in that case.
        if(mCustomTest==null){
            if (getView()!=null){
                getView().finish();
            }

            return;
        }

        MainListener.getInstance().registCustomTestListener(this);
    }

    @Override
    public void onCustomTestUpdated(String examId){

        // Only records the change; the screen's data is not reloaded here.
        mDataUpdated = true;
    }

    @Override
    public void onBindView(ICustomTestDetailView view) {
        super.onBindView(view);
    }

    /**
     * Marks local data as changed and posts a custom-test update for this exam through
     * MainListener.
     */
    public void onDataUpdated(){
        mDataUpdated = true;

        MainListener.getInstance().postCustomTestUpdatedCallback(mExamId);
    }

    /**
     * Expects the exam id to name an existing test, since answerMode and the exam are read from
     * the reloaded test directly.
     */
    public void reloadData(){
        mCustomTest = Globals.examManager().localGetCustomTest(mExamId);
        Globals.examManager().localRefreshCustomTestOrigins(mExamId);
        mExamAnswers = Globals.examManager().localGetExamAnswers(mExamId);

        mProgress = 0;
        mHandedInCount = 0;

        // Every answer mode except practice asks the lookup to consider all answers.
        boolean showAllAnswers = (mCustomTest.answerMode() != MTOCustomTest.MTCustomTestAnswerMode_Practice);

        MTOExamAnswer answer = Globals.examManager().localExamIsHandedIn(mExamId, showAllAnswers);

        // A null result is treated as no open attempt: the test is either untouched or every
        // stored attempt is handed in.
        if(answer==null) {
            mIsHandedIn = true;

            if (mExamAnswers!=null){
                mHandedInCount = mExamAnswers.length;
            }
            // With no stored attempts the button offers to start; otherwise all attempts are done,
            // progress shows 100 and the button offers to retake.
            if (mHandedInCount == 0){
                mStartTitle = MTestMApplication.sContext.getString(R.string.start_test);
            } else  {
                mProgress = 100;
                mStartTitle = MTestMApplication.sContext.getString(R.string.test_again);
            }
        } else {
            mIsHandedIn = false;

            if (mExamAnswers!=null){
                // One stored answer is the open attempt and is left out of the finished count,
                // e.g. 3 stored answers give 2.
                mHandedInCount = mExamAnswers.length - 1;
            }

            MTOInteger totalCount = new MTOInteger();
            MTOInteger correctCount = new MTOInteger();
            MTOInteger incorrectCount = new MTOInteger();
            MTOFloat score = new MTOFloat();

            // Fills the four holder objects for the open attempt; only totalCount is used below.
            Globals.examManager().localGetExamAnswerTotal(answer.Id(), totalCount, correctCount, incorrectCount, score);

            // Percentage of questions answered in the open attempt, e.g. 7 answered of 20
            // questions gives 35.
            mProgress = totalCount.value*100/mCustomTest.exam().questionsCount();
            mStartTitle = MTestMApplication.sContext.getString(R.string.test_continue);
        }

        // Starts from the test's stored score and is replaced by the newest attempt's score only
        // when that last array entry is handed in.
        mScore = mCustomTest.answerScore();
        if(mExamAnswers!=null && mExamAnswers.length>0) {
            if (mExamAnswers[mExamAnswers.length - 1].handedIn()) {
                mScore = mExamAnswers[mExamAnswers.length - 1].score();
            }
        }

        showView();
    }

    public double getProgress(){
        return mProgress;
    }

    public float getScore(){
        return mScore;
    }

    public String getStartTitle(){return mStartTitle;}

    public int getHandedInCount(){
        return mHandedInCount;
    }

    public boolean getIsEditingExamAnswers(){return mIsEditingExamAnswers;}

    public void setIsEditingExamAnswers(boolean isEditing){mIsEditingExamAnswers=isEditing;}

    public boolean getIsHandedIn(){return mIsHandedIn;}

    void showView(){
        // Does nothing while no view is bound; onBindView does not call this, so the view is
        // filled only through reloadData.
        if(getView() == null) return;

        getView().showCustomTest(mCustomTest, mExamAnswers);
        getView().expandDesc(mDescExpanded);
        getView().expandAnswers(mAnswersExpanded);
    }

    public MTOExamAnswer getHistoryAnswer(int row){

        // Returns null when no answers are loaded or the row is at or past the end.
        if(mExamAnswers == null) return null;
        if(row >= mExamAnswers.length) return null;

        return mExamAnswers[row];
    }

    /**
     * This and examTitle fall back to 0 and an empty title when no test was loaded; the getters
     * further down read the test directly.
     */
    public float examFullScore(){
        if(mCustomTest!=null) return mCustomTest.exam().maximumScore();
        else return 0;
    }

    public String examTitle(){
        if(mCustomTest!=null) return mCustomTest.exam().title();
        else return "";
    }

    public void expandDesc(){
        // Toggles the section and mirrors the new state to the view if one is bound.
        mDescExpanded = !mDescExpanded;

        if(getView()!=null){
            getView().expandDesc(mDescExpanded);
        }
    }

    public void expandAnswers(){
        mAnswersExpanded = !mAnswersExpanded;

        if(getView()!=null){
            getView().expandAnswers(mAnswersExpanded);
        }
    }

    public String getExamId(){
        return mCustomTest.exam().Id();
    }

    public String getServerId(){return mCustomTest.exam().serverId();}

    public int getAnswerMode(){
        return mCustomTest.answerMode();
    }

    public int examDuration(){
        return mCustomTest.exam().duration();
    }

    /**
     * Prefers the attempt returned by the handed-in lookup with all answers considered; otherwise
     * falls back to the first stored answer, or null when none exist.
     */
    public MTOExamAnswer getExamAnswer(){

        MTOExamAnswer answer = Globals.examManager().localExamIsHandedIn(mExamId, true);

        if(answer==null) {
            MTOExamAnswer answers[] = Globals.examManager().localGetExamAnswers(mExamId);
            if (answers==null || answers.length==0){
                return null;
            }

            answer = answers[0];
        }
        return answer;
    }

    public void clearExamAnswers(){
        MTOExamAnswer[] answers = Globals.examManager().localGetExamAnswers(mExamId);
        if(answers!=null) {
            // Stops one short of the end, so the last stored answer is kept, e.g. of 4 answers the
            // first 3 are deleted; reloadData then refreshes the derived state.
            for (int i = 0; i < answers.length - 1; i++) {
                Globals.examManager().localDeleteExamAnswer(answers[i].Id());
            }
        }
        reloadData();
    }

    public boolean hasQuestionNotes(){
        // The exam manager fills the holder with the number of noted questions for this exam.
        MTOInteger count = new MTOInteger();
        Globals.examManager().localGetExamNotedCount(mExamId, count);

        return  count.value > 0;
    }

    public void deleteCustomTest(){
        // Deletes on a pool thread; onPostExecute runs on the main thread, and only while a view
        // is still bound does it post the update and close the screen.
        final AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {

                Globals.examManager().localDeleteExam(mExamId);

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                if(getView()!=null) {
                    MainListener.getInstance().postCustomTestUpdatedCallback(mExamId);
                    getView().finish();
                }
            }
        };

        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void deleteExamAnswer(String answerId){
        Globals.examManager().localDeleteExamAnswer(answerId);
        reloadData();
    }

    public void unRandomExamQuestions(){
        Globals.examManager().localUnRandomExamQuestionNoes(mExamId);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Read back in onCreate to restore the description's expanded state.
        outState.putBoolean("desc_expanded", mDescExpanded);

        outState.putBoolean("data_updated", mDataUpdated);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the listener registration in onCreate.
        MainListener.getInstance().unRegistCustomTestListener(this);
    }

    public boolean redoHomework(){
        return false;
    }
}
