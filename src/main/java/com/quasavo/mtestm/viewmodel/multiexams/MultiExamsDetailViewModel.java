/*
 * Backs a screen that combines several exams into one practice set. On creation the full exam list
 * and the subset the current user may use are rebuilt from saved preferences, or taken from the
 * saved instance state when there is one. save() writes the full list back. Adding, deleting and
 * updating items keep both lists in step and push totals to the bound view through reloadData().
 * genRandomNoes() works off the main thread to shuffle the usable exams, draw question numbers
 * from each and, in set-score mode, build a combined exam, then reports the outcome to the view.
 */
package com.quasavo.mtestm.viewmodel.multiexams;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.MTestMApplication;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.common.MTOExam;
import com.quasavo.mtestm.common.MTOExamGeneralQuestionContainer;
import com.quasavo.mtestm.common.MTOExamManager;
import com.quasavo.mtestm.common.MTOExamQuestionNo;
import com.quasavo.mtestm.common.MTOInteger;
import com.quasavo.mtestm.common.MTOJNICallback;
import com.quasavo.mtestm.common.MTOPrefs;
import com.quasavo.mtestm.common.MTOString;
import com.quasavo.mtestm.model.MultiExamItemModel;
import com.quasavo.mtestm.viewinterface.IMultiExamsDetailView;

import eu.inloop.viewmodel.AbstractViewModel;

import java.util.ArrayList;
import java.util.Date;

public class MultiExamsDetailViewModel extends AbstractViewModel<IMultiExamsDetailView> {

    public static final String ARG_IS_SETSCORE = "ARG_IS_SETSCORE";
    public static final String ARG_GROUP_ID = "ARG_GROUP_ID";
    static final String TAG = "MEDetailViewModel";

    boolean mIsSetScore;
    String mGroupId;
    /**
     * Set while a question-number task runs, so a second call to genRandomNoes() returns at once;
     * onPostExecute clears it.
     */
    boolean mLoading;
    /**
     * Every restored or added exam, written to preferences by save(). Items may be the same
     * objects held in mMyExams, so a setter call on one is seen through both lists.
     */
    ArrayList<MultiExamItemModel> mExams;
    /**
     * Exams the current user can use: local ones, or ones whose owner account matches the
     * signed-in user. This is the list shown, counted and drawn from.
     */
    ArrayList<MultiExamItemModel> mMyExams;

