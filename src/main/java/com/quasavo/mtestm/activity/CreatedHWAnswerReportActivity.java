/*
 * Shows one group member's result for a homework: totals of correct, wrong and unanswered
 * questions, hand-in time, duration and score, plus a grid with one cell per question colored by
 * its result. The activity passes itself to setModelView as the view for CreatedHWAnswerReportVM.
 * showAnswerReport, from ICreatedHWAnswerReportView, fills the totals and refreshes GridAdapter,
 * which reads counts, results and scores from the same view model. Tapping a cell builds an
 * MTOAnswerSheetManager over the member's answer, moves it to the tapped question and opens
 * MTOGMHWAnswerQuestionActivity with it.
 */
package com.quasavo.mtestm.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.quasavo.mtestm.Constants;
import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.MTestMApplication;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.activity.answersheetv2.MTOGMHWAnswerQuestionActivity;
import com.quasavo.mtestm.common.MTOAnswerSheetManager;
import com.quasavo.mtestm.common.MTODataConverter;
import com.quasavo.mtestm.common.MTOExam;
import com.quasavo.mtestm.common.MTOExamAnswer;
import com.quasavo.mtestm.common.MTOGroupHomework;
import com.quasavo.mtestm.common.MTOGroupMemberHomeworkASInterface;
import com.quasavo.mtestm.common.MTOInteger;
import com.quasavo.mtestm.view.ButtonProgressView;
import com.quasavo.mtestm.viewinterface.ICreatedHWAnswerReportView;
import com.quasavo.mtestm.viewmodel.CreatedHWAnswerReportVM;

import java.util.Locale;

public class CreatedHWAnswerReportActivity extends BaseActivity<ICreatedHWAnswerReportView, CreatedHWAnswerReportVM> implements ICreatedHWAnswerReportView {
    TextView mTVCorrects;
    TextView mTVWrongs;
    TextView mTVUnanswers;
    TextView mTVHandedIn;
    TextView mTVDuration;
    TextView mTVScore;
    GridView mGridView;
    LinearLayout mAnswerLayout;

