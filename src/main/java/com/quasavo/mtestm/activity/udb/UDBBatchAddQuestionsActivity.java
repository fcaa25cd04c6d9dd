/*
 * Lets the user add a prepared group of questions under one chosen category and difficulty level,
 * showing the group's title and detail text above the pickers. Widget changes go into
 * UDBBatchAddQuestionsVM, and showView redraws every label and the spinner from it. The category
 * comes back from UDBChooseCategoryActivity through onActivityResult. Pressing Done asks the view
 * model to run batchAddToUDB, and the screen closes with RESULT_OK only when
 * onBatchAddToUDBSuccess is called back. Back and the left navigation button close it with
 * RESULT_CANCELED.
 */
package com.quasavo.mtestm.activity.udb;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.activity.BaseActivity;
import com.quasavo.mtestm.viewinterface.udb.IUDBBatchAddQuestionsView;
import com.quasavo.mtestm.viewmodel.udb.UDBBatchAddQuestionsVM;

public class UDBBatchAddQuestionsActivity extends BaseActivity<IUDBBatchAddQuestionsView, UDBBatchAddQuestionsVM> implements IUDBBatchAddQuestionsView {
    /**
     * Compared with requestCode in onActivityResult to spot the category chooser's reply.
     */
    public static final int REQUEST_CHOOSE_CATEGORY = 1001;

    TextView mTVQuestionsTitle;
    TextView mTVQuestionsDetail;
    View mLayoutCategory;
    TextView mTVCategory;
    Spinner mSpinnerDiffLevel;
    Button mButtonDone;

    @Override
    public Class<UDBBatchAddQuestionsVM> getViewModelClass() {
        return UDBBatchAddQuestionsVM.class;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set before binding and lookups so the widget ids resolve.
        setContentView(R.layout.udb_activity_batch_add_to_udb);
        ButterKnife.bind(this);

        boolean bECCn = Globals.isMTestMCN() || Globals.isMTestMEECN();

        Intent intent = getIntent();

        mLayoutCategory = (View)findViewById(R.id.layout_category);
        mTVCategory = (TextView)findViewById(R.id.tv_category_value);
        mSpinnerDiffLevel = (Spinner)findViewById(R.id.spinner_diff_level);
        mButtonDone = (Button)findViewById(R.id.button_done);

        // These two labels are filled only in showView, from the view model's questions title and
        // detail.
        mTVQuestionsTitle = (TextView)findViewById(R.id.tv_questions_title);
        mTVQuestionsDetail = (TextView)findViewById(R.id.tv_questions_detail);

        //Difficulty Levels
        ArrayAdapter<CharSequence> langadapter = ArrayAdapter.createFromResource(this, R.array.udb_difficult_level, android.R.layout.simple_spinner_item);
        langadapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinnerDiffLevel.setAdapter(langadapter);

        createNavigationBar(R.layout.actionbar_create_group, R.id.navigation_titleview, R.id.navigation_left_touch_area, 0, getString(R.string.add_question_to_udb));
        setNavigationLeftBarButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        mLayoutCategory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(UDBBatchAddQuestionsActivity.this, UDBChooseCategoryActivity.class);
                // The current id is sent under ARG_CATEGORY_ID, and the reply is read under
                // ARG_CATEGORY_ID and ARG_CATEGORY_TITLE.
                intent.putExtra("ARG_CATEGORY_ID", getViewModel().getCategoryId());

                startActivityForResult(intent, REQUEST_CHOOSE_CATEGORY);
            }
        });

        mSpinnerDiffLevel.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The position is stored as is, so the first entry means level 0.
                getViewModel().setDifficultyLevel(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        mButtonDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing waits for onBatchAddToUDBSuccess, so a failed batch keeps the user on
                // this screen.
                getViewModel().batchAddToUDB();
            }
        });

        // Attaching the view comes after all fields and listeners are assigned, so callbacks find
        // them set.
        setModelView(this);
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onBatchAddToUDBSuccess() {
        // RESULT_OK carries no data; the caller only knows the batch was added.
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void showView() {
        mTVQuestionsTitle.setText(getViewModel().getQuestionsTitle());
        mTVQuestionsDetail.setText(getViewModel().getQuestionsDetail());

        mTVCategory.setText(getViewModel().getCategoryTitle());
        // Uses the same index mapping as the spinner listener.
        mSpinnerDiffLevel.setSelection(getViewModel().getDifficultyLevel());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK reply from the chooser changes the category; a cancel keeps the old one.
        if (REQUEST_CHOOSE_CATEGORY == requestCode && resultCode == RESULT_OK) {
            Bundle bundle = data.getExtras();
            int catId = bundle.getInt("ARG_CATEGORY_ID");
            String catTitle = bundle.getString("ARG_CATEGORY_TITLE");

            getViewModel().setCategory(catId, catTitle);
            // The label is read back from the view model after setCategory rather than taken from
            // the extra.
            mTVCategory.setText(getViewModel().getCategoryTitle());
        }
    }
}
