/*
 * Backs a screen where the user picks which questions of one exam to use: a random count per
 * general question, a sequential from/to range, or a text search. onCreate reads the bundle
 * arguments, loads the exam and its general-question container from Globals.examManager(), and
 * then either imports a saved container setting or applies the unmastered filter and selects
 * everything. Filter setters and per-row edits change the container, then reloadData rebuilds the
 * flat mList of ChooseGeneralQItem rows and pushes them to the bound view. genExam turns the
 * current mode's choice into question numbers on a background thread and hands them to the view.
 * The shared mMode (0, 1 or 2) decides which count is shown and which generator genExam uses.
 */
package com.quasavo.mtestm.viewmodel;

import android.os.AsyncTask;
import android.os.Bundle;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.common.MTOError;
import com.quasavo.mtestm.common.MTOExam;
import com.quasavo.mtestm.common.MTOExamGeneralQuestionContainer;
import com.quasavo.mtestm.common.MTOExamManager;
import com.quasavo.mtestm.common.MTOExamQuestionSummary;
import com.quasavo.mtestm.common.MTOGeneralQuestion;
import com.quasavo.mtestm.common.MTOString;
import com.quasavo.mtestm.model.ChooseGeneralQItem;
import com.quasavo.mtestm.viewinterface.IChooseQuestionView;

import eu.inloop.viewmodel.AbstractViewModel;

import java.util.ArrayList;

public class ChooseQuestionViewModel extends AbstractViewModel<IChooseQuestionView> {
    /**
     * Bundle keys read in onCreate; ARG_CONTAINER_SETTING takes the string that
     * getContainerSetting returns, so a caller can restore a previous choice.
     */
    public final static String ARG_EXAM_ID = "ARG_EXAMID";
    public final static String ARG_SEARCH_QUESTION_ENABLED = "ARG_SEARCH_QUESTION_ENABLED";
    public final static String ARG_UNMASTERED_ONLY = "ARG_UNMASTERED_ONLY";
    public final static String ARG_NEXT_TO_MODIFY_SCORE = "ARG_NEXT_TO_MODIFY_SCORE";
    public final static String ARG_NEED_COUNT_ARRAY = "ARG_NEED_COUNT_ARRAY";
    public final static String ARG_INCLUDE_UNMASTERED_ONLY = "ARG_INCLUDE_UNMASTERED_ONLY";
    public final static String ARG_INCLUDE_WRONGS_ONLY = "ARG_INCLUDE_WRONGS_ONLY";
    public final static String ARG_INCLUDE_FAVORITES_ONLY = "ARG_INCLUDE_FAVORITES_ONLY";
    public final static String ARG_INCLUDE_NOTED_ONLY = "ARG_INCLUDE_NOTED_ONLY";
    public final static String ARG_CUSTOM_TEST_CLICKED = "ARG_CUSTOM_TEST_CLICKED";
    public final static String ARG_IS_CUSTOM_PRACTICE_AND_TEST = "ARG_IS_CUSTOM_PRACTICE_AND_TEST";

    public final static String ARG_CONTAINER_SETTING = "ARG_CONTAINER_SETTING";
    public final static String ARG_ANSWER_MODE_TYPE = "ARG_ANSWER_MODE_TYPE";
    public final static String ARG_CHOSEN_COUNT = "ARG_CHOSEN_COUNT";
    public final static String ARG_TOTAL_COUNT = "ARG_TOTAL_COUNT";
    public final static String ARG_CHOOSE_MODE = "ARG_CHOOSE_MODE";

    /**
     * Re-entry guard for genExam: set on the UI thread before the task starts and cleared in
     * onPostExecute, so a second tap while a task runs does nothing.
     */
    boolean mLoading = false;

    String mExamId;
    String mTitle;
    // 0 = random, 1 = sequential, 2 = search
    int mMode;
    boolean isSection = false;
    /**
     * Rows as last built by reloadData; the index passed to the change* methods is a position in
     * this list, not a general-question number.
     */
    ArrayList<ChooseGeneralQItem> mList;
    boolean mSearchQuestionEnabled;
    boolean mIncludeUnmasteredOnly;
    boolean mIncludeWrongsOnly;
    boolean mIncludeFavoritesOnly;
    boolean mIncludeNotedOnly;
    boolean mNeedCountArray;
    boolean mUnmasteredOnly;
    boolean mWrongsOnly;
    boolean mFavoritesOnly;
    boolean mNotedOnly;
    boolean mNextToModifySCore;
    String mSearchText;
    int mSearchedCount;
    boolean mIsCustomPracticeAndTest;
    boolean mCustomTestClicked;
    /**
     * Question numbers from the last searchQuestions call, or null when the manager returned none.
     */
    int[] mSearchedNoes;
    MTOExamGeneralQuestionContainer mContainer;
    MTOExam mExam;

