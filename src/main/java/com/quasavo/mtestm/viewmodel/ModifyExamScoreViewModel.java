/*
 * Loads an exam's per-question scores from the shared exam manager, groups them into per-section
 * rows for the score-editing view, and can generate a new exam from those scores. onCreate reads
 * the exam id, then initSectionQuestionNo precomputes the question groups and page numbers.
 * Binding a view calls reloadData, whose background step fills the score and section fields and
 * whose main-thread step builds Section rows and hands them to the view. reloadData and
 * finishGenExam share the mLoading flag, so a call made while either runs is dropped, and results
 * reach the view only if one is attached when the task ends.
 */
package com.quasavo.mtestm.viewmodel;

import android.os.AsyncTask;
import android.os.Bundle;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.common.MTODouble;
import com.quasavo.mtestm.common.MTOError;
import com.quasavo.mtestm.common.MTOExam;
import com.quasavo.mtestm.common.MTOExamManager;
import com.quasavo.mtestm.common.MTOInteger;
import com.quasavo.mtestm.common.MTOQuestionScore;
import com.quasavo.mtestm.common.MTOQuestionSection;
import com.quasavo.mtestm.common.MTOString;
import com.quasavo.mtestm.model.Section;
import com.quasavo.mtestm.viewinterface.IModifyExamScoreView;

import eu.inloop.viewmodel.AbstractViewModel;

import java.util.ArrayList;

public class ModifyExamScoreViewModel extends AbstractViewModel<IModifyExamScoreView> {
    static public final String ARG_EXAM_ID = "ARG_EXAM_ID";

    /**
     * Exam id taken from ARG_EXAM_ID; stays null if onCreate gets no extras.
     */
    String mExamId;
    /**
     * Set on the main thread when a reload or generate task starts and cleared in that task's
     * onPostExecute.
     */
    boolean mLoading = false;

    int mQuestionCount;
    float mExamTotalScore;

    /**
     * Set by the reload task only when the exam has sections; the section arrays are read by group
     * index and mQuestionScores by 0-based question number in onPostExecute.
     */
    MTOQuestionSection[] mQuestionSections;
    MTOQuestionScore[] mQuestionScores;
    float[] mSectionTotalScore;

    /**
     * Sizes of the question groups cut at each section start, in order; built once in onCreate and
     * not refreshed by reloadData.
     */
    ArrayList<Integer> mSectionCounts;
    /**
     * Maps a 0-based question index to its page number; see initSectionQuestionNo.
     */
    ArrayList<Integer> mRealQuestionNos;
    MTOExam mExam;

    /**
     * Rows handed to the view; cleared and refilled on each load that finds sections.
     */
    ArrayList<Section> mList;
    boolean isContainSection = false;

    /**
     * Setting string held for the view; starts empty and changes only through setContainerSetting.
     */
    String mContainerSetting;

    @Override
    public void onCreate(Bundle extras, Bundle savedInstanceState) {
        super.onCreate(extras, savedInstanceState);

        if (extras != null) {
            mExamId = extras.getString(ARG_EXAM_ID);
        }

        mContainerSetting = "";
        // The exam must be found locally, since initSectionQuestionNo calls questionsCount() on
        // it.
        mExam = Globals.examManager().localGetExam(mExamId);
        mList = new ArrayList<Section>();
        initSectionQuestionNo();
    }


    /**
     * Walks sections by index until the manager returns null, cutting questions into groups at
     * each section start and giving each question a page equal to its 0-based index plus the
     * number of sections passed so far. For five questions and sections starting at 0 and 3: the
     * section at 0 adds nothing, the one at 3 adds a group of 3 with pages 1, 2, 3, and the end
     * adds a group of 2 with pages 5 and 6, giving counts [3, 2] and pages [1, 2, 3, 5, 6].
     */
    void initSectionQuestionNo() {
        mRealQuestionNos = new ArrayList<Integer>();
        mSectionCounts = new ArrayList<Integer>();
        int realQustionNo = 0;
        int questionNo = 0;

        while (true) {
            MTOQuestionSection section = Globals.examManager().localGetExamQuestionSection(mExamId, realQustionNo);
            // No more sections: the remaining questions form the last group, which is added even
            // when its size is 0.
            if (section == null) {
                mSectionCounts.add(new Integer(mExam.questionsCount() - questionNo));
                while (questionNo < mExam.questionsCount()) {
                    mRealQuestionNos.add(new Integer(realQustionNo + questionNo));
                    questionNo++;
                }
                break;
            }

            // A section starting exactly at the current question closes no group; only a gap
            // before its start does.
            if (section.startQuestionNo() > questionNo) {
                mSectionCounts.add(new Integer(section.startQuestionNo() - questionNo));
                while (questionNo < section.startQuestionNo()) {
                    mRealQuestionNos.add(new Integer(realQustionNo + questionNo));
                    questionNo++;
                }
            }

            realQustionNo++;
        }
    }

    public String getContainerSetting(){return mContainerSetting;}

    public void setContainerSetting(String containerSetting){mContainerSetting = containerSetting;}

    public String getExamId() {
        return mExamId;
    }

    public boolean isContainSection() {
        return isContainSection;
    }

    /**
     * With no sections the only group holds every question, so this is the full count.
     */
    public int getQuestionCount() {
        return mSectionCounts.get(0);
    }

    public int getPageNo(int questionNo) {
        return mRealQuestionNos.get(questionNo);
    }

    public float getExamTotalScore() {
        return mExamTotalScore;
    }

