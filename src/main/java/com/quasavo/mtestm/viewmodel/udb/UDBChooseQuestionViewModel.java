/*
 * View model for a screen that chooses questions from the user database. On bind it fetches the
 * full category tree and takes a question-id filter from it. It narrows that filter by the
 * mastered, wrong, favorite and difficulty settings and asks the exam manager for a container of
 * general questions built from it. Each setter re-runs reloadFilterData, which rebuilds the
 * container, resets both counts and pushes fresh rows in mList to the view. reloadAllData needs
 * mFullCategory, which reloadData sets, and reloadFilterData needs the mFilter that reloadAllData
 * picks.
 */
package com.quasavo.mtestm.viewmodel.udb;

import android.content.DialogInterface;
import android.os.Bundle;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.MTestMApplication;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.common.MTOExamGeneralQuestionContainer;
import com.quasavo.mtestm.common.MTOGeneralQuestion;
import com.quasavo.mtestm.common.MTOUDBFullQuestionCategory;
import com.quasavo.mtestm.common.MTOUDBQuestionIdsFilter;
import com.quasavo.mtestm.common.MTOUDBQuestionNo;
import com.quasavo.mtestm.model.ChooseGeneralQItem;
import com.quasavo.mtestm.model.UDBQuestionNo;
import com.quasavo.mtestm.viewinterface.udb.IUDBChooseQuestionView;

import eu.inloop.viewmodel.AbstractViewModel;

import java.util.ArrayList;

public class UDBChooseQuestionViewModel extends AbstractViewModel<IUDBChooseQuestionView> {

    public static final String ARG_TITLE = "ARG_TITLE";
    public static final String ARG_IS_CLICKED_TEST = "ARG_IS_CLICKED_TEST";

    boolean mLoading = false;

    boolean mIncludeMastered;
    boolean mWrongsOnly;
    boolean mFavoritesOnly;
    int mQuestionCount;
    int mRandomCount;
    String mCategoryTitles;
    String mTitle;
    String mDifficultyLevelTitles;
    /**
     * Titles come from a string-array resource, and a title's index in that array is its
     * difficulty id.
     */
    String[] mDifficultyTitles;
    ArrayList<Integer> mDifficultyIds;
    /**
     * Starts as every id; reloadFilterData treats equal sizes of the two lists as all difficulties
     * selected.
     */
    ArrayList<Integer> mDifficultySelectedIds;
    boolean mIsClickedTestBtn;

    MTOUDBFullQuestionCategory mFullCategory;

    // UDB basics
    ArrayList<ChooseGeneralQItem> mList;
    MTOUDBQuestionIdsFilter mFilter;
    MTOExamGeneralQuestionContainer mContainer;


    @Override
    public void onCreate(Bundle arguments, Bundle savedInstanceState) {
        super.onCreate(arguments, savedInstanceState);
        mIncludeMastered = false;
        mWrongsOnly = false;
        mFavoritesOnly = false;
        mQuestionCount = 0;
        mRandomCount = 0;
        mCategoryTitles = "";
        mTitle = "";
        mDifficultyLevelTitles = "";
        mList = new ArrayList<>();
        mDifficultyTitles = MTestMApplication.getInstance().getResources().getStringArray(R.array.udb_difficult_level);
        mDifficultyIds = new ArrayList<>();
        mDifficultySelectedIds = new ArrayList<>();
        // Both lists get ids 0..n-1, so with three titles both hold [0, 1, 2] and every difficulty
        // starts selected.
        for (int i=0; i<mDifficultyTitles.length; i++) {
            mDifficultyIds.add(i);
            mDifficultySelectedIds.add(i);
        }
        mTitle = "";
        mIsClickedTestBtn = false;

        // With no arguments the title stays empty and the test-button flag stays false; a missing
        // title key gives a null title, as Bundle.getString does.
        if (arguments != null) {
            mTitle = arguments.getString(ARG_TITLE);
            mIsClickedTestBtn = arguments.getBoolean(ARG_IS_CLICKED_TEST);
        }
    }

    public void reloadAllData() {
        // When every subcategory is selected, the unrestricted filter is used with the "all"
        // label. Otherwise the selected-only filter is used and the label is the ratio, for
        // example 3 of 8 selected gives "3/8".
        int totalCount = mFullCategory.totalSubCategories();
        int selectedCount = mFullCategory.totalSelectedSubCategories();
        if (totalCount == selectedCount) {
            mFilter = mFullCategory.getQuestionIdsFilter();
            mCategoryTitles = MTestMApplication.sContext.getString(R.string.all);
        } else {
            mFilter = mFullCategory.getSelectedQuestionIdsFilter();
            mCategoryTitles = String.format("%d/%d", selectedCount, totalCount);

        }
        reloadFilterData();
    }

