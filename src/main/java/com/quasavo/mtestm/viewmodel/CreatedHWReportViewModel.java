/*
 * Backs the report screen for one group homework. onCreate reads the exam id, group name, homework
 * handle and per-question correct rates from the arguments. It then loads the exam, builds a
 * status line from the start and end times, and maps question indices to display numbers. The
 * getters expose homework statistics and format them as strings. Binding a view runs reloadData
 * and then redraws. deleteHomework and finishMark run server calls on a background thread and
 * share mLoading, so while either is running, further calls to both are ignored.
 */
package com.quasavo.mtestm.viewmodel;

import android.os.AsyncTask;
import android.os.Bundle;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.MTestMApplication;
import com.quasavo.mtestm.MainListener;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.common.MTOError;
import com.quasavo.mtestm.common.MTOExam;
import com.quasavo.mtestm.common.MTOExamManager;
import com.quasavo.mtestm.common.MTOGroupHomework;
import com.quasavo.mtestm.common.MTOInteger;
import com.quasavo.mtestm.common.MTOQuestionSection;
import com.quasavo.mtestm.viewinterface.ICreatedHWReportView;

import eu.inloop.viewmodel.AbstractViewModel;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class CreatedHWReportViewModel extends AbstractViewModel<ICreatedHWReportView> {
    public static final String ARG_EXAM_ID = "ARG_EXAM_ID";
    public static final String ARG_CORRECT_RATES = "ARG_CORRECT_RATES";
    public static final String ARG_GROUP_NAME = "ARG_GROUP_NAME";
    public static final String ARG_HOMEWORK_HANDLE = "ARG_HOMEWORK_HANDLE";

    String mExamId;
    String mHomeworkStatus;
    String mGroupName;
    MTOGroupHomework mHomework;

    ArrayList<Integer> realQuestionNos;

    MTOExam mExam;
    int mResults[];
    float mScores[];
    /**
     * Taken as-is from the arguments and read only through getCorrectRates.
     */
    float mCorrectRates[];
    /**
     * Shared by deleteHomework and finishMark: while one is running, calls to either return at
     * once.
     */
    boolean mLoading = false;

    @Override
    public void onCreate(Bundle arguments, Bundle savedInstanceState) {
        super.onCreate(arguments, savedInstanceState);
        mHomeworkStatus = "";
        // mExamId and mHomework come only from arguments and are used unconditionally below.
        if (arguments != null) {
            mExamId = arguments.getString(ARG_EXAM_ID);
            mGroupName = arguments.getString(ARG_GROUP_NAME);
            // mHomework is built from the handle that copyFromHandle returns, not from the raw
            // handle in the arguments.
            long homeworkHandle = MTOGroupHomework.copyFromHandle(arguments.getLong(ARG_HOMEWORK_HANDLE));
            mHomework = new MTOGroupHomework(homeworkHandle);
            mCorrectRates = arguments.getFloatArray(ARG_CORRECT_RATES);
        }
        mExam = Globals.examManager().localGetExam(mExamId);
        // Same three-way status as the mark screen: minutes until start, a closed text chosen by
        // markStatus 1, or minutes until end.
        if (!mHomework.isStarted()) {
            Date now = new Date();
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

        // Runs last because it needs mExamId and mExam.
        initSectionQuestionNo();
    }

    public MTOExam getExam() {
        return mExam;
    }

    public String getExamId() {
        return mExamId;
    }

    public String getHomeworkStatus() {
        return mHomeworkStatus;
    }

    public String examTitle() {
        return mExam.title();
    }

    public int questionsCount() {
        return mExam.questionsCount();
    }

    /**
     * True only when the exam's maximumScore is above zero.
     */
    public boolean hasScore() {
        return (mExam.maximumScore() > 0);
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
        return mGroupName;
    }

    /**
     * With no hand-ins it returns "0" instead of dividing by zero; otherwise it returns scoreTotal
     * / totalHandedIn to two decimals.
     */
    public String homeworkScoreAverage() {
        if (mHomework.totalHandedIn() == 0) {
            return "0";
        }
        float averageScore = mHomework.scoreTotal() / mHomework.totalHandedIn();
        return String.format(Locale.US, "%.2f", averageScore);
    }

    /**
     * Example: 3 passed out of 8 handed in gives 3 * 100 * 1.0f / 8 = 37.5, returned as "37.50%".
     */
    public String homeworkPassRate() {
        float passRate = 0;
        if (mHomework.totalHandedIn() > 0) {
            passRate = mHomework.countPassed() * 100 * 1.0f / mHomework.totalHandedIn();
        }
        // A zero rate gives "0%" and a rate of 100 or more gives "100%", with no decimals in
        // either case.
        if (mHomework.totalHandedIn() == 0 || passRate == 0) {
            return "0%";
        } else if (passRate >= 100) {
            return "100%";
        }
        return String.format(Locale.US, "%.2f%%", passRate);
    }

    public String homeworkHighest() {
        return String.format(Locale.US, "%.2f", mHomework.scoreHighest());
    }

    public String homeworkLowest() {
        return String.format(Locale.US, "%.2f", mHomework.scoreLowest());
    }

    /**
     * Returned as the exam's own string, not reformatted like the other scores.
     */
    public String homeworkFullScore() {
        return mExam.realMaximumScore();
    }

    public String homeworkPassScore() {
        return String.format(Locale.US, "%.2f", mHomework.passScore());
    }

    public int homeworkTotalMarked() {
        return mHomework.totalMarked();
    }

    public int homeworkLocalTotalMarked() {
        MTOExamManager mtoExamManager = Globals.examManager();
        MTOInteger markedCount = new MTOInteger();
        mtoExamManager.localGetMTHomeworkMarkedCount(mHomework.Id(), markedCount);
        return markedCount.value;
    }

    public int homeworkMarkStatus() {
        return mHomework.markStatus();
    }

    public int homeworkTotalHandedIn() {
        return mHomework.totalHandedIn();
    }

    public int homeworkTotal() {
        return mHomework.total();
    }

    /**
     * Indices outside the array give 0.0f.
     */
    public float getCorrectRates(int no) {
        if (no >= 0 && no < mCorrectRates.length) {
            return mCorrectRates[no];
        }
        return 0.0f;
    }

    /**
     * No range check, so an index outside the list throws IndexOutOfBoundsException.
     */
    public int getRealQuestionNo(int no) {
        return realQuestionNos.get(no);
    }

    // Maps each question index to its display number, shifted by the number of sections before it
    void initSectionQuestionNo() {
        realQuestionNos = new ArrayList<>();
        int sectionIdx = 0;
        int realQuestionNo = 0;
        // Example: sections starting at 0 and 3 with 5 questions give [1, 2, 3, 5, 6]. Each
        // section raises the offset by one, and the loop stops at the first null section.
        while (true) {
            MTOQuestionSection questionSection = Globals.examManager().localGetExamQuestionSection(mExamId, sectionIdx);
            if (questionSection == null) {
                for (; realQuestionNo < mExam.questionsCount(); ++realQuestionNo) {
                    realQuestionNos.add(new Integer(realQuestionNo + sectionIdx));
                }
                break;
            }
            if (questionSection.startQuestionNo() > realQuestionNo) {
                for (; realQuestionNo < questionSection.startQuestionNo(); ++realQuestionNo) {
                    realQuestionNos.add(new Integer(realQuestionNo + sectionIdx));
                }
            }
            sectionIdx += 1;
        }
    }

    /**
     * Runs on every view bind and always ends in showView, even when nothing was recomputed.
     */
    public void reloadData() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                // Once statistics are complete, mResults and mScores are left as they are; while
                // they are null the getters return 0.
                if (mHomework.statisticsCompleted()) {
                    return null;
                }
                // Arrays are sized to questionsCount so that getResult and getScore accept every
                // question index.
                mResults = new int[mExam.questionsCount()];
                mScores = new float[mExam.questionsCount()];
                for (int i = 0; i < mExam.questionsCount(); ++i) {
                    mResults[i] = 0;
                    mScores[i] = 0.0f;
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                showView();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * On success, group listeners are notified before the view is told about the deletion.
     */
    public void deleteHomework() {
        if (mLoading) {
            return;
        }
        mLoading = true;
        if (getView() != null)
            getView().startIndicatorWithMessage();
        new AsyncTask<Void, Void, Void>() {
            // Starts at -1 so that only an explicit 0 from deleteMTGroupHomework counts as
            // success.
            int ret = -1;
            MTOError error = null;

            @Override
            protected Void doInBackground(Void... voids) {
                MTOExamManager examManager = Globals.examManager();
                ret = examManager.deleteMTGroupHomework(mHomework.Id());
                if (ret != 0) {
                    // The error is captured on the background thread right after the failing call.
                    error = examManager.getError();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                mLoading = false;
                if (getView() != null) {
                    getView().stopIndicator();
                    if (ret == 0) {
                        MainListener.getInstance().postGroupUpdatedCallback();
                        getView().deleteSuccess();
                    } else {
                        getView().alertMessage(error);
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Does nothing without a bound view. Statistics are shown only once the homework has started.
     */
    void showView() {
        if (getView() == null)
            return;
        getView().showHomeworkReport();
        if (mHomework.isStarted()) {
            getView().showStatics();
        }
    }

    /**
     * Runs three steps in order: upload pending marks, download marks, then end marking. Only ret
     * == 0 at the end counts as success.
     */
    public void finishMark() {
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
                if (examManager.localHasUnuploadHomeworkAnswerMarks(mHomework.Id())) {
                    ret = examManager.uploadHomeworkAnswerMarks(mHomework.Id());
                }
                if (ret == 0) {
                    ret = examManager.downloadHomeworkAnswerMarks(mHomework.Id());
                }
                // End marking still runs when the download returned a positive value, and its
                // result replaces ret. It is skipped on a negative result.
                if (ret >= 0)
                    ret = examManager.markHomeworkAnswerEnd(mHomework.Id());

                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                mLoading = false;
                if (getView() != null) {
                    getView().stopIndicator();
                    if (ret == 0) {
                        getView().finishMarkSuccess();
                    } else {
                        // The error comes from the exam manager after the task ends, not from the
                        // error field.
                        getView().alertMessage(Globals.examManager().getError());
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    @Override
    public void onBindView(ICreatedHWReportView view) {
        // A reload is started each time a view is bound.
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