    @Override
    public void onCreate(Bundle arguments, Bundle savedInstanceState) {
        super.onCreate(arguments, savedInstanceState);

        mExams = null;
        mMyExams = null;
        mIsSetScore = false;
        // Missing keys leave the defaults, so a bundle without ARG_IS_SETSCORE means normal
        // practice mode and mGroupId stays null.
        if (arguments != null && arguments.get(ARG_IS_SETSCORE) != null)
            mIsSetScore = arguments.getBoolean(ARG_IS_SETSCORE);
        if (arguments != null && arguments.get(ARG_GROUP_ID) != null)
            mGroupId = arguments.getString(ARG_GROUP_ID);

        // Set-score mode starts with empty lists and never reads the preference list.
        if (mIsSetScore) {
            mExams = new ArrayList<>();
            mMyExams = new ArrayList<>();
        }
        else if (mExams == null || mMyExams == null) {
            mExams = new ArrayList<MultiExamItemModel>();
            mMyExams = new ArrayList<MultiExamItemModel>();
            ArrayList<MultiExamItemModel> lastExamsArray = MTOPrefs.getMultiExamsCountArray();
            if (lastExamsArray != null) {
                for (int i = 0; i < lastExamsArray.size(); ++i) {
                    MTOString accountId = new MTOString();
                    // The lookup fills accountId with the exam's owner. Exams no longer found
                    // locally are dropped from both lists.
                    MTOExam e = Globals.examManager().localGetExamAndAccountId(lastExamsArray.get(i).examId(), accountId);
                    if (e != null) {
                        mExams.add(lastExamsArray.get(i));
                        // Local exams always count as the user's own. Downloaded ones count only
                        // when a valid account is signed in and its user id equals the owner id.
                        if (e.isLocal()) {
                            mMyExams.add(lastExamsArray.get(i));
                        }
                        else {
                            if (Globals.account().isValid() && Globals.account().userId().compareTo(accountId.value) == 0)
                                mMyExams.add(lastExamsArray.get(i));
                        }
                    }
                }
            }
        }

        // A saved state overrides everything above, arguments included, so a recreated screen
        // keeps its edits instead of reloading from preferences.
        if (savedInstanceState != null) {
            mGroupId = savedInstanceState.getString("group_id");
            mIsSetScore = savedInstanceState.getBoolean("is_set_score");
            mExams = (ArrayList<MultiExamItemModel>) savedInstanceState.getSerializable("exams");
            mMyExams = (ArrayList<MultiExamItemModel>) savedInstanceState.getSerializable("myexams");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onBindView(IMultiExamsDetailView view) {
        super.onBindView(view);
    }

    /**
     * Persists only the full list; onCreate derives the user's subset from it next time.
     */
    public void save() {
        MTOPrefs.setMultiExamsCountArray(mExams);
    }

    public void onRefresh() {
        reloadData();
    }

    public boolean isSetScore() {
        return mIsSetScore;
    }

    public String groupId() {
        return mGroupId;
    }

    /**
     * Sums over the user's exams only. For example, items with 50 questions/20 chosen and 30/30
     * give totals of 80 and 50, which are passed to the view.
     */
    public void reloadData() {
        int totalQuestions = 0, chosenCount = 0;
        for (int i = 0; i < mMyExams.size(); ++i) {
            MultiExamItemModel item = mMyExams.get(i);
            totalQuestions += item.questionsCount();
            chosenCount += item.chosenCount();
        }
        showView(totalQuestions, chosenCount);
    }

    /**
     * Positions at or past the end yield null instead of throwing.
     */
    public MultiExamItemModel getExam(int position) {
        if (position >= mMyExams.size())
            return null;
        return mMyExams.get(position);
    }

    public void deleteExam(int position) {
        if (position >= mMyExams.size())
            return;
        // The same exam is removed by id from the full list (first match only) before the subset
        // entry is dropped, so both lists stay in step and save() no longer persists it.
        String deleteExamId = mMyExams.get(position).examId();
        for (int i = 0; i < mExams.size(); ++i) {
            if (mExams.get(i).examId().compareTo(deleteExamId) == 0) {
                mExams.remove(i);
                break;
            }
        }
        mMyExams.remove(position);
        reloadData();
    }

    public void addExam(String examId) {
        // An exam already in the user's list is rejected with a toast instead of being added
        // twice.
        for (int i = 0; i < mMyExams.size(); ++i) {
            if (mMyExams.get(i).examId().compareTo(examId) == 0) {
                if (getView() != null)
                    getView().toastMessage(MTestMApplication.sContext.getString(R.string.exam_already_selected));
                return;
            }
        }
        MTOExam e = Globals.examManager().localGetExam(examId);
        // The new item starts with the exam's id, title, version and question count, and the one
        // object goes into both lists.
        MultiExamItemModel item = new MultiExamItemModel(e.Id(), e.title(), e.version(), e.questionsCount());
        mExams.add(item);
        mMyExams.add(item);
        reloadData();
    }

    /**
     * Matches by id in both lists. Since an item can be shared by both lists, the same object may
     * be set twice, and the view is refreshed after every match.
     */
    public void updateMultiExamItem(String examId, int chooseMode, int chosenCount, String containerSetting) {
        for (int i = 0; i < mExams.size(); ++i) {
            MultiExamItemModel item = mExams.get(i);
            if (item.examId().compareTo(examId) == 0) {
                item.setChooseMode(chooseMode);
                item.setChosenCount(chosenCount);
                item.setContainerSetting(containerSetting);
                reloadData();
            }
        }
        for (int i = 0; i < mMyExams.size(); ++i) {
            MultiExamItemModel item = mMyExams.get(i);
            if (item.examId().compareTo(examId) == 0) {
                item.setChooseMode(chooseMode);
                item.setChosenCount(chosenCount);
                item.setContainerSetting(containerSetting);
                reloadData();
            }
        }
    }

    /**
     * Does nothing when no view is bound, so list changes made while detached show up on the next
     * reloadData().
     */
    void showView(int totalQuestions, int chosenCount) {
        if (getView() == null)
            return;
        getView().showExams(mMyExams, totalQuestions, chosenCount);
    }

    /**
     * The guide appears only when there is at least one usable exam and the preference says it has
     * not yet been shown; multiExamsDetailGuideShowFinished() sets that flag.
     */
    public void showGuideView() {
        if (mMyExams != null && mMyExams.size() > 0) {
            if (!MTOPrefs.getIsMultiExamsDetailGuideShowed() && getView() != null) {
                getView().showGuideView();
            }
        }
    }

    public void multiExamsDetailGuideShowFinished() {
        MTOPrefs.setIsMultiExamsDetailGuideShowed(true);
    }

    public void genRandomNoes() {
        if (mLoading)
            return;
        mLoading = true;
        if (getView() != null)
            getView().startIndicatorWithMessage();

        // Results are kept in the task's fields so onPostExecute, on the main thread, can read
        // what doInBackground produced.
        new AsyncTask<Void, Void, Void>() {
            int ret = 0;
            int totalSelectedCount = 0;
            MTOString genExamId = new MTOString();
            ArrayList<MTOExamQuestionNo> noes = new ArrayList<>();

            @Override
            protected Void doInBackground(Void... params) {
                Context c = MTestMApplication.sContext;
                int size = mMyExams.size();
                boolean isSetScore = mIsSetScore;

                // shuffle the selected exams
                ArrayList<MultiExamItemModel> tmpArray = new ArrayList<>();
                for (int i = 0; i < size; ++i)
                    tmpArray.add(mMyExams.get(i));
                ArrayList<MultiExamItemModel> randomExams = new ArrayList<>();
                for (int i = 0; i < size; ++i) {
                    // Picks a random index into the remaining copy. The product lies in
                    // 100000..999999, so with 3 exams left a value of 400000 gives index 1.
                    // Removing the pick each round yields every exam exactly once, in random
                    // order.
                    int r = ((int)((Math.random() * 9 + 1) * 100000)) % tmpArray.size();
                    MultiExamItemModel model = tmpArray.get(r);
                    randomExams.add(model);
                    tmpArray.remove(r);
                }
                for (int i = 0; i < randomExams.size(); ++i) {
                    MultiExamItemModel examModel = randomExams.get(i);
                    // Exams without a local container are skipped and add nothing to the counts.
                    MTOExamGeneralQuestionContainer container = Globals.examManager().localGetExamGeneralQuestionContainer(examModel.examId(), 0);
                    if (container != null) {
                        // Applies the item's saved filter settings before counting, so the counts
                        // reflect the current filter.
                        container.importSetting(examModel.containerSetting());
                        container.doFilterr();

                        int totalCount = container.randomChosenQuestionsCount();
                        if (examModel.chooseMode() == 1/*顺序*/)
                            totalCount = container.seqChosenQuestionsCount();

                        // When the filtered count differs from the stored one, it is corrected in
                        // the item and in both lists, so the screen shows the real figure after
                        // the task.
                        if (examModel.chosenCount() != totalCount) {
                            examModel.setChosenCount(totalCount);
                            for (int j = 0; j < mMyExams.size(); ++j) {
                                if (mMyExams.get(j).examId() == examModel.examId())
                                    mMyExams.get(j).setChosenCount(totalCount);
                            }
                            for (int j = 0; j < mExams.size(); ++j) {
                                if (mExams.get(j).examId().compareTo(examModel.examId()) == 0)
                                    mExams.get(j).setChosenCount(totalCount);
                            }
                        }

                        // An exam with nothing to choose adds zero and skips generation; the
                        // running total later decides whether the invalid-number message is shown.
                        totalSelectedCount += totalCount;
                        if (totalCount == 0)
                            continue;

                        int[] counts;
                        if (examModel.chooseMode() == 0/*随机*/) {
                            counts = container.genRandomChosenQuestionNoes(true, false);
                        }
                        else {
                            counts = container.genSeqChosenQuestionNoes(false, false);
                        }
                        // Each generated number becomes a question-number object for this exam, so
                        // noes mixes questions from all exams in the shuffled exam order.
                        for (int j = 0; counts != null && j < counts.length; ++j) {
                            int no = counts[j];
                            MTOExamQuestionNo questionNo = Globals.examManager().localGetQuestionNo(examModel.examId(), no);
                            noes.add(questionNo);
                        }
                    }
                }

                // Only set-score mode builds a combined exam. Its id comes back through genExamId,
                // and a nonzero ret means failure.
                if (mIsSetScore) {
                    ret = Globals.examManager().localGenMERandomExam(noes, genExamId);
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // Cleared before the view check, so a detached view does not leave further
                // generation blocked.
                mLoading = false;
                if (getView() != null) {
                    getView().stopIndicator();
                    // Checks run in order: no exams, then a zero selected total, then no generated
                    // numbers because everything was filtered out, before success is reported.
                    if (ret == 0) {
                        if (mMyExams.size() == 0) {
                            getView().toastMessage(MTestMApplication.sContext.getString(R.string.add_one_exam));
                            return;
                        }
                        if (totalSelectedCount == 0) {
                            getView().toastMessage(MTestMApplication.sContext.getString(R.string.invalid_question_number));
                            return;
                        }
                        if (noes.size() == 0) {
                            getView().toastMessage(MTestMApplication.sContext.getString(R.string.all_selected_mastered_no_questions_practice));
                            return;
                        }
                        getView().genRandomNoesSuccess(noes, genExamId.value);
                    }
                    else {
                        // On failure the manager's error is shown if there is one; with no error,
                        // nothing is shown.
                        if (Globals.examManager().getError() != null) {
                            getView().alertMessage(Globals.examManager().getError().getLocalizedMessage());
                        }
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void uploadQuestionLogs() {
        // Nothing happens while the network is unreachable.
        if (MTOJNICallback.currentReachabilityStatus() == 0/*not reachable*/)
            return;

        boolean includeWrongLogs = MTOPrefs.getIncludeWrongLogs();
        final MTOExamManager examManager = Globals.examManager();
        MTOInteger includeWrongQuestions = new MTOInteger(), includeStudyQuestions = new MTOInteger();
        // A nonzero result, or neither flag set to 1, means there is nothing to upload, so no
        // indicator is shown.
        if (examManager.localIsNeedUploadQuestionLogs(includeWrongLogs, includeWrongQuestions, includeStudyQuestions) != 0)
            return;
        if (includeWrongQuestions.value != 1 && includeStudyQuestions.value != 1)
            return;

        final boolean includeStudy = includeStudyQuestions.value == 1;
        if (getView() != null)
            getView().startIndicatorWithMessage(MTestMApplication.sContext.getString(R.string.upload_wrong_fav_note));

        new AsyncTask<Void, Void, Void>() {
            int ret;
            @Override
            protected Void doInBackground(Void... voids) {
                MTOInteger uploadCount = new MTOInteger();
                // The uploaded count is not read back. Only the return code is used, and a nonzero
                // one shows a failure toast.
                ret = Globals.examManager().uploadQuestionLogs(uploadCount, includeWrongLogs, includeStudy);
                return null;
            }
            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                if (getView() != null) {
                    getView().stopIndicator();
                    if (ret != 0) {
                        getView().toastMessage(MTestMApplication.sContext.getString(R.string.failed_to_upload));
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * True means no rewarded ad is needed: set-score mode, a paid user, or a reward within the
     * last hour. For example, a reward 1800 seconds ago gives 1800 < 3600 and returns true.
     */
    public boolean hasNoRewardAdPreviledge() {
        if (mIsSetScore)
            return true;
        if (MTOPrefs.getUserIsPaid())
            return true;
        long duration = (new Date(System.currentTimeMillis()).getTime() - MTOPrefs.getLastRewardAdTime()) / 1000;
        return duration < 3600;
    }

    /**
     * Records the current time in milliseconds, the unit hasNoRewardAdPreviledge() subtracts
     * before dividing by 1000.
     */
    public void saveRewardTime() {
        MTOPrefs.setLastRewardAdTime(new Date().getTime());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones read back in onCreate; both lists are stored as
        // Serializable.
        outState.putBoolean("is_set_score", mIsSetScore);
        outState.putString("group_id", mGroupId);
        outState.putSerializable("exams", mExams);
        outState.putSerializable("myexams", mMyExams);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
