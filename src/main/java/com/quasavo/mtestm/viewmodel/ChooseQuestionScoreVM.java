/*
 * Backs a screen where the user picks how many questions to draw from each question group of one
 * exam and what each one scores. onCreate reads the exam id, an optional saved filter setting and
 * a publish flag from the arguments. It then loads the exam's question container and either
 * restores the saved setting or applies defaults. reloadData flattens the container into display
 * rows and pushes them to the bound view. The filter setters and the per-row edit methods change
 * the container, then rebuild the rows, so the view always reflects container state.
 */
package com.quasavo.mtestm.viewmodel;

import android.os.Bundle;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.common.MTOExam;
import com.quasavo.mtestm.common.MTOExamGeneralQuestionContainer;
import com.quasavo.mtestm.common.MTOGeneralQuestion;
import com.quasavo.mtestm.common.MTOGeneralSubQuestion;
import com.quasavo.mtestm.model.ChooseGeneralQItem;
import com.quasavo.mtestm.util.LogUtil;
import com.quasavo.mtestm.viewinterface.IChooseQuestionScoreView;

import eu.inloop.viewmodel.AbstractViewModel;

import java.util.ArrayList;

/**
 * The view type parameter lets getView() return the screen interface that receives counts and
 * rows.
 */
public class ChooseQuestionScoreVM extends AbstractViewModel<IChooseQuestionScoreView> {
    /**
     * Keys for the Bundle passed to or returned from this screen.
     */
    public static final String ARG_CHOSEN_COUNT = "ARG_CHOSEN_COUNT";
    public static final String ARG_CHOSEN_SCORE = "ARG_CHOSEN_SCORE";
    public static final String ARG_EXAM_ID = "ARG_EXAMID";
    public static final String ARG_CONTAINER_SETTING = "ARG_CONTAINER_SETTING";
    public static final String ARG_NEXT_TO_PUBLISH = "ARG_NEXT_TO_PUBLISH";
    public static final String ARG_TOTAL_COUNT = "ARG_TOTAL_COUNT";

    /**
     * The exam's question container, fetched at index 0; stays null if the exam has none, and most
     * methods then return zero, an empty string or do nothing.
     */
    MTOExamGeneralQuestionContainer mContainer;

    @Override
    public void onCreate(Bundle arguments, Bundle savedInstanceState) {
        super.onCreate(arguments, savedInstanceState);
        // All filter flags start false and are set from the container after a setting is
        // imported or the defaults are applied.
        mContainer = null;
        mUnmasteredOnly = false;
        mWrongsOnly = false;
        mFavoritesOnly = false;
        mNotedOnly = false;
        mNextToPublish = false;

        // An empty string here means no saved setting was passed, which selects the default branch
        // below.
        String strContainerSetting = "";
        if (arguments != null) {
            // May be null if the key is absent; it is then passed as is to the exam manager
            // lookups.
            mExamId = arguments.getString(ARG_EXAM_ID);
            if (arguments.containsKey(ARG_CONTAINER_SETTING)) {
                strContainerSetting = arguments.getString(ARG_CONTAINER_SETTING);
            }
            if (arguments.containsKey(ARG_NEXT_TO_PUBLISH)) {
                mNextToPublish = arguments.getBoolean(ARG_NEXT_TO_PUBLISH);
            }
        }
        mTitle = "";
        this.isSection = false;
        mList = new ArrayList<>();

        // The exam object is only used to supply the title; without it the title stays empty.
        mExam = Globals.examManager().localGetExam(mExamId);
        if (mExam != null) {
            mTitle = mExam.title();
        }
        mContainer = Globals.examManager().localGetExamGeneralQuestionContainer(mExamId, 0);
        if (mContainer != null) {
            // getString can return null even when the key exists, so both null and empty fall
            // through to the defaults.
            if (strContainerSetting != null && strContainerSetting.length() > 0) {
                mContainer.importSetting(strContainerSetting);
                // The flags are copied from the container after import so the screen's toggles
                // match the restored filters; the selection is not reset on this path.
                mUnmasteredOnly = mContainer.filterMastered();
                mFavoritesOnly = mContainer.filterFavorited();
                mWrongsOnly = mContainer.filterWronged();
                mNotedOnly = mContainer.filterNoted();
                mContainer.doFilterr();
            }
            else {
                // Defaults: hide mastered questions, score 1.0 per question and 0.5 per part, then
                // filter before selecting all so the selection is made on the filtered set.
                mContainer.setFilterMastered(true);
                mUnmasteredOnly = true;
                mContainer.setAllEachScore(1.0f, 0.5f);
                mContainer.doFilterr();
                mContainer.selectAllQuestions();
            }
        }
    }

