/*
 * Holds the filter settings for building a PDF from the local question database and turns them
 * into a question count and a random draw. onCreate selects every category and every difficulty
 * level. Binding the view runs reloadAllData, which picks a question-id filter from the category
 * selection and then calls reloadFilterData to apply the mastered, wrong, favorite and difficulty
 * settings and recount. Each flag or difficulty setter stores its value, recomputes through
 * reloadFilterData and asks the view to redraw. getPDF draws mRandomCount questions from that same
 * filter, renders them to HTML off the main thread and hands the HTML to the view to write the
 * PDF.
 */
package com.quasavo.mtestm.viewmodel.udb;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.MTestMApplication;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.common.MTOExamManager;
import com.quasavo.mtestm.common.MTOString;
import com.quasavo.mtestm.common.MTOUDBFullQuestionCategory;
import com.quasavo.mtestm.common.MTOUDBQuestionIdsFilter;
import com.quasavo.mtestm.common.MTOUDBQuestionNo;
import com.quasavo.mtestm.model.UDBQuestionNo;
import com.quasavo.mtestm.viewinterface.udb.IUDBBuildPDFView;

import eu.inloop.viewmodel.AbstractViewModel;

import java.util.ArrayList;

public class UDBBuildPDFViewModel extends AbstractViewModel<IUDBBuildPDFView> {
    MTOUDBQuestionIdsFilter mFilter;
    MTOUDBFullQuestionCategory mFullCategory;
    String mCategoryTitles;
    String[] mDifficultyTitles;
    /**
     * Every difficulty index from 0 to one less than the number of titles; only its size is
     * compared with mDifficultySelectedIds to tell whether all levels are chosen.
     */
    ArrayList<Integer> mDifficultyIds;
    /**
     * Chosen difficulty indexes; it starts equal to mDifficultyIds, so no difficulty filter
     * applies until the selection is narrowed.
     */
    ArrayList<Integer> mDifficultySelectedIds;
    String mDifficultyLevelTitles;
    boolean mIncludeMastered;
    boolean mWrongsOnly;
    boolean mFavoritesOnly;
    int mQuestionCount;
    /**
     * Number of questions to draw; 0 means unset, and reloadFilterData then sets it to the full
     * matching count.
     */
    int mRandomCount;
    int mAnswerModeType;
    boolean mLoading;

    @Override
    public void onCreate(Bundle arguments, Bundle savedInstanceState) {
        super.onCreate(arguments, savedInstanceState);
        mLoading = false;
        mIncludeMastered = true;
        mWrongsOnly = false;
        mFavoritesOnly = false;
        mQuestionCount = 0;
        mRandomCount = 0;
        mCategoryTitles = "";
        mDifficultyLevelTitles = "";

        // Difficulty ids are the positions in this array, so id i is labelled by title i.
        mDifficultyTitles = MTestMApplication.getInstance().getResources().getStringArray(R.array.udb_difficult_level);
        mDifficultyIds = new ArrayList<>();
        mDifficultySelectedIds = new ArrayList<>();
        for(int i = 0; i < mDifficultyTitles.length; i++) {
            mDifficultyIds.add(i);
            mDifficultySelectedIds.add(i);
        }

        mFullCategory = Globals.examManager().udbLocalGetFullCategory();

        // Selecting every subcategory up front makes the first reloadAllData take the
        // all-categories branch.
        mFullCategory.changeSelected(true);
        mFullCategory.setFirstSubsFolded(true);
    }

    public void reloadAllData() {
        int totalSubs = mFullCategory.totalSubCategories();
        int totalSelected = mFullCategory.totalSelectedSubCategories();
        // Equal totals mean nothing is deselected, so the unrestricted filter is used; otherwise
        // the label shows selected over total, e.g. 3 of 8 selected gives "3/8".
        if (totalSubs == totalSelected) {
            mFilter = mFullCategory.getQuestionIdsFilter();
            mCategoryTitles = MTestMApplication.sContext.getString(R.string.all);
        } else {
            mFilter = mFullCategory.getSelectedQuestionIdsFilter();
            mCategoryTitles = String.format("%d/%d", totalSelected, totalSubs);
        }

        reloadFilterData();
    }

