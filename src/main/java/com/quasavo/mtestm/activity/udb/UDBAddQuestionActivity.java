/*
 * Lets the user file one question under a chosen category and difficulty level, then closes with
 * RESULT_OK when the view model reports success or with RESULT_CANCELED on back or the left
 * navigation button. The activity sends widget changes into UDBAddQuestionViewModel and redraws
 * from it in showView. The category is picked in UDBChooseCategoryActivity and returned through
 * onActivityResult. Saving is left to the view model, which calls back onAddToUDBSuccess.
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
import com.quasavo.mtestm.viewinterface.udb.IUDBAddQuestionView;
import com.quasavo.mtestm.viewmodel.udb.UDBAddQuestionViewModel;

public class UDBAddQuestionActivity extends BaseActivity<IUDBAddQuestionView, UDBAddQuestionViewModel> implements IUDBAddQuestionView {
    /**
     * Matched in onActivityResult to recognise the category chooser's reply.
     */
    public static final int REQUEST_CHOOSE_CATEGORY = 1001;

    View mLayoutCategory;
    TextView mTVCategory;
    Spinner mSpinnerDiffLevel;
    Button mButtonDone;

    @Override
    public Class<UDBAddQuestionViewModel> getViewModelClass() {
        return UDBAddQuestionViewModel.class;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before ButterKnife.bind and the findViewById calls below, or they
        // find no views.
        setContentView(R.layout.udb_activity_add_to_udb);
        ButterKnife.bind(this);

        boolean bECCn = Globals.isMTestMCN() || Globals.isMTestMEECN();

        Intent intent = getIntent();

        mLayoutCategory = (View)findViewById(R.id.layout_category);
        mTVCategory = (TextView)findViewById(R.id.tv_category_value);
        mSpinnerDiffLevel = (Spinner)findViewById(R.id.spinner_diff_level);
        mButtonDone = (Button)findViewById(R.id.button_done);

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
                intent.setClass(UDBAddQuestionActivity.this, UDBChooseCategoryActivity.class);
                // The current category id goes out under ARG_CATEGORY_ID, and onActivityResult
                // reads the picked id and title back under ARG_CATEGORY_ID and ARG_CATEGORY_TITLE.
                intent.putExtra("ARG_CATEGORY_ID", getViewModel().getCategoryId());

                startActivityForResult(intent, REQUEST_CHOOSE_CATEGORY);
            }
        });

        mSpinnerDiffLevel.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The index is stored unchanged, so selecting the third entry stores level 2.
                getViewModel().setDifficultyLevel(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        mButtonDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The screen does not close here; it closes only when the view model calls
                // onAddToUDBSuccess.
                getViewModel().addToUDB();
            }
        });

        // Runs last, so every widget field and listener is set before the view model is attached
        // to this view.
        setModelView(this);
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onAddToUDBSuccess() {
        // No extras are returned, so the caller learns only that a question was added.
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void showView() {
        mTVCategory.setText(getViewModel().getCategoryTitle());
        // Uses the same index mapping as the spinner listener.
        mSpinnerDiffLevel.setSelection(getViewModel().getDifficultyLevel());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled chooser leaves the category unchanged.
        if (REQUEST_CHOOSE_CATEGORY == requestCode && resultCode == RESULT_OK) {
            Bundle bundle = data.getExtras();
            int catId = bundle.getInt("ARG_CATEGORY_ID");
            String catTitle = bundle.getString("ARG_CATEGORY_TITLE");

            getViewModel().setCategory(catId, catTitle);
            // The label is reread from the view model, so it shows whatever setCategory stored
            // rather than the raw extra.
            mTVCategory.setText(getViewModel().getCategoryTitle());
        }
    }
}
