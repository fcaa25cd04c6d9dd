/*
 * Lists the levels of one exam that the user has passed, with rows supplied by the view model
 * through showView. A tap looks up two things: the level, by the row's level number, through the
 * global exam manager, and the best answer, by row position, through the view model. It then opens
 * LEPassedLevelDetailActivity with the exam id and both instance handles. The detail screen is
 * started without a result, so the list does not refresh when the user comes back.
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
import com.quasavo.mtestm.adapter.levelexam.LEPassedLevelAdapter;
import com.quasavo.mtestm.common.MTOExamLevel;
import com.quasavo.mtestm.common.MTOExamLevelAnswer;
import com.quasavo.mtestm.model.ExamLevel;
import com.quasavo.mtestm.viewinterface.levelexam.ILEPassedLevelsView;
import com.quasavo.mtestm.viewmodel.levelexam.LEPassedLevelsViewModel;

import java.util.ArrayList;

public class LEPassedLevelsActivity extends BaseActivity<ILEPassedLevelsView, LEPassedLevelsViewModel> implements ILEPassedLevelsView {
    static final int REQUEST_UPDATE_ONE_LEVEL = 1001;

    /**
     * Holds the rows last passed to showView. Item clicks read from it by position.
     */
    LEPassedLevelAdapter mAdapter;
    ListView mListView;

    @Override
    public Class<LEPassedLevelsViewModel> getViewModelClass() {
        return LEPassedLevelsViewModel.class;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_exam_rank);
        ButterKnife.bind(this);

        getIntent();

        mListView = (ListView)findViewById(R.id.list_view_main);

        createNavigationBar(R.layout.actionbar_back_title, R.id.navigation_titleview,
                R.id.navigation_left_touch_area, R.id.navigation_right_touch_area, getString(R.string.passed_levels));

        setNavigationLeftBarButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mAdapter = new LEPassedLevelAdapter(this);
        mListView.setAdapter(mAdapter);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The level is looked up by its number, but the best answer is looked up by list
                // position. The view model's answers must therefore be in the same order as the
                // adapter rows.
                ExamLevel examLevel = mAdapter.getItem(position);
                int index = examLevel.no;
                MTOExamLevel level = Globals.examManager().localGetExamLevel(getViewModel().getExamId(), index);
                // A tap does nothing if the level is not stored locally or has no best answer.
                if (level == null) {
                    return;
                }

                MTOExamLevelAnswer levelAnswer = getViewModel().getLevelBestAnswer(position);
                if (levelAnswer == null) {
                    return;
                }

                Intent intent = new Intent();
                intent.setClass(LEPassedLevelsActivity.this, LEPassedLevelDetailActivity.class);

                // The detail screen gets the level and the answer as instance handles, not as
                // objects.
                intent.putExtra("ARG_EXAM_ID", getViewModel().getExamId());
                intent.putExtra("ARG_EXAM_LEVEL_HANDLE", level.getInstanceHandle());
                intent.putExtra("ARG_EXAM_LEVEL_ANSWER_HANDLE", levelAnswer.getInstanceHandle());
                startActivity(intent);
            }
        });

        setModelView(this);
    }

    /**
     * Replaces the adapter's rows with the given list.
     */
    @Override
    public void showView(ArrayList<ExamLevel> items) {
        mAdapter.setItems(items);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
}
