/*
 * Backs a screen that picks questions from the user's own question database and sets how many to
 * draw and what each is worth. Binding a view calls reloadData, which loads the category tree and
 * passes through reloadAllData and reloadFilterData into reloadContainerData. The flags and
 * difficulty selection build a filter, the filter fetches a question container, and the container
 * is flattened into mList rows for the view. The filter setters rerun reloadFilterData, and the
 * change methods edit the container question behind a row position, so mList positions must match
 * the list the view shows.
 */
package com.quasavo.mtestm.viewmodel.udb;

import android.content.DialogInterface;
import android.os.Bundle;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.MTestMApplication;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.common.MTOExamGeneralQuestionContainer;
import com.quasavo.mtestm.common.MTOGeneralQuestion;
import com.quasavo.mtestm.common.MTOGeneralSubQuestion;
import com.quasavo.mtestm.common.MTOUDBFullQuestionCategory;
import com.quasavo.mtestm.common.MTOUDBQuestionIdsFilter;
import com.quasavo.mtestm.model.ChooseGeneralQItem;
import com.quasavo.mtestm.util.LogUtil;
import com.quasavo.mtestm.viewinterface.IChooseQuestionScoreView;

import eu.inloop.viewmodel.AbstractViewModel;

import java.util.ArrayList;

public class UDBChooseQuestionScoreVM extends AbstractViewModel<IChooseQuestionScoreView> {

    String mTitle;
    MTOUDBFullQuestionCategory mFullCategory;
    MTOUDBQuestionIdsFilter mFilter;
    MTOExamGeneralQuestionContainer mContainer;
    boolean isSection = false;
    boolean mUnmasteredOnly;
    boolean mWrongsOnly;
    boolean mFavoritesOnly;
    boolean mNotedOnly;
    String mCategoryTitles;

    /**
     * Loaded from a string-array resource in onCreate; index i is the title for difficulty id i.
     */
    String[] mDifficultyTitles;
    /**
     * Holds the ids 0..n-1, one per difficulty title.
     */
    ArrayList<Integer> mDifficultyIds;
    /**
     * Starts equal to mDifficultyIds, so every difficulty begins selected;
     * setSelectedDifficultyIds replaces it.
     */
    ArrayList<Integer> mDifficultySelectedIds;
    String mDifficultyLevelTitles;
    /**
     * Flattened rows for the view: one row per general question, then one row per sub group of a
     * material question.
     */
    ArrayList<ChooseGeneralQItem> mList;

    @Override
    public void onCreate(Bundle arguments, Bundle savedInstanceState) {
        super.onCreate(arguments, savedInstanceState);
        mContainer = null;
        mUnmasteredOnly = false;
        mWrongsOnly = false;
        mFavoritesOnly = false;
        mNotedOnly = false;
        mCategoryTitles = "";
        mTitle = "";
        mDifficultyLevelTitles = "";

        mList = new ArrayList<ChooseGeneralQItem>();

        mDifficultyTitles = MTestMApplication.getInstance().getResources().getStringArray(R.array.udb_difficult_level);
        mDifficultyIds = new ArrayList<Integer>();
        mDifficultySelectedIds = new ArrayList<Integer>();

        // Both lists get the same ids, so reloadFilterData first sees equal sizes and skips the
        // difficulty filter.
        for (int i = 0; i < mDifficultyTitles.length; i++) {
            mDifficultyIds.add(i);
            mDifficultySelectedIds.add(i);
        }

        mTitle = MTestMApplication.sContext.getString(R.string.my_question_db);
        isSection = false;
    }

    public void reloadAllData() {
        int subCategoriesCount = mFullCategory.totalSubCategories();
        int selectedSubCategoriesCount = mFullCategory.totalSelectedSubCategories();
        // A count of 3 selected out of 5 takes the else branch, fetching the selected-only filter
        // and titling it "3/5".
        if (subCategoriesCount == selectedSubCategoriesCount) {
            mFilter = mFullCategory.getQuestionIdsFilter();
            mCategoryTitles = MTestMApplication.sContext.getString(R.string.all);
        } else {
            mFilter = mFullCategory.getSelectedQuestionIdsFilter();
            mCategoryTitles = String.format("%d/%d", selectedSubCategoriesCount, subCategoriesCount);
        }

        reloadFilterData();
    }