    @Override
    public void onCreate(Bundle arguments, Bundle savedInstanceState) {
        super.onCreate(arguments, savedInstanceState);

        // The include flags default to true, so any option missing from the arguments is enabled;
        // the active filters default to false.
        mIncludeUnmasteredOnly = true;
        mIncludeWrongsOnly = true;
        mIncludeFavoritesOnly = true;
        mIncludeNotedOnly = true;

        mNeedCountArray = false;
        mUnmasteredOnly = false;
        mWrongsOnly = false;
        mFavoritesOnly = false;
        mNotedOnly = false;
        mNextToModifySCore = false;
        mSearchQuestionEnabled = false;
        mSearchText = "";
        mSearchedCount = 0;
        mIsCustomPracticeAndTest = false;
        mCustomTestClicked = false;
        mSearchedNoes = null;
        mContainer = null;

        String containerSetting = "";
        if (arguments != null) {
            mExamId = arguments.getString(ARG_EXAM_ID);

            if (arguments.containsKey(ARG_INCLUDE_UNMASTERED_ONLY))
                mIncludeUnmasteredOnly = arguments.getBoolean(ARG_INCLUDE_UNMASTERED_ONLY);
            if (arguments.containsKey(ARG_INCLUDE_WRONGS_ONLY))
                mIncludeWrongsOnly = arguments.getBoolean(ARG_INCLUDE_WRONGS_ONLY);
            if (arguments.containsKey(ARG_INCLUDE_FAVORITES_ONLY))
                mIncludeFavoritesOnly = arguments.getBoolean(ARG_INCLUDE_FAVORITES_ONLY);
            if (arguments.containsKey(ARG_INCLUDE_NOTED_ONLY))
                mIncludeNotedOnly = arguments.getBoolean(ARG_INCLUDE_NOTED_ONLY);
            if (arguments.containsKey(ARG_NEED_COUNT_ARRAY))
                mNeedCountArray = arguments.getBoolean(ARG_NEED_COUNT_ARRAY);
            if (arguments.containsKey(ARG_NEXT_TO_MODIFY_SCORE))
                mNextToModifySCore = arguments.getBoolean(ARG_NEXT_TO_MODIFY_SCORE);
            if (arguments.containsKey(ARG_SEARCH_QUESTION_ENABLED))
                mSearchQuestionEnabled = arguments.getBoolean(ARG_SEARCH_QUESTION_ENABLED);
            // An explicit ARG_UNMASTERED_ONLY wins; otherwise it follows the include flag, e.g.
            // arguments holding only ARG_INCLUDE_UNMASTERED_ONLY=false leave mUnmasteredOnly
            // false.
            if (arguments.containsKey(ARG_UNMASTERED_ONLY))
                mUnmasteredOnly = arguments.getBoolean(ARG_UNMASTERED_ONLY);
            else if (mIncludeUnmasteredOnly)
                mUnmasteredOnly = true; //show the unmastered questions first.
            if (arguments.containsKey(ARG_IS_CUSTOM_PRACTICE_AND_TEST))
                mIsCustomPracticeAndTest = arguments.getBoolean(ARG_IS_CUSTOM_PRACTICE_AND_TEST);
            if (arguments.containsKey(ARG_CONTAINER_SETTING))
                containerSetting = arguments.getString(ARG_CONTAINER_SETTING);
        }
        // These are set after the arguments are read, so every screen starts in random mode (0)
        // whatever was passed.
        mTitle = "";
        mMode = 0;
        isSection = false;
        mList = new ArrayList<>();

        mExam = Globals.examManager().localGetExam(mExamId);
        if (mExam != null)
            mTitle = mExam.title();

        mContainer = Globals.examManager().localGetExamGeneralQuestionContainer(mExamId, 0);
        if (mContainer!=null) {
            // A saved setting overrides the four filter flags from the arguments by reading them
            // back from the container; this branch does not call selectAllQuestions, so the
            // selection stays as importSetting left it.
            if (containerSetting!=null && containerSetting.length()>0) {
                mContainer.importSetting(containerSetting);
                mUnmasteredOnly = mContainer.filterMastered();
                mFavoritesOnly = mContainer.filterFavorited();
                mWrongsOnly = mContainer.filterWronged();
                mNotedOnly = mContainer.filterNoted();

                mContainer.doFilterr();
            }
            else {
                // Fresh start: only the mastered filter is applied from mUnmasteredOnly, filtering
                // runs, and then every remaining question is selected.
                mContainer.setFilterMastered(mUnmasteredOnly);
                mContainer.doFilterr();
                mContainer.selectAllQuestions();
            }
        }
    }

