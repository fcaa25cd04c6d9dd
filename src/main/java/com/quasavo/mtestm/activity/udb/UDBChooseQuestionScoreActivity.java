/*
 * Lets the user choose, for each question group of a container, how many questions to take and
 * what each one scores, with filters (unmastered, wrong, favorite, noted), categories and
 * difficulty levels, before publishing a custom test. The view model holds all the choices. This
 * activity writes user edits into it and is called back through showItems and
 * updateTotalChosenCount to redraw. Category and difficulty pickers, the publish screen and the
 * VIP payment screen run as child activities. Their results come back through onActivityResult. On
 * OK, the chosen total is checked against a limit that depends on whether the user has paid.
 */
package com.quasavo.mtestm.activity.udb;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import butterknife.ButterKnife;

import com.quasavo.mtestm.R;
import com.quasavo.mtestm.activity.BaseActivity;
import com.quasavo.mtestm.activity.MultiSelectItemActivity;
import com.quasavo.mtestm.activity.PayVIPUserActivity;
import com.quasavo.mtestm.activity.customtest.PublishCustomTestActivity;
import com.quasavo.mtestm.adapter.ChooseGeneralQScoreItemView;
import com.quasavo.mtestm.common.MTOPrefs;
import com.quasavo.mtestm.model.ChooseGeneralQItem;
import com.quasavo.mtestm.viewinterface.IChooseQuestionScoreView;
import com.quasavo.mtestm.viewmodel.udb.UDBChooseQuestionScoreVM;

import java.util.ArrayList;

public class UDBChooseQuestionScoreActivity extends BaseActivity<IChooseQuestionScoreView, UDBChooseQuestionScoreVM> implements IChooseQuestionScoreView, ChooseGeneralQScoreItemView.ChooseGeneralQScoreItemViewCallBack {

    Bundle mBundle;

    LinearLayout mListViewRandom;
    TextView mTVExamTitle;
    Button mButtonOK;

    View mFilterLayout;
    View mUnmasteredOnlyLayout;
    View mWrongsOnlyLayout;
    View mFavoritesOnlyLayout;
    View mNotedOnlyLayout;
    CheckBox mCBUnmasteredOnly;
    CheckBox mCBWrongsOnly;
    CheckBox mCBFavoritesOnly;
    CheckBox mCBNotedOnly;
    View mLayoutCategory;
    TextView mTVCategories;
    View mLayoutDifficulty;
    TextView mTVDifficulties;

    /**
     * One row view per item from the latest showItems call, at the same index as its item. Stays
     * null until showItems first runs, so the loops over it check for null.
     */
    ChooseGeneralQScoreItemView[] mItemViews;

    /**
     * Request codes that onActivityResult uses to tell apart the results of the child screens.
     */
    final static int REQUEST_PUBLISH = 1001;
    final static int REQUEST_PAY = 1002;
    public final static int REQUEST_CHOOSE_CATEGORIES = 1003;
    public final static int REQUEST_CHOOSE_DIFFICULTIES = 1004;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ButterKnife.bind(this);

        setContentView(R.layout.udb_activity_choose_question_score);

        mBundle = getIntent().getExtras();

        mListViewRandom = (LinearLayout)findViewById(R.id.lv_random);
        mTVExamTitle = (TextView)findViewById(R.id.tv_exam_title);
        mButtonOK = (Button)findViewById(R.id.btn_ok);

        mFilterLayout = findViewById(R.id.filter_layout);
        mUnmasteredOnlyLayout = findViewById(R.id.unmastered_only_layout);
        mWrongsOnlyLayout = findViewById(R.id.wrongs_only_layout);
        mFavoritesOnlyLayout = findViewById(R.id.favorites_only_layout);
        mNotedOnlyLayout = findViewById(R.id.noted_only_layout);
        mCBUnmasteredOnly = (CheckBox) findViewById(R.id.checkbox_unmastered_only);
        mCBWrongsOnly = (CheckBox) findViewById(R.id.checkbox_wrongs_only);
        mCBFavoritesOnly = (CheckBox) findViewById(R.id.checkbox_favorites_only);
        mCBNotedOnly = (CheckBox) findViewById(R.id.checkbox_noted_only);
        // The boxes are set from the view model before their listeners are attached, so this first
        // setChecked fires no listener and writes nothing back.
        mCBUnmasteredOnly.setChecked(getViewModel().unmasteredOnly());
        mCBWrongsOnly.setChecked(getViewModel().wrongsOnly());
        mCBFavoritesOnly.setChecked(getViewModel().favoritesOnly());
        mCBNotedOnly.setChecked(getViewModel().notedOnly());

