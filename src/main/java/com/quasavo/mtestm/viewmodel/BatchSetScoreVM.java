/*
 * Holds one exam's question container and lets the view edit per-question scores before they are
 * written back. onCreate loads the exam and its container, then applies either a setting string
 * passed in the extras or a default filter and selection. onBindView turns the container into flat
 * rows through reloadData. The view edits scores by row position with changeEachScore and
 * changeEachPartScore, which map the row back to its question and mark the model as modified.
 * doBatchUpdate then writes the whole container through the exam manager, and skips the write when
 * nothing changed.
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
import com.quasavo.mtestm.viewinterface.IBatchSetScoreView;

import eu.inloop.viewmodel.AbstractViewModel;

import java.util.ArrayList;

public class BatchSetScoreVM extends AbstractViewModel<IBatchSetScoreView> {
    public static final String ARG_EXAM_ID = "ARG_EXAMID";
    /**
     * Extra key for a string in the form getContainerSetting exports; when present and non-empty
     * it replaces the default filter set up in onCreate.
     */
    public static final String ARG_CONTAINER_SETTING = "ARG_CONTAINER_SETTING";

    String mExamId;
	MTOExam mExam;
	MTOExamGeneralQuestionContainer mContainer;
    /**
     * Flat rows built by reloadData. A row's index is the position that changeEachScore and
     * changeEachPartScore receive, so this list must match what the view shows.
     */
    ArrayList<ChooseGeneralQItem> mList;
	String mTitle;
    /**
     * Set by both score change methods; doBatchUpdate writes only when it is true, and no code
     * here resets it to false after a write.
     */
    boolean mIsModified;
    boolean mLoading = false;

    public boolean isModified() {
        return mIsModified;
    }

    public void doBatchUpdate() {
        // With no edits, success is reported at once without calling the exam manager.
        if (!mIsModified) {
            if (getView() != null) {
                getView().batchUpdateSuccess();
            }
            return;
        }
        int ret = Globals.examManager().localBatchUpdateQuestionScore(mContainer);
        // The whole container is written in one call; a non-zero return counts as failure and the
        // manager's error text is shown instead of success.
        if (ret != 0) {
            if (getView() != null) {
                getView().alertMessage(Globals.examManager().getError());
            }
            return;
        }
        getView().batchUpdateSuccess();
    }

    public String getExamId() {
        return mExamId;
    }

    public String getTitle() {
        return mTitle;
    }

    public long containerHandle() { return mContainer.getInstanceHandle(); }

    public float totalScore() {
        // Returns 0 when no container was found for the exam; totalCount and getContainerSetting
        // likewise fall back to 0 and an empty string.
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

    public String getContainerSetting() {
        if (mContainer == null) {
            return "";
        }
        return mContainer.exportSetting();
    }

    @Override
    public void onCreate(Bundle intentExtras, Bundle savedInstanceState) {
        super.onCreate(intentExtras, savedInstanceState);
        mContainer = null;
        String containerSetting;
        if (intentExtras != null) {
            mExamId = intentExtras.getString(ARG_EXAM_ID);
            containerSetting = intentExtras.containsKey(ARG_CONTAINER_SETTING) ? intentExtras.getString(ARG_CONTAINER_SETTING) : "";
        }
        else {
            containerSetting = "";
        }
        mTitle = "";
        mIsModified=false;
        mList = new ArrayList<ChooseGeneralQItem>();
        // A missing exam only leaves the title empty; the container lookup below still runs.
        mExam = Globals.examManager().localGetExam(mExamId);
        if (mExam != null) {
            mTitle = mExam.title();
        }
        mContainer = Globals.examManager().localGetExamGeneralQuestionContainer(mExamId, 0);
        if (mContainer != null) {
            // After a non-empty setting is imported, only doFilterr runs, so selectAllQuestions is
            // not called in this branch. With no setting, the mastered filter is turned on, 1 and
            // 0.5 are passed to setAllEachScore, the filter is applied, and then all questions are
            // selected.
            if (containerSetting != null && containerSetting.length() > 0) {
                mContainer.importSetting(containerSetting);
                mContainer.doFilterr();
            }
            else {
                mContainer.setFilterMastered(true);
                mContainer.setAllEachScore(1, (float) 0.5);
                mContainer.doFilterr();
                mContainer.selectAllQuestions();
            }
        }
    }
	
	@Override
    public void onBindView(IBatchSetScoreView view) {
        super.onBindView(view);
        reloadData(true);
    }

    /**
     * Rebuilds mList from scratch on each call, then asks the view to refresh the total and show
     * the rows; with no container mList is left untouched and the view is still updated. Each
     * general question gives one row with generalSubno -1, and a material-type question is
     * followed by one row per sub-question, numbered from 0. Example: section 0 holding a material
     * question with two subs gives rows (0,0,-1), (0,0,0) and (0,0,1) as (sectionNo, generalQno,
     * generalSubno).
     */
    public void reloadData(boolean isInitLoading) {
        if (mContainer != null) {
            mList.clear();
            int generalQCount = mContainer.generalQuestionsCount();
            int sectionCount = mContainer.sectionsCount();
            ChooseGeneralQItem item;
            MTOGeneralQuestion generalQ;
            // Section totals and counts are copied onto every question row of that section,
            // because the rows are flat and carry no separate section header.
            if (sectionCount > 0) {//with sections
                int sectionGeneralQCount;
                String[] sectionTitles = mContainer.sectionTitles();
                for (int i = 0; i < sectionCount; i++) {
                    sectionGeneralQCount = mContainer.sectionGeneralQuestionsCount(i);
                    for (int j = 0; j < sectionGeneralQCount; j++) {
                        generalQ = mContainer.getSectionGeneralQuestion(i, j);
                        // A null question is skipped but j still advances, so generalQno always
                        // holds the container index, not the row index.
                        if (generalQ == null) {
                            continue;
                        }
                        item = new ChooseGeneralQItem();
                        item.sectionNo = i;
                        item.sectionTitle = sectionTitles[i];
                        item.sectionTotalScore = mContainer.sectionRandomChosenQuestionsTotalScore(i);
                        item.sectionTotalCount = mContainer.filteredQuestionsCountInSection(i);
                        item.sectionChosenCount = mContainer.randomChosenQuestionsCountInSection(i);
                        item.generalQno = j;
                        item.generalType = generalQ.type();
                        item.generalQTitle = MTOGeneralQuestion.generalQuestionTypeTitle(generalQ.type());
                        item.totalCount = generalQ.filteredQuestionsCount();
                        item.totalScore = generalQ.randomQuestionsTotalScore();
                        item.randomCount = generalQ.randomCount();
                        item.eachScore = generalQ.eachScore();
                        item.eachPartScore = generalQ.eachPartScore();
                        item.generalSubno = -1;
                        mList.add(item);
                        // Sub-question rows fill only the per-sub fields; totalCount, totalScore,
                        // randomCount and the section totals are not set on them.
                        if (generalQ.type() == MTOGeneralQuestion.MTGeneralQuestionType_Material) {//with subquestions
                            MTOGeneralSubQuestion[] subqs = generalQ.getSubs();
                            for (int k = 0; k < subqs.length; k++) {
                                item = new ChooseGeneralQItem();
                                item.sectionNo = i;
                                item.sectionTitle = sectionTitles[i];
                                item.generalQno = j;
                                item.generalQTitle = MTOGeneralQuestion.generalQuestionTypeTitle(subqs[k].type());
                                item.generalSubno = k;
                                item.generalType = generalQ.type();
                                item.generalSubType = subqs[k].type();
                                item.generalSubCount = subqs[k].count();
                                item.eachScore = subqs[k].eachScore();
                                item.eachPartScore = subqs[k].eachPartScore();
                                mList.add(item);
                            }
                        }
                    }
                }
            } else {//without sections
                for (int i = 0; i < generalQCount; i++) {
                    generalQ = mContainer.getGeneralQuestion(i);
                    if (generalQ == null) {
                        continue;
                    }
                    item = new ChooseGeneralQItem();
                    // sectionNo -1 marks a row with no section; the score change methods use it to
                    // pick getGeneralQuestion over getSectionGeneralQuestion.
                    item.sectionNo = -1;
                    item.sectionTitle = "";
                    item.generalQno = i;
                    item.generalType = generalQ.type();
                    item.generalQTitle = MTOGeneralQuestion.generalQuestionTypeTitle(generalQ.type());
                    item.totalCount = generalQ.filteredQuestionsCount();
                    item.totalScore = generalQ.randomQuestionsTotalScore();
                    item.randomCount = generalQ.randomCount();
                    item.eachScore = generalQ.eachScore();
                    item.eachPartScore = generalQ.eachPartScore();
                    item.generalSubno = -1;
                    mList.add(item);
                    if (generalQ.type() == MTOGeneralQuestion.MTGeneralQuestionType_Material) {//with subquestions
                        MTOGeneralSubQuestion[] subqs = generalQ.getSubs();
                        for (int j = 0; j < subqs.length; j++) {
                            item = new ChooseGeneralQItem();
                            item.sectionNo = -1;
                            item.sectionTitle = "";
                            item.generalQno = i;
                            item.generalQTitle = MTOGeneralQuestion.generalQuestionTypeTitle(subqs[j].type());
                            item.generalSubno = j;
                            item.generalType = generalQ.type();
                            item.generalSubType = subqs[j].type();
                            item.generalSubCount = subqs[j].count();
                            item.eachScore = subqs[j].eachScore();
                            item.eachPartScore = subqs[j].eachPartScore();
                            mList.add(item);
                        }
                    }
                }
            }
        }
        if (getView() != null) {
            getView().updateTotalScore();
            getView().showItems(mList, isInitLoading);
        }
    }
	
	/**
	 * Looks up the question again from the row's stored indices, because rows hold no question
	 * objects. It sets the score on the sub-question when generalSubno is 0 or more, otherwise on
	 * the general question. reloadData(false) then recomputes the totals and rebuilds the rows.
	 */
	public void changeEachScore(int position, float eachScore) {
		if (mContainer == null) {return;}
		if (position >= mList.size()) { return;}
		int sectionNo = mList.get(position).sectionNo;
		int generalQno = mList.get(position).generalQno;
		int generalSubno = mList.get(position).generalSubno;
		MTOGeneralQuestion generalQ;
		if (sectionNo >= 0) {
			generalQ = mContainer.getSectionGeneralQuestion(sectionNo, generalQno);
		}
		else {
			generalQ = mContainer.getGeneralQuestion(generalQno);
		}
		if (generalQ == null) {return;}
		MTOGeneralSubQuestion[] subqs;
		if (generalSubno >= 0) {//is subquestion
			subqs = generalQ.getSubs();
			// A sub index outside the current subs array leaves every score unchanged.
			if (subqs != null && generalSubno < subqs.length) {
				subqs[generalSubno].setEachScore(eachScore);
			}
		}
		else {
			generalQ.setEachScore(eachScore);
		}
        mIsModified = true;
        LogUtil.d("TAG", "changeEachScore reloadData " + position + ", eachScore = " + eachScore);
		reloadData(false);
	}

    /**
     * Uses the same row-to-question lookup as changeEachScore but ends without calling reloadData,
     * so the rows pick up the new part score on the next reload.
     */
    public void changeEachPartScore(int position, float eachPartScore) {
        if (mContainer == null) {return;}
        if (position >= mList.size()) { return;}
        int sectionNo = mList.get(position).sectionNo;
        int generalQno = mList.get(position).generalQno;
        int generalSubno = mList.get(position).generalSubno;
        MTOGeneralQuestion generalQ;
        if (sectionNo >= 0) {
            generalQ = mContainer.getSectionGeneralQuestion(sectionNo, generalQno);
        }
        else {
            generalQ = mContainer.getGeneralQuestion(generalQno);
        }
        if (generalQ == null) {return;}
        MTOGeneralSubQuestion[] subqs;
        if (generalSubno >= 0) {//is subquestion
            subqs = generalQ.getSubs();
            if (subqs != null && generalSubno < subqs.length) {
                subqs[generalSubno].setEachPartScore(eachPartScore);
            }
        }
        else {
            generalQ.setEachPartScore(eachPartScore);
        }
        mIsModified = true;
    }

}