    /**
     * Used by GridAdapter.getView to inflate cells, so it must be assigned in onCreate before the
     * adapter is attached to the grid.
     */
    private LayoutInflater mInflater;
    GridAdapter mAdapter;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_created_hw_answer_report);
        ButterKnife.bind(this);

        mGridView = (GridView)findViewById(R.id.gridView);
        mTVCorrects = (TextView)findViewById(R.id.value_corrects);
        mTVWrongs = (TextView)findViewById(R.id.value_wrongs);
        mTVUnanswers = (TextView)findViewById(R.id.value_unanswers);
        mTVHandedIn = (TextView)findViewById(R.id.value_handed_in);
        mTVDuration = (TextView)findViewById(R.id.value_duration);
        mTVScore = (TextView)findViewById(R.id.value_score);
        mAnswerLayout = (LinearLayout)findViewById(R.id.answer_report);

        String title = getString(R.string.answer_report);
        createNavigationBar(R.layout.actionbar_back_title, R.id.navigation_titleview, R.id.navigation_left_touch_area, 0, title);

        setNavigationLeftBarButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mInflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        setModelView(this);

        // The adapter is attached only after setModelView, because getCount calls getViewModel()
        // as soon as the grid lays out.
        mAdapter = new GridAdapter();
        mGridView.setAdapter(mAdapter);

        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                MTOExamAnswer examAnswer = getViewModel().getExamAnswer();
                MTOGroupHomework hw = getViewModel().getHomework();
                MTOExam exam = getViewModel().getExam();
                // The three objects are read at tap time, so a tap before the view model holds all
                // of them does nothing.
                if (examAnswer != null && hw != null && exam != null) {
                    int errCode;

                    // Copies the exam's title and maximum score onto the answer object before the
                    // answer-sheet interface is built around it.
                    examAnswer.setTitle(exam.title());
                    examAnswer.setFullScore(exam.maximumScore());

                    MTOGroupMemberHomeworkASInterface asi = new MTOGroupMemberHomeworkASInterface(Globals.examManager(), examAnswer, hw, getViewModel().getGroupMemberId());

                    MTOAnswerSheetManager asm = new MTOAnswerSheetManager(asi);
                    asm.option().setAllowAnswerMM(true);
                    // Each step runs only while the previous one returned 0; a non-zero code from
                    // loadStruct or initPages skips the item lookup and ends in the alert below.
                    errCode = asm.loadStruct();
                    if (errCode == 0) {
                        errCode = asm.initPages();
                    }
                    // select the tapped item
                    if (errCode == 0) {
                        MTOInteger itemIndex = new MTOInteger();
                        // Items are looked up by grid position as a decimal string under index 0,
                        // e.g. the third cell (position 2) uses key "2". When no item matches, no
                        // error is raised and the manager keeps the page initPages left it on.
                        boolean found = asm.getItemIndexByKey(0, String.format(Locale.US, "%d", position), itemIndex);
                        if (found) {
                            asm.gotoPageAtItemIndex(itemIndex.value);
                        }
                    }
                    // On failure the manager's error text is shown and the report stays open
                    // without starting the question screen.
                    if (errCode != 0) {
                        alertMessage(asm.getError());
                        return;
                    }
                    asm.setWeakReference(true);

                    Intent intent = new Intent();
                    intent.setClass(CreatedHWAnswerReportActivity.this, MTOGMHWAnswerQuestionActivity.class);
                    // putExtra accepts the manager only because it is Parcelable or Serializable;
                    // the question screen gets it together with the flag that hides the answer
                    // sheet.
                    intent.putExtra("ARG_ASMANAGER", asm);
                    intent.putExtra("ARG_IS_ANSWER_SHEET_HIDDEN", true);
                    intent.putExtra("ARG_ASMANAGER_IS_WEAK_REFERENCE", false);

                    startActivity(intent);
                }
            }
        });
    }

    @Override
    public Class<CreatedHWAnswerReportVM> getViewModelClass() {
        return CreatedHWAnswerReportVM.class;
    }

    @Override
    public void showAnswerReport() {
        // The totals layout becomes visible only here, so it stays hidden until the first report
        // arrives.
        mAnswerLayout.setVisibility(View.VISIBLE);

        mTVCorrects.setText(String.format(Locale.US,"%d", getViewModel().corrects()));
        mTVWrongs.setText(String.format(Locale.US,"%d", getViewModel().wrongs()));
        mTVUnanswers.setText(String.format(Locale.US,"%d", getViewModel().unanswers()));
        // The hand-in time goes through MTODataConverter for a localized short date-time, while
        // duration and score arrive from the view model already as text.
        mTVHandedIn.setText(MTODataConverter.localizedDateTimeShortFrom(getViewModel().handedIn()));
        mTVDuration.setText(getViewModel().duration());
        mTVScore.setText(getViewModel().score());

        // Rebinds every grid cell so colors and scores follow the new results.
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public class GridAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // Cells carry no item data (getItem returns null, getItemId 0), so getView and the
            // click listener work from the position alone.
            return getViewModel().questionsCount();
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled cells reuse the ViewHolder stored as the view's tag; only new cells are
            // inflated.
            ViewHolder holder = null;
            View view = convertView;
            if (view == null) {
                holder = new ViewHolder();
                view = mInflater.inflate(R.layout.griditem_report_sheet, null);
                holder.buttonProgress = (ButtonProgressView) view.findViewById(R.id.button_progress);
                view.setTag(holder);
            }
            else {
                holder = (ViewHolder) view.getTag();
            }

            // The plain 1-based number; it is replaced below when the homework has scores.
            String sequenceText = String.format(Locale.US,"%d", position + 1);
            holder.buttonProgress.setText(sequenceText);

            int result = getViewModel().getResult(position);

            if (getViewModel().hasScore()) {
                float score = getViewModel().getScore(position);
                // Worked example: position 8 with score 2.5 gives t = "9 2.50" and st = "9", so
                // len = 1. The number (chars 0–1) is drawn at 19dp and the score (chars 2–6) at
                // 12dp, leaving the separating space unstyled.
                String t = String.format(Locale.US,"%d %.2f", position + 1, score);
                String st = String.format(Locale.US,"%d", position + 1);
                holder.buttonProgress.setText(t);
                int len = st.length();
                if (len > 0) {
                    Spannable fss = new SpannableString(t);
                    fss.setSpan(new AbsoluteSizeSpan(Globals.dpToPx(19.0)), 0, len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    fss.setSpan(new AbsoluteSizeSpan(Globals.dpToPx(12.0)), len + 1, t.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    holder.buttonProgress.setText(fss);
                }
            }

            // Defaults are reset on every bind because the branches below change stroke width and
            // wrong color, and a recycled cell would otherwise keep the previous question's
            // values.
            holder.buttonProgress.setSupport(true);
            holder.buttonProgress.setStrokeWidth(Globals.dpToPx(1.0));
            holder.buttonProgress.setStrokeColor(Color.parseColor("#A1A1A1"));
            holder.buttonProgress.setWrongColor(Color.parseColor("#EF6B6C"));
            holder.buttonProgress.setCorrectColor(Color.parseColor("#4FAB58"));

            // Correct: no stroke, full correct percentage and white text.
            if(result == Constants.Result_Correct) {
                holder.buttonProgress.setStrokeWidth(0);
                holder.buttonProgress.setCorrectPercent(1.0f);
                int color = MTestMApplication.getInstance().getAttrColor(R.attr.white, R.color.white);
                holder.buttonProgress.setTextColor(color);
            }
            else if(result == Constants.Result_Wrong) {
                // Wrong: no stroke, zero correct percentage with the red wrong color set above,
                // and white text.
                holder.buttonProgress.setStrokeWidth(0);
                holder.buttonProgress.setCorrectPercent(0.0f);
                int color = MTestMApplication.getInstance().getAttrColor(R.attr.white, R.color.white);
                holder.buttonProgress.setTextColor(color);
            }
            else if (result == Constants.Result_Unsupported) {
                // Unsupported: the wrong color is swapped for the mt_bg2 background and the text
                // uses the light text color.
                holder.buttonProgress.setCorrectPercent(0.0f);
                int color = MTestMApplication.getInstance().getAttrColor(R.attr.mt_bg2, R.color.mt_bg2);
                holder.buttonProgress.setWrongColor(color);

                color = MTestMApplication.getInstance().getAttrColor(R.attr.mt_text_light, R.color.mt_text_light);
                holder.buttonProgress.setTextColor(color);
            }
            else {
                // Any other result value: the same background as unsupported, but with dark text.
                holder.buttonProgress.setCorrectPercent(0.0f);
                int color = MTestMApplication.getInstance().getAttrColor(R.attr.mt_bg2, R.color.mt_bg2);
                holder.buttonProgress.setWrongColor(color);

                color = MTestMApplication.getInstance().getAttrColor(R.attr.mt_text_dark, R.color.mt_text_dark);
                holder.buttonProgress.setTextColor(color);
            }

            // Asks the cell to redraw with the new colors and percentage.
            holder.buttonProgress.postInvalidate();

            return view;
        }
    }

    /**
     * Static holder kept as the cell view's tag so recycled cells skip findViewById.
     */
    public static class ViewHolder {
        public ButtonProgressView buttonProgress;
    }

}
