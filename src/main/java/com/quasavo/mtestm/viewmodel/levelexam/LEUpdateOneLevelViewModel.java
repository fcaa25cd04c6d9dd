/*
 * Backs the screen that edits one exam level. It takes the level handle and default properties
 * from the arguments, builds question-selection rows for the view, and writes the view's edits
 * into the level object. Most edit methods write to mExamLevel, set mIsModified and tell the bound
 * view through onExamLevelModified; restoreDefaultRule only sets the flag. saveExamLevel checks
 * the rules, then hands the level to the exam manager on a background thread and reports the
 * outcome to the view. The rows are rebuilt whenever a view binds or the selection rule changes.
 */
package com.quasavo.mtestm.viewmodel.levelexam;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.MTestMApplication;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.common.MTOError;
import com.quasavo.mtestm.common.MTOExamLevel;
import com.quasavo.mtestm.common.MTOExamLevelSection;
import com.quasavo.mtestm.common.MTOInteger;
import com.quasavo.mtestm.model.ExamLevelDefaultProp;
import com.quasavo.mtestm.model.Section;
import com.quasavo.mtestm.viewinterface.levelexam.ILEUpdateOneLevelView;

import eu.inloop.viewmodel.AbstractViewModel;

import java.util.ArrayList;

public class LEUpdateOneLevelViewModel extends AbstractViewModel<ILEUpdateOneLevelView> {

    static final String TAG = "LEUpdateOneLevel";
    public static final String ARG_LEVEL_DEFAULT_PROP = "ARG_LEVEL_DEFAULT_PROP";
    public static final String ARG_EXAM_LEVEL_HANDLE = "ARG_EXAM_LEVEL_HANDLE";

    /**
     * Set while a save runs on the background task and cleared in onPostExecute; saveExamLevel
     * returns early while it is true.
     */
    boolean mLoading;
    MTOExamLevel mExamLevel;
    ExamLevelDefaultProp mDefaultProp;
    /**
     * Starts false in onCreate, is set by each edit that changes the level, and is read back
     * through getIsModified.
     */
    Boolean mIsModified;

    /**
     * Holds the rows last sent to the view; showSelectedQuestions clears and refills it, so its
     * layout follows the current selection rule.
     */
    ArrayList<Section> mSections;