    public void reloadFilterData() {
        // Flags are reset on each pass so that an unchecked option stops narrowing the result.
        mFilter.clearFilter();
        if (!mIncludeMastered) {
            mFilter.filterWithMastered(false);
        }
        if (mWrongsOnly) {
            mFilter.filterWithWronged(true);
        }
        if (mFavoritesOnly) {
            mFilter.filterWithFavorited(true);
        }

        // A complete selection is judged by count alone and adds no difficulty filter.
        if (mDifficultySelectedIds.size() == mDifficultyIds.size()) {
            mDifficultyLevelTitles = MTestMApplication.sContext.getString(R.string.all_difficulties);
        } else {
            mDifficultyLevelTitles = "";
            // Walks ids in array order, so the label lists titles in that order whatever order
            // they were selected in, each with a leading space.
            for (int i = 0; i < mDifficultyIds.size(); i++) {
                for (int j = 0; j < mDifficultySelectedIds.size(); j++) {
                    if (mDifficultyIds.get(i) == mDifficultySelectedIds.get(j)) {
                        mDifficultyLevelTitles += " " + mDifficultyTitles[i];
                        break;
                    }
                }
            }
            int[] difficultyLevels = new int[mDifficultySelectedIds.size()];
            for (int i = 0; i < mDifficultySelectedIds.size(); i++) {
                difficultyLevels[i] = mDifficultySelectedIds.get(i);
            }
            mFilter.filterWithDifficultLevels(difficultyLevels);
        }

        // An unset count, or one above the new total, is clamped to the total: 50 with 30 matching
        // questions becomes 30, while 20 stays 20.
        mQuestionCount = mFilter.totalFilteredQuestionIds();
        if (mRandomCount == 0 || mRandomCount > mQuestionCount) {
            mRandomCount = mQuestionCount;
        }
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

    /**
     * Copies the selection into a new int array on every call.
     */
    public int[] getSelectedDifficultyIds() {
        int[] difficultyLevels = new int[mDifficultySelectedIds.size()];
        for (int i = 0; i < mDifficultySelectedIds.size(); i++) {
            difficultyLevels[i] = mDifficultySelectedIds.get(i);
        }
        return difficultyLevels;
    }

    /**
     * A null array leaves an empty selection, whose size differs from mDifficultyIds whenever
     * titles exist, so an empty level array is passed to the filter.
     */
    public void setSelectedDifficultyIds(int[] ids) {
        mDifficultySelectedIds = new ArrayList<>();
        for (int i = 0; ids != null && i < ids.length; i++) {
            mDifficultySelectedIds.add(ids[i]);
        }

        reloadFilterData();
        if (getView() != null) {
            getView().showView();
        }
    }

    public boolean includeMastered() {
        return mIncludeMastered;
    }

    public void setIncludeMastered(boolean includeMastered) {
        mIncludeMastered = includeMastered;
        reloadFilterData();
        if (getView() != null) {
            getView().showView();
        }
    }

    public boolean wrongsOnly() {
        return mWrongsOnly;
    }

    public void setWrongsOnly(boolean wrongsOnly) {
        mWrongsOnly = wrongsOnly;
        reloadFilterData();
        if (getView() != null) {
            getView().showView();
        }
    }

    public boolean favoritesOnly() {
        return mFavoritesOnly;
    }

    public void setFavoritesOnly(boolean favoritesOnly) {
        mFavoritesOnly = favoritesOnly;
        reloadFilterData();
        if (getView() != null) {
            getView().showView();
        }
    }

    public int questionCount() {
        return mQuestionCount;
    }

    public int randomCount() {
        return mRandomCount;
    }

    /**
     * Stored as given with no recount or clamp; randomCountIsValid reports whether it lies between
     * 1 and questionCount.
     */
    public void setRandomCount(int randomCount) { mRandomCount = randomCount;}

    public boolean randomCountIsValid() {
        return mRandomCount > 0 && mRandomCount <= mQuestionCount;
    }

    public long getFullCategoryHandle() {
        return mFullCategory.getInstanceHandle();
    }

    /**
     * Draws mRandomCount questions from the current filter and copies each id and number into
     * UDBQuestionNo objects.
     */
    public ArrayList<UDBQuestionNo> getRandomQuestionNoes() {
        MTOUDBQuestionNo[] questionNoes = mFilter.getRandomFilteredQuestionNoes(mRandomCount);
        ArrayList<UDBQuestionNo> list = new ArrayList<>();
        for (int i = 0; i < questionNoes.length; i++) {
            list.add(new UDBQuestionNo(questionNoes[i].questionId(), questionNoes[i].questionNo()));
        }
        return list;
    }

    @Override
    public void onBindView(IUDBBuildPDFView view) {
        super.onBindView(view);

        // Each bind recomputes from the current category selection rather than reusing earlier
        // results.
        reloadData();
    }

    public void reloadData() {
        reloadAllData();
        if (getView() != null) {
            getView().showView();
        }
    }

    public String getFolderPath() {
        return Globals.getRootPath(false) + "pdf/";
    }
    public String getFilePath() {
        // The file sits in the pdf folder under the root path and takes its name from the
        // my_question_db string.
        return getFolderPath() + MTestMApplication.sContext.getString(R.string.my_question_db) + ".pdf";
    }
    public String getBasePath() {
        return Globals.examManager().udbLocalGetRootFolder();
    }

    public void getPDF(final Context context, final boolean addCorrectAnswers) {
        // Labels are resolved on the calling thread and captured as finals for the background
        // task.
        final String translateCorrectAnswer = context.getString(R.string.question_correct_answer);
        final String translateExplanation = context.getString(R.string.explanation);
        final String translateQuestionNote = context.getString(R.string.question_note);
        final String translateMastered = context.getString(R.string.mastered);
        getView().startIndicatorWithMessage();
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                MTOExamManager examManager = Globals.examManager();
                // A fresh random draw is made here, so the PDF holds the questions chosen at
                // generation time, not those of any earlier getRandomQuestionNoes call.
                MTOUDBQuestionNo[] questionNoes = mFilter.getRandomFilteredQuestionNoes(mRandomCount);
                MTOString html = new MTOString();
                // The generated HTML comes back through the MTOString holder's value.
                examManager.udbLocalGenHtml(questionNoes, addCorrectAnswers
                            , translateCorrectAnswer, translateExplanation, translateQuestionNote, translateMastered
                            , html);
                IUDBBuildPDFView view = getView();
                if (view != null) {
                    // createPDF runs on the background thread, and nothing is written if no view
                    // is bound by then.
                    view.createPDF(html.value, getFilePath(), context.getString(R.string.my_question_db));
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                IUDBBuildPDFView view = getView();
                if (view != null) {
                    // Stops, on the main thread, the indicator started before the task ran.
                    view.stopIndicator();
                }
            }
        }.execute();
    }

}
