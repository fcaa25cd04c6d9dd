/*
 * Lists an exam's levels and their sections for the level viewer screen. Each time a view binds,
 * reloadData reads the exam and its full level structure from the exam manager's local store. It
 * flattens the mixed sequence of levels and sections into ExamLevelOrSection rows and passes the
 * list to the view. Level lookups for a row go back to the exam manager by exam id and number.
 */
package com.quasavo.mtestm.viewmodel.levelexam;

import android.os.Bundle;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.common.MTOExam;
import com.quasavo.mtestm.common.MTOExamFullLevel;
import com.quasavo.mtestm.common.MTOExamLevel;
import com.quasavo.mtestm.common.MTOExamLevelSection;
import com.quasavo.mtestm.common.MTOInteger;
import com.quasavo.mtestm.common.MTOLong;
import com.quasavo.mtestm.model.ExamLevelOrSection;
import com.quasavo.mtestm.viewinterface.levelexam.ILEViewLevelsView;

import eu.inloop.viewmodel.AbstractViewModel;

import java.util.ArrayList;

public class LEViewLevelsViewModel extends AbstractViewModel<ILEViewLevelsView> {

    static final String TAG = "LEViewLevels";
    public static final String ARG_EXAM_ID = "ARG_EXAM_ID";

    boolean mLoading;
    /**
     * Read from the arguments; it stays null if absent, and every lookup passes it to the exam
     * manager as it is.
     */
    String mExamId;
    MTOExam mExam;
    MTOExamFullLevel mFullLevel;
    /**
     * Rows in display order; getItem indexes it with the same positions the view shows.
     */
    ArrayList<ExamLevelOrSection> mItems;

    @Override
    public void onCreate(Bundle arguments, Bundle savedInstanceState) {
        super.onCreate(arguments, savedInstanceState);
        mItems = new ArrayList<ExamLevelOrSection>();
        mLoading = false;
        if (arguments != null) {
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
    public void onBindView(ILEViewLevelsView view) {
        super.onBindView(view);
        reloadData();
    }

    public void reloadData() {
        mExam = Globals.examManager().localGetExam(mExamId);
        mFullLevel = Globals.examManager().localGetExamFullLevel(mExamId);

        int levelsAndSectionsCount = mFullLevel.getLevelsAndSectionsCount();

        mItems.clear();

        int sectionNo = 0;
        for (int i = 0; i < levelsAndSectionsCount; i++) {
            MTOInteger type = new MTOInteger();
            MTOLong levelHandle = new MTOLong();
            MTOLong sectionHandle = new MTOLong();

            // Each entry reports its type and handles through out-parameters. An entry for which
            // this call returns false is skipped, so positions in mItems can differ from the
            // indices here.
            boolean success = mFullLevel.getLevelOrSection(i, type, levelHandle, sectionHandle);
            if (success) {
                ExamLevelOrSection item = new ExamLevelOrSection();
                // type 1 marks a section entry
                item.isSection = (type.value == 1);

                // The level handle is read for sections too, so a section row keeps its level's
                // number while its title and question count are replaced by the section's.
                MTOExamLevel level = new MTOExamLevel(levelHandle.value);
                item.title = level.levelTitle();
                item.questionsCount = level.questionsCount();
                item.levelNo = level.no();

                // sectionNo is the section's place in its level, as MTOExamLevel.getSection takes it; the
                // section's own no() counts the sections of the whole exam.
                if (item.isSection) {
                    MTOExamLevelSection section = new MTOExamLevelSection(sectionHandle.value);
                    item.title = section.sectionTitle();
                    item.questionsCount = section.questionsCount();
                    // For example, the sequence level, section, section, level, section gives
                    // section numbers 0, 1 and then 0 again, because each level row resets the
                    // counter.
                    item.sectionNo = sectionNo++;
                } else {
                    sectionNo = 0;
                }

                mItems.add(item);
            }
        }

        // mItems is refilled even with no view bound; showView then simply returns.
        showView();
    }

    public String getExamId() {
        return mExamId;
    }

    public MTOExamLevel getExamLevel(int levelNo) {
        return Globals.examManager().localGetExamLevel(mExamId, levelNo);
    }

    public MTOExamLevel getExamLevelSection(int sectionNo) {
        return Globals.examManager().localGetExamLevel(mExamId, sectionNo);
    }

    public ExamLevelOrSection getItem(int position) {
        return mItems.get(position);
    }

    void showView() {
        if (getView() == null) {
            return;
        }
        getView().showView(mItems);
    }

    //------------------------------------------------------
    // Overridden method
    //------------------------------------------------------
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