    public int getSectionCount() {
        return mSectionCounts.size();
    }

    public int getSectionCountAtIndex(int index) {
        return mSectionCounts.get(index);
    }

    public float getSectionTotalAtIndex(int index) {
        return mSectionTotalScore[index];
    }

    /**
     * Returns a 1-based question number; for example child 1 of a section starting at 0-based
     * question 3 gives 5.
     */
    public int getQuestionNo(int sectionNo, int childNo) {
        if (isContainSection) {
            return mQuestionSections[sectionNo].startQuestionNo() + childNo + 1;
        } else {
            return childNo +1;
        }
    }

    /**
     * questionNo is 0-based here, as onPostExecute passes questionNo - 1.
     */
    public boolean selected(int questionNo) {
        return Globals.examManager().localGetQuestionScore(mExamId, questionNo).selected();
    }

    public boolean allowMarkAnswer(int questionNo) {
        return Globals.examManager().localGetQuestionManualMarking(mExamId, questionNo).allowAnswer();
    }

    public float getScore(int questionNo) {
        return Globals.examManager().localGetQuestionScore(mExamId, questionNo).totalScore();
    }

    @Override
    public void onBindView(IModifyExamScoreView view) {
        super.onBindView(view);

        reloadData();
    }

    /**
     * Reads scores and sections off the main thread; onPostExecute clears mLoading before checking
     * for a view, so a later reload can run even if the view has gone.
     */
    public void reloadData() {
        if (mLoading) {
            return;
        }
        mLoading = true;

        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void> () {
            MTOError error = null;

            @Override
            protected Void doInBackground(Void... params) {
                MTOExamManager examManager = Globals.examManager();
                MTODouble realTotalScore = new MTODouble();
                // A return of 0 means success; the exam total comes back through realTotalScore.
                int ret = examManager.localGetQuestionScores(mExamId, realTotalScore);
                if (ret == 0) {
                    mExamTotalScore = (float)realTotalScore.value;
                    MTOInteger allSectionCnt =new MTOInteger();
                    MTOQuestionSection[] sections = examManager.localGetExamSections(mExamId,allSectionCnt);
                    if (sections == null || sections.length == 0) {
                        isContainSection = false;
                    } else {
                        isContainSection = true;
                        mQuestionSections = sections;
                        mSectionTotalScore = examManager.localGetQuestionSectionScores();
                        mQuestionScores = examManager.localGetQuestionSocres();
                    }
                    // Takes the count written by localGetExamSections whether or not any sections
                    // came back.
                    mQuestionCount = allSectionCnt.value;
                } else {
                    error = examManager.getError();
                }

                return null;
            }

            protected void onPostExecute(Void v) {
                mLoading = false;
                if (getView() == null) {
                    return;
                }

                if (error != null) {
                    getView().alertMessage(error);
                } else {
                    // Without sections mList is not rebuilt, so the view receives it as it stands.
                    if (isContainSection) {
                        if (mList != null) {
                            mList.clear();
                        }
                        // questionNo is 1-based and keeps counting across groups, so each group
                        // continues where the previous one stopped; scores and flags are read at
                        // questionNo - 1.
                        int questionNo = 1;
                        for (int i = 0; i < mSectionCounts.size(); i++) {
                            Section section = new Section();
                            section.title = mQuestionSections[i].sectionTitle();
                            section.score = mSectionTotalScore[i];
                            boolean [] selectedFlags = new boolean[mSectionCounts.get(i)];
                            int[] questionNoes = new int[mSectionCounts.get(i)];
                            float[] questionScores = new float[mSectionCounts.get(i)];
                            for (int j = 0; j < mSectionCounts.get(i); j++) {
                                selectedFlags[j] = selected(questionNo - 1);
                                questionScores[j] = mQuestionScores[questionNo - 1].totalScore();
                                questionNoes[j] = questionNo;
                                questionNo++;
                            }
                            section.isSelecteds = selectedFlags;
                            section.questionNoes = questionNoes;
                            section.questionScores = questionScores;

                            mList.add(section);
                        }
                    }
                    getView().showView(mList);
                }
            }
        };
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Re-reads the question scores and passes them to localGenExamByScores, which writes the new
     * exam's id into newExamId; on success the view gets that id through genNewExam.
     */
    public void finishGenExam() {
        if (mLoading) {
            return;
        }
        mLoading = true;
        if (getView() != null) {
            getView().startIndicatorWithMessage();
        }

        AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
            MTOError error = null;
            MTOString newExamId = new MTOString();

            @Override
            protected Void doInBackground(Void... params) {
                MTOExamManager examManager = Globals.examManager();

                MTODouble realTotalScore = new MTODouble();
                // The score array is read only after this call returns 0, so a failure here stops
                // before any generation.
                int ret = examManager.localGetQuestionScores(mExamId, realTotalScore);
                if (ret != 0) {
                    error = examManager.getError();
                    return null;
                }

                MTOQuestionScore[] questionScores = examManager.localGetQuestionSocres();

                ret = examManager.localGenExamByScores(mExamId, questionScores, newExamId);
                if (ret != 0) {
                    error = examManager.getError();
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void v) {
                // mLoading is cleared even with no view attached, in which case the result and any
                // error are dropped.
                mLoading = false;
                if (getView() != null) {
                    getView().stopIndicator();
                    if (error != null) {
                        getView().alertMessage(error);
                    } else {
                        getView().genNewExam(newExamId.value);
                    }
                }
            }
        };
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