    public void reloadFilterData() {
        // Clearing first means a flag switched off drops its constraint instead of staying from an
        // earlier call.
        mFilter.clearFilter();
        // Mastered questions are excluded unless included, while wrongs and favorites only add a
        // constraint when switched on.
        if (!mIncludeMastered) {
            mFilter.filterWithMastered(false);
        }
        if (mWrongsOnly) {
            mFilter.filterWithWronged(true);
        }
        if (mFavoritesOnly) {
            mFilter.filterWithFavorited(true);
        }
        // With every difficulty selected the label reads "all difficulties" and no difficulty
        // constraint is added.
        if (mDifficultySelectedIds.size() == mDifficultyIds.size()) {
            mDifficultyLevelTitles = MTestMApplication.sContext.getString(R.string.all_difficulties);
        } else {
            mDifficultyLevelTitles = "";
            // Titles are appended in id order with a leading space, so titles [A, B, C] with
            // selected ids [2, 0] give " A C". An empty selection gives an empty label and passes
            // an empty id array.
            for (int i=0; i<mDifficultyIds.size(); i++) {
                for (int j=0; j<mDifficultySelectedIds.size(); j++) {
                    if (mDifficultyIds.get(i) == mDifficultySelectedIds.get(j)) {
                        mDifficultyLevelTitles = mDifficultyLevelTitles + " " + mDifficultyTitles[i];
                        break;
                    }
                }
            }

            int[] ids = new int[mDifficultySelectedIds.size()];
            for (int i=0; i<mDifficultySelectedIds.size(); i++) {
                ids[i] = mDifficultySelectedIds.get(i);
            }
            mFilter.filterWithDifficultLevels(ids);
        }

        // The container may be null, and then totalChosenCount gives 0 and no rows are rebuilt.
        mContainer = Globals.examManager().localGetUDBGeneralQuestionContainer(mFilter);
        if (mContainer != null) {
            // Scores are set, the filter applied and all questions selected, in that order, before
            // the chosen count is read below.
            mContainer.setAllEachScore(1f, 0.5f);
            mContainer.doFilterr();
            mContainer.selectAllQuestions();
        }

        // Both counts are reset here, so a custom random count is lost whenever any filter setting
        // changes.
        mRandomCount = mQuestionCount = totalChosenCount();
        reloadContainerData();
    }

    public void reloadContainerData() {
        reloadContainerData(true);
    }
    /**
     * updateView is passed to showView; changeRandomCount passes false to refresh rows without a
     * full redraw.
     */
    public void reloadContainerData(boolean updateView) {
        if (mContainer != null) {
            mList.clear();

            int count = mContainer.generalQuestionsCount();
            for (int i=0; i<count; i++) {
                MTOGeneralQuestion question = mContainer.getGeneralQuestion(i);
                // Null questions are skipped, so a row's list position can differ from its
                // container index, which is why generalQno keeps the index.
                if (question == null) {
                    continue;
                }

                ChooseGeneralQItem item = new ChooseGeneralQItem();
                // A sectionNo of -1 marks a row with no section; changeRandomCount then looks the
                // question up by container index.
                item.sectionNo = -1;
                item.sectionTitle = "";
                item.generalQno = i;
                item.generalQTitle = question.title();
                item.totalCount = question.filteredQuestionsCount();
                item.randomCount = question.randomCount();
                item.seqFrom = question.seqFrom();
                item.seqTo = question.seqTo();
                mList.add(item);
            }
        }

        // Without a bound view only the model data is updated.
        if (getView() != null) {
            getView().updateTotalChosenCount();
            getView().showView(mList, updateView);
        }
    }

    public String getTitle() {
        return mTitle;
    }
    public int totalChosenCount() {
        if (mContainer == null) {
            return 0;
        }
        return mContainer.randomChosenQuestionsCount();
    }

    public boolean getIsClickedTestBtn() {
        return mIsClickedTestBtn;
    }

    public String categoryTitles() {
        return mCategoryTitles;
    }

    public String difficultyLevelTitles() {
        return mDifficultyLevelTitles;
    }

    public String[] getAllDifficultyTitles() {
        return mDifficultyTitles;
    }

    public int[] getSelectedDifficultyIds() {
        int[] ids = new int[mDifficultySelectedIds.size()];
        for (int i=0; i<mDifficultySelectedIds.size(); i++) {
            ids[i] = mDifficultySelectedIds.get(i);
        }
        return ids;
    }

