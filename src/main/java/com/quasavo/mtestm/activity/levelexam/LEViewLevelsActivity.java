/*
 * Shows an exam's levels and their sections in a list and opens a tapped row in a view-only answer
 * sheet. The view model supplies the rows through showView and answers lookups by position and by
 * level number. A tap builds an MTOExamAnswer marked as viewing, not testing and not saved, and
 * pairs it with the level in an MTOLevelExamASInterface. It then loads an MTOAnswerSheetManager
 * and, for a section row, moves it to that section's first question before handing it to
 * MTOLEAnswerQuestionActivity.
 */
package com.quasavo.mtestm.activity.levelexam;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import butterknife.ButterKnife;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.activity.BaseActivity;
import com.quasavo.mtestm.activity.answersheetv2.MTOLEAnswerQuestionActivity;
import com.quasavo.mtestm.adapter.levelexam.LEExamLevelSectionAdapter;
import com.quasavo.mtestm.common.MTOAnswerSheetManager;
import com.quasavo.mtestm.common.MTOExamAnswer;
import com.quasavo.mtestm.common.MTOExamLevel;
import com.quasavo.mtestm.common.MTOInteger;
import com.quasavo.mtestm.common.MTOLevelExamASInterface;
import com.quasavo.mtestm.common.MTOPrefs;
import com.quasavo.mtestm.model.ExamLevelOrSection;
import com.quasavo.mtestm.viewinterface.levelexam.ILEViewLevelsView;
import com.quasavo.mtestm.viewmodel.levelexam.LEViewLevelsViewModel;

import java.util.ArrayList;
import java.util.Locale;

public class LEViewLevelsActivity extends BaseActivity<ILEViewLevelsView, LEViewLevelsViewModel>
        implements ILEViewLevelsView {
    ListView mListView;
    LEExamLevelSectionAdapter mAdapter;

    @Override
    public Class<LEViewLevelsViewModel> getViewModelClass() {
        return LEViewLevelsViewModel.class;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exam_rank);
        ButterKnife.bind(this);

        getIntent();
        mListView = (ListView) findViewById(R.id.list_view_main);

        createNavigationBar(R.layout.actionbar_back_title, R.id.navigation_titleview, R.id.navigation_left_touch_area,
                R.id.navigation_right_touch_area, getString(R.string.action_preview_sequential));
        setNavigationLeftBarButton(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        mAdapter = new LEExamLevelSectionAdapter(this);
        mListView.setAdapter(mAdapter);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, final int i, long l) {
                // Positions map straight to view model items, so the adapter must show the same
                // list that showView received. A row whose level number has no level is ignored.
                ExamLevelOrSection item = getViewModel().getItem(i);
                MTOExamLevel examLevel = getViewModel().getExamLevel(item.levelNo);
                if (examLevel == null)
                    return;
                examLevel.no();

                // Settings for browsing: not a test, nothing saved, no batch, zero full score and
                // an empty title.
                MTOExamAnswer examAnswer = new MTOExamAnswer();
                examAnswer.setExamId(getViewModel().getExamId());
                examAnswer.setIsTest(false);
                examAnswer.setIsView(true);
                examAnswer.setNeedSave(false);
                examAnswer.setIsPartQuestions(false);
                examAnswer.setBatchType(MTOExamAnswer.MTExamAnswerBatchType_None);
                examAnswer.setFullScore(0.0);
                examAnswer.setTitle("");

                MTOLevelExamASInterface asInterface = new MTOLevelExamASInterface(
                        Globals.examManager(),
                        examAnswer,
                        examLevel);
                // Choice options are randomized, wrong answers are added automatically, and the
                // consecutive-correct count comes from the stored preferences, narrowed to short.
                asInterface.option().setParamRandomedChoiceOptions(true);
                asInterface.option().setAutoAddWrongs(true);
                asInterface.option().setARWContTimes((short)MTOPrefs.getARWContCorrectTimes());
                MTOAnswerSheetManager asManager = new MTOAnswerSheetManager(asInterface);
                // Each step returns 0 on success. initPages runs only after a successful
                // loadStruct, and the section jump needs both to succeed.
                int ret = asManager.loadStruct();
                if (ret == 0)
                    ret = asManager.initPages();
                if (ret == 0 && item.isSection) {
                    // The key is the section's first question number relative to the level: a
                    // level starting at 40 and a section at 52 give the key "12". If no item
                    // matches, the sheet stays where initPages left it.
                    int relativeNo = examLevel.getSection(item.sectionNo).smallStartQuestionNo() - examLevel.smallStartQuestionNo();
                    MTOInteger itemIndex = new MTOInteger();
                    if (asManager.getItemIndexByKey(0, String.format(Locale.US, "%d", relativeNo), itemIndex))
                        asManager.gotoPageAtItemIndex(itemIndex.value);
                }
                asManager.setWeakReference(true);

                Intent intent = new Intent();
                intent.setClass(LEViewLevelsActivity.this, MTOLEAnswerQuestionActivity.class);
                intent.putExtra("ARG_ASMANAGER", asManager);
                intent.putExtra("ARG_ASMANAGER_IS_WEAK_REFERENCE", false);
                startActivity(intent);
            }
        });

        setModelView(this);
    }

    @Override
    public void showView(ArrayList<ExamLevelOrSection> items) {
        // Rows reach the adapter in the same order the view model uses for getItem.
        mAdapter.setItems(items);
    }
}
