/*
 * Prepares the detail screen of one group homework: the exam it uses, a status line, class
 * statistics and two expandable panels. onCreate reads the exam id, group name and homework
 * handle, fetches the exam, builds the status text once from the current time, and fills the
 * virtual-to-real question number table. The statistics getters format their strings on demand
 * from the homework counters. Binding a view runs a task that does no background work, then shows
 * the detail and reapplies both panel states.
 */
package com.quasavo.mtestm.viewmodel;

import android.os.AsyncTask;
import android.os.Bundle;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.MTestMApplication;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.common.MTOExam;
import com.quasavo.mtestm.common.MTOGroupHomework;
import com.quasavo.mtestm.common.MTOInteger;
import com.quasavo.mtestm.common.MTOQuestionSection;
import com.quasavo.mtestm.viewinterface.ICreatedHWDetailView;

import eu.inloop.viewmodel.AbstractViewModel;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class CreatedHWDetailViewModel extends AbstractViewModel<ICreatedHWDetailView> {
    public static final String ARG_EXAM_ID = "ARG_EXAM_ID";
    String mExamId;

    public static final String ARG_HOMEWORK_HANDLE = "ARG_HOMEWORK_HANDLE";
    MTOGroupHomework mHomework;

    public static final String ARG_GROUP_NAME = "ARG_GROUP_NAME";


    MTOExam mExam;
    String mGroupName;
    String mHomeworkStatus;
    int[] mResults;
    float[] mScores;

    /**
     * Both panels start expanded; the toggles flip these flags and showView reapplies them to each
     * newly bound view.
     */
    boolean mInfoExpanded;
    boolean mDescExpanded;

    ArrayList<Integer> realQuestionNos;

    @Override
    public void onCreate(Bundle arguments, Bundle savedInstanceState) {
        super.onCreate(arguments, savedInstanceState);

        mHomeworkStatus = "";
        mInfoExpanded = true;
        mDescExpanded = true;

        if(arguments != null) {
            mExamId = arguments.getString(ARG_EXAM_ID);
            mGroupName = arguments.getString(ARG_GROUP_NAME);

            long hwHandle = arguments.getLong(ARG_HOMEWORK_HANDLE);
            long newHandle = MTOGroupHomework.copyFromHandle(hwHandle);
            // The homework wraps the handle returned by copyFromHandle, not the handle passed in
            // the arguments.
            mHomework = new MTOGroupHomework(newHandle);
        }

        mExam = Globals.examManager().localGetExam(mExamId);

        // The status is computed once here, so its minute counts do not change while the screen
        // stays open.
        if(!mHomework.isStarted()) {
            Date now = new Date();
            // Minutes until the start as a fraction; a start 90 seconds away gives 90000 / 1000 /
            // 60 = 1.5.
            double mins = (mHomework.started().getTime() - now.getTime()) / 1000.0 / 60.0;
            mHomeworkStatus =
                    String.format(Locale.US, MTestMApplication.sContext.getResources().getString(R.string.homework_not_started_minutes), mins);
        }
        else if(mHomework.isEnded()) {
            // mark status 1: marking still in progress
            if(mHomework.markStatus() == 1) {
                mHomeworkStatus =
                        MTestMApplication.sContext.getResources().getString(R.string.homework_closed_beging_marked);

            } else {
                mHomeworkStatus =
                        MTestMApplication.sContext.getResources().getString(R.string.homework_closed);
            }
        }
        else {
            Date now = new Date();
            // Minutes left until the end, computed the same way from the end time.
            double mins = (mHomework.ended().getTime() - now.getTime()) / 1000.0 / 60.0;
            mHomeworkStatus =
                    String.format(Locale.US, MTestMApplication.sContext.getResources().getString(R.string.homework_in_progress_minutes), mins);
        }

        initSectionQuestionNo();
    }

    public void expandInfo() {
        // Flips the flag even with no view bound, so the new state still shows on the next bind
        // through showView.
        mInfoExpanded = !mInfoExpanded;

        if(getView() != null)
            getView().expandInfo(mInfoExpanded);
    }

    public void expandDesc() {
        mDescExpanded = !mDescExpanded;

        if(getView() != null)
            getView().expandDesc(mDescExpanded);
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

    public int examDuration() {
        return mExam.duration();
    }

    public String examDesc() {
        return mExam.desc();
    }

    public boolean hasScore() {
        return mExam.maximumScore() > 0;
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

    public String homeworkScoreAverage() {
        // Returns "0" when nothing was handed in, which also keeps the division below from running
        // with a zero divisor.
        if(mHomework.totalHandedIn() == 0) return "0";

        float scoreAvg = mHomework.scoreTotal() / mHomework.totalHandedIn();

        return String.format(Locale.US, "%.2f", scoreAvg);
    }

    public String homeworkPassRate() {
        float passRate = 0;

        if(mHomework.totalHandedIn() > 0) {
            // Example: 3 passed of 8 handed in gives 300 * 1.0f / 8 = 37.5, printed as "37.50%".
            passRate = mHomework.countPassed() * 100 * 1.0f / mHomework.totalHandedIn();
        }

        // Zero and full rates print as whole "0%" and "100%"; any rate in between gets two
        // decimals.
        if(mHomework.totalHandedIn() == 0 || passRate == 0) return "0%";
        else if(passRate >= 100) return "100%";

        return String.format(Locale.US, "%.2f%%", passRate);
    }

    public String homeworkHighest() {
        return String.format(Locale.US, "%.2f", mHomework.scoreHighest());
    }

    public String homeworkLowest() {
        return String.format(Locale.US, "%.2f", mHomework.scoreLowest());
    }

    public String homeworkFullScore() {
        // Full score comes from the exam as ready-made text, unlike the other figures, which come
        // from the homework.
        return mExam.realMaximumScore();
    }

    public String homeworkPassScore() {
        return String.format(Locale.US, "%.2f", mHomework.passScore());
    }

    public int homeworkTotalMarked() {
        return mHomework.totalMarked();
    }

    public int homeworkLocalTotalMarked() {
        // The count comes back through the holder's value field, filled in by the manager call.
        MTOInteger localCode = new MTOInteger();
        Globals.examManager().localGetMTHomeworkMarkedCount(mHomework.Id(), localCode);

        return localCode.value;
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

    public int getRealQuestionNo(int virtualQNo) {
        // Throws for a number outside the table built by initSectionQuestionNo.
        return realQuestionNos.get(virtualQNo);
    }

    /**
     * Same mapping as in the answer report: with sections starting at 0 and 3 in a five-question
     * exam, the table is [1, 2, 3, 5, 6].
     */
    void initSectionQuestionNo() {
        realQuestionNos = new ArrayList<>();

        int secIndex = 0;
        int qno = 0;
        while(true) {
            MTOQuestionSection mtoSection = Globals.examManager().localGetExamQuestionSection(mExamId, secIndex);
            if(mtoSection == null) break;

            if(mtoSection.startQuestionNo() > qno) {
                while (qno < mtoSection.startQuestionNo()) {
                    realQuestionNos.add(new Integer(qno + secIndex));
                    qno++;
                }
            }

            secIndex++;
        }

        while(qno < mExam.questionsCount()) {
            realQuestionNos.add(new Integer(qno + secIndex));
            qno++;
        }
    }

    public void reloadData() {
        AsyncTask<Void, Void, Void> asyncTask;

        // The background step does nothing, so the task only defers showView to a later
        // main-thread callback.
        asyncTask = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {


                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                showView();
            }

        };

        asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    void showView() {
        // A view that unbinds before the callback runs gets nothing.
        if(getView() == null) {
            return;
        }

        getView().showDetail();
        // Reapplying the stored flags keeps a newly bound view in the expand state last chosen.
        getView().expandInfo(mInfoExpanded);
        getView().expandDesc(mDescExpanded);

    }

    @Override
    public void onBindView(ICreatedHWDetailView view) {
        super.onBindView(view);

        // Every bind shows the detail again through the task above.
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