    public String getExamId() {
        return mExamId;
    }
    public String getTitle() {
        return mTitle;
    }

    /**
     * Mode 0 asks the container for its random total, mode 1 for its sequential total, and any
     * other mode returns the last search count; with no container every mode gives 0.
     */
    public int totalChosenCount() {
        if (mContainer==null)
            return 0;
        if (mMode==0)
            return mContainer.randomChosenQuestionsCount();
        if (mMode==1)
            return mContainer.seqChosenQuestionsCount();
        return mSearchedCount;
    }
    public int totalCount() {
        if (mContainer==null)
            return 0;
        return mContainer.questionsCount();
    }
    public boolean isCustomPracticeAndTest() {
        return mIsCustomPracticeAndTest;
    }
    public boolean customTestClicked() {return mCustomTestClicked; }
    public void setCustomTestClicked(boolean value) {
        mCustomTestClicked = value;
    }

    public boolean searchQuestionEnabled() {
        return mSearchQuestionEnabled;
    }
    public boolean nextToModifyScore() {return mNextToModifySCore;}
    public boolean includeUnmasteredOnly() {
        return mIncludeUnmasteredOnly;
    }
    public boolean includeWrongsOnly() {
        return mIncludeWrongsOnly;
    }
    public boolean includeFavoritesOnly() {
        return mIncludeFavoritesOnly;
    }
    public boolean includeNotedOnly() {
        return mIncludeNotedOnly;
    }
    public boolean needCountArray() {
        return mNeedCountArray;
    }
    public boolean wrongsOnly() {
        return mWrongsOnly;
    }
    public boolean unmasteredOnly() {
        return mUnmasteredOnly;
    }
    public boolean favoritesOnly() {
        return mFavoritesOnly;
    }
    public boolean notedOnly() {return mNotedOnly;}

    /**
     * The flag is stored even without a container, but then no refilter or view refresh happens.
     * Filtering must run before reloadData so the rows carry the new filtered counts.
     */
    public void setUnmasteredOnly(boolean includeInMode) {
        mUnmasteredOnly = includeInMode;
        if (mContainer!=null) {
            mContainer.setFilterMastered(includeInMode);
            mContainer.doFilterr();
            reloadData();
        }
    }
    public void setWrongsOnly(boolean includeInMode) {
        mWrongsOnly = includeInMode;
        if (mContainer!=null) {
            mContainer.setFilterWronged(includeInMode);
            mContainer.doFilterr();
            reloadData();
        }
    }
    public void setFavoritesOnly(boolean includeInMode) {
        mFavoritesOnly = includeInMode;
        if (mContainer!=null) {
            mContainer.setFilterFavorited(includeInMode);
            mContainer.doFilterr();
            reloadData();
        }
    }
    public void setNotedOnly(boolean includeInMode) {
        mNotedOnly = includeInMode;
        if (mContainer!=null) {
            mContainer.setFilterNoted(includeInMode);
            mContainer.doFilterr();
            reloadData();
        }
    }


    public boolean isRandomMode() {
        return (mMode==0);
    }
    /**
     * Only the chosen count is refreshed, not the rows, because each row already holds both the
     * random count and the seqFrom/seqTo values.
     */
    public void setIsRandomMode(boolean isRandomMode) {
        mMode = (isRandomMode 
                ? 0
                : 1);

        if (getView()!=null)
            getView().updateTotalChosenCount();
    }
    /**
     * Always switches to mode 2; leaving search mode goes through setIsRandomMode.
     */
    public void setIsSearchQuestionMode(boolean need) {
        mMode = 2;
        if (getView()!=null)
            getView().updateTotalChosenCount();
    }
    public boolean isSearchQuestionMode() {
        return (mMode==2);
    }

    public int mode() { return mMode; }

    /**
     * Returns "" without a container, which onCreate treats as no saved setting.
     */
    public String getContainerSetting() {
        if (mContainer == null)
            return "";
        return mContainer.exportSetting();

    }

    public String searchText() {
        return mSearchText;
    }
    /**
     * noInList is passed straight to the manager together with this exam's id.
     */
    public MTOExamQuestionSummary getQuestionSummary(int noInList) {
        return Globals.examManager().localGetQuestionSummary(mExamId, noInList);
    }
    public int[] getSearchedNoes() {
        return mSearchedNoes;
    }

