/*
 * Backs a screen that shows one group member's marked answers for a homework. onCreate reads the
 * exam id, group name, homework handle and member details from the arguments. It then loads the
 * exam, the member's answer and the answer marks from the local exam manager, builds a status line
 * from the homework's start and end times, and maps question indices to display numbers. Binding a
 * view reloads the marks on a background thread and then redraws. saveMark uploads any pending
 * marks and downloads the current ones, then reloads on success; while one save is running,
 * further calls are ignored.
 */
package com.quasavo.mtestm.viewmodel;

import android.os.AsyncTask;
import android.os.Bundle;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.MTestMApplication;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.common.MTOError;
import com.quasavo.mtestm.common.MTOExam;
import com.quasavo.mtestm.common.MTOExamAnswer;
import com.quasavo.mtestm.common.MTOExamManager;
import com.quasavo.mtestm.common.MTOGroupHomework;
import com.quasavo.mtestm.common.MTOHomeworkAnswerMark;
import com.quasavo.mtestm.common.MTOInteger;
import com.quasavo.mtestm.common.MTOQuestionSection;
import com.quasavo.mtestm.viewinterface.ICreatedHWMarkAnswerView;

import eu.inloop.viewmodel.AbstractViewModel;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class CreatedHWMarkAnswerVM extends AbstractViewModel<ICreatedHWMarkAnswerView> {
    public static final String ARG_EXAM_ID = "ARG_EXAM_ID";

    public static final String ARG_GROUP_NAME = "ARG_GROUP_NAME";
    public static final String ARG_HOMEWORK_HANDLE = "ARG_HOMEWORK_HANDLE";
    public static final String ARG_GROUP_MEMBER_ID = "ARG_GROUP_MEMBER_ID";
    public static final String ARG_GROUP_MEMBER_NAME = "ARG_GROUP_MEMBER_NAME";
    public static final String ARG_GROUP_MEMBER_HAS_THUMBNAIL = "ARG_GROUP_MEMBER_HAS_THUMBNAIL";

    String mExamId;
    /**
     * Built once in onCreate and never refreshed, so the minute count stays as it was when the
     * view model was created.
     */
    String mHomeworkStatus;
    String mGroupName;
    MTOGroupHomework mHomework;
    String mGroupMemberId;
    String mMemberName;
    boolean mMemberHasThumbnail;
    MTOExamAnswer mExamAnswer;
    /**
     * Replaced as a whole by reloadData on a background thread. getNoes and totalMarked copy the
     * reference into a local first, so each loop works on a single array.
     */
    MTOHomeworkAnswerMark mAnswerMarks[];
    MTOExam mExam;
    /**
     * Read only through getResult and getScore, which return 0 while the array is null or the
     * index is outside it.
     */
    int mResults[];
    float mScores[];

    /**
     * Filled by initSectionQuestionNo with one display number per question index, in index order.
     */
    ArrayList<Integer> realQuestionNos;

    /**
     * Set by saveMark and cleared in its onPostExecute. A second saveMark call made before that
     * returns at once.
     */
    boolean mLoading = false;


    @Override
    public void onCreate(Bundle arguments, Bundle savedInstanceState) {
        super.onCreate(arguments, savedInstanceState);
        mHomeworkStatus = "";
        // All values come only from arguments. mExamId and mHomework must be present, because
        // both are used unconditionally below.
        if (arguments != null) {
            mExamId = arguments.getString(ARG_EXAM_ID);
            mGroupName = arguments.getString(ARG_GROUP_NAME);
            // mHomework is built from the handle that copyFromHandle returns, not from the raw
            // handle stored in the arguments.
            long homeworkHandle = MTOGroupHomework.copyFromHandle(arguments.getLong(ARG_HOMEWORK_HANDLE));
            mHomework = new MTOGroupHomework(homeworkHandle);
            mGroupMemberId = arguments.getString(ARG_GROUP_MEMBER_ID);
            mMemberName = arguments.getString(ARG_GROUP_MEMBER_NAME);
            mMemberHasThumbnail = arguments.getBoolean(ARG_GROUP_MEMBER_HAS_THUMBNAIL);
        }
        MTOExamManager mtoExamManager = Globals.examManager();
        mExam = mtoExamManager.localGetExam(mExamId);
        // Without a member id no answer is loaded, and getExamAnswerId then reports "0".
        if (mGroupMemberId != null)
            mExamAnswer = mtoExamManager.localGetMTGroupMemberAnswer(mHomework.Id(), mGroupMemberId);
        mAnswerMarks = mtoExamManager.localGetHomeworkMemberAnswerMarks(mHomework.Id(), mGroupMemberId);
        // There are three cases: not started shows the minutes until the start; ended shows a
        // closed text, and markStatus 1 picks the being-marked wording; otherwise it shows the
        // minutes until the end.
        if (!mHomework.isStarted()) {
            Date now = new Date();
            // A start 5,400,000 ms away gives 5400000 / 1000 / 60 = 90.0 minutes, which is
            // formatted with Locale.US into the resource string.
            double remainMinute = (mHomework.started().getTime() - now.getTime()) / 1000.0 / 60.0;
            mHomeworkStatus = String.format(Locale.US, MTestMApplication.sContext.getString(R.string.homework_not_started_minutes), remainMinute);
        } else if (mHomework.isEnded()) {
            if (mHomework.markStatus() == 1) {
                mHomeworkStatus = MTestMApplication.sContext.getString(R.string.homework_closed_beging_marked);
            } else {
                mHomeworkStatus = MTestMApplication.sContext.getString(R.string.homework_closed);
            }
        } else {
            Date now = new Date();
            double remainMinute = (mHomework.ended().getTime() - now.getTime()) / 1000.0 / 60.0;
            mHomeworkStatus = String.format(Locale.US, MTestMApplication.sContext.getString(R.string.homework_in_progress_minutes), remainMinute);
        }

        // Runs last because it needs both mExamId and mExam.
        initSectionQuestionNo();
    }

    public String getExamId() {
        return mExamId;
    }

    public String getHomeworkStatus() {
        return mHomeworkStatus;
    }

    public String getMemberName() {
        return mMemberName;
    }

    public boolean getMemberHasThumbnail() {
        return mMemberHasThumbnail;
    }

    public String examTitle() {
        return mExam.title();
    }

    public int markAnswersCount() {
        if (mAnswerMarks == null) {
            return 0;
        }
        return mAnswerMarks.length;
    }

    public MTOHomeworkAnswerMark getAnswerMark(int idx) {
        if (mAnswerMarks == null || idx < 0 || idx >= mAnswerMarks.length) {
            return null;
        }
        return mAnswerMarks[idx];
    }

    public int questionsCount() {
        return mExam.questionsCount();
    }

    public int getResult(int no) {
        if (mResults == null || no < 0 || no >= mResults.length) {
            return 0;
        }
        return mResults[no];
    }

    public float getScore(int no) {
        if (mScores == null || no < 0 || no >= mScores.length) {
            return 0.0f;
        }
        return mScores[no];
    }

    public String getGroupMemberId() {
        return mGroupMemberId;
    }

    public MTOGroupHomework getHomework() {
        return mHomework;
    }

    public MTOExamAnswer getExamAnswer() {
        return mExamAnswer;
    }

    /**
     * "0" stands in for the id when no member answer was loaded.
     */
    public String getExamAnswerId() {
        if (mExamAnswer != null) {
            return mExamAnswer.Id();
        }
        return "0";
    }

    public String groupName() {
        return mGroupName;
    }

    public int homeworkTotalMarked() {
        return mHomework.totalMarked();
    }

    /**
     * The count is filled into the MTOInteger out-parameter by the local exam manager, not taken
     * from mHomework.
     */
    public int homeworkLocalTotalMarked() {
        MTOExamManager mtoExamManager = Globals.examManager();
        MTOInteger markedCount = new MTOInteger();
        mtoExamManager.localGetMTHomeworkMarkedCount(mHomework.Id(), markedCount);
        return markedCount.value;
    }

    public int homeworkMarkStatus() {
        return mHomework.markStatus();
    }

    public int homeworkTotal() {
        return mHomework.total();
    }

    /**
     * Unlike the other getters there is no range check, so an index outside the list throws
     * IndexOutOfBoundsException.
     */
    public int getRealQuestionNo(int no) {
        return realQuestionNos.get(no);
    }

    // Maps each question index to its display number, shifted by the number of sections before it
    void initSectionQuestionNo() {
        realQuestionNos = new ArrayList<>();
        int sectionIdx = 0;
        int realQuestionNo = 0;
        // Example: sections starting at 0 and 3 with 5 questions. Section 0 adds nothing. Section
        // 1 adds 1, 2, 3 for indices 0 to 2. The null at section 2 adds 5, 6, giving [1, 2, 3, 5,
        // 6]. The loop ends only when a section lookup returns null.
        while (true) {
            MTOQuestionSection questionSection = Globals.examManager().localGetExamQuestionSection(mExamId, sectionIdx);
            // Questions after the last section are offset by the total number of sections.
            if (questionSection == null) {
                for (; realQuestionNo < mExam.questionsCount(); ++realQuestionNo) {
                    realQuestionNos.add(new Integer(realQuestionNo + sectionIdx));
                }
                break;
            }
            // A section that starts at or before the current index adds no entries but still
            // raises the offset.
            if (questionSection.startQuestionNo() > realQuestionNo) {
                for (; realQuestionNo < questionSection.startQuestionNo(); ++realQuestionNo) {
                    realQuestionNos.add(new Integer(realQuestionNo + sectionIdx));
                }
            }
            sectionIdx += 1;
        }
    }

    /**
     * Returns each mark's no() in mark order, or null when no marks are loaded.
     */
    public int[] getNoes() {
        MTOHomeworkAnswerMark[] marks = mAnswerMarks;
        if (marks == null) {
            return null;
        }
        int[] ids = new int[marks.length];
        for (int i = 0; i < marks.length; ++i) {
            ids[i] = marks[i].no();
        }
        return ids;
    }

    /**
     * Counts only marks whose marked() is true; null marks give 0.
     */
    public int totalMarked() {
        int totalValue = 0;
        MTOHomeworkAnswerMark[] marks = mAnswerMarks;
        for (int i = 0; marks != null && i < marks.length; ++i) {
            if (marks[i].marked()) {
                totalValue += 1;
            }
        }
        return totalValue;
    }

    /**
     * Called on every view bind and after a successful save.
     */
    public void reloadData() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                mAnswerMarks = Globals.examManager().localGetHomeworkMemberAnswerMarks(mHomework.Id(), mGroupMemberId);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                // onPostExecute runs on the main thread, so the view is touched only after the new
                // marks are in place.
                showView();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Does nothing without a bound view. The mark report is shown only once the homework has
     * started.
     */
    void showView() {
        if (getView() == null)
            return;
        getView().showHomeworkReport();
        if (mHomework.isStarted()) {
            getView().showMarkAnswerReport();
        }
    }

    public void saveMark() {
        if (mLoading) {
            return;
        }
        mLoading = true;
        if (getView() != null)
            getView().startIndicatorWithMessage();
        new AsyncTask<Void, Void, Void>() {
            int ret = 0;
            MTOError error = null;

            @Override
            protected Void doInBackground(Void... voids) {
                MTOExamManager examManager = Globals.examManager();
                // ret stays 0 when nothing is pending, so the download below still runs.
                if (examManager.localHasUnuploadHomeworkAnswerMarks(mHomework.Id())) {
                    ret = examManager.uploadHomeworkAnswerMarks(mHomework.Id());
                }
                // A non-zero upload result skips the download and is reported as the failure.
                if (ret == 0) {
                    ret = examManager.downloadHomeworkAnswerMarks(mHomework.Id());
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // Cleared even when the view has gone, so a later save can run.
                mLoading = false;
                if (getView() != null) {
                    getView().stopIndicator();
                    if (ret == 0) {
                        reloadData();
                    } else {
                        // The error is read from the exam manager here, after the task has
                        // finished, rather than stored by the background step.
                        getView().alertMessage(Globals.examManager().getError());
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onBindView(ICreatedHWMarkAnswerView view) {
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