    @Override
    public void onCreate(Bundle arguments, Bundle savedInstanceState) {
        super.onCreate(arguments, savedInstanceState);

        mExamLevel = null;
        mLoading = false;
        mDefaultProp = null;
        mIsModified = false;

        mSections = new ArrayList<Section>();

        if (arguments != null) {
            if (arguments.get(ARG_EXAM_LEVEL_HANDLE) != null) {
                // The handle from the arguments goes through MTOExamLevel.copyFromHandle, and only
                // the returned handle is wrapped. Later methods dereference mExamLevel without a
                // null check, so this argument must be present.
                long handle = MTOExamLevel.copyFromHandle(arguments.getLong(ARG_EXAM_LEVEL_HANDLE));
                mExamLevel = new MTOExamLevel(handle);
            }
        }

        if (arguments != null) {
            if (arguments.get(ARG_LEVEL_DEFAULT_PROP) != null) {
                // Stays null when absent; isSameAsDefaultRule then returns false and
                // restoreDefaultRule does nothing.
                mDefaultProp = (ExamLevelDefaultProp)arguments.getSerializable(ARG_LEVEL_DEFAULT_PROP);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onBindView(ILEUpdateOneLevelView view) {
        super.onBindView(view);
        // Every bind, a rebind after a configuration change included, rebuilds the rows from the
        // current level state.
        reloadData();
    }

    public void reloadData() {
        showView();
    }

    void showView() {
        if (getView() == null) {
            return;
        }

        if (getView() != null) {
            getView().showView();
        }

        showSelectedQuestions();
    }

    void showSelectedQuestions() {
        if (getView() == null) {
            return;
        }

        mSections.clear();

        // With no sections, or with rule 0, a single row covers the whole level, with its total
        // from questionsCount and its extract count from getRuleSelectedQuestions. Otherwise there
        // is one row per section. For example, three sections with 20, 15 and 10 questions give
        // three rows with those totals, each with that section's selected count.
        int sectionsCount = mExamLevel.getSectionsCount();
        if (sectionsCount == 0 ) {
            Section section = new Section();
            section.title = MTestMApplication.sContext.getString(R.string.title_total_questions);
            section.total = mExamLevel.questionsCount();
            section.extractNum = mExamLevel.getRuleSelectedQuestions();
            mSections.add(section);
        }
        else if (mExamLevel.getSelectQuestionsRule() == 0) {
            Section section = new Section();
            section.title = MTestMApplication.sContext.getString(R.string.title_total_questions);
            section.total = mExamLevel.questionsCount();
            section.extractNum = mExamLevel.getRuleSelectedQuestions();
            mSections.add(section);
        }
        else {
            for (int i = 0; i < sectionsCount; i++) {
                MTOExamLevelSection section = mExamLevel.getSection(i);
                Section levelSection = new Section();
                levelSection.title = section.sectionTitle();
                levelSection.total = section.questionsCount();
                levelSection.extractNum = section.selectedQuestionsCount();
                mSections.add(levelSection);
            }
        }
        if (getView() != null) {
            getView().showSelectedQuestions(mSections);
        }
    }

    public MTOExamLevel getExamLevel() {
        return mExamLevel;
    }

    public void onSelectedQuestionsUpdated(ArrayList<Section> updatedSections) {
        // Uses the same two modes as showSelectedQuestions, so the list is expected in the layout
        // last shown: either one row, or one row per section in index order.
        int sectionsCount = mExamLevel.getSectionsCount();

        if (sectionsCount == 0 || mExamLevel.getSelectQuestionsRule() == 0) {
            // In single-row mode only the first entry matters. An empty list or an unchanged count
            // returns before mIsModified is set, so the view hears of no change.
            if (updatedSections.size() == 0) {
                return;
            }
            if (updatedSections.get(0).extractNum ==  mExamLevel.getRuleSelectedQuestions()) {
                return;
            }

            mExamLevel.setRuleSelectedQuestions(updatedSections.get(0).extractNum);
        } else {
            boolean anyChanged = false;
            // Entry i is compared with section i's stored count, which is read into an MTOInteger
            // out-parameter, and only differing sections are written. For example, stored 5,5 and
            // updated 5,8 writes section 1 only.
            for (int i = 0; i < updatedSections.size(); i++) {
                Section updatedSection = updatedSections.get(i);
                MTOInteger selectedQuestions = new MTOInteger();
                mExamLevel.getRuleSectionSelectedQuestions(i, selectedQuestions);

                if (updatedSection.extractNum != selectedQuestions.value) {
                    anyChanged = true;
                    mExamLevel.setRuleSectionSelectedQuestions(i, updatedSection.extractNum);
                }
            }

            if (!anyChanged) {
                return;
            }
        }

        mIsModified = true;

        if (getView() != null) {
            getView().onExamLevelModified();
        }
    }

    public boolean getIsModified() {
        return mIsModified;
    }
    /**
     * Only a true value notifies the view; passing false clears the flag without any view call.
     */
    public void setIsModified(boolean modified) {
        mIsModified = modified;
        if (mIsModified == true) {
            if (getView() != null) {
                getView().onExamLevelModified();
            }
        }
    }

    public void onTitleUpdated(String title) {
        mIsModified = true;
        mExamLevel.setLevelTitle(title);
        if (getView() != null) {
            getView().onExamLevelModified();
        }
    }

    public void onMaxWrongsUpdated(int maxWrongs) {
        mIsModified = true;
        mExamLevel.setRuleMaxWrongs(maxWrongs);
        if (getView() != null) {
            getView().onExamLevelModified();
        }
    }

    public void onSelectQuestionsRuleUpdated(int selectQuestionRule) {
        // A non-zero rule needs sections to pick from, so it is ignored for a level with none, and
        // nothing is marked modified.
        if (mExamLevel.getSectionsCount() == 0 && selectQuestionRule != 0) {
            return;
        }

        mIsModified = true;
        mExamLevel.setSelectQuestionsRule(selectQuestionRule);
        // The row layout depends on the rule, so the rows are rebuilt before the view is told of
        // the change.
        showSelectedQuestions();

        if (getView() != null) {
            getView().onExamLevelModified();
        }
    }

    public ExamLevelDefaultProp getDefaultProp() {
        return mDefaultProp;
    }

    /**
     * Compares answer mode and rank mode, then only the duration that the answer mode uses: the
     * whole-level duration in test mode, the per-question duration in any other mode. A difference
     * in the unused duration does not make the result false.
     */
    public boolean isSameAsDefaultRule() {
        if (mDefaultProp == null) {
            return false;
        }

        if (mExamLevel.answerMode() != mDefaultProp.answerMode) {
            return false;
        }

        if (mExamLevel.rankMode() != mDefaultProp.rankMode) {
            return false;
        }

        if (mExamLevel.answerMode() == MTOExamLevel.MTExamLevelAnswerMode_Test) {
            if (mExamLevel.levelDuration() != mDefaultProp.levelDuration) {
                return false;
            }
        }
        else {
            if (mExamLevel.questionDuration() != mDefaultProp.questionDuration) {
                return false;
            }
        }

        return true;
    }

    public void restoreDefaultRule() {
        if (mDefaultProp == null) {
            return;
        }
        // Copies all four default values, both durations included, and sets mIsModified without
        // calling onExamLevelModified on the view.
        mIsModified = true;
        mExamLevel.setAnswerMode(mDefaultProp.answerMode);
        mExamLevel.setLevelDuration(mDefaultProp.levelDuration);
        mExamLevel.setQuestionDuration(mDefaultProp.questionDuration);
        mExamLevel.setRankMode(mDefaultProp.rankMode);
    }

    public void saveExamLevel() {
        // Validation comes before the mLoading check, so an invalid rule shows a toast even while
        // a save is running.
        if (!mExamLevel.ruleIsValid()) {
            if (getView() != null) {
                getView().toastMessage(MTestMApplication.sContext.getString(R.string.invalid_input));
            }
            return;
        }

        if (mLoading) {
            return;
        }

        mLoading = true;

        if (getView() != null) {
            getView().startIndicatorWithMessage();
        }

        AsyncTask<Void, Void, Void> mAsyncTask =  new AsyncTask<Void, Void, Void>() {
            // These task fields carry results from the worker thread to onPostExecute; ret stays
            // -1 unless updateExamOneLevel returns.
            int ret = -1;
            MTOError error = null;
            MTOInteger examStatus = new MTOInteger();

            @Override
            protected Void doInBackground(Void... params) {
                Context context = MTestMApplication.sContext;
                // examStatus is an out-parameter filled by this call. A non-zero return counts as
                // failure, and the manager's error is read straight after on the same thread.
                ret = Globals.examManager().updateExamOneLevel(mExamLevel, examStatus);
                if (ret != 0) {
                    error = Globals.examManager().getError();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void data) {
                super.onPostExecute(data);

                // onPostExecute runs on the main thread. The view may have unbound during the
                // save, so each view call is guarded by a getView check.
                if (getView() != null) {
                    getView().stopIndicator();
                }

                if (ret == 0) {
                    if (getView() != null) {
                        getView().saveExamLevelSuccess(examStatus.value);
                    }
                } else {
                    if (getView() != null) {
                        getView().alertMessage(error);
                    }
                }
                // Cleared last, after the view is updated, so a new save can start only once this
                // one has reported.
                mLoading = false;
            }
        };

        // The thread pool executor lets this save run alongside other AsyncTasks instead of
        // queuing it behind them on the serial executor.
        mAsyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    //------------------------------------------------------
    // Overridden method
    //------------------------------------------------------
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
