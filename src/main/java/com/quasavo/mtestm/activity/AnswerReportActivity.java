/*
 * Shows the outcome of an answered exam: correct, wrong and unanswered counts, hand-in time,
 * duration, score and full score, above a four-column grid of questions grouped under section
 * headers. The view model drives the screen through show, reUploadHomework and
 * uploadHomeworkSuccess. The grid adapter pulls per-position data back through the callback
 * methods here, each forwarded to the view model. Leaving by the back key or the navigation button
 * goes through exitActivity, which sends a local exit broadcast before finishing. Tapping a
 * question opens TakeQuestionActivity on top of this screen.
 */
package com.quasavo.mtestm.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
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
import com.quasavo.mtestm.viewmodel.AnswerReportViewModel;
import com.quasavo.mtestm.viewmodel.TakeQuestionViewModel;

import java.util.Locale;

public class AnswerReportActivity extends BaseActivity<IAnswerReportView, AnswerReportViewModel> implements IAnswerReportView, AnswerSheetGridAdapter.AnswerSheetGridAdapterCallBack {

    /**
     * Column count shared by the GridLayoutManager and the adapter; both receive this one value so
     * they agree on how rows are split.
     */
    private static final int DEFAULT_SPAN_COUNT = 4;

    static final String TAG = "AnswerReportActivity";

    private LayoutInflater mInflater;
    AnswerSheetGridAdapter mAdapter;

    TextView mTVCorrects;
    TextView mTVWrongs;
    TextView mTVUnanswers;
    TextView mTVHandedIn;
    TextView mTVDuration;
    TextView mTVScore;
    TextView mTVFullScore;
    RecyclerView mRecyclerView;
    GridLayoutManager   mGridLayoutManager;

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
        // The grid gets its own recycled-view pool rather than a shared one, and setHasFixedSize
        // tells RecyclerView that adapter changes do not alter the list's own size.
        mRecyclerView.setRecycledViewPool(new RecyclerView.RecycledViewPool());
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

