/*
 * Sets up a custom practice or test from the user's question database. The user filters by
 * categories and difficulty levels, toggles the mastered, wrong-only and favourite-only options,
 * and sets how many questions to draw per group. Every choice is written to the view model, which
 * holds the state and redraws the screen through the view-interface callbacks showView and
 * updateTotalChosenCount. Categories and difficulties are picked in separate screens started for a
 * result. The OK button takes the drawn question numbers, wraps them in an answer batch and an
 * answer-sheet manager, and opens the answer activity.
 */
package com.quasavo.mtestm.activity.udb;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.activity.BaseActivity;
import com.quasavo.mtestm.activity.MultiSelectItemActivity;
import com.quasavo.mtestm.activity.answersheetv2.MTOUDBAnswerQuestionActivity;
import com.quasavo.mtestm.adapter.ChooseGeneralQRandItemView;
import com.quasavo.mtestm.adapter.ChooseRandomAdapter;
import com.quasavo.mtestm.common.MTOAnswerSheetManager;
import com.quasavo.mtestm.common.MTOExamAnswer;
import com.quasavo.mtestm.common.MTOPrefs;
import com.quasavo.mtestm.common.MTOUDBASInterface;
import com.quasavo.mtestm.model.ChooseGeneralQItem;
import com.quasavo.mtestm.model.UDBQuestionNo;
import com.quasavo.mtestm.viewinterface.udb.IUDBChooseQuestionView;
import com.quasavo.mtestm.viewmodel.udb.UDBChooseQuestionViewModel;

import java.util.ArrayList;
import java.util.Locale;

public class UDBChooseQuestionActivity extends BaseActivity<IUDBChooseQuestionView, UDBChooseQuestionViewModel> implements IUDBChooseQuestionView, ChooseGeneralQRandItemView.ChooseGeneralQRandItemViewCallBack {

    public static final int REQUEST_CHOOSE_CATEGORIES = 1001;
    public static final int REQUEST_CHOOSE_DIFFICULTIES = 1002;

    /**
     * Analytics handle, obtained only when Globals.analyticsHelper exists; each logging call
     * checks the same helper again.
     */
    private Object analysticsInstance;

    View mLayoutCategory;
    TextView mTVCategories;
    View mLayoutDifficulty;
    TextView mTVDifficulties;
    CheckBox mCBIncludeMastered;
    CheckBox mCBWrongsOnly;
    CheckBox mCBFavoritesOnly;
    LinearLayout mListViewRandom;
    Button mButtonOK;
    TextView mTVSelectedCount;
    ChooseRandomAdapter mAdapterRandom;
    /**
     * One row view per entry of the list last passed to showView, kept so later redraws can update
     * rows instead of recreating them.
     */
    ArrayList<ChooseGeneralQRandItemView> mRandItemViews;

    @Override
    public Class<UDBChooseQuestionViewModel> getViewModelClass() {
        return UDBChooseQuestionViewModel.class;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.udb_activity_choose_question);
        ButterKnife.bind(this);

        if (!Globals.isMTestMCN()) {
            Globals.isMTestMEECN();
        }

        if (Globals.analyticsHelper != null) {
            analysticsInstance = Globals.analyticsHelper.getInstance(this);
        }

        mLayoutCategory = findViewById(R.id.layout_category);
        mTVCategories = (TextView) findViewById(R.id.tv_categories);
        mLayoutDifficulty = findViewById(R.id.layout_difficulty);
        mTVDifficulties = (TextView) findViewById(R.id.tv_difficulties);
        mCBIncludeMastered = (CheckBox) findViewById(R.id.cb_include_mastered);
        mCBWrongsOnly = (CheckBox) findViewById(R.id.cb_wrongs_only);
        mCBFavoritesOnly = (CheckBox) findViewById(R.id.cb_favorites_only);
        mListViewRandom = (LinearLayout) findViewById(R.id.lv_random);
        mButtonOK = (Button) findViewById(R.id.btn_ok);
        mTVSelectedCount = (TextView) findViewById(R.id.tv_selected_count);