        mLayoutCategory = findViewById(R.id.layout_category);
        mTVCategories = (TextView) findViewById(R.id.tv_categories);
        mLayoutDifficulty = findViewById(R.id.layout_difficulty);
        mTVDifficulties = (TextView) findViewById(R.id.tv_difficulties);

        mCBUnmasteredOnly.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                getViewModel().setUnmasteredOnly(b);
            }
        });
        mCBWrongsOnly.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                getViewModel().setWrongsOnly(b);
            }
        });
        mCBFavoritesOnly.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                getViewModel().setFavoritesOnly(b);
            }
        });
        mCBNotedOnly.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                getViewModel().setNotedOnly(b);
            }
        });
        mLayoutCategory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent newIntent = new Intent();
                newIntent.setClass(UDBChooseQuestionScoreActivity.this, UDBMSelectCategoryActivity.class);
                // Only the category handle is sent. On an OK result the view model reloads all
                // data rather than reading extras from the result.
                newIntent.putExtra("ARG_FULL_CATEGORY_HANDLE", getViewModel().getFullCategoryHandle());
                startActivityForResult(newIntent, REQUEST_CHOOSE_CATEGORIES);
            }
        });
        mLayoutDifficulty.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent newIntent = new Intent();
                newIntent.setClass(UDBChooseQuestionScoreActivity.this, MultiSelectItemActivity.class);
                newIntent.putExtra("ARG_ITEM_TITLES", getViewModel().getAllDifficultyTitles());
                // The current difficulty selection goes out under ARG_SELECTED_INDEXES, and
                // onActivityResult reads the new selection back under the same key.
                newIntent.putExtra("ARG_SELECTED_INDEXES", getViewModel().getSelectedDifficultyIds());
                startActivityForResult(newIntent, REQUEST_CHOOSE_DIFFICULTIES);
            }
        });

        createNavigationBar(R.layout.actionbar_choose_question, R.id.navigation_titleview, R.id.navigation_left_touch_area, R.id.navigation_right_touch_area, getString(R.string.choose_question));
        setNavigationLeftBarButton(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        setModelView(this);

        mTVExamTitle.setText(getViewModel().getTitle());

        mButtonOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onClickOK();
            }
        });
    }

    /**
     * Checks run in order: zero chosen shows a toast, and a paid user above 1000 gets an alert. A
     * free user above 100 is offered VIP instead. For example, 150 questions stop a free user at
     * the purchase prompt but let a paid user go on to publishing.
     */
    void onClickOK() {
        int total = getViewModel().totalChosenCount();
        if (total == 0) {
            toastMessage(getString(R.string.invalid_input));
            return;
        }
        if (MTOPrefs.getUserIsPaid()) {
            if (total > 1000) {
                alertMessage(String.format(getString(R.string.custom_test_total_questions_limit_tip), 1000));
                return;
            }
        } else { // free users:
            if (total > 100) {
                askPurchaseVIP();
                return;
            }
        }

        Intent newIntent = new Intent();
        newIntent.setClass(UDBChooseQuestionScoreActivity.this, PublishCustomTestActivity.class);
        // The publish screen takes an array of container handles, and this screen always supplies
        // just the one container from its view model.
        long[] allContainers = new long[1];
        allContainers[0] = getViewModel().containerHandle();
        newIntent.putExtra("ARG_CONTAINERS", allContainers);

        // If publishing returns RESULT_OK, onActivityResult passes that result up and closes this
        // screen too.
        startActivityForResult(newIntent, REQUEST_PUBLISH);
    }

    @Override
    public Class<UDBChooseQuestionScoreVM> getViewModelClass() {
        return UDBChooseQuestionScoreVM.class;
    }

    /**
     * The message is formatted with 100 and 1000, the same free and paid limits that onClickOK
     * enforces. The positive button goes to the payment screen. The neutral button's listener is
     * empty, so it only closes the dialog.
     */
    public void askPurchaseVIP() {
        String msg = String.format(getString(R.string.custom_test_total_questions_limit_free_tip), 100, 1000);

        DialogInterface.OnClickListener onCancel = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        };
        DialogInterface.OnClickListener onPurchase = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                purchaseVIP("\u81ea\u5236\u8bd5\u5377");
            }
        };

        AlertDialog.Builder builder;
        // The builder is wrapped in the theme named by the DialogTheme attribute, so the alert
        // takes that style rather than the activity's default.
        builder = new AlertDialog.Builder(new ContextThemeWrapper(this, getAttrResourceId(R.attr.DialogTheme)));
        AlertDialog dialog = builder.create();
        dialog.setMessage(msg);
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.button_purchase_vip), onPurchase);
        dialog.setButton(DialogInterface.BUTTON_NEUTRAL, getString(R.string.cancel), onCancel);
        dialog.show();
    }

    /**
     * Opens the payment screen with the given reason. onActivityResult in this class has no branch
     * for REQUEST_PAY.
     */
    @Override
    public void purchaseVIP(String reason) {
        Intent newIntent = new Intent();
        newIntent.setClass(UDBChooseQuestionScoreActivity.this, PayVIPUserActivity.class);
        newIntent.putExtra("ARG_REASON", reason);
        startActivityForResult(newIntent, REQUEST_PAY);
    }

    /**
     * Rebuilds the whole screen from the view model. Here the checkbox listeners are already
     * attached, so a box whose state differs from the view model fires its listener, which writes
     * that same value back.
     */
    @Override
    public void showItems(final ArrayList<ChooseGeneralQItem> items, boolean isNewInstance) {
        mTVCategories.setText(getViewModel().categoryTitles());
        mTVDifficulties.setText(getViewModel().difficultyLevelTitles());

        mCBUnmasteredOnly.setChecked(getViewModel().unmasteredOnly());
        mCBWrongsOnly.setChecked(getViewModel().wrongsOnly());
        mCBFavoritesOnly.setChecked(getViewModel().favoritesOnly());
        mCBNotedOnly.setChecked(getViewModel().notedOnly());

        // Old rows are removed first so that repeated calls do not stack duplicate rows.
        mListViewRandom.removeAllViews();

        mItemViews = new ChooseGeneralQScoreItemView[items.size()];
        for (int i = 0; i < items.size(); i++) {
            // Each row gets its index i and this activity as callback. The callbacks below receive
            // that index back as selectedItemIndex to address the same item in the view model.
            ChooseGeneralQScoreItemView iv = new ChooseGeneralQScoreItemView(this, i, items.get(i), this);
            mItemViews[i] = iv;
            mListViewRandom.addView(iv.createView());
        }
    }

    @Override
    public void updateTotalChosenCount() {
        // Shows the chosen count and total score in the title. For example, the values 20 and 50.0
        // are passed together to the n_questions_total_scores_f format string.
        setTitle(String.format(getString(R.string.n_questions_total_scores_f), getViewModel().totalChosenCount(), getViewModel().totalChosenScore()));
    }

    @Override
    public void chooseGeneralQSelectAll(int selectedItemIndex) {
        // Focus is cleared on every row before the view model selects all questions of the row at
        // selectedItemIndex.
        for (int i = 0; mItemViews != null && i < mItemViews.length; i++) {
            ChooseGeneralQScoreItemView itemView = mItemViews[i];
            if (itemView != null) {
                itemView.chooseGeneralQClearFocus();
            }
        }

        getViewModel().selectAllQuestions(selectedItemIndex);
    }

    @Override
    public void chooseGeneralQUnselectAll(int selectedItemIndex) {
        // Focus is cleared on every row first, as in select-all, before the view model unselects
        // that row's questions.
        for (int i = 0; mItemViews != null && i < mItemViews.length; i++) {
            ChooseGeneralQScoreItemView itemView = mItemViews[i];
            if (itemView != null) {
                itemView.chooseGeneralQClearFocus();
            }
        }

        getViewModel().unselectAllQuestions(selectedItemIndex);
    }

    @Override
    public void chooseGeneralQChangeChosenCount(int selectedItemIndex, int chosenCount) {
        // Row edits go straight to the view model, keyed by row index. The view model holds the
        // totals that onClickOK later checks.
        getViewModel().changeChosenCount(selectedItemIndex, chosenCount);
    }

    @Override
    public void chooseGeneralQChangeEachScore(int selectedItemIndex, float chosenEachScore) {
        getViewModel().changeEachScore(selectedItemIndex, chosenEachScore);
    }

    @Override
    public void chooseGeneralQChangeEachPartScore(int selectedItemIndex, float chosenEachPartScore) {
        // Forwards a row's per-part score to the view model, keyed by the same row index as the
        // other row callbacks.
        getViewModel().changeEachPartScore(selectedItemIndex, chosenEachPartScore);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only OK results act: categories reload all data, difficulties store the returned
        // indexes, and a publish passes RESULT_OK on and finishes. Cancelled results and unknown
        // codes change nothing here.
        if (REQUEST_CHOOSE_CATEGORIES == requestCode && resultCode == RESULT_OK) {
            getViewModel().reloadAllData();
        } else if (REQUEST_CHOOSE_DIFFICULTIES == requestCode && resultCode == RESULT_OK) {
            int[] selected = data.getExtras().getIntArray("ARG_SELECTED_INDEXES");
            getViewModel().setSelectedDifficultyIds(selected);
        } else if (REQUEST_PUBLISH == requestCode && resultCode == RESULT_OK) {
            setResult(RESULT_OK);
            finish();
        }
    }
}
