/*
 * Backs a study statistics screen. On bind, reloadData queries study logs and their details for
 * the manager's date span on a pool thread, fills a new statistics manager with them, and swaps it
 * in on the main thread together with its log records. The view then asks for totals over a chosen
 * range, the chart's maximum for the selected metric, and the detail entries of a chosen chart
 * day. mLoading stops a second reload from starting while one runs.
 */
package com.quasavo.mtestm.viewmodel;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.MTestMApplication;
import com.quasavo.mtestm.common.MTOError;
import com.quasavo.mtestm.common.MTOInteger;
import com.quasavo.mtestm.common.MTOUserStudyStatisticsLog;
import com.quasavo.mtestm.common.MTOUserStudyStatisticsLogDetail;
import com.quasavo.mtestm.common.MTOUserStudyStatisticsManager;
import com.quasavo.mtestm.model.UserStudyStatisticsLogDetail;
import com.quasavo.mtestm.viewinterface.IUserStudyStatisticsView;

import eu.inloop.viewmodel.AbstractViewModel;

import java.util.ArrayList;

public class UserStudyStatisticsViewModel extends AbstractViewModel<IUserStudyStatisticsView> {
    //Statistics data
    int mSelectedStatisItem;
    /**
     * Passed unchanged to getLastDaysStatistics; it starts at 1.
     */
    int mDataRange;
    int mStatisDuration;
    int mStatisQuestions;
    int mStatisCorrects;
    /**
     * -1 means no chart day has been chosen yet, and getStatisLog returns null for it.
     */
    int mCurChartDayIndex;
    MTOUserStudyStatisticsLog[] mStatisLogs;
    MTOUserStudyStatisticsManager mStatisticsManager;

    boolean mLoading;

    @Override
    public void onCreate(Bundle arguments, Bundle savedInstanceState) {
        super.onCreate(arguments, savedInstanceState);
        mLoading = false;

        //Initialize
        mDataRange = 1;
        mSelectedStatisItem = 0;
        mStatisDuration = 0;
        mStatisQuestions = 0;
        mStatisCorrects = 0;
        mCurChartDayIndex = -1;
    }

    @Override
    public void onBindView(IUserStudyStatisticsView view) {
        super.onBindView(view);
        reloadData();
    }

    public int getDataRange() {
        return mDataRange;
    }
    /**
     * Recomputes the three totals through out-parameters filled by the manager. It needs
     * mStatisticsManager, which reloadData assigns before its task starts.
     */
    public void onDataRangeChanged(int rangeIndex) {
        mDataRange = rangeIndex;

        MTOInteger duration = new MTOInteger();
        MTOInteger questions = new MTOInteger();
        MTOInteger corrects = new MTOInteger();
        mStatisticsManager.getLastDaysStatistics(mDataRange, duration, questions, corrects);

        mStatisDuration = duration.value;
        mStatisQuestions = questions.value;
        mStatisCorrects = corrects.value;

        if (getView() != null) {
            getView().onDataRangeChanged();
        }
    }

    public void onSelectedStatisItemChanged(int selectedItemIndex) {
        mSelectedStatisItem = selectedItemIndex;

        if (getView() != null) {
            getView().onSelectedStatisItemChanged();
        }
    }

    /**
     * The index is stored even when it is out of range, but then no view callback fires. For a
     * valid day, that date's detail entries are fetched and each is wrapped for the view; a null
     * details array gives an empty list.
     */
    public void onCurChartDayChanged(int dayIndex) {
        mCurChartDayIndex = dayIndex;

        MTOUserStudyStatisticsLog statLog = this.getStatisLog(dayIndex);
        if (statLog != null) {
            MTOUserStudyStatisticsLogDetail[] logDetails = mStatisticsManager.getStudyLogDetails(statLog.year(), statLog.month(), statLog.day());

            if (getView() != null) {
                ArrayList<UserStudyStatisticsLogDetail> arrLogs = new ArrayList<UserStudyStatisticsLogDetail>();
                for (int i = 0; logDetails != null && i < logDetails.length; i++) {
                    arrLogs.add(new UserStudyStatisticsLogDetail(logDetails[i]));
                }

                getView().onCurChartDayChanged(statLog.year(), statLog.month(), statLog.day(), arrLogs);
            }
        }
    }

