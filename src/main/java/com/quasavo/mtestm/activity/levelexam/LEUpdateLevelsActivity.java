/*
 * Lists an exam's levels for editing. Each tap opens LEUpdateOneLevelActivity for the chosen level
 * and waits for its result. Rows come from the view model through showView. Whenever the edit
 * screen returns, the view model is asked to reload, whatever the result code, so changes show up
 * in the list.
 */
package com.quasavo.mtestm.activity.levelexam;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import butterknife.ButterKnife;

import com.quasavo.mtestm.R;
import com.quasavo.mtestm.activity.BaseActivity;
import com.quasavo.mtestm.adapter.levelexam.LEExamLevelAdapter;
import com.quasavo.mtestm.model.ExamLevel;
import com.quasavo.mtestm.viewinterface.levelexam.ILEUpdateLevelsView;
import com.quasavo.mtestm.viewmodel.levelexam.LEUpdateLevelsViewModel;

import java.util.ArrayList;

public class LEUpdateLevelsActivity extends BaseActivity<ILEUpdateLevelsView, LEUpdateLevelsViewModel> implements ILEUpdateLevelsView {
    /**
     * Request code sent with the edit screen. onActivityResult checks it before reloading.
     */
    static final int REQUEST_UPDATE_ONE_LEVEL = 1001;

    LEExamLevelAdapter mAdapter;
    ListView mListView;

    @Override
    public Class<LEUpdateLevelsViewModel> getViewModelClass() {
        return LEUpdateLevelsViewModel.class;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_exam_rank);
        ButterKnife.bind(this);

        getIntent();

        mListView = (ListView)findViewById(R.id.list_view_main);

        createNavigationBar(R.layout.actionbar_back_title, R.id.navigation_titleview,
                R.id.navigation_left_touch_area, R.id.navigation_right_touch_area, getString(R.string.levels_settings));

        setNavigationLeftBarButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mAdapter = new LEExamLevelAdapter(this);
        mListView.setAdapter(mAdapter);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent();
                intent.setClass(LEUpdateLevelsActivity.this, LEUpdateOneLevelActivity.class);
                // The level is picked by row position from the view model and passed as its
                // instance handle.
                intent.putExtra("ARG_EXAM_LEVEL_HANDLE", getViewModel().getExamLevel(position).getInstanceHandle());
                // The default property is attached only when the view model has one, so the edit
                // screen may get no such extra.
                if (getViewModel().getDefaultProp() != null) {
                    intent.putExtra("ARG_LEVEL_DEFAULT_PROP", getViewModel().getDefaultProp());
                }
                startActivityForResult(intent, REQUEST_UPDATE_ONE_LEVEL);
            }
        });

        setModelView(this);
    }

    @Override
    public void showView(ArrayList<ExamLevel> items) {
        // Replaces the adapter's rows, including after a reload.
        mAdapter.setItems(items);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The result code is not checked, so even a cancelled edit triggers a reload.
        if (requestCode == REQUEST_UPDATE_ONE_LEVEL) {
            getViewModel().reloadData();
        }

    }
}