        createNavigationBar(R.layout.actionbar_back_title, R.id.navigation_titleview, R.id.navigation_left_touch_area, 0, getString(R.string.answer_report));
        setNavigationLeftBarButton(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                exitActivity();
            }
        });

        mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Attaches this activity as the view the view model calls back into; the adapter built
        // next reads the answer mode from the view model, so it is created after this step.
        setModelView(this);

        mAdapter = new AnswerSheetGridAdapter(getViewModel().getAnswerModeType(), true, mGridLayoutManager, DEFAULT_SPAN_COUNT, this);
        mRecyclerView.setAdapter(mAdapter);
    }

    @Override
    public void onBackPressed() {
        // The back key takes the same path as the navigation button, so both send the exit
        // broadcast and both ask for confirmation in the batch turned-in mode.
        exitActivity();
    }

    private void exitActivity() {
        // In the batch turned-in mode, leaving needs confirmation: OK sends the exit broadcast and
        // finishes, while the empty cancel listener leaves the screen open, and the return below
        // stops the direct exit from also running.
        if (getViewModel().answerModeType() == TakeQuestionViewModel.MTOQuestionAnswerModeType_Batch_TurnedIn) {
            alertMessage(
                    "",
                    getString(R.string.exit_batch_turnedin_anyway),
                    getString(R.string.ok),
                    getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent("action_answer_report_exit");
                            LocalBroadcastManager.getInstance(AnswerReportActivity.this).sendBroadcast(intent);
                            finish();
                        }
                    },
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
            return;
        }

        // Listeners registered with LocalBroadcastManager for this action hear of the exit before
        // the activity finishes; the broadcast stays inside the app process.
        Intent intent = new Intent("action_answer_report_exit");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

        finish();
    }

    @Override
    public void show() {
        // Counts are formatted with Locale.US so digits stay ASCII whatever the device locale.
        mTVCorrects.setText(String.format(Locale.US, "%d", getViewModel().corrects()));
        mTVWrongs.setText(String.format(Locale.US, "%d", getViewModel().wrongs()));
        mTVUnanswers.setText(String.format(Locale.US, "%d", getViewModel().unanswers()));
        // The hand-in time is turned into a short localized date-time string; the remaining fields
        // are passed to setText as the view model returns them.
        mTVHandedIn.setText(MTODataConverter.localizedDateTimeShortFrom(getViewModel().handedIn()));
        mTVDuration.setText(getViewModel().duration());
        mTVScore.setText(getViewModel().score());
        mTVFullScore.setText(getViewModel().fullScore());
        // The score view is hidden only when a homework is attached and its mark status is 1; with
        // no homework it stays visible. Nothing here sets it back to visible, so a later show call
        // keeps it hidden.
        if (getViewModel().getHomework() != null && getViewModel().getHomework().markStatus() == 1) {
            mTVScore.setVisibility(View.GONE);
        }

        // Scrolls one item above the view model's first position so one preceding row stays in
        // view: a first position of 5 scrolls to 4 at offset 0, while 0 stays 0. The cast holds
        // because GridLayoutManager extends LinearLayoutManager. All cells are then rebound.
        int scrollToPosition = getViewModel().getFirstPosition();
        if (scrollToPosition > 0) {
            scrollToPosition -= 1;
        }
        ((LinearLayoutManager)mRecyclerView.getLayoutManager()).scrollToPositionWithOffset(scrollToPosition, 0);

        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void reUploadHomework(String error) {
        // The error string fills the format argument of the failure message, and Retry simply
        // repeats updateHomework; no listener is given for Cancel.
        alertMessage(
                String.format(getString(R.string.failed_upload_scores), error),
                getString(R.string.retry),
                getString(R.string.cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getViewModel().updateHomework();
                    }
                });
    }

    @Override
    public void uploadHomeworkSuccess() {
        // Only broadcasts the upload result; unlike an exit, the report stays open.
        Intent intent = new Intent("action_upload_homework");
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public Class<AnswerReportViewModel> getViewModelClass() {
        return AnswerReportViewModel.class;
    }

    @Override
    public float getProgress(int position) {
        // The report grid gives each question's outcome through getResult and getScore, so the
        // progress and correctness callbacks return fixed values here.
        return 0;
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
    public boolean answerIsCorrect(int position) {
        return false;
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
    public void onClickQuestion(int questionNo) {
        // Starts the question screen without finishing this report. It passes the exam and answer
        // ids, the answer mode and the tapped question number. The question-number list is added
        // only when the view model has one, so otherwise the extra is absent rather than null.
        Intent intent = new Intent();
        intent.setClass(this, TakeQuestionActivity.class);
        intent.putExtra("ARG_EXAM_ID", getViewModel().examId());
        intent.putExtra("ARG_EXAM_ANSWER_ID", getViewModel().examAnswerId());
        int[] questionNoes = getViewModel().questionNoes();
        if (questionNoes != null) {
            intent.putExtra("ARG_QUESTION_NOES", questionNoes);
        }
        intent.putExtra("ARG_ANSWER_MODE_TYPE", getViewModel().answerModeType());
        intent.putExtra("ARG_GOTO_QUESTION_NO", questionNo);
        startActivity(intent);
    }

    @Override
    public String sectionTitle(int position) {
        // Positions that are not headers get an empty title; headers look up their title by
        // section number, not by grid position.
        int section = getViewModel().gridSectionNo(position);
        if (section < 0) {
            return "";
        }
        return getViewModel().sectionTitle(section);
    }

    @Override
    public int getTotalCount() {
        return getViewModel().gridTotalCount();
    }

    static public class ViewHolder {
        public ButtonProgressView buttonProgress;
    }

    /**
     * A ListView-style adapter with one cell per question, indexed by question position and with
     * no section headers; getItem returns null and every id is 0.
     */
    public class GridAdapter extends BaseAdapter {
        public GridAdapter() {
        }

        @Override
        public int getCount() {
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
            ViewHolder holder;
            View view;
            // A new cell is inflated with a null parent and tagged with its holder; a recycled
            // cell reuses the holder from its tag.
            if (convertView == null) {
                view = mInflater.inflate(R.layout.griditem_answer_sheet, null);
                holder = new ViewHolder();
                holder.buttonProgress = view.findViewById(R.id.button_progress);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
                view = convertView;
            }
            String title = String.format(Locale.US, "%d", position+1);
            holder.buttonProgress.setText(title);
            int result = getViewModel().getResult(position);
            if (getViewModel().hasScore()) {
                float score = getViewModel().getScore(position);
                title = String.format(Locale.US, "%d %.1f", (position+1), score);
                String titlePart = String.format(Locale.US, "%d", (position+1));
                holder.buttonProgress.setText(title);
                // For example, position 4 with score 2.5 gives the title "5 2.5" and titlePart
                // "5", so pos is 1. Character 0 gets the 19dp size, the space at index 1 gets no
                // span, and characters 2 to 4 get 12dp.
                int pos = titlePart.length();
                if (pos > 0) {
                    // Question number in a large font, score in a small one
                    Spannable spannable = new SpannableString(title);
                    spannable.setSpan(new AbsoluteSizeSpan(Globals.dpToPx(19)), 0, pos, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    spannable.setSpan(new AbsoluteSizeSpan(Globals.dpToPx(12)), pos + 1, title.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    holder.buttonProgress.setText(spannable);
                }
            }
            // These base colours and the 1dp stroke are applied on every bind because cells are
            // recycled: the branches below change the stroke and colours, and without this reset a
            // cell could keep the marking colour of the question it showed before.
            holder.buttonProgress.setSupport(true);
            holder.buttonProgress.setStrokeWidth(Globals.dpToPx(1));
            holder.buttonProgress.setStrokeColor(Color.parseColor("#A1A1A1"));
            holder.buttonProgress.setWrongColor(Color.parseColor("#EF6B6C"));
            holder.buttonProgress.setCorrectColor(Color.parseColor("#4FAB58"));

            // Correct, wrong and marking fill the button with percent 1 or 0, drop the stroke and
            // use white text; marking differs from correct only in its own correct colour.
            if (result == AnswerReportViewModel.Result_Correct) {
                holder.buttonProgress.setStrokeWidth(0);
                holder.buttonProgress.setCorrectPercent(1f);
                holder.buttonProgress.setTextColor(MTestMApplication.getInstance().getAttrColor(R.attr.white, R.color.white));
            } else if (result == AnswerReportViewModel.Result_Wrong){
                holder.buttonProgress.setStrokeWidth(0);
                holder.buttonProgress.setCorrectPercent(0f);
                holder.buttonProgress.setTextColor(MTestMApplication.getInstance().getAttrColor(R.attr.white, R.color.white));
            } else if (result == AnswerReportViewModel.Result_Unsupported){
                holder.buttonProgress.setCorrectPercent(0f);
                holder.buttonProgress.setWrongColor(MTestMApplication.getInstance().getAttrColor(R.attr.mt_bg2, R.color.mt_bg2));
                holder.buttonProgress.setTextColor(MTestMApplication.getInstance().getAttrColor(R.attr.mt_text_light, R.color.mt_text_light));
            } else if (result == AnswerReportViewModel.Result_Marking) {
                holder.buttonProgress.setCorrectColor(Color.parseColor("#FFA600"));
                holder.buttonProgress.setStrokeWidth(0);
                holder.buttonProgress.setCorrectPercent(1f);
                holder.buttonProgress.setTextColor(MTestMApplication.getInstance().getAttrColor(R.attr.white, R.color.white));
            } else {
                holder.buttonProgress.setCorrectPercent(0f);
                holder.buttonProgress.setWrongColor(MTestMApplication.getInstance().getAttrColor(R.attr.mt_bg2, R.color.mt_bg2));
                holder.buttonProgress.setTextColor(MTestMApplication.getInstance().getAttrColor(R.attr.mt_text_dark, R.color.mt_text_dark));
            }

            holder.buttonProgress.postInvalidate();

            return view;
        }
    }
}