    public int getCurChartDayIndex() {
        return mCurChartDayIndex;
    }
    public int getSelectedStatisItem() {
        return mSelectedStatisItem;
    }
    public int getStatisDuration() {
        return mStatisDuration;
    }
    public int getStatisQuestions() {
        return mStatisQuestions;
    }
    /**
     * Percentage of correct answers over the current range: for example, 7 correct of 20 questions
     * gives 7 * 100.0 / 20 = 35.0. Zero questions returns 0 instead of dividing.
     */
    public float getStatisCorrectRate() {
        if (mStatisQuestions == 0)
            return 0f;
        else
            return (float) (mStatisCorrects * 100.0 / mStatisQuestions);
    }
    public int getStatisLogCount() {
        return mStatisLogs != null ? mStatisLogs.length : 0;
    }
    /**
     * Largest value of the selected metric across loaded logs. It starts at 0, so with no logs, or
     * only values at or below 0, the result is 0.
     */
    public float getMaxYValue() {
        float max = 0f;

        if (mStatisLogs == null)
            return max;

        for (int i = 0; i < mStatisLogs.length; i++) {
            MTOUserStudyStatisticsLog log = mStatisLogs[i];

            if (mSelectedStatisItem == 0) {
                if (max < log.duration()) {
                    max = log.duration();
                }
            } else if (mSelectedStatisItem == 1) {
                if (max < log.questions()) {
                    max = log.questions();
                }
            } else {
                if (max < log.correctRate()) {
                    max = log.correctRate();
                }
            }
        }

        return max;
    }
    public MTOUserStudyStatisticsLog getStatisLog(int index) {
        // Returns null when no logs are loaded or the index is out of range.
        if (mStatisLogs == null || index < 0 || index >= mStatisLogs.length)
            return null;
        else
            return mStatisLogs[index];
    }

    void showView() {
        if (getView() == null)
            return;

        getView().showUserStatistics();
    }

    /**
     * The new data goes into a local manager filled on the pool thread. mStatisticsManager and
     * mStatisLogs are replaced only in onPostExecute, so the previous data stays readable until
     * the load finishes.
     */
    public void reloadData() {
        if (mLoading)
            return;

        mLoading = true;

        // Statistics manager should be initialized before query logs
        final MTOUserStudyStatisticsManager manager = MTOUserStudyStatisticsManager.newStudyStatisticsManager();
        // Only the first call assigns this, which gives the range and day methods a manager before
        // the first load completes.
        if (mStatisticsManager == null)
            mStatisticsManager = MTOUserStudyStatisticsManager.newStudyStatisticsManager();
        if (getView() != null)
            getView().startIndicatorWithMessage();

        new AsyncTask<Void, Void, Void>() {
            int ret = 0;
            MTOError error = null;
            int fromYear;
            int fromMonth;
            int fromDay;
            int toYear;
            int toMonth;
            int toDay;

            @Override
            protected Void doInBackground(Void... voids) {
                Context c = MTestMApplication.sContext;

                // The query span is taken from the new manager's own from and to dates.
                fromYear = manager.fromYear();
                fromMonth = manager.fromMonth();
                fromDay = manager.fromDay();
                toYear = manager.toYear();
                toMonth = manager.toMonth();
                toDay = manager.toDay();

                MTOUserStudyStatisticsLog[] logs = Globals.examManager().queryUserStudyStatisticsLogs(fromYear, fromMonth, fromDay, toYear, toMonth, toDay);
                // Each returned record and detail is loaded into the manager; a null array from
                // either query adds nothing.
                for (int i = 0; logs != null && i < logs.length; i++) {
                    manager.setStudyLogRecord(logs[i]);
                }

                MTOUserStudyStatisticsLogDetail[] logDetails = Globals.examManager().queryUserStudyStatisticsLogDetails(fromYear, fromMonth, fromDay, toYear, toMonth, toDay);
                for (int i = 0; logDetails != null && i < logDetails.length; i++) {
                    manager.addStudyLogDetail(logDetails[i]);
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);

                if (getView() != null)
                    getView().stopIndicator();

                // The swap runs on the main thread after stopIndicator, so the view reads the new
                // logs when showUserStatistics is called.
                mStatisticsManager = manager;
                mStatisLogs = mStatisticsManager.getStudyLogRecords();

                if (error != null) {
                    if (getView() != null)
                        getView().alertMessage(error);
                } else {
                    showView();
                }

                mLoading = false;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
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