    public String getExamId() { return mExamId; }

    public String getTitle() { return mTitle; }

    public boolean nextToPublish() { return mNextToPublish; }

    public long containerHandle() { return mContainer.getInstanceHandle();}

    /**
     * Count and score of the questions currently chosen for random drawing, summed by the
     * container across all groups.
     */
    public int totalChosenCount() {
        if (mContainer == null) return 0;
        return mContainer.randomChosenQuestionsCount();
    }

    public float totalChosenScore() {
        if (mContainer == null) return 0.f;
        return mContainer.randomChosenQuestionsTotalScore();
    }

    public int totalCount() {
        if (mContainer == null) return 0;
        return mContainer.questionsCount();
    }

    public boolean wrongsOnly() { return mWrongsOnly;}

    public boolean unmasteredOnly() { return mUnmasteredOnly; }

    public boolean favoritesOnly() { return mFavoritesOnly; }

    public boolean notedOnly() { return mNotedOnly;}

    /**
     * Each filter setter follows the same order: store the flag (even without a container), push
     * it into the container, re-run the filter, then rebuild the rows with animation.
     */
    public void setUnmasteredOnly(boolean unmasteredOnly) {
        mUnmasteredOnly = unmasteredOnly;
        if (mContainer != null) {
            mContainer.setFilterMastered(unmasteredOnly);
            mContainer.doFilterr();
            reloadData(true);
        }
    }

    public void setWrongsOnly(boolean possibleWrongsOnly) {
        mWrongsOnly = possibleWrongsOnly;
        if (mContainer != null) {
            mContainer.setFilterWronged(possibleWrongsOnly);
            mContainer.doFilterr();
            reloadData(true);
        }
    }

    public void setFavoritesOnly(boolean favoritesOnly) {
        mFavoritesOnly = favoritesOnly;
        if (mContainer != null) {
            mContainer.setFilterFavorited(favoritesOnly);
            mContainer.doFilterr();
            reloadData(true);
        }
    }

    public void setNotedOnly(boolean notedOnly) {
        mNotedOnly = notedOnly;
        if (mContainer != null) {
            mContainer.setFilterNoted(notedOnly);
            mContainer.doFilterr();
            reloadData(true);
        }
    }

    /**
     * Serialises the container's current filter and selection state; passing it back under
     * ARG_CONTAINER_SETTING restores it through importSetting in onCreate.
     */
    public String getContainerSetting() {
        if (mContainer == null) return "";
        return mContainer.exportSetting();
    }


    /**
     * A newly bound view has no rows yet, so binding always triggers a full rebuild.
     */
    @Override
    public void onBindView(IChooseQuestionScoreView view) {
        super.onBindView(view);
        reloadData(true);
    }

