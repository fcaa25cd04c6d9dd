/*
 * Shows one numbered cell per question in a grid, each drawn as a progress button that reflects
 * that question's answer state, plus answered and unanswered totals. The view model supplies the
 * question count, per-question progress, correctness and answer mode, and pushes the totals
 * through showTitle, which also scrolls the grid near the first position it reports and redraws
 * the cells. Tapping a cell sends a local "action_goto_question" broadcast with the zero-based
 * index and closes the sheet, leaving the receiver of that broadcast to jump to the question. The
 * grading views are hidden in onCreate and nothing in this class shows them again.
 */
package com.quasavo.mtestm.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import butterknife.ButterKnife;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.MTestMApplication;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.view.ButtonProgressView;
import com.quasavo.mtestm.viewinterface.IPQAnswerSheetView;
import com.quasavo.mtestm.viewmodel.PQAnswerSheetViewModel;
import com.quasavo.mtestm.viewmodel.TakeQuestionViewModel;

import java.util.Locale;

public class PQAnswerSheetActivity extends BaseActivity<IPQAnswerSheetView, PQAnswerSheetViewModel>  implements IPQAnswerSheetView {
    static final String TAG = "PQAnswerSheetActivity";
    GridView mGridView;

    TextView mTVAnswered;
    TextView mTVUnanswered;

    Button mButtonGradeMe;
    View mLayoutAnswered2;
    View mLayoutAnswered3;
    TextView mTVCorrects;
    TextView mTVWrongs;
    TextView mTVUnanswers;