    @Override
    public void onBindView(IChooseQuestionView view) {
        super.onBindView(view);
        // Rebuilds on every bind, so a re-attached view receives the current rows and count.
        reloadData();
    }

    /**
     * Flattens the container into one row per general question. With sections, each row also
     * repeats its section's title and filtered, random and sequential totals; without sections
     * sectionNo is -1. updateInputField is handed to showItems; the change* methods pass false.
     */
    public void reloadData(boolean updateInputField) {
        if (mContainer != null) {
            mList.clear();
            ChooseGeneralQItem item;

            int gcount = mContainer.generalQuestionsCount();
            int sectionCount = mContainer.sectionsCount();
            // gcount is used only in the unsectioned branch; sectioned questions are counted per
            // section.
            if (sectionCount > 0) {
                String[] sectionTitles = mContainer.sectionTitles();
                for (int si = 0; si < sectionCount; si++) {
                    int sgcount = mContainer.sectionGeneralQuestionsCount(si);
                    for (int gi = 0; gi < sgcount; gi++) {
                        MTOGeneralQuestion g = mContainer.getSectionGeneralQuestion(si, gi);
                        // Null general questions are skipped, so row positions can differ from gi;
                        // generalQno keeps the real index for the change* methods.
                        if (g != null) {
                            item = new ChooseGeneralQItem();
                            item.sectionNo = si;
                            // Relies on sectionTitles() having at least sectionCount entries.
                            item.sectionTitle = sectionTitles[si];
                            item.sectionTotalCount = mContainer.filteredQuestionsCountInSection(si);
                            item.sectionChosenCount = mContainer.randomChosenQuestionsCountInSection(si);
                            item.sectionSeqChosenCount = mContainer.seqChosenQuestionsCountInSection(si);
                            item.generalQno = gi;
                            item.generalQTitle = g.title();
                            item.totalCount = g.filteredQuestionsCount();
                            item.randomCount = g.randomCount();
                            item.seqFrom = g.seqFrom();
                            item.seqTo = g.seqTo();

                            mList.add(item);
                        }
                    }
                }
            } else {
                for (int gi = 0; gi < gcount; gi++) {
                    MTOGeneralQuestion g = mContainer.getGeneralQuestion(gi);
                    if (g != null) {
                        item = new ChooseGeneralQItem();
                        // -1 marks an unsectioned row; the change* methods test sectionNo>=0 to
                        // choose the lookup.
                        item.sectionNo = - 1;
                        item.sectionTitle = "";
                        item.generalQno = gi;
                        item.generalQTitle = g.title();
                        item.totalCount = g.filteredQuestionsCount();
                        item.randomCount = g.randomCount();
                        item.seqFrom = g.seqFrom();
                        item.seqTo = g.seqTo();

                        mList.add(item);
                    }
                }
            }
        }

        // Runs even without a container, in which case mList is left as it was (empty after
        // onCreate) and still sent.
        if (getView()!=null) {
            getView().updateTotalChosenCount();
            getView().showItems(mList, updateInputField);
        }
    }

    /**
     * The no-argument form also refreshes input fields, as used after filter and select-all
     * changes.
     */
    public void reloadData() {
        reloadData(true);
    }
    /**
     * Marks every question of one section as chosen, then rebuilds so section and row totals
     * update.
     */
    public void selectAllQuestions(int sectionNo) {
        if (mContainer==null)
            return;

        mContainer.selectAllQuestionsInSection(sectionNo);
        reloadData();
    }

    public void unselectAllQuestions(int sectionNo) {
        if (mContainer==null)
            return;

        mContainer.unselectAllQuestionsInSection(sectionNo);
        reloadData();
    }

    /**
     * Maps the row back to its general question, e.g. a row with sectionNo 1 and generalQno 0 uses
     * getSectionGeneralQuestion(1, 0). An unchanged count returns without reloading, so
     * re-entering the same number causes no refresh.
     */
    public void changeRandomCount(int index, int count) {
        if (mContainer==null)
            return;
        if (mList==null || index>=mList.size())
            return;

        int sectionNo = mList.get(index).sectionNo;
        int qIndex = mList.get(index).generalQno;
        MTOGeneralQuestion q = null;
        if (sectionNo>=0) {
            q = mContainer.getSectionGeneralQuestion(sectionNo, qIndex);
        }
        else {
            q = mContainer.getGeneralQuestion(qIndex);
        }
        if (q == null)
            return;

        if (count==q.randomCount())
            return;

        q.setRandomCount(count);
        // Reloads without updating input fields, so the field being edited is not rewritten from
        // the model.
        reloadData(false);
    }

