/*
 * Loads one exam and one group member's answer to a homework from the global exam manager, then
 * builds a per-question result and score report for a bound view. onCreate reads the exam id,
 * homework handle and member id from the arguments. It then fetches the exam and, when a member id
 * is given, that member's exam answer, and builds the virtual-to-real question number table. Each
 * time a view binds, reloadData recomputes the per-question arrays off the main thread and then
 * asks the view to show the report. Most getters read the exam, answer or homework objects
 * directly.
 */
package com.quasavo.mtestm.viewmodel;

import android.os.AsyncTask;
import android.os.Bundle;

import com.quasavo.mtestm.Constants;
import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.MTestMApplication;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.common.MTODataConverter;
import com.quasavo.mtestm.common.MTOExam;
import com.quasavo.mtestm.common.MTOExamAnswer;
import com.quasavo.mtestm.common.MTOExamManager;
import com.quasavo.mtestm.common.MTOGroupHomework;
import com.quasavo.mtestm.common.MTOQuesionMarkingOption;
import com.quasavo.mtestm.common.MTOQuestion;
import com.quasavo.mtestm.common.MTOQuestionAnswer;
import com.quasavo.mtestm.common.MTOQuestionSection;
import com.quasavo.mtestm.viewinterface.ICreatedHWAnswerReportView;

import eu.inloop.viewmodel.AbstractViewModel;

import java.util.ArrayList;
import java.util.Date;

public class CreatedHWAnswerReportVM extends AbstractViewModel<ICreatedHWAnswerReportView> {
    public static final String ARG_EXAM_ID = "ARG_EXAM_ID";
    String mExamId;

    public static final String ARG_GROUP_MEMBER_ID = "ARG_GROUP_MEMBER_ID";
    String mGroupMemberId;

    public static final String ARG_HOMEWORK_HANDLE = "ARG_HOMEWORK_HANDLE";
    MTOGroupHomework mHomework;

    public static final String ARG_ANSWER_MODE_TYPE = "ARG_ANSWER_MODE_TYPE";

    public static final String ARG_EXAM_ANSWER_ID = "ARG_EXAM_ANSWER_ID";

    public static final String ARG_GROUP_NAME = "ARG_GROUP_NAME";
    /**
     * Per-question result codes and scores, indexed by virtual question number; both stay null
     * until the first reloadData finishes, and getResult and getScore return 0 until then.
     */
    int[] mResults;
    float[] mScores;
    MTOExamAnswer mExamAnswer;
    MTOExam mExam;
    /**
     * Maps a virtual question number to its position once section entries are counted in; filled
     * by initSectionQuestionNo.
     */
    ArrayList<Integer> realQuestionNos;

    boolean mLoading = false;

    @Override
    public void onCreate(Bundle arguments, Bundle savedInstanceState) {
        super.onCreate(arguments, savedInstanceState);

        if(arguments != null) {
            mExamId = arguments.getString(ARG_EXAM_ID);

            // The homework wraps the handle that copyFromHandle returns for the one passed in the
            // arguments, not the passed handle itself.
            long hwHandle = arguments.getLong(ARG_HOMEWORK_HANDLE);
            long newHandle = MTOGroupHomework.copyFromHandle(hwHandle);
            mHomework = new MTOGroupHomework(newHandle);
            mGroupMemberId = arguments.getString(ARG_GROUP_MEMBER_ID);
        }

        MTOExamManager manager = Globals.examManager();

        mExam = manager.localGetExam(mExamId);

        // Without a member id mExamAnswer stays null; getExamAnswerId and duration check for that,
        // while corrects, wrongs, unanswers, handedIn and score read it directly.
        if(mGroupMemberId != null) {
            mExamAnswer = manager.localGetMTGroupMemberAnswer(mHomework.Id(), mGroupMemberId);
        }

        // Needs mExam set first, because the trailing loop runs up to its questionsCount.
        initSectionQuestionNo();
    }


    public String getExamId() {
        return mExamId;
    }


    public int corrects() {
        return mExamAnswer.corrects();
    }

    public int wrongs() {
        return mExamAnswer.wrongs();
    }


    public int unanswers() {
        return mExamAnswer.unanswers();
    }

    public String examTitle() {
        return mExam.title();
    }

    public Date handedIn() {
        return mExamAnswer.ended();
    }

    public String duration() {
        // Empty text when there is no answer; otherwise the localized duration, with the
        // switched-app count appended only when it is above zero.
        String timeStr = mExamAnswer != null ? MTODataConverter.localizedDuration(mExamAnswer.duration()) : "";

        return mExamAnswer != null && mExamAnswer.switchAppTimes() > 0?
                timeStr + "  " + String.format(MTestMApplication.sContext.getResources().getString(R.string.switched_n_times), mExamAnswer.switchAppTimes()) : timeStr;
    }

    public String score() {
        // The second argument is true only when the exam has no maximum score.
        return MTODataConverter.localizedScore(mExamAnswer.score(), mExam.maximumScore() == 0);
    }

    public int questionsCount() {
        return mExam.questionsCount();
    }

    public boolean hasScore() {
        return mExam.maximumScore() > 0;
    }

    public int getResult(int qno) {
        // Out-of-range numbers and calls made before the first load give 0 rather than throwing.
        if (mResults == null || qno < 0 || qno >= mResults.length) return 0;

        return mResults[qno];
    }

    public float getScore(int qno) {
        if (mScores == null || qno < 0 || qno >= mScores.length) return 0.0f;

        return mScores[qno];
    }