        // The title comes from the view model, which is already usable here although this view is
        // attached to it only at the end of onCreate.
        this.createNavigationBar(R.layout.actionbar_create_group, R.id.navigation_titleview, R.id.navigation_left_touch_area, 0, getViewModel().getTitle());
        this.setNavigationLeftBarButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Leaving through the bar button reports RESULT_CANCELED, the same as system back.
                UDBChooseQuestionActivity.this.setResult(RESULT_CANCELED);
                finish();
            }
        });

        // Each checkbox pushes its change straight to the view model. showView sets them back from
        // the view model, and CompoundButton calls the listener only when the state actually
        // changes, so that does not loop.
        mCBIncludeMastered.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                getViewModel().setIncludeMastered(checked);
            }
        });
        mCBWrongsOnly.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                getViewModel().setWrongsOnly(checked);
            }
        });
        mCBFavoritesOnly.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                getViewModel().setFavoritesOnly(checked);
            }
        });
        mLayoutCategory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setClass(UDBChooseQuestionActivity.this, UDBMSelectCategoryActivity.class);
                // The category selector gets the view model's full category handle and is started
                // for a result.
                intent.putExtra("ARG_FULL_CATEGORY_HANDLE", getViewModel().getFullCategoryHandle());
                startActivityForResult(intent, REQUEST_CHOOSE_CATEGORIES);
            }
        });
        mLayoutDifficulty.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setClass(UDBChooseQuestionActivity.this, MultiSelectItemActivity.class);
                // Difficulty choice reuses the generic multi-select screen: the titles and
                // currently selected ids go in, and ARG_SELECTED_INDEXES comes back in
                // onActivityResult.
                intent.putExtra("ARG_ITEM_TITLES", getViewModel().getAllDifficultyTitles());
                intent.putExtra("ARG_SELECTED_INDEXES", getViewModel().getSelectedDifficultyIds());
                startActivityForResult(intent, REQUEST_CHOOSE_DIFFICULTIES);
            }
        });
        mButtonOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Nothing happens while the per-group counts are invalid; showView also disables
                // this button in that state.
                if (!getViewModel().randomCountIsValid()) {
                    return;
                }
                ArrayList<UDBQuestionNo> qids = getViewModel().getRandomQuestionNoes();
                // An empty draw, null or of size 0, shows an alert and starts nothing.
                if (qids == null || qids.size() == 0) {
                    alertMessage(getString(R.string.choose_questions_not_found));
                    return;
                }

                // Stored batch-practice answers are deleted before a new batch is started.
                Globals.examManager().localDeleteBatchPracticeExamAnswers();
                boolean isTest = getViewModel().getIsClickedTestBtn();
                // The analytics label is "udb_test_custom" for a test and "udb_practice_custom"
                // for practice.
                if (isTest) {
                    if (Globals.analyticsHelper != null) {
                        Globals.analyticsHelper.logExamPractice(analysticsInstance, "udb_test_custom");
                    }
                }
                else {
                    if (Globals.analyticsHelper != null) {
                        Globals.analyticsHelper.logExamPractice(analysticsInstance, "udb_practice_custom");
                    }
                }
                Globals.examManager().localDeleteBatchPracticeExamAnswers();

                MTOExamAnswer batch = new MTOExamAnswer();
                // The batch is unsaved, not a view, made of part questions, of batch type None and
                // with full score 0. isTest decides both the test flag and the title.
                batch.setExamId("-2");
                batch.setIsTest(false);
                if (isTest) {
                    batch.setIsTest(true);
                }
                batch.setIsView(false);
                batch.setNeedSave(false);
                batch.setIsPartQuestions(true);
                batch.setBatchType(MTOExamAnswer.MTExamAnswerBatchType_None);
                batch.setFullScore(0);

                if (isTest) {
                    batch.setTitle(getString(R.string.action_custom_test));
                }
                else{
                    batch.setTitle(getString(R.string.action_custom_practice));
                }

                // The batch and the drawn question numbers are wrapped in the answer-sheet
                // interface, and choice order randomization follows the practice preference.
                MTOUDBASInterface batchToUse = new MTOUDBASInterface(Globals.examManager(), batch, qids);
                batchToUse.option().setParamRandomedChoiceOptions(MTOPrefs.getPracticeChoiceRandomization());
                MTOAnswerSheetManager asManager = new MTOAnswerSheetManager(batchToUse);
                asManager.option().setCanGiveHint(false);
                // Hints are always off. Correct answers are hidden only for a practice batch whose
                // show-answer-if-wrong preference equals "m", ignoring case.
                if (batch.isPractice() && MTOPrefs.getPracticeShowAnswerIfWrong().equalsIgnoreCase("m")) {
                    asManager.option().setIsCorrectAnswerHidden(true);
                }
                asManager.setWeakReference(true);

                // The manager is passed to the answer screen as an intent extra. This screen stays
                // open underneath because it is not finished.
                Intent intent = new Intent();
                intent.setClass(UDBChooseQuestionActivity.this, MTOUDBAnswerQuestionActivity.class);
                intent.putExtra("ARG_ASMANAGER", asManager);
                intent.putExtra("ARG_ASMANAGER_IS_WEAK_REFERENCE", false);
                startActivity(intent);
            }
        });
        // The view is attached last, after every widget and listener exists, so a callback into
        // showView finds all fields set.
        setModelView(this);
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void showView(ArrayList<ChooseGeneralQItem> randomCountInfos, boolean forceDetail) {
        mTVCategories.setText(getViewModel().categoryTitles());
        mTVDifficulties.setText(getViewModel().difficultyLevelTitles());
        mCBIncludeMastered.setChecked(getViewModel().includeMastered());
        mCBWrongsOnly.setChecked(getViewModel().wrongsOnly());
        mCBFavoritesOnly.setChecked(getViewModel().favoritesOnly());
        // Rebuild the item views when the number of entries changed
        if (mRandItemViews == null || mRandItemViews.size() != randomCountInfos.size()) {
            mListViewRandom.removeAllViews();
            mRandItemViews = new ArrayList<ChooseGeneralQRandItemView>();
        }
        // Trace: on the first call, or after a size change, the list is empty, so this loop runs
        // zero times and idx 0 lets the next loop create every row. With 3 entries and 3 existing
        // rows, all 3 are updated in place and none are created.
        int idx = 0;
        for (; idx < randomCountInfos.size() && idx < mRandItemViews.size(); idx++) {
            ChooseGeneralQRandItemView randView = mRandItemViews.get(idx);
            if (randView != null) {
                randView.onDataUpdated(randomCountInfos.get(idx), forceDetail);
            }
        }
        if (idx >= mRandItemViews.size()) {
            for (; idx < randomCountInfos.size(); idx++) {
                ChooseGeneralQRandItemView randView = new ChooseGeneralQRandItemView(this, idx, randomCountInfos.get(idx), this);
                mRandItemViews.add(randView);
                mListViewRandom.addView(randView.createView());
            }
        }

        // The OK button's enabled state follows randomCountIsValid on every redraw.
        if (getViewModel().randomCountIsValid()) {
            mButtonOK.setEnabled(true);
        }
        else {
            mButtonOK.setEnabled(false);
        }

    }

    @Override
    public void updateTotalChosenCount() {
        // Locale.US keeps the count in ASCII digits whatever the device language.
        mTVSelectedCount.setText(String.format(Locale.US, getString(R.string.questions_selected), getViewModel().totalChosenCount()));
    }

    @Override
    public void chooseGeneralQSelectAll(int size) {
        // Every row loses focus before the view model is asked to select all, with the given size
        // passed on unchanged.
        for (int idx = 0; mRandItemViews != null && idx < mRandItemViews.size(); idx++) {
            ChooseGeneralQRandItemView randView = mRandItemViews.get(idx);
            if (randView != null) {
                randView.chooseGeneralQClearFocus();
            }
        }
        getViewModel().selectAllQuestions(size);
    }

    @Override
    public void chooseGeneralQUnselectAll(int size) {
        // Same order as select-all: every row loses focus first, then the view model unselects
        // with the given size.
        for (int idx = 0; mRandItemViews != null && idx < mRandItemViews.size(); idx++) {
            ChooseGeneralQRandItemView randView = mRandItemViews.get(idx);
            if (randView != null) {
                randView.chooseGeneralQClearFocus();
            }
        }
        getViewModel().unselectAllQuestions(size);
    }

    @Override
    public void chooseGeneralQChangeRandomCount(int size, int count) {
        // A row's count change goes to the view model with its size and the new count unchanged.
        getViewModel().changeRandomCount(size, count);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // After categories are chosen, only a full reload runs; nothing is read from the returned
        // intent.
        if (REQUEST_CHOOSE_CATEGORIES == requestCode && resultCode == RESULT_OK) {
            getViewModel().reloadAllData();
        }
        if (REQUEST_CHOOSE_DIFFICULTIES == requestCode && resultCode == RESULT_OK) {
            // On RESULT_OK, this relies on data carrying extras with ARG_SELECTED_INDEXES; that
            // int array becomes the selected difficulty ids.
            Bundle bundle = data.getExtras();
            int[] ns = bundle.getIntArray("ARG_SELECTED_INDEXES");

            getViewModel().setSelectedDifficultyIds(ns);
        }
    }
}
