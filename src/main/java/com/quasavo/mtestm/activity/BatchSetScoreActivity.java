/*
 * Lets the user set per-question and part scores for groups of questions in one batch, then
 * returns the result to the caller. The view-model drives display through showItems. The first
 * call builds one ChooseGeneralQScoreItemView per entry into a LinearLayout. Later calls only
 * refresh those views. Score edits come back through the two change-score callbacks and go to the
 * view-model by section index. OK triggers doBatchUpdate, whose success path puts the container
 * setting and modified flag on the launching intent and finishes. Leaving via the navigation
 * button returns RESULT_CANCELED, after a confirmation if anything was modified.
 */
package com.quasavo.mtestm.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import butterknife.ButterKnife;

import com.quasavo.mtestm.R;
import com.quasavo.mtestm.adapter.ChooseGeneralQScoreItemView;
import com.quasavo.mtestm.model.ChooseGeneralQItem;
import com.quasavo.mtestm.viewinterface.IBatchSetScoreView;
import com.quasavo.mtestm.viewmodel.BatchSetScoreVM;

import java.util.ArrayList;

public class BatchSetScoreActivity extends BaseActivity<IBatchSetScoreView, BatchSetScoreVM> implements IBatchSetScoreView, ChooseGeneralQScoreItemView.ChooseGeneralQScoreItemViewCallBack {

    LinearLayout mListViewRandom;
    Button mButtonOK;

    /**
     * Built once on the first showItems call; index i is also the section number each row reports
     * in its callbacks.
     */
    ChooseGeneralQScoreItemView[] mItemViews;
    Bundle mBundle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ButterKnife.bind(this);
        setContentView(R.layout.activity_batch_set_score);
        mBundle = this.getIntent().getExtras();

        mListViewRandom = (LinearLayout) findViewById(R.id.lv_random);
        mButtonOK = (Button) this.findViewById(R.id.btn_ok);

        createNavigationBar(R.layout.actionbar_choose_question, R.id.navigation_titleview, R.id.navigation_left_touch_area, R.id.navigation_right_touch_area, getString(R.string.set_scores));
        setNavigationLeftBarButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An unmodified screen cancels at once. Otherwise a dialog asks first, and only
                // its positive choice has a listener here, which cancels the same way.
                if (getViewModel().isModified() == false) {
                    Intent data = BatchSetScoreActivity.this.getIntent();
                    BatchSetScoreActivity.this.setResult(RESULT_CANCELED, data);
                    BatchSetScoreActivity.this.finish();
                } else {
                    BatchSetScoreActivity.this.alertMessage(getString(R.string.want_discard_changes), getString(R.string.yes), getString(R.string.no), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent data = BatchSetScoreActivity.this.getIntent();
                            BatchSetScoreActivity.this.setResult(RESULT_CANCELED, data);
                            BatchSetScoreActivity.this.finish();
                        }
                    });
                }
            }
        });

        setModelView(this);

        mButtonOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickOK();
            }
        });
    }


    void onClickOK() {
        getViewModel().doBatchUpdate();
    }

    @Override
    public Class<BatchSetScoreVM> getViewModelClass() {
        return BatchSetScoreVM.class;
    }

    @Override
    public void showItems(ArrayList<ChooseGeneralQItem> list, boolean showScore) {
        // The first call creates the rows. Later calls assume the same order as the first list:
        // entry i refreshes mItemViews[i] in place, so views are never re-added.
        if (null == mItemViews) {
            mItemViews = new ChooseGeneralQScoreItemView[list.size()];

            for (int i = 0; i < list.size(); i++) {
                ChooseGeneralQScoreItemView itemView = new ChooseGeneralQScoreItemView(this, i, list.get(i), this);
                // Each row is put into score-only mode before its view is created.
                itemView.setSetScoreOnly(true);
                mItemViews[i] = itemView;
                View view = itemView.createView();
                mListViewRandom.addView(view);
            }
        } else {
            for (int i = 0; i < list.size(); i++) {
                ChooseGeneralQScoreItemView itemView = mItemViews[i];
                if (null != itemView) {
                    itemView.onDataUpdated(list.get(i), showScore);
                }
            }
        }
    }

    @Override
    public void batchUpdateSuccess() {
        // The extras are added to the same intent object passed to setResult, so the caller reads
        // the container setting and the modified flag from it.
        Intent intent = this.getIntent();
        this.setResult(RESULT_OK, intent);

        intent.putExtra("ARG_CONTAINER_SETTING", getViewModel().getContainerSetting());
        intent.putExtra("data_is_modified", getViewModel().isModified());

        this.finish();
    }

    @Override
    public void updateTotalScore() {
        // The title shows the running total from the view-model, formatted with the total_score_f
        // string resource.
        this.setTitle(String.format(getString(R.string.total_score_f), getViewModel().totalScore()));
    }

    /**
     * Selection and chosen-count changes are ignored on this screen; only the two score callbacks
     * below are forwarded.
     */
    @Override
    public void chooseGeneralQSelectAll(int section) {
    }

    @Override
    public void chooseGeneralQUnselectAll(int section) {
    }

    @Override
    public void chooseGeneralQChangeChosenCount(int section, int count) {
    }

    @Override
    public void chooseGeneralQChangeEachScore(int section, float score) {
        // section is the row index given to the item view at construction, so the view-model
        // updates the matching entry.
        getViewModel().changeEachScore(section, score);
    }

    @Override
    public void chooseGeneralQChangeEachPartScore(int section, float score) {
        getViewModel().changeEachPartScore(section, score);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
}