    /**
     * Same row-to-question lookup and no-change early return as changeRandomCount, applied to the
     * start of the sequential range.
     */
    public void changeSeqFrom(int index, int pos) {
        if (mContainer==null)
            return;
        if (mList==null || index>=mList.size())
            return;

        int sectionNo = mList.get(index).sectionNo;
        int qIndex = mList.get(index).generalQno;
        MTOGeneralQuestion q = null;
        if (sectionNo>=0) {
            q = mContainer.getSectionGeneralQuestion(sectionNo, qIndex);
        }
        else {
            q = mContainer.getGeneralQuestion(qIndex);
        }
        if (q == null)
            return;

        if (pos==q.seqFrom())
            return;

        q.setSeqFrom(pos);
        reloadData(false);
    }

    /**
     * Same lookup as changeSeqFrom, applied to the end of the sequential range.
     */
    public void changeSeqTo(int index, int pos) {
        if (mContainer==null)
            return;
        if (mList==null || index>=mList.size())
            return;

        int sectionNo = mList.get(index).sectionNo;
        int qIndex = mList.get(index).generalQno;
        MTOGeneralQuestion q = null;
        if (sectionNo>=0) {
            q = mContainer.getSectionGeneralQuestion(sectionNo, qIndex);
        }
        else {
            q = mContainer.getGeneralQuestion(qIndex);
        }
        if (q == null)
            return;

        if (pos==q.seqTo())
            return;

        q.setSeqTo(pos);
        reloadData(false);
    }

    /**
     * Null or empty input becomes "" and the text is trimmed before searching, so "  abc "
     * searches "abc". The mode is not changed here; the view shows the search count only while
     * mMode is 2.
     */
    public void searchQuestions(String pattern) {
        mSearchText = pattern;
        if (mSearchText==null || mSearchText.length()==0)
            mSearchText = "";
        mSearchText = mSearchText.trim();
        mSearchedNoes = Globals.examManager().localSearchQuestion(mExamId, mSearchText);
        if (mSearchedNoes==null)
            mSearchedCount = 0;
        else
            mSearchedCount = mSearchedNoes.length;

        if (getView()!=null) {
            getView().showSearchedItems();
            getView().updateTotalChosenCount();
        }
    }
    /**
     * Builds the question numbers on THREAD_POOL_EXECUTOR; the task's fields are written in
     * doInBackground and read in onPostExecute on the UI thread.
     */
    public void genExam() {
        if (mLoading)
            return;

        mLoading = true;
        if (getView()!=null)
            getView().startIndicatorWithMessage();

        new AsyncTask<Void, Void, Void>() {
            MTOError error = null;
            MTOString newExamId = new MTOString();
            String errorMessage = "";
            int[] noes = null;
            @Override
            protected Void doInBackground(Void... voids) {
                MTOExamManager manager = Globals.examManager();
                // Random generation prefers unmastered questions only when the next step is not
                // score modification.
                boolean preferUnmastered = ! mNextToModifySCore;
                // Modes 0 and 1 need the container, and without one they yield no questions;
                // search mode runs the query again with the stored mSearchText rather than reusing
                // mSearchedNoes.
                if (mMode!=2 && mContainer==null) {
                    noes = null;
                }
                else if (mMode==0) {
                    //random
                    noes = mContainer.genRandomChosenQuestionNoes(preferUnmastered,
                            mNextToModifySCore);
                }
                else if (mMode==1) {
                    //sequential
                    noes = mContainer.genSeqChosenQuestionNoes(false,
                            mNextToModifySCore);
                }
                else {
                    //search
                    noes = manager.localSearchQuestion(mExamId, mSearchText);
                }

                // Null is turned into an empty array, so chooseQuestionsSuccess never receives
                // null numbers.
                if (noes==null || noes.length==0) {
                    noes = new int[]{};
                }
                // A new exam is built only when the score-modify flag is set and there is at least
                // one question; otherwise newExamId.value stays at the MTOString default.
                if (mNextToModifySCore && noes.length>0)
                    manager.localGenRandomExamWithNoes(mExamId, noes, newExamId);
                return null;
            }

            @Override
            protected void onPostExecute(Void res) {
                // Cleared before the view check, so a detached view does not leave genExam
                // blocked.
                mLoading = false;
                if (getView()!=null) {
                    getView().stopIndicator();

                    // error is checked first, then errorMessage; only when both are unset does the
                    // view get the exam id, the numbers and the new exam id.
                    if (error!=null)
                        getView().alertMessage(error);
                    else if (!errorMessage.isEmpty())
                        getView().alertMessage(errorMessage);
                    else {
                        getView().chooseQuestionsSuccess(mExamId, noes, newExamId.value);
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
