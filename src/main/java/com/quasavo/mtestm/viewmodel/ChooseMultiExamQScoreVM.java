/*
 * Holds the exams chosen for a combined exam, each with the question count and total score picked
 * for it, and reports running totals to the bound view. addExam, deleteExam and
 * updateMultiExamItem change mExams and then call reloadData, which sums the counts and the score
 * for showView. genContainers loads a question container for each chosen exam in the background,
 * applies that item's saved setting and filter, and passes the containers to the view only when
 * the totals are valid. mExams survives recreation through the saved instance state.
 */
package com.quasavo.mtestm.viewmodel;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.MTestMApplication;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.common.MTOExam;
import com.quasavo.mtestm.common.MTOExamGeneralQuestionContainer;
import com.quasavo.mtestm.model.MultiExamItemModel;
import com.quasavo.mtestm.viewinterface.IChooseMultiExamQScoreView;

import eu.inloop.viewmodel.AbstractViewModel;

import java.util.ArrayList;

public class ChooseMultiExamQScoreVM extends AbstractViewModel<IChooseMultiExamQScoreView> {

    public static final String ARG_NEXT_TO_PUBLISH = "ARG_NEXT_TO_PUBLISH";
    static final String TAG = "ChooseMultiExamQScoreVM";

    /**
     * Chosen exams in the order they were added; addExam keeps exam ids unique.
     */
    ArrayList<MultiExamItemModel> mExams;

    /**
     * Filled by genContainers with one slot per entry of mExams at the same index; a slot is null
     * when its container failed to load.
     */
    MTOExamGeneralQuestionContainer[]  mContainers;

    /**
     * True while genContainers runs, so repeated calls are ignored until onPostExecute clears it.
     */
    boolean mLoading;
    boolean mNextToPublish;
    String mGroupId;

    @Override
    public void onCreate(Bundle arguments, Bundle savedInstanceState) {
        super.onCreate(arguments, savedInstanceState);
        mExams = new ArrayList<MultiExamItemModel>();

        // Without the key, mNextToPublish keeps its default of false.
        if(arguments!=null && arguments.containsKey(ARG_NEXT_TO_PUBLISH)) {
            mNextToPublish = arguments.getBoolean(ARG_NEXT_TO_PUBLISH);
        }


        if(savedInstanceState != null) {
            mExams = (ArrayList<MultiExamItemModel>)savedInstanceState.getSerializable("exams");
        }
    } // OnCreate

