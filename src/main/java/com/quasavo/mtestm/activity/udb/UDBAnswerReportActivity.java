/*
 * Shows the graded report for one UDB exam answer: the correct, wrong and unanswered counts,
 * hand-in time, duration, score and full score, above a grid of question cells. onCreate wires the
 * views, registers the activity as its view model's view, and builds an AnswerSheetGridAdapter
 * that calls back into this activity for each cell; those callbacks pass straight through to the
 * view model. show() fills the summary, scrolls the grid and rebinds it. The back key and the
 * navigation back button both go through exitActivity, which broadcasts
 * "action_answer_report_exit" locally and finishes, asking for confirmation first in
 * batch-turned-in mode. Tapping a question opens TakeUDBQuestionActivity and hands it the question
 * number list through the static Globals.udbNoes.
 */
package com.quasavo.mtestm.activity.udb;

import android.content.Context;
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
import com.quasavo.mtestm.activity.BaseActivity;
import com.quasavo.mtestm.activity.TakeUDBQuestionActivity;
import com.quasavo.mtestm.adapter.AnswerSheetGridAdapter;
import com.quasavo.mtestm.common.MTODataConverter;
import com.quasavo.mtestm.view.ButtonProgressView;
import com.quasavo.mtestm.viewinterface.udb.IUDBAnswerReportView;
import com.quasavo.mtestm.viewmodel.TakeQuestionViewModel;
import com.quasavo.mtestm.viewmodel.udb.UDBAnswerReportViewModel;

import java.util.Locale;