    public void reloadFilterData() {
        // The filter is cleared and rebuilt from the flags each time, so a flag that has been
        // turned off leaves no trace.
        mFilter.clearFilter();
        if (mUnmasteredOnly) {
            mFilter.filterWithMastered(false);
        }
        if (mWrongsOnly) {
            mFilter.filterWithWronged(true);
        }
        if (mFavoritesOnly) {
            mFilter.filterWithFavorited(true);
        }
        if (mNotedOnly) {
            mFilter.filterWithNoted(true);
        }
        // Only sizes are compared, so a selection with duplicate ids such as [0,0,1] against three
        // titles counts as all difficulties.
        if (mDifficultySelectedIds.size() == mDifficultyIds.size()) {
            mDifficultyLevelTitles = MTestMApplication.sContext.getString(R.string.all_difficulties);
        } else {
            // With ids [0,1,2] and selection [0,2], the title becomes " T0 T2" (with a leading
            // space), listed in id order rather than selection order. An empty selection leaves
            // the title empty and passes an empty array to the filter.
            mDifficultyLevelTitles = "";
            for (int i = 0; i < mDifficultyIds.size(); i++) {
                for (int j = 0; j < mDifficultySelectedIds.size(); j++) {
                    if (mDifficultyIds.get(i) == mDifficultySelectedIds.get(j)) {
                        mDifficultyLevelTitles += " " + mDifficultyTitles[i];
                        break;
                    }
                }
            }

            int[] difficults = new int[mDifficultySelectedIds.size()];
            for (int i = 0; i < mDifficultySelectedIds.size(); i++) {
                difficults[i] = mDifficultySelectedIds.get(i);
            }
            mFilter.filterWithDifficultLevels(difficults);
        }

        // The container is fetched again on every filter change. Any counts or scores set on the
        // previous container are not carried over.
        mContainer = Globals.examManager().localGetUDBGeneralQuestionContainer(mFilter);
        //Totally select all questions
        if (mContainer != null) {
            // The fixed values 1 and 0.5f are applied through setAllEachScore, then doFilterr runs
            // and every question is selected, in that order.
            mContainer.setAllEachScore(1, 0.5f);
            mContainer.doFilterr();
            mContainer.selectAllQuestions();
        }
        reloadContainerData();
    }

    public void reloadContainerData() {
        reloadContainerData(true);
    }

    /**
     * The list is rebuilt only when a container exists. The view is still told to update even if
     * mList is stale or empty.
     */
    public void reloadContainerData(boolean refreshView) {
        if (mContainer != null) {
            mList.clear();
            int generalQCount = mContainer.generalQuestionsCount();
            for (int i = 0; i < generalQCount; i++) {
                MTOGeneralQuestion generalQ = mContainer.getGeneralQuestion(i);
                if (generalQ == null) {
                    continue;
                }
                ChooseGeneralQItem it1 = new ChooseGeneralQItem();
                // Rows outside a section use sectionNo -1, which makes the change methods look the
                // question up with getGeneralQuestion.
                it1.sectionNo = -1;
                it1.sectionTitle = "";
                it1.generalQno = i;
                it1.generalType = generalQ.type();
                it1.generalQTitle = MTOGeneralQuestion.generalQuestionTypeTitle(generalQ.type());
                // totalScore comes from the question's random draw, so it follows randomCount and
                // eachScore.
                it1.totalCount = generalQ.filteredQuestionsCount();
                it1.totalScore = generalQ.randomQuestionsTotalScore();
                it1.randomCount = generalQ.randomCount();
                it1.eachScore = generalQ.eachScore();
                it1.eachPartScore = generalQ.eachPartScore();
                it1.generalSubno = -1;
                mList.add(it1);
                // type 9: general question made of sub question groups
                if (generalQ.type() == MTOGeneralQuestion.MTGeneralQuestionType_Material) {
                    // Sub rows share the parent's generalQno and carry their own index k in
                    // generalSubno. If question 0 is plain and question 1 is material with two
                    // subs, the rows are (0,-1), (1,-1), (1,0), (1,1).
                    MTOGeneralSubQuestion[] subs = generalQ.getSubs();
                    for (int k = 0; k < subs.length; k++) {
                        ChooseGeneralQItem it2 = new ChooseGeneralQItem();
                        it2.sectionNo = -1;
                        it2.sectionTitle = "";
                        it2.generalQno = i;
                        it2.generalQTitle = MTOGeneralQuestion.generalQuestionTypeTitle(subs[k].type());
                        it2.generalSubno = k;
                        it2.generalType = generalQ.type();
                        it2.generalSubType = subs[k].type();
                        it2.generalSubCount = subs[k].count();
                        it2.eachScore = subs[k].eachScore();
                        it2.eachPartScore = subs[k].eachPartScore();
                        mList.add(it2);
                    }
                }
            }
        }

        // A null view check is needed because reloads can run while no view is bound.
        if (null != this.getView()) {
            this.getView().updateTotalChosenCount();
            this.getView().showItems(mList, refreshView);
        }
    }