    /**
     * Set in onCreate and used by GridAdapter.getView to inflate each new cell.
     */
    private LayoutInflater mInflater;
    /**
     * Holds no data of its own; every call reads the view model, so notifyDataSetChanged is enough
     * to show fresh state.
     */
    GridAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_meanswer_sheet);
        ButterKnife.bind(this);

        mGridView = findViewById(R.id.gridView);
        mTVAnswered = findViewById(R.id.value_answered);
        mTVUnanswered = findViewById(R.id.value_unanswered);

        mButtonGradeMe = findViewById(R.id.button_grade_me);
        mLayoutAnswered2 = findViewById(R.id.layout_answered_2);
        mLayoutAnswered3 = findViewById(R.id.layout_answered_3);
        mTVCorrects = findViewById(R.id.value_corrects);
        mTVWrongs = findViewById(R.id.value_wrongs);
        mTVUnanswers = findViewById(R.id.value_unanswers);

        createNavigationBar(
                R.layout.actionbar_back_title,
                R.id.navigation_titleview,
                R.id.navigation_left_touch_area,
                0,
                getString(R.string.answer_sheet));

        setNavigationLeftBarButton(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // Fetched before the adapter is created, because getView inflates cells through it.
        mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        setModelView(this);

        mAdapter = new GridAdapter();
        mGridView.setAdapter(mAdapter);
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The action and extra names are plain strings the receiver must match; position
                // is zero-based, so the cell labelled "3" sends 2.
                Intent intent = new Intent("action_goto_question");
                intent.putExtra("arg_question_no", position);
                LocalBroadcastManager.getInstance(PQAnswerSheetActivity.this).sendBroadcast(intent);
                // The sheet closes right after broadcasting, so the screen that receives the
                // broadcast is uncovered.
                finish();
            }
        });

        // Hide Them.
        mLayoutAnswered2.setVisibility(View.GONE);
        // With these three hidden, the sheet shows only the grid and the answered and unanswered
        // counts.
        mLayoutAnswered3.setVisibility(View.GONE);
        mButtonGradeMe.setVisibility(View.GONE);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void showTitle(int answered, int count, int unanswered) {
        // Locale.US keeps the digits ASCII whatever the device locale; each format string takes
        // one integer.
        mTVAnswered.setText(String.format(Locale.US, getString(R.string.answered_count), answered));
        mTVUnanswered.setText(String.format(Locale.US, getString(R.string.unanswered_count), unanswered));

        int position = getViewModel().getFirstPosition();
        // Scrolls to one cell before the first position so the cell above it stays in view, e.g. a
        // first position of 5 scrolls to 4, while 0 stays 0.
        if (0 < position) position--;
        mGridView.smoothScrollToPositionFromTop(position, 0);
        // Makes the grid rebuild its visible cells with the new progress values.
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Cells are known only by position, which is why getItem returns null and getItemId returns 0;
     * the click handler uses position alone.
     */
    public class GridAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // Read on each call, so the grid size follows the view model's current question count.
            return getViewModel().questionsCount();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            ViewHolder holder = null;

            // Standard holder reuse; every branch below sets the fill share and text colour again
            // because a recycled cell keeps the look of the question it showed before.
            if (view == null) {
                holder = new ViewHolder();
                view = mInflater.inflate(R.layout.griditem_report_sheet, null);
                holder.buttonProgress = (ButtonProgressView)view.findViewById(R.id.button_progress);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            // Labels are one-based: position 0 shows "1".
            String text = String.format(Locale.US, "%d", position+1);
            holder.buttonProgress.setText(text);
            // How this value is read depends on the mode: in batch practice any value above 0
            // counts as answered; otherwise 100 or more is complete, 0 up to 100 is partial and
            // below 0 is empty.
            float percent = getViewModel().getProgress(position);

            // Mode type 4 colours answered questions as correct or wrong.
            if (getViewModel().getAnswerModeType() == TakeQuestionViewModel.MTOQuestionAnswerModeType_Batch_Practicing) {
                // Both modes first set a 1 dp stroke in the same grey; answered or complete cells
                // later set the stroke width back to 0.
                holder.buttonProgress.setSupport(true);
                holder.buttonProgress.setStrokeWidth(Globals.dpToPx(1));
                holder.buttonProgress.setStrokeColor(Color.parseColor("#A1A1A1"));
                holder.buttonProgress.setWrongColor(Color.parseColor("#EF6B6C"));
                holder.buttonProgress.setCorrectColor(Color.parseColor("#4FAB58"));

                if (0 < percent) {
                    // answered.
                    boolean correct = getViewModel().answerIsCorrect(position);
                    // A correct answer sets the correct share to 1.0 and a wrong one to 0.0, both
                    // with no stroke and white text, using the correct and wrong colours set just
                    // above.
                    if (correct) {
                        holder.buttonProgress.setStrokeWidth(0);
                        holder.buttonProgress.setCorrectPercent(1.0f);
                        holder.buttonProgress.setTextColor(MTestMApplication.getInstance().getAttrColor(R.attr.white, R.color.white));
                    } else {
                        holder.buttonProgress.setStrokeWidth(0);
                        holder.buttonProgress.setCorrectPercent(0.0f);
                        holder.buttonProgress.setTextColor(MTestMApplication.getInstance().getAttrColor(R.attr.white, R.color.white));
                    }
                } else {
                    // unanswered.
                    holder.buttonProgress.setCorrectPercent(0.0f);
                    holder.buttonProgress.setWrongColor(MTestMApplication.getInstance().getAttrColor(R.attr.mt_bg2, R.color.mt_bg2));
                    holder.buttonProgress.setTextColor(MTestMApplication.getInstance().getAttrColor(R.attr.mt_text_dark, R.color.mt_text_dark));
                }
            } else {
                holder.buttonProgress.setSupport(true);
                holder.buttonProgress.setStrokeWidth(Globals.dpToPx(1));
                holder.buttonProgress.setStrokeColor(Color.parseColor("#A1A1A1"));
                holder.buttonProgress.setWrongColor(MTestMApplication.getInstance().getAttrColor(R.attr.mt_bg2, R.color.mt_bg2));
                holder.buttonProgress.setCorrectColor(Color.parseColor("#4991F1"));

                // For example, 100 gives a full share with white text; 40 switches the correct
                // colour to the stroke grey and sets a share of 0.4; -1 gives share 0 with light
                // text.
                if (100.0f <= percent) {
                    holder.buttonProgress.setStrokeWidth(0);
                    holder.buttonProgress.setCorrectPercent(1.0f);
                    holder.buttonProgress.setTextColor(MTestMApplication.getInstance().getAttrColor(R.attr.white, R.color.white));
                } else if (0.0f <= percent) {
                    // Partial progress is filled in the stroke grey, so the other correct colour
                    // appears only on complete questions.
                    holder.buttonProgress.setCorrectColor(Color.parseColor("#A1A1A1"));
                    holder.buttonProgress.setTextColor(MTestMApplication.getInstance().getAttrColor(R.attr.mt_text_dark, R.color.mt_text_dark));
                    holder.buttonProgress.setCorrectPercent(percent / 100.0f);
                } else {
                    holder.buttonProgress.setCorrectPercent(0.0f);
                    holder.buttonProgress.setTextColor(MTestMApplication.getInstance().getAttrColor(R.attr.mt_text_light, R.color.mt_text_light));
                }
            }

            // Requests a redraw after all setters, so the cell shows its new state even if the
            // setters themselves do not invalidate.
            holder.buttonProgress.postInvalidate();
            return view;
        }
    }

    /**
     * One per cell view, kept in the view's tag so getView can skip findViewById on recycled
     * cells.
     */
    public static class ViewHolder {
        public ButtonProgressView buttonProgress;
    }

    @Override
    public Class<PQAnswerSheetViewModel> getViewModelClass() {
        return PQAnswerSheetViewModel.class;
    }
}
