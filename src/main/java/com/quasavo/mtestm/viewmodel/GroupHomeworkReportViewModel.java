/*
 * Backs the group homework report screen for four report types. onCreate reads the arguments and
 * loads the exam, the member's answer or answer marks, and the question positions from the exam
 * manager. Each time a view binds, reloadData works out per-question results and scores on a
 * background thread, then showView picks what the view shows. The upload, delete, save-mark and
 * finish-mark actions share the mLoading flag, so a new one is ignored while another is still
 * running.
 */
package com.quasavo.mtestm.viewmodel;

import android.os.AsyncTask;
import android.os.Bundle;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.MTestMApplication;
import com.quasavo.mtestm.MainListener;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.common.MTODataConverter;
import com.quasavo.mtestm.common.MTOError;
import com.quasavo.mtestm.common.MTOExam;
import com.quasavo.mtestm.common.MTOExamAnswer;
import com.quasavo.mtestm.common.MTOExamManager;
import com.quasavo.mtestm.common.MTOGroupHomework;
import com.quasavo.mtestm.common.MTOHomeworkAnswerMark;
import com.quasavo.mtestm.common.MTOInteger;
import com.quasavo.mtestm.common.MTOQuesionMarkingOption;
import com.quasavo.mtestm.common.MTOQuestion;
import com.quasavo.mtestm.common.MTOQuestionAnswer;
import com.quasavo.mtestm.common.MTOQuestionSection;
import com.quasavo.mtestm.viewinterface.IGroupHomeworkReportView;