    /**
     * Clears and rebuilds mList from scratch. Each general question gives one row, and a
     * material-type question adds one row per sub-question right after it. For example, a section
     * with two general questions, the second a material question with three subs, yields 1 + 1 + 3
     * = 5 rows.
     */
    public void reloadData(boolean bAnimation) {
        if (mContainer != null) {
            mList.clear();
            // Only used by the no-sections branch; with sections, counts come per section instead.
            int nTotalGeneralQNum = mContainer.generalQuestionsCount();
            int nSections = mContainer.sectionsCount();
            if (nSections > 0) {
                //sections
                String[] sectionTitles = mContainer.sectionTitles();
                for (int i=0; i<nSections; i++) {
                    int nSectionGeneralQNum = mContainer.sectionGeneralQuestionsCount(i);
                    for (int j=0; j<nSectionGeneralQNum; j++) {
                        MTOGeneralQuestion generalQuestion = mContainer.getSectionGeneralQuestion(i, j);
                        if (generalQuestion != null) {
                            ChooseGeneralQItem item = new ChooseGeneralQItem();
                            item.sectionNo = i;
                            item.sectionTitle = sectionTitles[i];
                            // Section totals are copied onto every general-question row of that
                            // section, so the view can show a section header from any of them.
                            item.sectionTotalScore = mContainer.sectionRandomChosenQuestionsTotalScore(i);
                            item.sectionTotalCount = mContainer.filteredQuestionsCountInSection(i);
                            item.sectionChosenCount = mContainer.randomChosenQuestionsCountInSection(i);
                            item.generalQno = j;
                            item.generalType = generalQuestion.type();
                            item.generalQTitle = MTOGeneralQuestion.generalQuestionTypeTitle(generalQuestion.type());
                            item.totalCount = generalQuestion.filteredQuestionsCount();
                            item.totalScore = generalQuestion.randomQuestionsTotalScore();
                            item.randomCount = generalQuestion.randomCount();
                            item.eachScore = generalQuestion.eachScore();
                            item.eachPartScore = generalQuestion.eachPartScore();
                            // -1 marks a general-question row; sub-question rows carry their index
                            // instead, which the edit methods use to decide what to change.
                            item.generalSubno = -1;
                            mList.add(item);
                            // general questions of type 9 also list each sub-question as its own row
                            if (generalQuestion.type() == MTOGeneralQuestion.MTGeneralQuestionType_Material) {
                                MTOGeneralSubQuestion[] subQuestions = generalQuestion.getSubs();
                                for (int k=0; k<subQuestions.length; k++) {
                                    // Sub rows carry the sub type, count and scores but no totals
                                    // or random count of their own.
                                    ChooseGeneralQItem citem = new ChooseGeneralQItem();
                                    citem.sectionNo = i;
                                    citem.sectionTitle = sectionTitles[i];
                                    citem.generalQno = j;
                                    citem.generalQTitle = MTOGeneralQuestion.generalQuestionTypeTitle(subQuestions[k].type());
                                    citem.generalSubno = k;
                                    citem.generalType = generalQuestion.type();
                                    citem.generalSubType = subQuestions[k].type();
                                    citem.generalSubCount = subQuestions[k].count();
                                    citem.eachScore = subQuestions[k].eachScore();
                                    citem.eachPartScore = subQuestions[k].eachPartScore();
                                    mList.add(citem);
                                }
                            }
                        }
                    }
                }
            }
            else {
                //general questions
                for (int i=0; i<nTotalGeneralQNum; i++) {
                    MTOGeneralQuestion generalQuestion = mContainer.getGeneralQuestion(i);
                    if (generalQuestion != null) {
                        ChooseGeneralQItem item = new ChooseGeneralQItem();
                        // A sectionNo of -1 tells the edit methods to look the question up with
                        // getGeneralQuestion rather than by section.
                        item.sectionNo = -1;
                        item.sectionTitle = "";
                        item.generalQno = i;
                        item.generalType = generalQuestion.type();
                        item.generalQTitle = MTOGeneralQuestion.generalQuestionTypeTitle(generalQuestion.type());
                        item.totalCount = generalQuestion.filteredQuestionsCount();
                        item.totalScore = generalQuestion.randomQuestionsTotalScore();
                        item.randomCount = generalQuestion.randomCount();
                        item.eachScore = generalQuestion.eachScore();
                        item.eachPartScore = generalQuestion.eachPartScore();
                        item.generalSubno = -1;
                        mList.add(item);
                        // general questions of type 9 also list each sub-question as its own row
                        if (generalQuestion.type() == MTOGeneralQuestion.MTGeneralQuestionType_Material) {
                            MTOGeneralSubQuestion[] subQuestions = generalQuestion.getSubs();
                            for (int j=0; j<subQuestions.length; j++) {
                                ChooseGeneralQItem citem = new ChooseGeneralQItem();
                                citem.sectionNo = -1;
                                citem.sectionTitle = "";
                                citem.generalQno = i;
                                citem.generalQTitle = MTOGeneralQuestion.generalQuestionTypeTitle(subQuestions[j].type());
                                citem.generalSubno = j;
                                citem.generalType = generalQuestion.type();
                                citem.generalSubType = subQuestions[j].type();
                                citem.generalSubCount = subQuestions[j].count();
                                citem.eachScore = subQuestions[j].eachScore();
                                citem.eachPartScore = subQuestions[j].eachPartScore();
                                mList.add(citem);
                            }
                        }
                    }
                }
            }
        }
        // The view is told even when the container is null, in which case it receives an empty
        // list.
        if (getView() != null) {
            getView().updateTotalChosenCount();
            getView().showItems(mList, bAnimation);
        }

    }