    public String getGroupMemberId() {
        return mGroupMemberId;
    }

    public MTOGroupHomework getHomework() {
        return mHomework;
    }

    public MTOExam getExam() {
        return mExam;
    }

    public MTOExamAnswer getExamAnswer() {
        return mExamAnswer;
    }

    public String getExamAnswerId() {
        // Falls back to the string "0" when no member answer was loaded.
        if(mExamAnswer != null)
            return mExamAnswer.Id();
        else
            return "0";
    }

    public String homeworkTitle() {
        return mHomework.title();
    }

    public boolean homeworkIsStarted() {
        return mHomework.isStarted();
    }

    public Date homeworkStarted() {
        return mHomework.started();
    }

    public boolean homeworkIsEnded() {
        return mHomework.isEnded();
    }

    public boolean statisticsCompleted() {
        return mHomework.statisticsCompleted();
    }

    public Date homeworkEnded() {
        return mHomework.ended();
    }

    public int homeworkRedoMode() {
        return mHomework.redoMode();
    }

    public boolean homeworkRankExcluded() {
        return mHomework.rankExcluded();
    }

    public int homeworkMarkStatus() {
        return mHomework.markStatus();
    }

    public int getRealQuestionNo(int virtualQNo) {
        // Throws for a number outside the table, unlike getResult and getScore.
        return realQuestionNos.get(virtualQNo);
    }

    /**
     * Walks sections by index until the manager returns null. Example: sections starting at 0 and
     * 3 in a five-question exam; section 0 adds nothing, section 1 adds virtual 0, 1, 2 as 1, 2,
     * 3, and the tail loop adds 3, 4 as 5, 6, giving [1, 2, 3, 5, 6].
     */
    void initSectionQuestionNo() {
        realQuestionNos = new ArrayList<>();

        int secIndex = 0;
        int qno = 0;
        while(true) {
            MTOQuestionSection mtoSection = Globals.examManager().localGetExamQuestionSection(mExamId, secIndex);
            if(mtoSection == null) break;

            // Questions before this section's start get an offset equal to the number of sections
            // already passed, so each earlier section entry shifts them by one.
            if(mtoSection.startQuestionNo() > qno) {
                while (qno < mtoSection.startQuestionNo()) {
                    realQuestionNos.add(new Integer(qno + secIndex));
                    qno++;
                }
            }

            secIndex++;
        }

        // Questions from the last section's start onward take the full section count as their
        // offset.
        while(qno < mExam.questionsCount()) {
            realQuestionNos.add(new Integer(qno + secIndex));
            qno++;
        }
    }

    public void reloadData() {
        AsyncTask<Void, Void, Void> asyncTask;
        // Results are built in the task's own arrays and only assigned to the fields in
        // onPostExecute, which runs on the main thread, so getters never see half-filled arrays.
        asyncTask = new AsyncTask<Void, Void, Void>() {
            int[] results;
            float[] scores;

            @Override
            protected Void doInBackground(Void... params) {
                results = new int[mExam.questionsCount()];
                scores = new float[mExam.questionsCount()];
                for (int i = 0; i < mExam.questionsCount(); ++i) {
                    // Before the homework starts, every question is reported unanswered with a
                    // zero score, without querying the manager.
                    if (!mHomework.isStarted()) {
                        results[i] = Constants.Result_Unanswered;
                        scores[i] = 0f;
                    }
                    else {
                        MTOQuestion question = Globals.examManager().localGetExamQuestionFromVirtualNo(mExam.Id(), i);
                        MTOQuesionMarkingOption myMark = Globals.examManager().localGetQuestionManualMarking(mExam.Id(), question.no());
                        // A question has no allowed answer when it has no manual marking option or
                        // its option disallows answers.
                        boolean noAnswerAllowed = myMark == null || !myMark.allowAnswer();

                        int res;
                        float score = 0f;
                        // question types 0 and 7 without an allowed answer are reported as -2
                        if (noAnswerAllowed && (question.type() == MTOQuestion.MTQuestionType_ShortAnswer
                                || question.type() == MTOQuestion.MTQuestionType_Essay)) {
                            res = Constants.Result_Unsupported;
                        }
                        else {
                            // Member answers are looked up by virtual number i, while the marking
                            // option above uses the question's own no().
                            MTOQuestionAnswer ansRes = Globals.examManager().localGetMTGroupMemberQuestionAnswer(mHomework.Id(), mGroupMemberId, i);
                            if (ansRes == null) res = Constants.Result_Unanswered;
                            else {
                                // The stored score is kept even when the answer is not marked as
                                // answered.
                                score = ansRes.getScore();
                                if (ansRes.isAnswered()) res = ansRes.isCorrect() ? Constants.Result_Correct : Constants.Result_Wrong;
                                else res = Constants.Result_Unanswered;
                            }
                        }
                        results[i] = res;
                        scores[i] = score;
                    }
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                mResults = results;
                mScores = scores;

                showView();
            }

        };

        // Runs on the thread pool executor so it is not queued behind other tasks on AsyncTask's
        // default serial executor.
        asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    void showView() {
        // The load can finish after the view has unbound; then only the fields are updated and
        // nothing is shown.
        if(getView() == null) {
            return;
        }
        getView().showAnswerReport();
    }

    @Override
    public void onBindView(ICreatedHWAnswerReportView view) {
        super.onBindView(view);

        // Every bind starts a fresh load, so the report reflects the manager's current data.
        reloadData();
    }


    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
