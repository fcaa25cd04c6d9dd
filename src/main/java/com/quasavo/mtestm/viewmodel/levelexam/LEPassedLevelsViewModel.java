/*
 * Lists the best answers a user has for the levels of one exam, as display rows. reloadData reads
 * the exam, its full level set and the best answers from local storage by exam id, and then
 * showView turns each best answer into an ExamLevel with a title, a rule detail and a
 * pass/duration text. Every bind reloads and redraws, and getExamLevel and getLevelBestAnswer give
 * indexed access to the same loaded data.
 */
package com.quasavo.mtestm.viewmodel.levelexam;

import android.os.Bundle;
import android.text.TextUtils;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.MTestMApplication;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.common.MTODataConverter;
import com.quasavo.mtestm.common.MTOExam;
import com.quasavo.mtestm.common.MTOExamFullLevel;
import com.quasavo.mtestm.common.MTOExamLevel;
import com.quasavo.mtestm.common.MTOExamLevelAnswer;
import com.quasavo.mtestm.model.ExamLevel;
import com.quasavo.mtestm.viewinterface.levelexam.ILEPassedLevelsView;

import eu.inloop.viewmodel.AbstractViewModel;

import java.util.ArrayList;

public class LEPassedLevelsViewModel extends AbstractViewModel<ILEPassedLevelsView> {

    public static final String ARG_EXAM_ID = "ARG_EXAM_ID";

    String mExamId;

    static final String TAG = "LEUpdateLevels";

    boolean mLoading;
    ArrayList<MTOExamLevel> mLevels;
    MTOExam mExam;
    MTOExamFullLevel mFullLevel;
    MTOExamLevelAnswer[] mLevelBestAnswers;

    @Override
    public void onCreate(Bundle arguments, Bundle savedInstanceState) {
        super.onCreate(arguments, savedInstanceState);
        mLevels = null;
        mLoading = false;

        if (arguments != null) {
            // mExamId stays null when the argument is absent, and the local lookups in reloadData
            // then get a null id.
            if (arguments.get(ARG_EXAM_ID) != null) {
                mExamId = arguments.getString(ARG_EXAM_ID);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onBindView(ILEPassedLevelsView view) {
        super.onBindView(view);

        reloadData();
    }

    public MTOExamLevel getExamLevel(int index) {
        // Valid only after reloadData has run, since mFullLevel is null before the first bind.
        return mFullLevel.getLevel(index);
    }

    public void reloadData() {
        mExam = Globals.examManager().localGetExam(mExamId);
        mFullLevel = Globals.examManager().localGetExamFullLevel(mExamId);
        // The reads are synchronous on the calling thread and are repeated on every bind.
        mLevelBestAnswers = Globals.examManager().localGetExamLevelBestAnswers(mExamId);

        showView();
    }

    public MTOExamLevelAnswer getLevelBestAnswer(int index) {
        // Returns null both before any answers are loaded and for an index past the end, so
        // callers need only one null check.
        if (mLevelBestAnswers == null) {
            return null;
        }
        if (index >= mLevelBestAnswers.length) {
            return null;
        } else {
            return mLevelBestAnswers[index];
        }
    }

    public String getExamId() {
        return mExamId;
    }

    void showView() {
        if (getView() == null) {
            return;
        }

        // Without best answers no rows are sent, so the view keeps whatever it showed before.
        if (mLevelBestAnswers == null){
            return;
        }

        ArrayList<ExamLevel> array = new ArrayList<>();

        for(MTOExamLevelAnswer answer : mLevelBestAnswers) {

            // Rows follow the order of the best-answer array, and each finds its level by the
            // answer's level number, not by its position in the array.
            MTOExamLevel examLevel = mFullLevel.getLevel(answer.levelNo());

            ExamLevel level = new ExamLevel();

            level.no = examLevel.no();
            level.title = examLevel.levelTitle();
            // An empty level title falls back to the numbered label, with the zero-based number
            // shown plus one.
            if (TextUtils.isEmpty(level.title)) {
                level.title = String.format(MTestMApplication.sContext.getString(R.string.level_no), level.no + 1);
            }
            // A max-wrongs rule of 0 means every answer must be correct and uses the two-value
            // format; any other value adds the allowed wrongs as a third value.
            if (examLevel.getRuleMaxWrongs() == 0) {
                level.detail = String.format(MTestMApplication.sContext.getString(R.string.total_choose_all_correct),
                        examLevel.questionsCount(), examLevel.selectedQuestionsCount());
            } else {
                level.detail = String.format(MTestMApplication.sContext.getString(R.string.total_choose_max_wrongs),
                        examLevel.questionsCount(), examLevel.selectedQuestionsCount(), examLevel.getRuleMaxWrongs());
            }

            String passed = MTestMApplication.sContext.getString(R.string.unpassed_exam_level);
            // The pass text comes from answer.success(); it is combined with the localized
            // duration in one answer string.
            if(answer.success())
            {
                passed = MTestMApplication.sContext.getString(R.string.passed_exam_level);
            }

            String duration = MTODataConverter.localizedDuration(answer.duration());
            level.answer = String.format(MTestMApplication.sContext.getString(R.string.answer_score_duration), passed, duration);

            array.add(level);
        }

        getView().showView(array);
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
