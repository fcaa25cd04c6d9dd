/*
 * Lets the user build an exam either from all questions or from a random pick per section, then
 * generates it through GenRandomExamViewModel. Two toggles restyle their buttons and set the view
 * model's state to 0 (all) or 1 (random), marking it changed. They also hide or show the section
 * list. SectionAdapter reports edits through the callback methods here, and each one forwards to
 * the view model. Once an exam is generated, ModifyExamScoreActivity opens for a result; if it
 * returns RESULT_OK, this screen also returns RESULT_OK and closes.
 */
package com.quasavo.mtestm.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.quasavo.mtestm.R;
import com.quasavo.mtestm.adapter.SectionAdapter;
import com.quasavo.mtestm.model.Section;
import com.quasavo.mtestm.viewinterface.IGenRandomExamView;
import com.quasavo.mtestm.viewmodel.GenRandomExamViewModel;

import java.util.ArrayList;
import java.util.Locale;

public class GenRandomExamActivity extends BaseActivity<IGenRandomExamView, GenRandomExamViewModel> implements IGenRandomExamView, SectionAdapter.MySectionCallBack {
    /**
     * Lets onActivityResult recognise the reply from ModifyExamScoreActivity.
     */
    public static final int REQUEST_CODE = 1;
    public static final int RESULT_CODE = 1;

    TextView mTitle;
    TextView mRandomNum;
    TextView mTitleNum;
    ListView mListView;
    Button mAllTitles;
    Button mRandomTitles;
    SectionAdapter mAdapter;
    Button mSetScore;
    RelativeLayout mRLAllTitles;
    RelativeLayout mRLRandomTitles;
    /**
     * The extras this screen was opened with, kept so they can be passed on to the score screen.
     */
    Bundle bundle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ButterKnife.bind(this);
        setContentView(R.layout.activity_gen_random_exam);
        bundle = getIntent().getExtras();
        mTitle = findViewById(R.id.tv_exam_title);
        mRLAllTitles = findViewById(R.id.rl_all);
        mRLRandomTitles = findViewById(R.id.rl_random);
        mAllTitles = findViewById(R.id.img_all_titles);
        mRandomTitles = findViewById(R.id.img_random_titles);
        mRandomNum = findViewById(R.id.tv_random_num);
        mListView = findViewById(R.id.lv_section);
        mTitleNum = findViewById(R.id.tv_title_num);
        mSetScore = findViewById(R.id.btn_set_score);

        // The activity is both the adapter's context and its callback for section edits.
        mAdapter = new SectionAdapter(this, this);
        mListView.setAdapter(mAdapter);
        createNavigationBar(R.layout.actionbar_gen_random_exam, R.id.navigation_titleview, R.id.navigation_left_touch_area,
                R.id.navigation_right_touch_area, getString(R.string.choose_question));
        // Both navigation buttons finish without setting a result, which the caller receives as a
        // cancel.
        setNavigationLeftBarButton(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        setNavigationRightBarButton(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        mTitle.setText(getViewModel().getTitle());
        mRLAllTitles.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The chosen toggle gets the btn_test_option_correct background with white text.
                // The other gets the unselect background and the blue text.
                mAllTitles.setBackgroundResource(R.mipmap.btn_test_option_correct);
                mAllTitles.setTextColor(Color.parseColor("#ffffff"));
                mRandomTitles.setBackgroundResource(R.mipmap.btn_test_option_unselect);
                mRandomTitles.setTextColor(Color.parseColor("#59A4F4"));
                // State 0 goes with a hidden section list, and state 1 below with a visible one.
                // Each switch also marks the view model changed.
                getViewModel().setState(0);
                getViewModel().markChanged();
                mListView.setVisibility(View.GONE);
            }
        });
        mRLRandomTitles.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mAllTitles.setBackgroundResource(R.mipmap.btn_test_option_unselect);
                mAllTitles.setTextColor(Color.parseColor("#59A4F4"));
                mRandomTitles.setBackgroundResource(R.mipmap.btn_test_option_correct);
                mRandomTitles.setTextColor(Color.parseColor("#ffffff"));
                getViewModel().setState(1);
                getViewModel().markChanged();
                mListView.setVisibility(View.VISIBLE);

            }
        });
        mSetScore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getViewModel().genRandomExam();
            }
        });
        setModelView(this);
    }

    @Override
    public Class<GenRandomExamViewModel> getViewModelClass() {
        return GenRandomExamViewModel.class;
    }

    @Override
    public void genExamSuccess(String newExamId) {
        Intent ModifyExamActivity = new Intent();
        ModifyExamActivity.setClass(this, ModifyExamScoreActivity.class);
        ModifyExamActivity.putExtra("ARG_EXAM_ID", newExamId);
        // putExtras merges in the received extras after ARG_EXAM_ID, so a same-named key in the
        // bundle would replace the new exam id.
        ModifyExamActivity.putExtras(bundle);
        startActivityForResult(ModifyExamActivity, REQUEST_CODE);

    }

    @Override
    public void showSection(ArrayList<Section> arrSections) {
        // The count shown comes from the view model's getSumLength, not from arrSections.size().
        // Locale.US keeps the number's digits in ASCII whatever the device locale.
        mTitleNum.setText(String.format(Locale.US, getString(R.string.questions_selected), getViewModel().getSumLength()));
        mAdapter.setItems(arrSections);
    }

    @Override
    public void showExam(int examQuestionCount) {
        mRandomNum.setText(String.format(Locale.US, getString(R.string.questions_selected), examQuestionCount));
    }

    @Override
    public void refreshView(final ArrayList<Section> sections) {
        getViewModel().refreshView(sections);
    }

    @Override
    public void isChange(boolean isChange) {
        getViewModel().markChanged();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a RESULT_OK reply carries through. Any other result leaves this screen open so the
        // user can adjust and generate again.
        switch (requestCode) {
            case REQUEST_CODE:
                if (RESULT_OK == resultCode) {
                    setResult(RESULT_OK);
                    finish();
                }
                break;
        }
    }
}
