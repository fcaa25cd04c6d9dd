/*
 * Shows the answer sheet for an exam in progress: a numbered cell per question, a count summary
 * and a grade-me button. Tapping a cell broadcasts action_goto_question with its position and
 * closes the sheet. Grade-me confirms first if questions remain unanswered, then asks the view
 * model to turn in. The view model reports back through turnInFinished, which broadcasts
 * action_turn_in_exam and finishes. The view model also calls showTitle to fill the counts and
 * refresh the grid. Depending on the answer mode, cells either mark answers correct or wrong, or
 * show each question's progress.
 */
package com.quasavo.mtestm.activity;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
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
import com.quasavo.mtestm.viewinterface.IMEAnswerSheetView;
import com.quasavo.mtestm.viewmodel.MEAnswerSheetViewModel;
import com.quasavo.mtestm.viewmodel.TakeQuestionViewModel;

import java.util.Locale;

public class MEAnswerSheetActivity extends BaseActivity<IMEAnswerSheetView, MEAnswerSheetViewModel>
implements IMEAnswerSheetView{

    static final String TAG = "MEAnswerSheetActivity";

    GridView mGridView;
    /**
     * Answered and unanswered counts, which showTitle fills in every mode except batch practicing.
     */
    TextView mTVAnswered;
    TextView mTVUnanswered;

    /**
     * Mode-dependent parts of the screen, hidden in onCreate according to the answer mode.
     */
    Button mButtonGradeMe;
    View mLayoutAnswered2;
    View mLayoutAnswered3;

    private LayoutInflater mInflater;

    /**
     * Correct, wrong and unanswered figures, which showTitle fills only in batch-practicing mode.
     */
    TextView mTVCorrects;
    TextView mTVWrongs;
    TextView mTVUnanswers;

    GridAdapter mAdapter;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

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

        createNavigationBar(R.layout.actionbar_back_title
                , R.id.navigation_titleview
                , R.id.navigation_left_touch_area, 0, getString(R.string.answer_sheet));

        // The navigation back button closes the sheet without sending any broadcast.
        setNavigationLeftBarButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MEAnswerSheetActivity.this.finish();
            }
        });

        mInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

        setModelView(this);

        mAdapter = new GridAdapter();
        mGridView.setAdapter(mAdapter);
        // A tap sends the zero-based grid position as arg_question_no in a local broadcast, then
        // closes the sheet.
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent("action_goto_question");
                intent.putExtra("arg_question_no", position);
                LocalBroadcastManager.getInstance(MEAnswerSheetActivity.this).sendBroadcast(intent);

                MEAnswerSheetActivity.this.finish();
            }
        });

        // answer mode 2 hides all summaries and grading; mode 4 shows the correct/wrong summary only
        if (getViewModel().getAnswerModeType() == TakeQuestionViewModel.MTOQuestionAnswerModeType_Viewing) {
            mLayoutAnswered2.setVisibility(View.GONE);
            mLayoutAnswered3.setVisibility(View.GONE);
            mButtonGradeMe.setVisibility(View.GONE);
        } else if (getViewModel().getAnswerModeType() == TakeQuestionViewModel.MTOQuestionAnswerModeType_Batch_Practicing) {
            mLayoutAnswered2.setVisibility(View.GONE);
            mButtonGradeMe.setVisibility(View.GONE);
        } else {
            mLayoutAnswered3.setVisibility(View.GONE);
        }



        // If unanswered questions remain, turning in needs the user's OK, and cancelling changes
        // nothing. If none remain, it turns in at once.
        mButtonGradeMe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getViewModel().existingUnanswered()) {
                    alertMessage(getString(R.string.grade_me_if_exist_unanswered_questions)
                            , getString(R.string.ok)
                            , getString(R.string.cancel)
                            , new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            turnIn();
                        }
                    });
                } else {
                    turnIn();
                }
            }
        });


    }

    /**
     * Only starts the turn-in in the view model. The sheet stays open until turnInFinished is
     * called back.
     */
    void turnIn() {
        getViewModel().turnIn();
    }

    @Override
    public void turnInFinished() {
        Intent intent = new Intent("action_turn_in_exam");
        intent.putExtra("Arg_Exam_Answer_Id", getViewModel().examAnswerId());
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
        finish();
    }

    @Override
    public void showTitle(int answered, int corrects, int unanswered) {
        if (getViewModel().getAnswerModeType() == TakeQuestionViewModel.MTOQuestionAnswerModeType_Batch_Practicing) {
            mTVCorrects.setText(String.format(Locale.US, "%d", corrects));
            mTVWrongs.setText(String.format(Locale.US, "%d", answered - corrects));
            mTVUnanswers.setText(String.format(Locale.US, "%d", unanswered));
        } else {
            mTVAnswered.setText(String.format(Locale.US, getString(R.string.answered_count), answered));
            mTVUnanswered.setText(String.format(Locale.US, getString(R.string.unanswered_count), unanswered));
        }


        // Steps back one position when possible: a first position of 5 scrolls smoothly to 4,
        // while 0 stays 0, so the index never goes negative.
        int firstPosition = getViewModel().getFirstPosition();
        if (firstPosition > 0) {
            firstPosition = firstPosition - 1;
        }
        mGridView.smoothScrollToPositionFromTop(firstPosition, 0);

        // Rebinds every cell so the grid reflects the counts just shown.
        mAdapter.notifyDataSetChanged();
    }


    @Override
    public Class<MEAnswerSheetViewModel> getViewModelClass() {
        return MEAnswerSheetViewModel.class;
    }


    /**
     * Caches the cell's progress button so that a recycled cell view doesn't need to be searched
     * again.
     */
    public static class ViewHolder {
        public ButtonProgressView buttonProgress;
    }

    /**
     * Binds one cell per question, numbered from 1 and styled from the view model's progress for
     * that position.
     */
    public class GridAdapter extends BaseAdapter {

        @Override
        public int getCount() {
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

        @SuppressLint("SetTextI18n")
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            View retView;
            ViewHolder holder ;

            // New cells are inflated and tagged with their holder. Recycled cells get their holder
            // back from the tag.
            if (convertView == null) {
                holder = new ViewHolder();

                retView = mInflater.inflate(R.layout.griditem_report_sheet, null);

                holder.buttonProgress = retView.findViewById(R.id.button_progress);

                retView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();

                retView = convertView;
            }

            holder.buttonProgress.setText(String.format(Locale.US, "%d", position + 1));

            // In the practice modes, any progress above 0 counts as answered. Other modes treat it
            // as a percentage: 100 or more is complete, 0 up to 100 is partial, and a negative
            // value means none.
            float progress = getViewModel().getProgress(position);

            // modes 4 and 1 mark answers as correct or wrong, the others show progress
            if (getViewModel().getAnswerModeType() == TakeQuestionViewModel.MTOQuestionAnswerModeType_Batch_Practicing
                    || getViewModel().getAnswerModeType() == TakeQuestionViewModel.MTOQuestionAnswerModeType_Practicing) {
                // Colours are reset on every bind, because a recycled cell keeps the settings of
                // the question it showed last.
                holder.buttonProgress.setSupport(true);
                holder.buttonProgress.setStrokeWidth(Globals.dpToPx(1));
                holder.buttonProgress.setStrokeColor(Color.parseColor("#A1A1A1"));
                holder.buttonProgress.setWrongColor(Color.parseColor("#EF6B6C"));
                holder.buttonProgress.setCorrectColor(Color.parseColor("#4FAB58"));

                // Answered questions lose the stroke and get white text, with a correct percent of
                // 1 if correct and 0 if wrong. Unanswered ones keep the stroke, use the theme
                // background as the wrong colour, and get dark text.
                if (progress > 0) {
                    if (getViewModel().answerIsCorrect(position)) {
                        holder.buttonProgress.setStrokeWidth(0);
                        holder.buttonProgress.setCorrectPercent(1);
                        holder.buttonProgress.setTextColor(MTestMApplication.getInstance().getAttrColor(R.attr.white, R.color.white));
                    } else {
                        holder.buttonProgress.setStrokeWidth(0);
                        holder.buttonProgress.setCorrectPercent(0);
                        holder.buttonProgress.setTextColor(MTestMApplication.getInstance().getAttrColor(R.attr.white, R.color.white));
                    }
                } else {
                    holder.buttonProgress.setCorrectPercent(0);
                    holder.buttonProgress.setWrongColor(MTestMApplication.getInstance().getAttrColor(R.attr.mt_bg2, R.color.mt_bg2));
                    holder.buttonProgress.setTextColor(MTestMApplication.getInstance().getAttrColor(R.attr.mt_text_dark, R.color.mt_text_dark));
                }

            } else {

                // The wrong colour is the theme background here, so the part of the button beyond
                // the progress has no colour of its own.
                holder.buttonProgress.setSupport(true);
                holder.buttonProgress.setStrokeWidth(Globals.dpToPx(1));
                holder.buttonProgress.setStrokeColor(Color.parseColor("#A1A1A1"));
                holder.buttonProgress.setWrongColor(MTestMApplication.getInstance().getAttrColor(R.attr.mt_bg2, R.color.mt_bg2));
                holder.buttonProgress.setCorrectColor(Color.parseColor("#4991F1"));

                // Complete questions get a correct percent of 1 and white text. Partial progress
                // turns the correct colour grey and sets the percent to progress/100, so 40 gives
                // 0.4. Negative progress gives 0 and light text.
                if (progress >= 100) {
                    holder.buttonProgress.setStrokeWidth(0);
                    holder.buttonProgress.setCorrectPercent(1);
                    holder.buttonProgress.setTextColor(MTestMApplication.getInstance().getAttrColor(R.attr.white, R.color.white));
                } else if (progress >= 0) {
                    holder.buttonProgress.setCorrectColor(Color.parseColor("#A1A1A1"));
                    holder.buttonProgress.setTextColor(MTestMApplication.getInstance().getAttrColor(R.attr.mt_text_dark, R.color.mt_text_dark));
                    holder.buttonProgress.setCorrectPercent(progress / 100);
                } else {
                    holder.buttonProgress.setCorrectPercent(0);
                    holder.buttonProgress.setTextColor(MTestMApplication.getInstance().getAttrColor(R.attr.mt_text_light, R.color.mt_text_light));
                }
            }

            // postInvalidate asks for the button to be redrawn with its new settings.
            holder.buttonProgress.postInvalidate();

            return retView;
        }
    }

}
