/*
 * Lets the user choose, for a single exam, how many questions to take from each item and the score
 * for each question. Four filter checkboxes are kept in step with the view model in both
 * directions. A ChooseGeneralQScoreItemView is created for each item the first time showItems
 * runs, and later calls only refresh those views. Every edit on an item view goes to the view
 * model by position. The OK button either publishes this exam's single container or returns the
 * choices to the caller as extras.
 */
package com.quasavo.mtestm.activity.customtest;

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
import com.quasavo.mtestm.activity.PayVIPUserActivity;
import com.quasavo.mtestm.adapter.ChooseGeneralQScoreItemView;
import com.quasavo.mtestm.common.MTOPrefs;
import com.quasavo.mtestm.model.ChooseGeneralQItem;
import com.quasavo.mtestm.viewinterface.IChooseQuestionScoreView;
import com.quasavo.mtestm.viewmodel.ChooseQuestionScoreVM;

import java.util.ArrayList;

public class ChooseQuestionScoreActivity extends BaseActivity<IChooseQuestionScoreView, ChooseQuestionScoreVM>
        implements IChooseQuestionScoreView, ChooseGeneralQScoreItemView.ChooseGeneralQScoreItemViewCallBack {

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

    /**
     * Filled by the first showItems call, with index i matching the position that the item views
     * and the view model use.
     */
    ChooseGeneralQScoreItemView[] mItemViews;

    /**
     * These codes only need to be unique within this activity, so they can overlap with the
     * numbers used by the multi-exam screen.
     */
    static final int REQUEST_PUBLISH = 1001;
    static final int REQUEST_PAY = 1002;

    @Override
    public Class<ChooseQuestionScoreVM> getViewModelClass() {
        return ChooseQuestionScoreVM.class;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ButterKnife.bind(this);

        setContentView(R.layout.activity_choose_question_score);
        mBundle = getIntent().getExtras();
        mListViewRandom = findViewById(R.id.lv_random);
        mTVExamTitle = findViewById(R.id.tv_exam_title);
        mButtonOK = findViewById(R.id.btn_ok);

        mFilterLayout = findViewById(R.id.filter_layout);
        mUnmasteredOnlyLayout = findViewById(R.id.unmastered_only_layout);
        mWrongsOnlyLayout = findViewById(R.id.wrongs_only_layout);
        mFavoritesOnlyLayout = findViewById(R.id.favorites_only_layout);
        mNotedOnlyLayout = findViewById(R.id.noted_only_layout);
        mCBUnmasteredOnly = findViewById(R.id.checkbox_unmastered_only);
        mCBWrongsOnly = findViewById(R.id.checkbox_wrongs_only);
        mCBFavoritesOnly = findViewById(R.id.checkbox_favorites_only);
        mCBNotedOnly = findViewById(R.id.checkbox_noted_only);
        // The checkboxes are set from the view model before their listeners are attached, so these
        // first setChecked calls do not write back to the view model.
        mCBUnmasteredOnly.setChecked(getViewModel().unmasteredOnly());
        mCBWrongsOnly.setChecked(getViewModel().wrongsOnly());
        mCBFavoritesOnly.setChecked(getViewModel().favoritesOnly());
        mCBNotedOnly.setChecked(getViewModel().notedOnly());
        mCBUnmasteredOnly.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                getViewModel().setUnmasteredOnly(isChecked);
            }
        });
        mCBWrongsOnly.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                getViewModel().setWrongsOnly(isChecked);
            }
        });
        mCBFavoritesOnly.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                getViewModel().setFavoritesOnly(isChecked);
            }
        });
        mCBNotedOnly.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                getViewModel().setNotedOnly(isChecked);
            }
        });

        createNavigationBar(R.layout.actionbar_choose_question, R.id.navigation_titleview,
                R.id.navigation_left_touch_area, R.id.navigation_right_touch_area, getString(R.string.choose_question));
        setNavigationLeftBarButton(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Closing without setResult sends RESULT_CANCELED to the caller, which only acts
                // on RESULT_OK, so nothing is recorded.
                finish();
            }
        });

        setModelView(this);

        mTVExamTitle.setText(getViewModel().getTitle());
        mButtonOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickOK();
            }
        });
    }

    void onClickOK() {
        int totalCount = getViewModel().totalChosenCount();
        // An empty selection is refused with a toast, and the screen stays open.
        if (totalCount == 0) {
            toastMessage(getString(R.string.invalid_input));
        }
        else {
            // The limits are the same as on the multi-exam screen: at most 1000 questions for paid
            // users, and above 100 a free user is offered the VIP purchase instead.
            if (getViewModel().nextToPublish()) {
                if (MTOPrefs.getUserIsPaid()) {
                    if (totalCount > 1000) {
                        alertMessage(String.format(getString(R.string.custom_test_total_questions_limit_tip), 1000));
                        return;
                    }
                }
                else {
                    if (totalCount > 100) {
                        askPurchaseVIP();
                        return;
                    }
                }

                Intent intent = new Intent();
                intent.setClass(ChooseQuestionScoreActivity.this, PublishCustomTestActivity.class);
                // A one-element handle array keeps ARG_CONTAINERS in the same format the
                // multi-exam screen sends.
                long[] instanceHandles = new long[1];
                instanceHandles[0] = getViewModel().containerHandle();
                intent.putExtra("ARG_CONTAINERS", instanceHandles);
                startActivityForResult(intent, REQUEST_PUBLISH);
            }
            else {
                Intent intent = getIntent();
                // The extras are added after setResult but are still delivered, because the same
                // Intent object is kept until finish. Their keys match what the multi-exam screen
                // reads in its REQUEST_CHOOSE_QUESTION branch.
                setResult(RESULT_OK, intent);

                intent.putExtra("ARG_EXAMID", getViewModel().getExamId());
                intent.putExtra("ARG_CHOSEN_COUNT", getViewModel().totalChosenCount());
                intent.putExtra("ARG_CHOSEN_SCORE", getViewModel().totalChosenScore());
                intent.putExtra("ARG_CONTAINER_SETTING", getViewModel().getContainerSetting());

                finish();
            }
        }
    }

    public void askPurchaseVIP() {
        String message = String.format(getString(R.string.custom_test_total_questions_limit_free_tip), 100, 1000);
        DialogInterface.OnClickListener disposeListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        };
        DialogInterface.OnClickListener purchaseListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ChooseQuestionScoreActivity.this.purchaseVIP("自制试卷");
            }
        };

        AlertDialog alertDialog = (new AlertDialog.Builder(new ContextThemeWrapper(this,
                getAttrResourceId(R.attr.DialogTheme)))).create();
        alertDialog.setMessage(message);
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, this.getString(R.string.button_purchase_vip), purchaseListener);
        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, this.getString(R.string.cancel), disposeListener);
        alertDialog.show();
    }

    @Override
    public void purchaseVIP(String reason) {
        Intent intent = new Intent();
        intent.setClass(this, PayVIPUserActivity.class);
        intent.putExtra("ARG_REASON", reason);
        startActivityForResult(intent, REQUEST_PAY);
    }

    @Override
    public void showItems(ArrayList<ChooseGeneralQItem> quizs, boolean needLayout) {
        // The checkboxes are re-synced on every update. A setChecked that actually changes the
        // state fires its listener, which writes the same value back to the view model.
        mCBUnmasteredOnly.setChecked(getViewModel().unmasteredOnly());
        mCBWrongsOnly.setChecked(getViewModel().wrongsOnly());
        mCBFavoritesOnly.setChecked(getViewModel().favoritesOnly());
        mCBNotedOnly.setChecked(getViewModel().notedOnly());

        // Item views are built once; later calls only refresh their data
        if (mItemViews == null) {
            mItemViews = new ChooseGeneralQScoreItemView[quizs.size()];

            for (int i = 0; i < quizs.size(); i++) {

                ChooseGeneralQScoreItemView itemView = new ChooseGeneralQScoreItemView(this, i, quizs.get(i), this);
                mItemViews[i] = itemView;
                mListViewRandom.addView(itemView.createView());
            }
        }
        else {
            for (int i = 0; i < quizs.size(); i++) {
                ChooseGeneralQScoreItemView itemView = mItemViews[i];
                if (itemView != null) {
                    // needLayout is passed through unchanged so each item view can decide for
                    // itself whether to rebuild its layout.
                    itemView.onDataUpdated(quizs.get(i), needLayout);
                }
            }
        }
    }

    @Override
    public void updateTotalChosenCount() {
        // Both totals are read from the view model at the moment of the call and formatted into
        // the title by the string resource.
        setTitle(String.format(getString(R.string.n_questions_total_scores_f),
                getViewModel().totalChosenCount(), getViewModel().totalChosenScore()));
    }

    @Override
    public void chooseGeneralQSelectAll(int position) {
        // Focus is cleared on every item view before the bulk change. The null check covers a
        // callback arriving before showItems has built the views.
        for (int i = 0; mItemViews != null && i < mItemViews.length; i++) {
            ChooseGeneralQScoreItemView itemView = mItemViews[i];
            if (itemView != null) {
                itemView.chooseGeneralQClearFocus();
            }
        }
        getViewModel().selectAllQuestions(position);
    }

    @Override
    public void chooseGeneralQUnselectAll(int position) {
        for (int i = 0; mItemViews != null && i < mItemViews.length; i++) {
            ChooseGeneralQScoreItemView itemView = mItemViews[i];
            if (itemView != null) {
                itemView.chooseGeneralQClearFocus();
            }
        }
        getViewModel().unselectAllQuestions(position);
    }

    @Override
    public void chooseGeneralQChangeChosenCount(int position, int newChosenCount) {
        // Single-field edits are forwarded by position; this activity refreshes no view itself.
        getViewModel().changeChosenCount(position, newChosenCount);
    }

    @Override
    public void chooseGeneralQChangeEachScore(int position, float newScore) {
        getViewModel().changeEachScore(position, newScore);
    }

    @Override
    public void chooseGeneralQChangeEachPartScore(int position, float newScore) {
        getViewModel().changeEachPartScore(position, newScore);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a publish result is handled. On success the OK result is passed on to the caller
        // and this screen closes.
        if (requestCode == REQUEST_PUBLISH) {
            if (resultCode == RESULT_OK) {
                setResult(RESULT_OK);
                finish();
            }
        }
    }
}