    public boolean nextToPublish() {
        return mNextToPublish;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onBindView(IChooseMultiExamQScoreView iChooseMultiExamQScoreView) {
        super.onBindView(iChooseMultiExamQScoreView);
    }

    public void onRefresh() {
        reloadData();
    }

    public void reloadData() {
        int maxQuestionsCount = 0;
        int chosenTotalCount = 0;
        float chosenTotalScore = 0;
        // Example: two exams with 20 and 30 questions, 5 and 10 of them chosen, scoring 5.0 and
        // 10.0, give totals of 50, 15 and 15.0.
        for(int i=0; i<mExams.size(); i++) {
            MultiExamItemModel item = mExams.get(i);
            maxQuestionsCount += item.questionsCount();
            chosenTotalCount += item.chosenCount();
            chosenTotalScore += item.chosenTotalScore();
        }
        showView(maxQuestionsCount, chosenTotalCount, chosenTotalScore);
    } // reloadData()

    public MultiExamItemModel getExam(int index) {
        // An index at or past the end returns null.
        if(index >= mExams.size()) {
            return null;
        }
        return mExams.get(index);
    }
    public void deleteExam(int index) {
        if(index >= mExams.size()) {
            return;
        }
        // Removes the first entry with this exam id; since ids are unique, that is the entry at
        // index.
        String examId = mExams.get(index).examId();
        for(int i=0; i<mExams.size(); i++) {
            if(mExams.get(i).examId().compareTo(examId)==0) {
                mExams.remove(i);
                break;
            }
        }
        reloadData();
    }
    public void addExam(String examId) {
        for(int i=0; i<mExams.size(); i++) {
            if(mExams.get(i).examId().compareTo(examId)==0) {
                if(getView() != null) {
                    getView().toastMessage(MTestMApplication.sContext.getString(R.string.exam_already_selected));
                }
                return;
            }
        }
        // Reached only for a new exam id, because duplicates returned above after the toast.
        MTOExam exam = Globals.examManager().localGetExam(examId);
        MultiExamItemModel item = new MultiExamItemModel(exam.Id(), exam.title(), exam.version(), exam.questionsCount());
        mExams.add(item);
        reloadData();
    }

    public void updateMultiExamItem(String examId, int chosenCount, float chosenScore, String containerSetting) {
        for(int i=0; i<mExams.size(); i++) {
            MultiExamItemModel item = mExams.get(i);
            // Every matching entry is updated, and reloadData runs after each match.
            if(item.examId().compareTo(examId)==0) {
                item.setChosenCount(chosenCount);
                item.setChosenTotalScore(chosenScore);
                item.setContainerSetting(containerSetting);

                reloadData();
            }
        }
    }

    void showView(int maxQCount, int chosenCount, float score){
        if(getView() == null ) {
            return;
        }
        getView().showExams(mExams, maxQCount, chosenCount, score);
    }


    public void genContainers() {
        if(mLoading) return;
        mLoading = true;
        if(getView() != null) {
            getView().startIndicatorWithMessage();
        }
        // Runs on the thread pool; it is the mLoading guard, not the executor, that keeps two runs
        // from overlapping.
        new AsyncTask<Void, Void, Void>(){

            int ret = 0;
            int chosenTotalCount = 0;
            float chosenTotalScore = 0;
            @Override
            protected Void doInBackground(Void... params) {


                Context context = MTestMApplication.sContext;

                // The array is rebuilt on each run and sized to mExams, so container i belongs to
                // exam i.
                mContainers = new MTOExamGeneralQuestionContainer[mExams.size()];
                for(int i=0; i<mExams.size(); i++) {
                    MultiExamItemModel mEItem = mExams.get(i);

                    MTOExamGeneralQuestionContainer container = Globals.examManager().localGetExamGeneralQuestionContainer(mEItem.examId(), 0);
                    if(container != null) {
                        // Apply the item's saved setting and then filter, before reading the
                        // randomly chosen count and score.
                        container.importSetting(mEItem.containerSetting());
                        container.doFilterr();
                        chosenTotalCount += container.randomChosenQuestionsCount();
                        chosenTotalScore += container.randomChosenQuestionsTotalScore();
                    } else {
                        // A missing container marks the run as failed, but the loop continues and
                        // stores null in that slot.
                        ret = -1;
                    }
                    mContainers[i] = container;


                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // Cleared before the view check, so a later call can run even if no view was bound
                // when this run finished.
                mLoading = false;
                if(getView() != null) {
                    getView().stopIndicator();

                    // On failure the manager's error is shown if it has one; otherwise no message
                    // appears.
                    if(ret!=0) {
                        if(Globals.examManager().getError() != null) {
                            getView().alertMessage(Globals.examManager().getError().getLocalizedMessage());
                        }
                    } else {
                        if(mExams.size()==0) {
                            getView().toastMessage(MTestMApplication.sContext.getString(R.string.add_one_exam));
                            return;
                        }
                        // Example: 3 questions worth 0.5 in total fail the score test and show the
                        // invalid-input toast.
                        if(chosenTotalCount==0  || chosenTotalScore<1) {
                            getView().toastMessage(MTestMApplication.sContext.getString(R.string.invalid_input));
                            return;
                        }
                        getView().genContainersSuccess(mContainers, chosenTotalCount);
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }



    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // onCreate restores this list under the same key.
        outState.putSerializable("exams", mExams);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();

    }
}