public class UDBAnswerReportActivity extends BaseActivity<IUDBAnswerReportView, UDBAnswerReportViewModel>
        implements IUDBAnswerReportView, AnswerSheetGridAdapter.AnswerSheetGridAdapterCallBack
{
    static final String TAG = "UDBAnswerReportActivity";
    /**
     * Used for both the GridLayoutManager and the adapter, so the two agree on how many columns a
     * row has.
     */
    private static final int DEFAULT_SPAN_COUNT = 4;
    private LayoutInflater mInflater;
    TextView mTVCorrects;
    TextView mTVWrongs;
    TextView mTVUnanswers;
    TextView mTVHandedIn;
    TextView mTVDuration;
    TextView mTVScore;
    TextView mTVFullScore;

    RecyclerView mRecyclerView;
    AnswerSheetGridAdapter mAdapter;
    GridLayoutManager mGridLayoutManager;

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
        final RecyclerView.RecycledViewPool viewPool
                = new RecyclerView.RecycledViewPool();
        mRecyclerView.setRecycledViewPool(viewPool);
        mRecyclerView.setHasFixedSize(true);
        // GridLayoutManager is a subclass of LinearLayoutManager, and show() depends on that when
        // it casts the layout manager.
        mGridLayoutManager = new GridLayoutManager(getApplicationContext(), DEFAULT_SPAN_COUNT);
        mRecyclerView.setLayoutManager(mGridLayoutManager);

        mTVCorrects = (TextView) findViewById(R.id.value_corrects);
        mTVWrongs = (TextView) findViewById(R.id.value_wrongs);
        mTVUnanswers = (TextView) findViewById(R.id.value_unanswers);
        mTVHandedIn = (TextView) findViewById(R.id.value_handed_in);
        mTVDuration = (TextView) findViewById(R.id.value_duration);
        mTVScore = (TextView) findViewById(R.id.value_score);
        mTVFullScore = (TextView) findViewById(R.id.value_fullscore);

        createNavigationBar(R.layout.actionbar_back_title, R.id.navigation_titleview, R.id.navigation_left_touch_area,
                0, getString(R.string.answer_report));
        setNavigationLeftBarButton(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                exitActivity();
            }
        });

        mInflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.setModelView(this);

        // The adapter gets the answer mode, the layout manager and the same span count, and it
        // uses this activity as its callback for every cell.
        mAdapter = new AnswerSheetGridAdapter(getViewModel().getAnswerModeType(), true, mGridLayoutManager, DEFAULT_SPAN_COUNT, this);
        mRecyclerView.setAdapter(mAdapter);
    }

    @Override
    public void onBackPressed() {
        exitActivity();
    }

    private void exitActivity()
    {
        // Only batch-turned-in mode asks first. OK sends the exit broadcast and finishes, and
        // Cancel leaves the report open.
        if(getViewModel().answerModeType() == TakeQuestionViewModel.MTOQuestionAnswerModeType_Batch_TurnedIn)
        {
            alertMessage("", getString(R.string.exit_batch_turnedin_anyway), getString(R.string.ok), getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The local broadcast lets any receiver in this process react to the report
                    // closing before the activity finishes.
                    Intent intent = new Intent("action_answer_report_exit");
                    LocalBroadcastManager.getInstance(UDBAnswerReportActivity.this).sendBroadcast(intent);
                    UDBAnswerReportActivity.this.finish();
                }
            }, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    //cancel
                }
            });
        }
        else
        {
            Intent intent = new Intent("action_answer_report_exit");
            LocalBroadcastManager.getInstance(UDBAnswerReportActivity.this).sendBroadcast(intent);
            UDBAnswerReportActivity.this.finish();
        }
    }

    @Override
    public void show()
    {
        // Locale.US keeps the counts in ASCII digits whatever the device locale is.
        mTVCorrects.setText(String.format(Locale.US, "%d", getViewModel().corrects()));
        mTVWrongs.setText(String.format(Locale.US, "%d", getViewModel().wrongs()));
        mTVUnanswers.setText(String.format(Locale.US, "%d", getViewModel().unanswers()));
        mTVHandedIn.setText(MTODataConverter.localizedDateTimeShortFrom(getViewModel().handedIn()));
        mTVDuration.setText(getViewModel().duration());
        mTVScore.setText(getViewModel().score());
        mTVFullScore.setText(getViewModel().fullScore());

        // The scroll target is moved back by one so that the item before the first position stays
        // visible. For example, a first position of 5 scrolls to 4, while 0 stays at 0 rather than
        // becoming -1. An offset of 0 pins that item to the top.
        int index = getViewModel().getFirstPosition();
        if (index > 0) {
            index = index - 1;
        }
        ((LinearLayoutManager) mRecyclerView.getLayoutManager()).scrollToPositionWithOffset(index, 0);

        // Cells read their data through the callbacks below, so every cell is rebound to pick up
        // the view model's current values.
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public Class<UDBAnswerReportViewModel> getViewModelClass() {
        return UDBAnswerReportViewModel.class;
    }

    @Override
    public boolean isHeader(int position) {
        // A position is a header exactly when the view model gives it a section number of zero or
        // more. A negative number marks a question cell.
        return getViewModel().gridSectionNo(position) >= 0;
    }

    @Override
    public int getQuestionNo(int position) {
        return getViewModel().gridGetQuestionNo(position);
    }

    @Override
    public int getResult(int questionNo) {
        // Unlike its neighbours, this is keyed by question number, not by grid position.
        return getViewModel().getResult(questionNo);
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
    public void onClickQuestion(int questionNo) {
        Intent intent = new Intent();
        intent.setClass(UDBAnswerReportActivity.this, TakeUDBQuestionActivity.class);
        intent.putExtra("ARG_EXAM_ANSWER_ID", getViewModel().examAnswerId());
        // The number list goes through a static field instead of the intent. It is set before
        // startActivity so the next activity can find it.
        Globals.udbNoes = getViewModel().questionNoes();
        intent.putExtra("ARG_ANSWER_MODE_TYPE", getViewModel().answerModeType());
        intent.putExtra("ARG_QUESTION_NO", questionNo);
        startActivity(intent);
    }

    @Override
    public String sectionTitle(int position) {
        // A position that is not a header gets an empty title rather than a lookup with a negative
        // section number.
        int n = getViewModel().gridSectionNo(position);
        if(n < 0)
            return "";
        return getViewModel().sectionTitle(n);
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
        return 0;
    }

    /**
     * Holds the cell's ButtonProgressView as the view's tag, so a recycled view skips
     * findViewById.
     */
    public static class ViewHolder
    {
        public ButtonProgressView buttonProgress;
    }

    /**
     * A BaseAdapter with one cell per question. Each cell is labelled with its one-based number
     * and styled from getResult at its zero-based index.
     */
    public class GridAdapter extends BaseAdapter
    {
        @Override
        public int getCount()
        {
            return getViewModel().questionsCount();
        }

        @Override
        public Object getItem(int i)
        {
            return null;
        }

        @Override
        public long getItemId(int i)
        {
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup)
        {
            ViewHolder vh;
            // A null view means there is nothing to recycle, so a new cell is inflated and its
            // holder is attached.
            if (view == null)
            {
                vh = new ViewHolder();
                view = mInflater.inflate(R.layout.griditem_answer_sheet, null);
                vh.buttonProgress = (ButtonProgressView) view.findViewById(R.id.button_progress);
                view.setTag(vh);
            }
            else
            {
                vh = (ViewHolder) view.getTag();
            }

            // The label is one-based, so index 0 shows "1".
            String text = String.format(Locale.US, "%d", i + 1);
            vh.buttonProgress.setText(text);

            // Result 1 fills the cell with the correct color and uses white text with no stroke.
            // Result -1 sets the correct percent to 0, also with white text and no stroke. Result
            // -2 and any other value keep the stroke and swap the wrong color for mt_bg2, and they
            // differ only in text color: light for -2, dark otherwise.
            int result = getViewModel().getResult(i);
            vh.buttonProgress.setSupport(true);
            // These defaults are set again on every bind because a recycled view may still carry
            // the zero stroke or the changed wrong color from an earlier result.
            vh.buttonProgress.setStrokeWidth(Globals.dpToPx(1));
            vh.buttonProgress.setStrokeColor(Color.parseColor("#A1A1A1"));
            vh.buttonProgress.setWrongColor(Color.parseColor("#EF6B6C"));
            vh.buttonProgress.setCorrectColor(Color.parseColor("#4FAB58"));
            if(result == 1)
            {
                vh.buttonProgress.setStrokeWidth(0);
                vh.buttonProgress.setCorrectPercent(1.0f);
                vh.buttonProgress.setTextColor(MTestMApplication.getInstance().getAttrColor(R.attr.white, R.color.white));
            }
            else if(result == -1)
            {
                vh.buttonProgress.setStrokeWidth(0);
                vh.buttonProgress.setCorrectPercent(0.0f);
                vh.buttonProgress.setTextColor(MTestMApplication.getInstance().getAttrColor(R.attr.white, R.color.white));
            }
            else if(result == -2)
            {
                vh.buttonProgress.setCorrectPercent(0.0f);
                vh.buttonProgress.setWrongColor(MTestMApplication.getInstance().getAttrColor(R.attr.mt_bg2, R.color.mt_bg2));
                vh.buttonProgress.setTextColor(MTestMApplication.getInstance().getAttrColor(R.attr.mt_text_light, R.color.mt_text_light));
            }
            else
            {
                vh.buttonProgress.setCorrectPercent(0.0f);
                vh.buttonProgress.setWrongColor(MTestMApplication.getInstance().getAttrColor(R.attr.mt_bg2, R.color.mt_bg2));
                vh.buttonProgress.setTextColor(MTestMApplication.getInstance().getAttrColor(R.attr.mt_text_dark, R.color.mt_text_dark));
            }

            // Asks for a redraw so the new settings show.
            vh.buttonProgress.postInvalidate();

            return view;
        }
    }
}