    public String getTitle() {
        return mTitle;
    }

    public long containerHandle() {
        // Unlike the totals below, this has no null check, so it needs a loaded container.
        return mContainer.getInstanceHandle();
    }

    public int totalChosenCount() {
        if (mContainer == null) {
            return 0;
        }
        // Totals read from the container return 0 before a container is loaded.
        return mContainer.randomChosenQuestionsCount();
    }

    public float totalChosenScore() {
        if (mContainer == null) {
            return 0;
        }
        return mContainer.randomChosenQuestionsTotalScore();

    }

    public int totalCount() {
        if (mContainer == null) {
            return 0;
        }
        return mContainer.questionsCount();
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

    public boolean notedOnly() {
        return mNotedOnly;
    }

    /**
     * Each flag setter stores its value and then rebuilds the filter, the container and the list
     * at once.
     */
    public void setUnmasteredOnly(boolean unmasteredOnly) {
        mUnmasteredOnly = unmasteredOnly;
        reloadFilterData();
    }

    public void setWrongsOnly(boolean wrongsOnly) {
        mWrongsOnly = wrongsOnly;
        reloadFilterData();
    }

    public void setFavoritesOnly(boolean favoritesOnly) {
        mFavoritesOnly = favoritesOnly;
        reloadFilterData();
    }

    public void setNotedOnly(boolean notedOnly) {
        mNotedOnly = notedOnly;
        reloadFilterData();
    }

    public long getFullCategoryHandle() {
        return mFullCategory.getInstanceHandle();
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
        // A new array is built on each call, so callers cannot change the stored selection through
        // it.
        int[] difficults = new int[mDifficultySelectedIds.size()];
        for (int i = 0; i < mDifficultySelectedIds.size(); i++) {
            difficults[i] = mDifficultySelectedIds.get(i);
        }
        return difficults;
    }

    public void setSelectedDifficultyIds(int[] difficultyIds) {
        // The selection is replaced rather than merged. A null argument gives an empty selection.
        mDifficultySelectedIds = new ArrayList<Integer>();
        for (int i = 0; difficultyIds != null && i < difficultyIds.length; i++) {
            mDifficultySelectedIds.add(difficultyIds[i]);
        }
        reloadFilterData();
    }

    @Override
    public void onBindView(IChooseQuestionScoreView view) {
        super.onBindView(view);
        // Every bind reloads from the exam manager, which resets the question counts and scores
        // chosen so far.
        reloadData();
    }

    public void reloadData() {
        mFullCategory = Globals.examManager().udbLocalGetFullCategory();
        // When no category is returned, the manager's error message is shown, or a generic one if
        // there is none. Dismissing the alert finishes the view, and the method returns before any
        // filter is touched.
        if (mFullCategory == null) {
            if (Globals.examManager().getError() != null) {
                if (this.getView() != null) {
                    this.getView().alertMessage(Globals.examManager().getError().getLocalizedMessage(), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            getView().finish();
                        }
                    });
                }
            } else {
                if (this.getView() != null) {
                    this.getView().alertMessage(MTestMApplication.sContext.getString(R.string.unknown_error_occurred), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            getView().finish();
                        }
                    });
                }
            }
            return;
        }
        // Both calls run before reloadAllData, so its subcategory counts reflect this selection
        // state.
        mFullCategory.changeSelected(true);
        mFullCategory.setFirstSubsFolded(true);
        reloadAllData();
    }

    public void selectAllQuestions(int sectionNo) {
        if (mContainer == null) {
            return;
        }
        mContainer.selectAllQuestionsInSection(sectionNo);
        // Section selection changes only the container, and the list is then rebuilt from it with
        // refreshView true.
        reloadContainerData();
    }

    public void unselectAllQuestions(int sectionNo) {
        if (mContainer == null) {
            return;
        }
        mContainer.unselectAllQuestionsInSection(sectionNo);
        reloadContainerData();
    }

    public void changeChosenCount(int pos, int randomCount) {
        if (mContainer == null) {
            return;
        }
        if (pos >= mList.size()) {
            return;
        }
        // The row's sectionNo chooses between a section lookup and a plain lookup. generalSubno is
        // not read here, so a sub row changes its parent question's random count.
        int sectionNo = mList.get(pos).sectionNo;
        int generalQno = mList.get(pos).generalQno;
        MTOGeneralQuestion generalQuestion = null;
        if (sectionNo >= 0) {
            generalQuestion = mContainer.getSectionGeneralQuestion(sectionNo, generalQno);
        } else {
            generalQuestion = mContainer.getGeneralQuestion(generalQno);
        }

        if (generalQuestion == null) {
            return;
        }

        // An unchanged count returns early, which avoids a list rebuild and view update.
        if (randomCount == generalQuestion.randomCount()) {
            return;
        }

        generalQuestion.setRandomCount(randomCount);
        LogUtil.d("TAG", "changeChosenCount reloadData "+pos);
        // Passing false to showItems rebuilds the rows from the updated question with the flag
        // unset.
        reloadContainerData(false);
    }

    public void changeEachScore(int pos, float score) {
        if (mContainer == null) {
            return;
        }
        if (pos >= mList.size()) {
            return;
        }
        int sectionNo = mList.get(pos).sectionNo;
        int generalQno = mList.get(pos).generalQno;
        int generalSubno = mList.get(pos).generalSubno;

        MTOGeneralQuestion generalQuestion = null;
        if (sectionNo >= 0) {
            generalQuestion = mContainer.getSectionGeneralQuestion(sectionNo, generalQno);
        } else {
            generalQuestion = mContainer.getGeneralQuestion(generalQno);
        }

        if (generalQuestion == null) {
            return;
        }

        // With the rows (0,-1), (1,-1), (1,0), (1,1), position 3 sets the score on subs[1] of
        // question 1. A sub index outside the subs array is ignored.
        if (generalSubno >= 0) {
            MTOGeneralSubQuestion[] subs = generalQuestion.getSubs();
            if (subs != null && generalSubno < subs.length) {
                subs[generalSubno].setEachScore(score);
            }
        } else {
            generalQuestion.setEachScore(score);
        }

        LogUtil.d("TAG", "changeEachScore reloadData "+pos + ", eachScore = " + score);

        reloadContainerData(false);
    }

    /**
     * Follows the same lookup as changeEachScore but sets the part score. It ends without calling
     * reloadContainerData, so mList and the view are not rebuilt.
     */
    public void changeEachPartScore(int pos, float score) {
        if (mContainer == null) {
            return;
        }
        if (pos >= mList.size()) {
            return;
        }
        int sectionNo = mList.get(pos).sectionNo;
        int generalQno = mList.get(pos).generalQno;
        int generalSubno = mList.get(pos).generalSubno;

        MTOGeneralQuestion generalQuestion = null;
        if (sectionNo >= 0) {
            generalQuestion = mContainer.getSectionGeneralQuestion(sectionNo, generalQno);
        } else {
            generalQuestion = mContainer.getGeneralQuestion(generalQno);
        }

        if (generalQuestion == null) {
            return;
        }

        if (generalSubno >= 0) {
            MTOGeneralSubQuestion[] subs = generalQuestion.getSubs();
            if (subs != null && generalSubno < subs.length) {
                subs[generalSubno].setEachPartScore(score);
            }
        } else {
            generalQuestion.setEachPartScore(score);
        }
    }
}
