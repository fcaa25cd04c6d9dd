/*
 * Shows the graded report of one exam answer: counts of correct, wrong and unanswered questions,
 * the hand-in time, the duration and the score, above a grid of questions. The view model is bound
 * in onCreate and fills the screen through show(). AnswerSheetGridAdapter gets each cell's data
 * through the callback methods here, which pass the grid position on to the view model. Tapping a
 * question opens TakeMEQuestionActivity. Leaving by the back key or the navigation button goes
 * through exitActivity, which sends a local exit broadcast before finishing.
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
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.ButterKnife;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.MTestMApplication;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.adapter.AnswerSheetGridAdapter;
import com.quasavo.mtestm.common.MTODataConverter;
import com.quasavo.mtestm.view.ButtonProgressView;
import com.quasavo.mtestm.viewinterface.IAnswerReportView;
import com.quasavo.mtestm.viewmodel.MEAnswerReportViewModel;
import com.quasavo.mtestm.viewmodel.TakeQuestionViewModel;

import java.util.Locale;

public class MEAnswerReportActivity extends BaseActivity<IAnswerReportView, MEAnswerReportViewModel>
        implements IAnswerReportView, AnswerSheetGridAdapter.AnswerSheetGridAdapterCallBack {

    static final String TAG = "AnswerReportActivity";

    RecyclerView mRecyclerView;
    AnswerSheetGridAdapter mAdapter;
    GridLayoutManager mGridLayoutManager;

    /**
     * Summary value fields, each holding one figure that show() reads from the view model.
     */
    TextView mTVCorrects;
    TextView mTVWrongs;
    TextView mTVUnanswers;
    TextView mTVHandedIn;
    TextView mTVDuration;
    TextView mTVScore;
    TextView mTVFullScore;

    private LayoutInflater mInflater;

    /**
     * Column count passed to both the grid layout manager and the adapter, so both work from the
     * same number of columns.
     */
    private static final int DEFAULT_SPAN_COUNT = 4;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_answer_report);
        ButterKnife.bind(this);

        mRecyclerView = findViewById(R.id.recyclerViewList);

        // The grid gets its own pool for recycled cells. setHasFixedSize lets RecyclerView skip
        // re-measuring itself when only the data changes.
        final RecyclerView.RecycledViewPool recycledViewPool = new RecyclerView.RecycledViewPool();
        mRecyclerView.setRecycledViewPool(recycledViewPool);
        mRecyclerView.setHasFixedSize(true);

        mGridLayoutManager = new GridLayoutManager(getApplicationContext(), DEFAULT_SPAN_COUNT);
        mRecyclerView.setLayoutManager(mGridLayoutManager);

        mTVCorrects = findViewById(R.id.value_corrects);
        mTVWrongs = findViewById(R.id.value_wrongs);
        mTVUnanswers = findViewById(R.id.value_unanswers);
        mTVHandedIn = findViewById(R.id.value_handed_in);
        mTVDuration = findViewById(R.id.value_duration);
        mTVScore = findViewById(R.id.value_score);
        mTVFullScore = findViewById(R.id.value_fullscore);

        // Back-style navigation bar with the answer report title; the left touch area is wired
        // just below.
        createNavigationBar(R.layout.actionbar_back_title
                , R.id.navigation_titleview
                , R.id.navigation_left_touch_area, 0, getString(R.string.answer_report));


        // The navigation back button uses the same exit path as the hardware back key.
        setNavigationLeftBarButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitActivity();
            }
        });

        mInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

        // Registers this activity as the view model's view. The adapter is built after this call
        // and reads the answer mode type from the view model when it is constructed.
        setModelView(this);

        // The adapter takes this activity as its callback and asks it, by position, for header
        // status, question number, result, score and total count.
        mAdapter = new AnswerSheetGridAdapter(this.getViewModel().getAnswerModeType(), true, mGridLayoutManager, DEFAULT_SPAN_COUNT, MEAnswerReportActivity.this);
        mRecyclerView.setAdapter(mAdapter);
       }

   @Override
   public void onBackPressed() {
       exitActivity();
    }

    /**
     * Sends the local action_answer_report_exit broadcast so that listeners in the same process
     * can react, then finishes. In the turned-in batch mode this happens only after the user
     * confirms. Cancelling the dialog sends nothing and leaves the activity open.
     */
    private void exitActivity() {
        // answer mode 6: ask before leaving a batch that has been turned in
        if (getViewModel().answerModeType() == TakeQuestionViewModel.MTOQuestionAnswerModeType_Batch_TurnedIn) {
            alertMessage("", getString(R.string.exit_batch_turnedin_anyway)
                    , getString(R.string.ok), getString(R.string.cancel)
                    , new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent("action_answer_report_exit");
                            LocalBroadcastManager.getInstance(MEAnswerReportActivity.this).sendBroadcast(intent);
                            finish();
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
            });
        } else {
            // All other modes exit at once, with the same broadcast.
            Intent intent = new Intent("action_answer_report_exit");
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            finish();
        }
    }

    @Override
    public void show() {
        mTVCorrects.setText(String.format(Locale.US, "%d", getViewModel().corrects()));
        mTVWrongs.setText(String.format(Locale.US, "%d", getViewModel().wrongs()));
        mTVUnanswers.setText(String.format(Locale.US, "%d", getViewModel().unanswers()));
        mTVHandedIn.setText(MTODataConverter.localizedDateTimeShortFrom(getViewModel().handedIn()));
        mTVDuration.setText(getViewModel().duration());
        mTVScore.setText(getViewModel().score());
        mTVFullScore.setText(getViewModel().fullScore());

        // Steps back one position when possible, so the cell before the first position is shown at
        // the top. A first position of 5 scrolls to 4, while 0 stays 0, so the index never goes
        // negative.
        int firstPosition = getViewModel().getFirstPosition();
        if (firstPosition > 0) {
            firstPosition = firstPosition - 1;
        }
        // The cast holds because GridLayoutManager extends LinearLayoutManager.
        LinearLayoutManager mLayoutManager = (LinearLayoutManager) mRecyclerView.getLayoutManager();
        mLayoutManager.scrollToPositionWithOffset(firstPosition, 0);

        // Rebinds every cell so that the grid picks up the view model's current results.
        mAdapter.notifyDataSetChanged();
    }


    @Override
    public Class<MEAnswerReportViewModel> getViewModelClass() {
        return MEAnswerReportViewModel.class;
    }

    @Override
    public boolean isHeader(int position) {
        return getViewModel().gridSectionNo(position) >= 0;
    }

    @Override
    public int getQuestionNo(int position) {
        return getViewModel().gridGetQuestionNo(position);
    }

    @Override
    public int getResult(int position) {
        return getViewModel().getResult(position);
    }
    @Override
    public float getScore(int position) {
        return getViewModel().getScore(position);
    }
    @Override
    public boolean hasScore() {
        return getViewModel().hasScore();
    }

    @Override
    public void reUploadHomework(String path) {

    }

    @Override
    public void uploadHomeworkSuccess() {

    }

    @Override
    public void onClickQuestion(int noOfQuestion) {
        Intent intent = new Intent();
        intent.setClass(this, TakeMEQuestionActivity.class);
        intent.putExtra("ARG_EXAM_ID", getViewModel().examId());
        intent.putExtra("ARG_EXAM_ANSWER_ID", getViewModel().examAnswerId());
        Globals.noes = getViewModel().questionNoes();
        intent.putExtra("ARG_ANSWER_MODE_TYPE", getViewModel().answerModeType());
        intent.putExtra("ARG_QUESTION_NO", noOfQuestion);
        startActivity(intent);
    }

    @Override
    public String sectionTitle(int position) {
        final int sectionNo = getViewModel().gridSectionNo(position);
        if (sectionNo < 0) {
            return "";
        } else {
            return getViewModel().sectionTitle(sectionNo);
        }
    }



    @Override
    public int getTotalCount() {
        return getViewModel().gridTotalCount();
    }

    @Override
    public boolean answerIsCorrect(int position) {
        return false;
    }

    @Override
    public float getProgress(int position) {
        return 0.0f;
    }


    /**
     * Caches the cell's progress button so that a recycled cell view doesn't need to be searched
     * again.
     */
    public static class ViewHolder {
        public ButtonProgressView buttonProgress;
    }

    /**
     * GridView adapter with one cell per question, labelled from 1 and coloured by the view
     * model's result for that position.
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
            AnswerReportActivity.ViewHolder holder ;

            // New cells are inflated and tagged with their holder. Recycled cells get their holder
            // back from the tag.
            if (convertView == null) {
                holder = new AnswerReportActivity.ViewHolder();

                retView = mInflater.inflate(R.layout.griditem_answer_sheet, null);

                holder.buttonProgress = retView.findViewById(R.id.button_progress);

                retView.setTag(holder);
            } else {
                holder = (AnswerReportActivity.ViewHolder) convertView.getTag();

                retView = convertView;
            }

            holder.buttonProgress.setText(String.format(Locale.US, "%d", position + 1));

            int result = getViewModel().getResult(position);

            // The base stroke and colours are reset on every bind, because a recycled view still
            // carries the settings of the question it showed last.
            holder.buttonProgress.setSupport(true);
            holder.buttonProgress.setStrokeWidth(Globals.dpToPx(1));
            holder.buttonProgress.setStrokeColor(Color.parseColor("#A1A1A1"));
            holder.buttonProgress.setWrongColor(Color.parseColor("#EF6B6C"));
            holder.buttonProgress.setCorrectColor(Color.parseColor("#4FAB58"));

            // Correct and wrong both drop the stroke and use white text. Correct sets a correct
            // percent of 1 and wrong sets 0.
            if (result == MEAnswerReportViewModel.Result_Correct) {
                holder.buttonProgress.setStrokeWidth(0);
                holder.buttonProgress.setCorrectPercent(1);
                holder.buttonProgress.setTextColor(MTestMApplication.getInstance().getAttrColor(R.attr.white, R.color.white));
            } else if (result == MEAnswerReportViewModel.Result_Wrong) {
                holder.buttonProgress.setStrokeWidth(0);
                holder.buttonProgress.setCorrectPercent(0);
                holder.buttonProgress.setTextColor(MTestMApplication.getInstance().getAttrColor(R.attr.white, R.color.white));
            } else if (result == MEAnswerReportViewModel.Result_Unsupported) {
                holder.buttonProgress.setCorrectPercent(0);
                holder.buttonProgress.setWrongColor(MTestMApplication.getInstance().getAttrColor(R.attr.mt_bg2, R.color.mt_bg2));
                holder.buttonProgress.setTextColor(MTestMApplication.getInstance().getAttrColor(R.attr.mt_text_light, R.color.mt_text_light));
            } else {
                holder.buttonProgress.setCorrectPercent(0);
                holder.buttonProgress.setWrongColor(MTestMApplication.getInstance().getAttrColor(R.attr.mt_bg2, R.color.mt_bg2));
                holder.buttonProgress.setTextColor(MTestMApplication.getInstance().getAttrColor(R.attr.mt_text_dark, R.color.mt_text_dark));
            }

            // postInvalidate asks for the button to be redrawn with its new settings.
            holder.buttonProgress.postInvalidate();

            return retView;
        }
    }

}
