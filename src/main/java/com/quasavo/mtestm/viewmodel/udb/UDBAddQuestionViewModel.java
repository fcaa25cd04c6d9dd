/*
 * Holds the category and difficulty chosen for adding one question to the user question bank, and
 * runs the save on a background thread. onCreate picks a mode from the arguments, restores the
 * user's choices from saved state, and in edit mode reloads category and difficulty from the
 * wrapped edit question. The view reads and changes the choices through the getters and setters,
 * then calls addToUDB. That method makes the one exam manager call that matches the mode and
 * reports success or the manager's error to whichever view is bound.
 */
package com.quasavo.mtestm.viewmodel.udb;

import android.os.AsyncTask;
import android.os.Bundle;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.common.MTOError;
import com.quasavo.mtestm.common.MTOExamManager;
import com.quasavo.mtestm.common.MTOUDBEditQuestion;
import com.quasavo.mtestm.common.MTOUDBQuestionCategory;
import com.quasavo.mtestm.viewinterface.udb.IUDBAddQuestionView;

import eu.inloop.viewmodel.AbstractViewModel;

public class UDBAddQuestionViewModel extends AbstractViewModel<IUDBAddQuestionView>
{
    public static final String ARG_EXAM_ID = "ARG_EXAM_ID";
    public static final String ARG_QUESTION_NO = "ARG_QUESTION_NO";
    public static final String ARG_UDB_ADD_MODE = "ARG_UDB_ADD_MODE";
    public static final String ARG_EDIT_QUESTION_HANDLE = "ARG_EDIT_QUESTION_HANDLE";
    public static final String ARG_PQINDEX = "ARG_PQINDEX";

    // 0 = add from exam question, 1 = save edited question, 2 = add from pqManager
    int mMode;
    
    /**
     * Blocks a second save while one is running; addToUDB sets it and only onPostExecute clears
     * it.
     */
    boolean mLoading;
    int mDifficultyLevel;
    int mCategoryId;
    String mCategoryTitle;
    String mExamId;
    // for add from exam question
    int mQuestionNo;
    // for save edited question
    MTOUDBEditQuestion mEditQuestion;
    // for add from pqmanager
    int mPQIndex;

    @Override
    public void onCreate(Bundle arguments, Bundle savedState) {
        super.onCreate(arguments, savedState);
        
        mLoading = false;
        // Difficulty 2 and category 0 stay until the user picks, saved state restores them, or
        // edit mode overwrites them.
        mDifficultyLevel = 2;
        mCategoryTitle = "";
        mCategoryId = 0;
        mExamId = "";
        mQuestionNo = 0;
        mEditQuestion = null;
        mMode = 0;
        mPQIndex = 0;

        if (arguments != null) {
            // Bundle.getInt returns 0 for a missing key, so arguments without a mode mean add from
            // exam question.
            mMode = arguments.getInt(ARG_UDB_ADD_MODE);
            if (mMode == 0) {
                mExamId = arguments.getString(ARG_EXAM_ID);
                mQuestionNo = arguments.getInt(ARG_QUESTION_NO);
            } else if (mMode == 1) {
                long handle = arguments.getLong(ARG_EDIT_QUESTION_HANDLE);
                mEditQuestion = new MTOUDBEditQuestion(handle);
                mEditQuestion.setWeakReference(true);
            } else {
                // Every mode other than 0 and 1 lands here and is handled as add from pqManager.
                mPQIndex = arguments.getInt(ARG_PQINDEX);
            }
        }
        
        // Saved values override the argument values for these fields; mMode and mEditQuestion are
        // not saved, so they come only from the arguments on every create.
        if (savedState != null) {
            mExamId = savedState.getString("mExamId");
            mQuestionNo = savedState.getInt("mQuestionNo");
            mCategoryId = savedState.getInt("mCategoryId");
            mCategoryTitle = savedState.getString("mCategoryTitle");
            mDifficultyLevel = savedState.getInt("mDifficultyLevel");
            mPQIndex = savedState.getInt("mPQIndex");
        }

        // In edit mode the question's own category and difficulty replace both the defaults and
        // any saved-state values. The title is looked up locally only for a positive id and stays
        // empty when the lookup returns null.
        if (mMode != 0 && mMode != 2) {
            mCategoryId = mEditQuestion.categoryId();
            if (mCategoryId > 0) {
                MTOUDBQuestionCategory c = Globals.examManager().udbLocalGetCategory(mCategoryId);
                if (c != null)
                    mCategoryTitle = c.title();
            }
            mDifficultyLevel = mEditQuestion.difficultyLevel();
        }
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Keys match the ones read back in onCreate.
        outState.putString("mExamId", mExamId);
        outState.putInt("mQuestionNo", mQuestionNo);
        outState.putInt("mCategoryId", mCategoryId);
        outState.putString("mCategoryTitle", mCategoryTitle);
        outState.putInt("mDifficultyLevel", mDifficultyLevel);
        outState.putInt("mPQIndex", mPQIndex);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public void setDifficultyLevel(int difficultyLevel) {
        mDifficultyLevel = difficultyLevel;
    }

    public void setCategory(int categoryId, String categoryTitle) {
        mCategoryId = categoryId;
        mCategoryTitle = categoryTitle;
    }

    public int getCategoryId() {
        return mCategoryId;
    }

    public String getCategoryTitle() {
        return mCategoryTitle;
    }

    public int getDifficultyLevel() {
        return mDifficultyLevel;
    }

    /**
     * Does nothing while a save is in flight, so repeated taps start only one task.
     */
    public void addToUDB() {
        if (mLoading) {
            return;
        }

        mLoading = true;

        if (getView() != null)
            getView().startIndicatorWithMessage();

        new AsyncTask<Void, Void, Void>() {
            // 0 means success; any other value makes the background step fetch the manager's error
            // for the alert.
            int ret = -1;
            MTOError error = null;

            @Override
            protected Void doInBackground(Void... params) {
                MTOExamManager examManager = Globals.examManager();
                if (mMode == 0) {
                    ret = examManager.udbCreateQuestion(mExamId, mQuestionNo, mCategoryId, mDifficultyLevel);
                } else if (mMode == 1) {
                    // The latest choices are written into the edit question first, so the save
                    // carries what the user selected rather than the values loaded in onCreate.
                    mEditQuestion.setCategoryId(mCategoryId);
                    mEditQuestion.setDifficultyLevel(mDifficultyLevel);
                    ret = examManager.udbSaveEditQuestion(mEditQuestion);
                } else {
                    ret = examManager.pqManagerSetQuestionIsUDB(mPQIndex, mCategoryId, mDifficultyLevel);
                }
                if (ret != 0)
                    error = examManager.getError();
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                // Every view call is guarded because the view may be unbound when the task ends;
                // the result is then dropped, but mLoading is still cleared.
                if (getView() != null)
                    getView().stopIndicator();
                if (ret == 0) {
                    if (getView() != null)
                        getView().onAddToUDBSuccess();
                }
                else {
                    if (getView() != null)
                        getView().alertMessage(error);
                }

                mLoading = false;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onBindView(IUDBAddQuestionView view) {
        super.onBindView(view);

        // Runs on every bind, so a view re-attached after a configuration change redraws from the
        // state kept here.
        if (getView() != null)
            getView().showView();
    }
}