    public void setSelectedDifficultyIds(int[] ids) {
        mDifficultySelectedIds = new ArrayList<>();
        for (int i=0; ids != null && i<ids.length; i++) {
            mDifficultySelectedIds.add(ids[i]);
        }
        reloadFilterData();
    }

    public boolean includeMastered() {
        return mIncludeMastered;
    }

    public void setIncludeMastered(boolean value) {
        mIncludeMastered = value;
        reloadFilterData();
    }

    public boolean wrongsOnly() {
        return mWrongsOnly;
    }

    public void setWrongsOnly(boolean value) {
        mWrongsOnly = value;
        reloadFilterData();
    }

    public boolean favoritesOnly() {
        return mFavoritesOnly;
    }

    public void setFavoritesOnly(boolean value) {
        mFavoritesOnly = value;
        reloadFilterData();
    }

    public int questionCount() {
        return mQuestionCount;
    }

    public int randomCount() {
        return mRandomCount;
    }

    /**
     * Not checked here; callers use randomCountIsValid before using the value.
     */
    public void setRandomCount(int value) {
        mRandomCount = value;
    }

    public boolean randomCountIsValid() {
        // Valid range is 1..mQuestionCount, so with 20 questions both 0 and 21 fail and 1 to 20
        // pass.
        if (mRandomCount <= 0 || mRandomCount > mQuestionCount) {
            return false;
        }
        return true;
    }

    /**
     * Needs mFullCategory, which is only set once reloadData has run.
     */
    public long getFullCategoryHandle() {
        return mFullCategory.getInstanceHandle();
    }

    public ArrayList<UDBQuestionNo> getRandomQuestionNoes() {
        ArrayList<UDBQuestionNo> ret = new ArrayList<>();

        if (mContainer != null) {
            // The container builds a new array on each call, and each entry is copied into a model
            // object by id and number. With no container the list is empty.
            MTOUDBQuestionNo[] qnos = mContainer.genRandomChosenUDBQuestionNoes();
            for (int i=0; i<qnos.length; i++) {
                ret.add(new UDBQuestionNo(qnos[i].questionId(), qnos[i].questionNo()));
            }
        }
        return ret;
    }

    @Override
    public void onBindView(IUDBChooseQuestionView view) {
        super.onBindView(view);

        // Each bind rebuilds the category, filter, container and rows, while the flag and
        // difficulty fields keep their values.
        reloadData();
    }

    /*
     * Reload data
     */
    public void reloadData() {
        // On a null tree an alert shows the manager's error or a generic message, and its OK
        // button finishes the screen by calling getView at click time.
        mFullCategory = Globals.examManager().udbLocalGetFullCategory();
        if (mFullCategory == null) {
            if (Globals.examManager().getError() != null) {
                if (getView() != null) {
                    getView().alertMessage(Globals.examManager().getError().getLocalizedMessage(),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    getView().finish();
                                }
                            });
                }
            } else {
                if (getView() != null) {
                    getView().alertMessage(MTestMApplication.sContext.getString(R.string.unknown_error_occurred),
                            new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            getView().finish();
                        }
                    });
                }
            }

            return;
        }
        // The tree is changed with changeSelected(true) and folded before the filter is taken from
        // it.
        mFullCategory.changeSelected(true);
        mFullCategory.setFirstSubsFolded(true);
        reloadAllData();
    }

    /**
     * The container changes its selection for the section, then the rows and counts on screen are
     * refreshed.
     */
    public void selectAllQuestions(int sectionNo) {
        if (mContainer == null) {
            return;
        }

        mContainer.selectAllQuestionsInSection(sectionNo);
        reloadContainerData();
    }

    public void unselectAllQuestions(int sectionNo) {
        if (mContainer == null) {
            return;
        }
        mContainer.unselectAllQuestionsInSection(sectionNo);
        reloadContainerData();
    }

    public void changeRandomCount(int position, int randomCount) {
        if (mContainer == null) {
            return;
        }

        // position indexes mList, the rows last built, not the container.
        if (mList == null || position >= mList.size()) {
            return;
        }

        MTOGeneralQuestion question = null;
        int sectionNo = mList.get(position).sectionNo;
        int generalQNo = mList.get(position).generalQno;
        if (sectionNo >= 0) {
            question = mContainer.getSectionGeneralQuestion(sectionNo, generalQNo);
        } else {
            question = mContainer.getGeneralQuestion(generalQNo);
        }
        if (question == null) {
            return;
        }

        // An unchanged value returns early so the rows are not rebuilt.
        if (randomCount == question.randomCount()) {
            // no change
            return;
        }

        question.setRandomCount(randomCount);
        reloadContainerData(false);
    }
}