    /**
     * Selects every question in the given section through the container, then rebuilds with
     * animation; unselectAllQuestions below is the mirror.
     */
    public void selectAllQuestions(int sectionNo) {
        if (mContainer == null) return;
        mContainer.selectAllQuestionsInSection(sectionNo);
        reloadData(true);
    }

    public void unselectAllQuestions(int sectionNo) {
        if (mContainer == null) return;
        mContainer.unselectAllQuestionsInSection(sectionNo);
        reloadData(true);
    }

    /**
     * Maps a row position back to its general question; a sub-question row resolves to its parent,
     * since only general questions have a random count. Rebuilds without animation.
     */
    public void changeChosenCount(int position, int newCount) {
        if (mContainer == null) return;
        // Only positions past the end are rejected here.
        if (position >= mList.size())
            return;
        int sectionNo = mList.get(position).sectionNo;
        int generalQno = mList.get(position).generalQno;
        MTOGeneralQuestion generalQuestion = null;
        if (sectionNo >= 0) {
            generalQuestion = mContainer.getSectionGeneralQuestion(sectionNo, generalQno);
        }
        else {
            generalQuestion = mContainer.getGeneralQuestion(generalQno);
        }
        if (generalQuestion == null)
            return;
        // An unchanged count returns early, which skips a rebuild of the whole list.
        if (newCount == generalQuestion.randomCount())
            return;
        generalQuestion.setRandomCount(newCount);
        LogUtil.d("TAG", "changeChosenCount reloadData " + position);
        reloadData(false);
    }

    /**
     * Routes the new score by the row's generalSubno: 0 or more sets the score on that
     * sub-question, -1 sets it on the general question. A sub index outside the sub array is
     * ignored silently.
     */
    public void changeEachScore(int position, float fScore) {
        if (mContainer == null) return;
        if (position >= mList.size())
            return;
        int sectionNo = mList.get(position).sectionNo;
        int generalQno = mList.get(position).generalQno;
        int generalSubno = mList.get(position).generalSubno;
        MTOGeneralQuestion generalQuestion = null;
        if (sectionNo >= 0) {
            generalQuestion = mContainer.getSectionGeneralQuestion(sectionNo, generalQno);
        }
        else {
            generalQuestion = mContainer.getGeneralQuestion(generalQno);
        }
        if (generalQuestion == null)
            return;
        if (generalSubno >= 0) {
            MTOGeneralSubQuestion[] subQuestions = generalQuestion.getSubs();
            if (subQuestions != null && generalSubno < subQuestions.length)
                subQuestions[generalSubno].setEachScore(fScore);
        }
        else {
            generalQuestion.setEachScore(fScore);
        }
        LogUtil.d("TAG", "changeEachScore reloadData " + position + ", eachScore = " + fScore);
        reloadData(false);
    }

    /**
     * Same routing as changeEachScore, but no rebuild follows, so the rows keep their old part
     * score until the next reloadData.
     */
    public void changeEachPartScore(int position, float fScore) {
        if (mContainer == null) return;
        if (position >= mList.size())
            return;
        int sectionNo = mList.get(position).sectionNo;
        int generalQno = mList.get(position).generalQno;
        int generalSubno = mList.get(position).generalSubno;
        MTOGeneralQuestion generalQuestion = null;
        if (sectionNo >= 0) {
            generalQuestion = mContainer.getSectionGeneralQuestion(sectionNo, generalQno);
        }
        else {
            generalQuestion = mContainer.getGeneralQuestion(generalQno);
        }
        if (generalQuestion == null)
            return;
        if (generalSubno >=0) {
            MTOGeneralSubQuestion[] subQuestions = generalQuestion.getSubs();
            if (subQuestions != null && generalSubno < subQuestions.length)
                subQuestions[generalSubno].setEachPartScore(fScore);
        }
        else
            generalQuestion.setEachPartScore(fScore);
    }


    /**
     * Read from the arguments in onCreate and used as the key for both exam manager lookups.
     */
    String mExamId;
    MTOExam mExam;
    boolean mLoading = false;
    /**
     * Display rows in view order; a row's position is the index the change methods receive.
     */
    ArrayList<ChooseGeneralQItem> mList;
    boolean isSection = false;
    String mTitle;
    /**
     * Mirrors of the container's four filters, kept so the getters work without touching the
     * container.
     */
    boolean mUnmasteredOnly, mWrongsOnly, mFavoritesOnly, mNotedOnly;
    /**
     * Passed in through the arguments and exposed unchanged through nextToPublish.
     */
    boolean mNextToPublish;

}