import eu.inloop.viewmodel.AbstractViewModel;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class GroupHomeworkReportViewModel extends AbstractViewModel<IGroupHomeworkReportView> {
    public static final String ARG_ANSWER_MODE_TYPE = "ARG_ANSWER_MODE_TYPE";
    public static final String ARG_GROUP_NAME = "ARG_GROUP_NAME";
    public static final String ARG_HOMEWORK_HANDLE = "ARG_HOMEWORK_HANDLE";
    public static final String ARG_GROUP_MEMBER_ID = "ARG_GROUP_MEMBER_ID";
    public static final String ARG_REPORT_TYPE = "ARG_REPORT_TYPE";
    public static final String ARG_CORRECT_RATES = "ARG_CORRECT_RATES";
    public static final String ARG_EXAM_ANSWER_ID = "ARG_EXAM_ANSWER_ID";
    public static final String ARG_EXAM_ID = "ARG_EXAM_ID";

    /**
     * Per-question outcomes kept in mResults; Result_Unsupported marks short-answer or essay
     * questions whose manual marking does not allow answers.
     */
    public static final int Result_Wrong = -1;
    public static final int Result_Unanswered = 0;
    public static final int Result_Correct = 1;
    public static final int Result_Unsupported = -2;

    /**
     * Report types: each decides what onCreate loads, how reloadData fills the per-question
     * arrays, and which report showView shows.
     */
    public static final int MTGroupReport_Answer = 0;
    public static final int MTGroupReport_Homework = 1;
    public static final int MTGroupReport_UploadHomework = 2;
    public static final int MTGroupReport_MarkAnswer = 3;

    /**
     * Set on the main thread before a background task starts and cleared in that task's
     * onPostExecute.
     */
    boolean mLoading = false;

    MTOGroupHomework mHomework;

    String mExamAnswerId;

    String mExamId;

    MTOExamAnswer mExamAnswer;

    MTOExam mExam;

    String mGroupMemberId;

    int mReportType;

    int mAnswerModeType;

    String mGroupName;

    /**
     * Per-question scores indexed by virtual question number; replaced only when reloadData
     * computed new arrays.
     */
    float[] mScores;

    int[] mResults;

    /**
     * Supplied by the caller through ARG_CORRECT_RATES; never computed here.
     */
    float[] mCorrectRates;

    /**
     * Position of each question in a list that also holds section headers; filled by
     * initSectionQuestionNo.
     */
    ArrayList<Integer> realQuestionNos;

    /**
     * Loaded only for the mark-answer report and refreshed by reloadData for that type.
     */
    MTOHomeworkAnswerMark[] mAnswerMarks;

    @Override
    public void onCreate(Bundle arguments, Bundle savedInstanceState) {
        super.onCreate(arguments, savedInstanceState);

        if(arguments != null) {
            mAnswerModeType = arguments.getInt(ARG_ANSWER_MODE_TYPE);
            mExamId = arguments.getString(ARG_EXAM_ID);
            mExamAnswerId = arguments.getString(ARG_EXAM_ANSWER_ID);
            mGroupName = arguments.getString(ARG_GROUP_NAME);
            long hHandle = arguments.getLong(ARG_HOMEWORK_HANDLE);
            // The view model wraps the handle returned by copyFromHandle, not the one passed in
            // the arguments.
            long handle = MTOGroupHomework.copyFromHandle(hHandle);
            mHomework = new MTOGroupHomework(handle);
            mGroupMemberId = arguments.getString(ARG_GROUP_MEMBER_ID);
            // Defaults to the answer report when the argument is absent.
            mReportType = arguments.getInt(ARG_REPORT_TYPE, MTGroupReport_Answer);
            mCorrectRates = arguments.getFloatArray(ARG_CORRECT_RATES);
        }

        MTOExamManager examManager = Globals.examManager();
        mExam = examManager.localGetExam(mExamId);
        // The member's answer is looked up only when a member id was passed.
        if(mGroupMemberId != null) {
            mExamAnswer = examManager.localGetMTGroupMemberAnswer(mHomework.Id(), mGroupMemberId);
        }
        // For the upload report, the first local answer to the exam replaces any member answer, or
        // a new empty answer is used if none exists. Its id then overrides the argument, so
        // updateHomework saves and uploads that answer.
        if(mReportType == MTGroupReport_UploadHomework) {
            MTOExamAnswer[] mExamAnswers = examManager.localGetExamAnswers(mExamId);
            if (mExamAnswers != null && mExamAnswers.length != 0) {
                mExamAnswer = mExamAnswers[0];
            } else {
                mExamAnswer = new MTOExamAnswer();
            }
            mExamAnswerId = mExamAnswer.Id();
        } else if(mReportType == MTGroupReport_MarkAnswer) {
            mAnswerMarks = examManager.localGetHomeworkMemberAnswerMarks(mHomework.Id(), mGroupMemberId);
        }

        initSectionQuestionNo();
    }

    public String getExamId() {
        return mExamId;
    }

    public String getExamAnswerId() {
        return mExamAnswerId;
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
        return MTODataConverter.localizedDuration(mExamAnswer.duration());
    }

    public String score() {
        // The second argument is true when the exam has a maximum score of zero.
        return MTODataConverter.localizedScore(mExamAnswer.score(), mExam.maximumScore() == 0);
    }

    public int markAnswersCount() {
        if(mAnswerMarks == null)
            return 0;
        return mAnswerMarks.length;
    }

    public MTOHomeworkAnswerMark getAnswerMark(int index) {
        // Returns null for an out-of-range index or when no marks were loaded.
        if(mAnswerMarks == null || index < 0 || index >= mAnswerMarks.length)
            return null;
        return mAnswerMarks[index];
    }

    public int questionsCount() {
        return mExam.questionsCount();
    }

    public boolean hasScore() {
        return mExam.maximumScore() > 0;
    }

    public int getResult(int index) {
        // An out-of-range index reads as unanswered instead of throwing.
        if(index < 0 || index >= mResults.length)
            return Result_Unanswered;
        return mResults[index];
    }

    public float getScore(int index) {
        // An out-of-range index scores 0.
        if(index < 0 || index >= mScores.length)
            return 0;
        return mScores[index];
    }

    public int getReportType() {
        return mReportType;
    }

    public String getGroupMemberId() {
        return mGroupMemberId;
    }

    public MTOGroupHomework getHomework() {
        return mHomework;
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

    public String groupName() {
        return  mGroupName;
    }

    public String homeworkScoreAverage() {
        // With nothing handed in, returns "0" without dividing by zero. Otherwise it gives, for
        // example, a total of 170 over 2 handed in as "85.00", always formatted with a '.' decimal
        // point.
        if(mHomework.totalHandedIn() == 0)
            return "0";
        float scoreAvg = mHomework.scoreTotal() / mHomework.totalHandedIn();
        return String.format(Locale.US, "%.2f", scoreAvg);
    }

    public String homeworkPassRate() {
        float hwPass;
        if(mHomework.totalHandedIn() > 0) {
            // Multiplying by 1.0f makes the division floating point: 3 passed of 4 handed in gives
            // 75.0, shown as "75.00%".
            hwPass = mHomework.countPassed() * 100 * (1.0f) / mHomework.totalHandedIn();
        } else {
            hwPass = 0;
        }
        // The edge values 0 and 100 or more are returned as "0%" and "100%" without decimals.
        if(mHomework.totalHandedIn() == 0 || hwPass == 0)
            return "0%";
        else if(hwPass >= 100)
            return "100%";
        return  String.format(Locale.US, "%.2f%%", hwPass);
    }

    public String homeworkHighest() {
        return String.format(Locale.US, "%.2f", mHomework.scoreHighest());
    }

    public String homeworkLowest() {
        return String.format(Locale.US, "%.2f", mHomework.scoreLowest());
    }

    public int homeworkTotalHandedIn() {
        return mHomework.totalHandedIn();
    }

    public int homeworkTotalMarked() {
        return mHomework.totalMarked();
    }

    public int homeworkLocalTotalMarked() {
        // The manager writes the locally stored marked count into this out-parameter.
        MTOInteger localTotalMarked = new MTOInteger();
        Globals.examManager().localGetMTHomeworkMarkedCount(mHomework.Id(), localTotalMarked);
        return localTotalMarked.value;
    }

    public int homeworkMarkStatus() {
        return mHomework.markStatus();
    }

    public int homeworkTotal() {
        return mHomework.total();
    }

    public float getCorrectRates(int index) {
        // An out-of-range index gives a rate of 0.
        if(index >= 0 && index < mCorrectRates.length)
            return mCorrectRates[index];
        else
            return 0.0f;
    }

    public int getRealQuestionNo(int offset) {
        // offset is the question index; it must be below the number of entries built by
        // initSectionQuestionNo.
        return realQuestionNos.get(offset);
    }

    // Maps each question to its list position, shifted by the number of section headers before it
    void initSectionQuestionNo() {
        realQuestionNos = new ArrayList<>();
        int index = 0;
        int sectionIndex = 0;
        while (true) {
            // Sections are fetched by index until the manager returns null. Because of the
            // post-increment, sectionIndex - 1 in the loop body is the number of sections that
            // come before the one just fetched.
            MTOQuestionSection questionSection = Globals.examManager().localGetExamQuestionSection(mExamId, sectionIndex++);
            if(questionSection == null) {
                // Questions after the start of the last section are shifted by the total number of
                // sections. For example, sections starting at questions 0 and 3 in a 5-question
                // exam give positions 1, 2, 3, 5, 6.
                for (; index < mExam.questionsCount(); index++) {
                    realQuestionNos.add((new Integer(index + sectionIndex - 1)));
                }
                break;
            }
            // Questions before this section's start are shifted by the number of sections before
            // it. A section that starts at or before index adds nothing, as section 0 does when it
            // starts at question 0.
            if(questionSection.startQuestionNo() > index) {
                for (; index < questionSection.startQuestionNo(); index++) {
                    realQuestionNos.add((new Integer(index + sectionIndex - 1)));
                }
            }
        }
    }

    public int totalMarked() {
        int totalMarked = 0;
        // Marks with marked() true are counted; no loaded marks counts as 0.
        for (int i = 0; mAnswerMarks != null && i < mAnswerMarks.length; i++) {
            MTOHomeworkAnswerMark mAnswerMark = mAnswerMarks[i];
            if (mAnswerMark.marked()) {
                totalMarked++;
            }
        }
        return totalMarked;
    }

    public void reloadData() {
        // Results are built into task-local arrays and published in onPostExecute on the main
        // thread, so the getters never see half-filled arrays. The mark-answer path instead
        // reassigns mAnswerMarks directly from the background thread.
        new AsyncTask<Void, Void, Void>() {
            int[] results = null;
            float[] scores = null;
            @Override
            protected Void doInBackground(Void... voids) {
                // The homework report with completed statistics has nothing to compute, and the
                // existing arrays are shown.
                if(mHomework.statisticsCompleted() && mReportType == MTGroupReport_Homework) {
                    // nothing to reload
                } else {
                    if (mReportType == MTGroupReport_MarkAnswer) {
                        mAnswerMarks = Globals.examManager()
                                .localGetHomeworkMemberAnswerMarks(mHomework.Id(), mGroupMemberId);
                    } else {
                        // Index i is the virtual question number, used in the same way by
                        // getResult and getScore.
                        results = new int[mExam.questionsCount()];
                        scores = new float[mExam.questionsCount()];
                        for (int i = 0; i < mExam.questionsCount(); i++) {
                            int result = Result_Unanswered;
                            float score = 0;
                            // An unstarted homework, or the homework report itself, leaves every
                            // question unanswered with score 0.
                            if (mHomework.isStarted() && mReportType != MTGroupReport_Homework) {
                                // The question is found by virtual number, but manual marking is
                                // looked up by the question's own number.
                                MTOQuestion question = Globals.examManager().localGetExamQuestionFromVirtualNo(mExam.Id(), i);
                                MTOQuesionMarkingOption manualMarking = Globals.examManager().localGetQuestionManualMarking(mExam.Id(), question.no());
                                // question types 0 and 7 are unsupported unless manual marking allows answers
                                if ((manualMarking == null || !manualMarking.allowAnswer())
                                        && (question.type() == MTOQuestion.MTQuestionType_ShortAnswer || question.type() == MTOQuestion.MTQuestionType_Essay)) {
                                    result = Result_Unsupported;
                                } else {
                                    MTOQuestionAnswer questionAnswer = null;
                                    // Only the answer and upload reports reach this point. The
                                    // member's answer is looked up by virtual index, while the
                                    // user's own upload answer is looked up by question number.
                                    if (mReportType == MTGroupReport_Answer) {
                                        questionAnswer = Globals.examManager().localGetMTGroupMemberQuestionAnswer(mHomework.Id(), mGroupMemberId, i);
                                    } else if (mReportType == MTGroupReport_UploadHomework) {
                                        questionAnswer = Globals.examManager().localGetExamQuestionAnswer(mExamAnswer.Id(), question.no());
                                    }
                                    if (questionAnswer != null) {
                                        // The stored score is kept even when the question counts
                                        // as unanswered.
                                        score = questionAnswer.getScore();
                                        if (questionAnswer.isAnswered()) {
                                            result = questionAnswer.isCorrect() ? Result_Correct : Result_Wrong;
                                        } else {
                                            result = Result_Unanswered;
                                        }
                                    } else {
                                        result = Result_Unanswered;
                                    }
                                }
                            } else {
                                result = Result_Unanswered;
                                score = 0;
                            }
                            results[i] = result;
                            scores[i] = score;
                        }
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // results stays null on the skipped paths, so the previous arrays are kept.
                if (results != null) {
                    mResults = results;
                    mScores = scores;
                }
                // Always called; for the upload report this also starts updateHomework on every
                // reload.
                showView();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void updateHomework() {
        // Does nothing when there is no homework, when it is already handed in and not being
        // redone, or while another action is running.
        if(mHomework == null)
            return;
        boolean redoing = Globals.examManager().localIsMTGroupHomeworkRedoing(mHomework.Id());
        if(mHomework.isHandedIn() && !redoing)
            return;

        if(mLoading)
            return;
        mLoading = true;
        if(getView() != null)
            getView().startIndicatorWithMessage();

        new AsyncTask<Void, Void, Void>() {
            MTOError error = null;
            @Override
            protected Void doInBackground(Void... voids) {
                MTOExamManager examManager = Globals.examManager();

                // The answer is recorded locally as not yet uploaded before the upload is tried,
                // so it stays pending if the upload fails.
                examManager.localSaveHomeworkExamAnswerUnUploaded(mHomework.Id(), mExamAnswerId);

                int ret = examManager.uploadMTGroupHomeworkAnswer(mHomework.Id());
                // Any nonzero return is a failure; the message comes from the manager's current
                // error.
                if(ret != 0)
                    error = examManager.getError();

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                mLoading = false;
                if (error == null) {
                    // The handed-in flag and the redo end are recorded whether or not a view is
                    // bound when the upload finishes.
                    mHomework.setIsHandedIn(true);
                    Globals.examManager().localMTRedoGroupHomeworkEnd(mHomework.Id());
                }
                // On failure the view offers to upload again with the error text; on success it
                // shows a toast.
                if(getView() != null) {
                    getView().stopIndicator();

                    if (error != null) {
                        if (getView() != null)
                            getView().reUploadHomework(error.getLocalizedMessage());
                    } else {
                        if (getView() != null)
                            getView().toastMessage(MTestMApplication.sContext.getString(R.string.success_upload_scores));
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void deleteHomework() {
        // Shares the mLoading guard with the upload and marking actions.
        if(mLoading)
            return;

        mLoading = true;
        if(getView() != null)
            getView().startIndicatorWithMessage();

        new AsyncTask<Void, Void, Void>() {
            MTOError error = null;
            int ret = -1;

            @Override
            protected Void doInBackground(Void... voids) {
                // The task's ret starts at -1 and is overwritten here with the manager's result; 0
                // means success.
                ret = Globals.examManager().deleteMTGroupHomework(mHomework.Id());
                if(ret != 0)
                    error = Globals.examManager().getError();

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                mLoading = false;
                if (ret == 0) {
                    // The group-updated callback is posted on success even if no view is bound.
                    MainListener.getInstance().postGroupUpdatedCallback();
                }
                if(getView() != null) {
                    getView().stopIndicator();

                    if (ret == 0) {
                        getView().deleteSuccess();
                    } else {
                        getView().alertMessage(error);
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    void showView() {
        // Without a bound view, nothing is shown and no upload is started.
        if(getView() == null)
            return;
        if(mReportType == MTGroupReport_Answer || mReportType == MTGroupReport_UploadHomework) {
            getView().showAnswerReport();
            if(mReportType == MTGroupReport_UploadHomework) {
                updateHomework();
            }
        } else if(mReportType == MTGroupReport_Homework) {
            // Statistics are added only after the homework has started; the mark-answer report
            // adds the mark list under the same condition.
            getView().showHomeworkReport();
            if(mHomework.isStarted())
                getView().showStatics();
        } else if(mReportType == MTGroupReport_MarkAnswer) {
            getView().showHomeworkReport();
            if(mHomework.isStarted())
                getView().showMarkAnswerReport();
        }
    }

    public void saveMark() {
        // Uploads pending marks if there are any, then downloads the marks when the upload
        // succeeded or was skipped, since ret stays 0.
        if(mLoading)
            return;
        mLoading = true;
        if(getView() != null)
            getView().startIndicatorWithMessage();

        new AsyncTask<Void, Void, Void>() {
            MTOError error = null;

            int ret = 0;


            @Override
            protected Void doInBackground(Void... voids) {
                if(Globals.examManager().localHasUnuploadHomeworkAnswerMarks(mHomework.Id()))
                    ret = Globals.examManager().uploadHomeworkAnswerMarks(mHomework.Id());

                if(ret == 0) {
                    ret = Globals.examManager().downloadHomeworkAnswerMarks(mHomework.Id());
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                mLoading = false;
                if(getView() != null) {
                    getView().stopIndicator();

                    if (ret == 0) {
                        // On success a reload refreshes mAnswerMarks and shows the view again.
                        reloadData();
                    } else {
                        getView().alertMessage(Globals.examManager().getError());
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void finishMark() {
        // Runs the same upload and download as saveMark, then ends marking.
        if(mLoading)
            return;
        mLoading = true;
        if(getView() != null)
            getView().startIndicatorWithMessage();

        new AsyncTask<Void, Void, Void>() {
            MTOError error = null;

            int ret = 0;


            @Override
            protected Void doInBackground(Void... voids) {
                if(Globals.examManager().localHasUnuploadHomeworkAnswerMarks(mHomework.Id()))
                    ret = Globals.examManager().uploadHomeworkAnswerMarks(mHomework.Id());

                if(ret == 0) {
                    ret = Globals.examManager().downloadHomeworkAnswerMarks(mHomework.Id());
                }
                // Ending the marking is tried unless an earlier step returned a negative value, so
                // a positive download result still reaches it. Only a final 0 counts as success.
                if(ret >= 0) {
                    ret = Globals.examManager().markHomeworkAnswerEnd(mHomework.Id());
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                mLoading = false;
                if(getView() != null) {
                    getView().stopIndicator();

                    if (ret == 0) {
                        getView().finishMarkSuccess();
                    } else {
                        getView().alertMessage(Globals.examManager().getError());
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onBindView(IGroupHomeworkReportView view) {
        super.onBindView(view);
        reloadData();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
