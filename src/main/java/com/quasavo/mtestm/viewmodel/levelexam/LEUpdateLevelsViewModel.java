/*
 * Builds display rows for every level of one exam, for the level update screen. reloadData reads
 * the exam and its full level set from local storage by exam id, and showView turns levels 0 to
 * getLevelsCount()-1 into ExamLevel rows with a title and rule detail. Every bind reloads, and an
 * optional serialized ExamLevelDefaultProp from the arguments is kept for the view to read.
 */
package com.quasavo.mtestm.viewmodel.levelexam;

import android.os.Bundle;
import android.text.TextUtils;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.MTestMApplication;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.common.MTOExam;
import com.quasavo.mtestm.common.MTOExamFullLevel;
import com.quasavo.mtestm.common.MTOExamLevel;
import com.quasavo.mtestm.model.ExamLevel;
import com.quasavo.mtestm.model.ExamLevelDefaultProp;
import com.quasavo.mtestm.viewinterface.levelexam.ILEUpdateLevelsView;

import eu.inloop.viewmodel.AbstractViewModel;

import java.util.ArrayList;

public class LEUpdateLevelsViewModel extends AbstractViewModel<ILEUpdateLevelsView> {

    public static final String ARG_EXAM_ID = "ARG_EXAM_ID";
    public static final String ARG_LEVEL_DEFAULT_PROP = "ARG_LEVEL_DEFAULT_PROP";

    String mExamId;
    ExamLevelDefaultProp mDefaultProp;

    static final String TAG = "LEUpdateLevels";

    boolean mLoading;
    ArrayList<MTOExamLevel> mLevels;
    MTOExam mExam;
    MTOExamFullLevel mFullLevel;

    @Override
    public void onCreate(Bundle arguments, Bundle savedInstanceState) {
        super.onCreate(arguments, savedInstanceState);
        mLevels = null;
        mLoading = false;
        mDefaultProp = null;

        if (arguments != null) {
            if (arguments.get(ARG_EXAM_ID) != null) {
                mExamId = arguments.getString(ARG_EXAM_ID);
            }

            if (arguments.get(ARG_LEVEL_DEFAULT_PROP) != null) {
                // The default properties come from a Serializable argument and stay null when the
                // key is absent.
                mDefaultProp = (ExamLevelDefaultProp) arguments.getSerializable(ARG_LEVEL_DEFAULT_PROP);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onBindView(ILEUpdateLevelsView view) {
        super.onBindView(view);

        // Each bind reads the levels again from local storage, so edits saved while the screen was
        // away show up on return.
        reloadData();
    }

    public MTOExamLevel getExamLevel(int index) {
        // Valid only after reloadData, since mFullLevel is null until the first bind.
        return mFullLevel.getLevel(index);
    }

    public ExamLevelDefaultProp getDefaultProp() {
        return mDefaultProp;
    }

    public void reloadData() {
        mExam = Globals.examManager().localGetExam(mExamId);
        mFullLevel = Globals.examManager().localGetExamFullLevel(mExamId);

        showView();
    }

    void showView() {
        // Without a bound view nothing is built; reloadData still refreshes the fields.
        if (getView() == null)
            return;

        ArrayList<ExamLevel> array = new ArrayList<>();

        int count = mFullLevel.getLevelsCount();

        // Rows follow level index order, and each row's number comes from the level's own no(),
        // not from the loop index.
        for(int i = 0; i < count; i++) {

            MTOExamLevel level = mFullLevel.getLevel(i);

            ExamLevel examLevel = new ExamLevel();

            examLevel.no = level.no();
            examLevel.title = level.levelTitle();
            // A level with an empty title is labelled by its zero-based number plus one, so level
            // 2 shows as 3.
            if (TextUtils.isEmpty(examLevel.title)) {
                examLevel.title = String.format(MTestMApplication.sContext.getString(R.string.level_no), examLevel.no + 1);
            }

            // A max-wrongs rule of 0 is shown as all correct with total and selected question
            // counts; otherwise the allowed wrongs are added as a third value.
            if (level.getRuleMaxWrongs() == 0) {
                examLevel.detail = String.format( MTestMApplication.sContext.getString(R.string.total_choose_all_correct),
                        level.questionsCount(), level.selectedQuestionsCount());
            } else {
                examLevel.detail = String.format(MTestMApplication.sContext.getString(R.string.total_choose_max_wrongs),
                        level.questionsCount(), level.selectedQuestionsCount(), level.getRuleMaxWrongs());
            }

            array.add(examLevel);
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
