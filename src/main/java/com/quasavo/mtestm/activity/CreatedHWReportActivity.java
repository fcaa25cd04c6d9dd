/*
 * Shows the report for a group homework the user created: score statistics, marking progress and a
 * grid of per-question correct rates. onCreate looks up the views, wires the click handlers and
 * registers this activity with its view model through setModelView. The ICreatedHWReportView
 * methods fill the text views, show or hide the marking rows and refresh the grid adapter from the
 * view model's values. The detail rows open other screens keyed by the homework's instance handle,
 * and grid cells open a question viewer through an answer sheet manager built here. Deletion runs
 * from the navigation bar menu through a confirm dialog to deleteSuccess, which returns a result
 * code and closes the screen.
 */
package com.quasavo.mtestm.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import butterknife.ButterKnife;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.MTestMApplication;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.activity.answersheetv2.MTOGMHWAnswerQuestionActivity;
import com.quasavo.mtestm.common.MTOAnswerSheetManager;
import com.quasavo.mtestm.common.MTOExam;
import com.quasavo.mtestm.common.MTOExamAnswer;
import com.quasavo.mtestm.common.MTOGroupHomework;
import com.quasavo.mtestm.common.MTOGroupMemberHomeworkASInterface;
import com.quasavo.mtestm.common.MTOInteger;
import com.quasavo.mtestm.view.ButtonProgressView;
import com.quasavo.mtestm.view.popmenu.PopMenu;
import com.quasavo.mtestm.view.popmenu.PopMenuItem;
import com.quasavo.mtestm.viewinterface.ICreatedHWReportView;
import com.quasavo.mtestm.viewmodel.CreatedHWReportViewModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class CreatedHWReportActivity extends BaseActivity<ICreatedHWReportView, CreatedHWReportViewModel>
        implements ICreatedHWReportView
{
    /**
     * Grid with one cell per question, filled by GridAdapter from the view model's question count
     * and correct rates.
     */
    GridViewForScrollView mGridView;
    GridAdapter mAdapter;
    private PopMenu mPopMenu;
    ScrollView mScrollView;

    TextView mTVTitle;
    TextView mTVHomeworkStatus;
    TextView mTVFullScore;
    TextView mTVPassScore;
    TextView mTVMaxScore;
    TextView mTVMinScore;
    TextView mTVAverageScore;
    TextView mTVPassRatio;
    /**
     * End-mark row, visible only while marking is on and the homework has ended; see
     * showHomeworkReport.
     */
    View mLayoutEndMark;
    Button mButtonEndMark;
    /**
     * Marking progress row whose text reads "marked/total"; hidden unless the homework's mark
     * status is 1.
     */
    View mLayoutMarkDetail;
    TextView mTVMarkDetail;
    /**
     * Handed-in row whose text reads "handed in/total"; tapping it opens the member score list.
     */
    View mLayoutAnswerDetail;
    TextView mTVAnswerDetail;
    View mLayoutHomeworkDetail;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_created_hw_report);
        ButterKnife.bind(this);

        mGridView = findViewById(R.id.gridView);
        mScrollView = findViewById(R.id.scrollview_exam_detail);

        mTVTitle = findViewById(R.id.tv_title);
        mTVHomeworkStatus = findViewById(R.id.tv_hwstatus);
        mTVFullScore = findViewById(R.id.tv_full_score);
        mTVPassScore = findViewById(R.id.tv_pass_score);
        mTVMaxScore = findViewById(R.id.tv_max_score);
        mTVMinScore = findViewById(R.id.tv_min_score);
        mTVAverageScore = findViewById(R.id.tv_average_score);
        mTVPassRatio = findViewById(R.id.tv_pass_ratio);

        mLayoutEndMark = findViewById(R.id.layout_endmark);
        mButtonEndMark = findViewById(R.id.button_endmark);

        mLayoutMarkDetail = findViewById(R.id.layout_mark_detail);
        mTVMarkDetail = findViewById(R.id.tv_mark_detail);

        mLayoutAnswerDetail = findViewById(R.id.layout_answer_detail);
        mTVAnswerDetail = findViewById(R.id.tv_answer_detail);

        mLayoutHomeworkDetail = findViewById(R.id.layout_homework_detail);

        // Each detail row passes the homework's instance handle under ARG_HOMEWORK_HANDLE, so the
        // view model must already hold the homework when the row is tapped.
        mLayoutAnswerDetail.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent();
                intent.setClass(CreatedHWReportActivity.this,GroupHomeworkMemberScoreActivity.class);
                intent.putExtra("ARG_HOMEWORK_HANDLE",getViewModel().getHomework().getInstanceHandle());
                startActivity(intent);
            }
        });

        mLayoutMarkDetail.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent();
                intent.setClass(CreatedHWReportActivity.this,GroupHomeworkMemberMarkActivity.class);
                intent.putExtra("ARG_HOMEWORK_HANDLE",getViewModel().getHomework().getInstanceHandle());
                startActivity(intent);
            }
        });

        mLayoutHomeworkDetail.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent();
                // The homework detail screen also receives the exam id, which the other two rows
                // do not send.
                intent.setClass(CreatedHWReportActivity.this,CreatedHWDetailActivity.class);
                intent.putExtra("ARG_HOMEWORK_HANDLE",getViewModel().getHomework().getInstanceHandle());
                intent.putExtra("ARG_EXAM_ID",getViewModel().getExamId());
                startActivity(intent);
            }
        });

        mButtonEndMark.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Ending the marking is left to the view model; finishMarkSuccess is the view
                // method that confirms it and closes the screen.
                getViewModel().finishMark();
            }
        });

        String title = this.getString(R.string.homework_report);
        // The right touch area is registered here, but its listener and menu are only attached
        // later by showRightBar.
        createNavigationBar(R.layout.actionbar_local_exam_detail, R.id.navigation_titleview,
                R.id.navigation_left_touch_area, R.id.navigation_right_touch_area, title);
        setNavigationLeftBarButton(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });

        // The inflater has to be set before the adapter draws any cell, because getView inflates
        // each new cell through it.
        mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        setModelView(this);
        mAdapter = new GridAdapter();
        mGridView.setAdapter(mAdapter);
        // Tapping a cell opens the answer viewer at that question; nothing happens until the view
        // model holds both the exam and the homework.
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                MTOExam exam = getViewModel().getExam();
                MTOGroupHomework homework = getViewModel().getHomework();
                if(exam != null && homework != null) {
                    // The answer record is view-only: not a test, not saved and covering the whole
                    // exam rather than part of its questions, with the full score and title copied
                    // from the exam.
                    MTOExamAnswer examAnswer = new MTOExamAnswer();
                    examAnswer.setExamId(getViewModel().getExamId());
                    examAnswer.setIsTest(false);
                    examAnswer.setIsView(true);
                    examAnswer.setNeedSave(false);
                    examAnswer.setIsPartQuestions(false);
                    examAnswer.setBatchType(0);
                    examAnswer.setFullScore(exam.maximumScore());
                    examAnswer.setTitle(exam.title());

                    MTOGroupMemberHomeworkASInterface asInterface = new MTOGroupMemberHomeworkASInterface(Globals.examManager(),
                            examAnswer, homework, "");
                    MTOAnswerSheetManager asManager = new MTOAnswerSheetManager(asInterface);
                    asManager.option().setAllowAnswerMM(true);
                    // An error code of 0 means success. initPages runs only if loadStruct
                    // succeeded, and the page jump happens only if both did, so the first nonzero
                    // code is the one reported.
                    int errCode = asManager.loadStruct();
                    if (0 == errCode) {
                        errCode = asManager.initPages();
                    }

                    if (0 == errCode) {
                        MTOInteger itemIndex = new MTOInteger();
                        // Items of group 0 are keyed by the cell position as a decimal string, so
                        // tapping the fourth cell (position 3) looks up key "3". Locale.US keeps
                        // the digits ASCII whatever the device language. If no item matches, the
                        // manager is passed on without a page jump.
                        if (asManager.getItemIndexByKey(0, String.format(Locale.US, "%d", position), itemIndex)) {
                            asManager.gotoPageAtItemIndex(itemIndex.value);
                        }
                    }

                    if (0 != errCode) {
                        // On failure the manager's error text is shown and no activity starts.
                        CreatedHWReportActivity.this.alertMessage(asManager.getError());
                    } else {
                        // The manager itself travels in the intent under ARG_ASMANAGER, with flags
                        // that hide the answer sheet and include question statistics in the
                        // viewer.
                        asManager.setWeakReference(true);
                        Intent intent = new Intent();
                        intent.setClass(CreatedHWReportActivity.this, MTOGMHWAnswerQuestionActivity.class);
                        intent.putExtra("ARG_ASMANAGER", asManager);
                        intent.putExtra("ARG_ASMANAGER_IS_WEAK_REFERENCE", false);
                        intent.putExtra("ARG_IS_ANSWER_SHEET_HIDDEN", true);
                        intent.putExtra("ARG_Include_QuestionStatis", true);
                        startActivity(intent);
                    }
                }
            }
        });
    }

    @Override
    public Class<CreatedHWReportViewModel> getViewModelClass()
    {
        return CreatedHWReportViewModel.class;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Installs the handler for the "more" button. The pop menu is rebuilt on every tap and holds a
     * single item, Delete, at position 0.
     */
    public void showRightBar() {
        getNavigationRightBar().setVisibility(View.INVISIBLE);
        final View mMoreBarArea = getNavigationRightBar();
        View.OnClickListener rightEventListener = new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                mPopMenu = new PopMenu(CreatedHWReportActivity.this);

                List<PopMenuItem> menuItemList = new ArrayList<>();
                menuItemList.add(new PopMenuItem(R.mipmap.icn_delete, CreatedHWReportActivity.this.getString(R.string.delete)));

                // Sizes are converted from dp to pixels: the width is 180dp and the height is 20dp
                // plus 44dp per item, which gives 64dp for the single item.
                int w = Globals.dpToPx(180.0);
                int h = Globals.dpToPx(20+menuItemList.size()*44);
                mPopMenu.setHeight(h)
                        .setWidth(w)
                        .showIcon(true)
                        .dimBackground(true)
                        .needAnimationStyle(true)
                        .setAnimationStyle(R.style.POPMENU_ANIM_STYLE)
                        .addMenuList(menuItemList)
                        .setOnMenuItemClickListener(new PopMenu.OnMenuItemClickListener() {
                            public void onMenuItemClick(int position) {
                                if(position == 0) {
                                    deleteHomework();
                                }
                            }
                        })
                        .showAsDropDown(mMoreBarArea, -w+Globals.dpToPx(45.0), 0);
            }
        };

        setNavigationRightBarButton(rightEventListener);
    }

    @Override
    public void showHomeworkReport(){
        // The menu button handler is set up again each time the report is shown.
        showRightBar();

        mTVTitle.setText(getViewModel().homeworkTitle());
        mTVHomeworkStatus.setText(getViewModel().getHomeworkStatus());

        if(getViewModel().homeworkMarkStatus() == 1) {
            mLayoutMarkDetail.setVisibility(View.VISIBLE);
            int totalMarked = getViewModel().homeworkTotalMarked();
            int localTotalMarked = getViewModel().homeworkLocalTotalMarked();
            // The marked count is the larger of the server and local totals. With 5 marked on the
            // server, 7 marked locally and 20 in total, the row reads "7/20".
            int markedCount = totalMarked;
            if(totalMarked < localTotalMarked){
                markedCount = localTotalMarked;
            }
            int totalCount = getViewModel().homeworkTotal();
            mTVMarkDetail.setText(String.format(Locale.US, "%d/%d", markedCount, totalCount));
        } else {
            mLayoutMarkDetail.setVisibility(View.GONE);
        }

        // The end-mark row needs both conditions: marking status 1 and the homework ended.
        // Otherwise it is removed from the layout with GONE.
        if(getViewModel().homeworkMarkStatus() == 1 && getViewModel().homeworkIsEnded()){
            mLayoutEndMark.setVisibility(View.VISIBLE);
        } else {
            mLayoutEndMark.setVisibility(View.GONE);
        }
        // The grid is redrawn because its count and rates are read from the view model when each
        // cell is drawn.
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void finishMarkSuccess(){
        // The activity closes only when the user confirms the success alert.
        alertMessage(getString(R.string.finish_mark_success), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                finish();
            }
        });
    }

    @Override
    public void showStatics(){
        // The view model supplies already formatted strings for each score field. Only the
        // handed-in row is formatted here, so 12 handed in out of 30 gives "12/30".
        mTVAverageScore.setText(getViewModel().homeworkScoreAverage());
        mTVPassRatio.setText(getViewModel().homeworkPassRate());
        mTVMaxScore.setText(getViewModel().homeworkHighest());
        mTVMinScore.setText(getViewModel().homeworkLowest());
        mTVFullScore.setText(getViewModel().homeworkFullScore());
        mTVPassScore.setText(getViewModel().homeworkPassScore());
        mTVAnswerDetail.setText(String.format(Locale.US, "%d/%d", getViewModel().homeworkTotalHandedIn(), getViewModel().homeworkTotal()));
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void deleteSuccess(){
        // Sets HomeworkHistoryActivity's delete code as the result before closing, which marks the
        // homework as deleted for the screen that started this one.
        setResult(HomeworkHistoryActivity.RequestCode_Homework_Delete_Report);
        finish();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    /**
     * Builds a confirm dialog from a custom layout, themed through the DialogTheme attribute,
     * centered and animated with dialog_style. Cancel only dismisses it, while OK hands the
     * deletion to the view model; deleteSuccess is the view method for a completed deletion.
     */
    public void deleteHomework() {
        final View dlgView = this.getLayoutInflater().inflate(R.layout.dialog_exit_group, null);
        TextView titileTextView = dlgView.findViewById(R.id.tv_title);
        TextView cancelTextView = dlgView.findViewById(R.id.tv_cancel);
        TextView okTextView = dlgView.findViewById(R.id.tv_ok);
        titileTextView.setText(getString(R.string.want_to_delete_homework));
        Context theme = new ContextThemeWrapper(this, getAttrResourceId(R.attr.DialogTheme));
        final AlertDialog builder = (new AlertDialog.Builder(theme)).create();

        Window window = builder.getWindow();
        window.setGravity(Gravity.CENTER);
        window.setWindowAnimations(R.style.dialog_style);

        builder.setView(dlgView);
        cancelTextView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                builder.dismiss();
            }
        });
        okTextView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                getViewModel().deleteHomework();
            }
        });
        builder.show();
    }

    private LayoutInflater mInflater;
    /**
     * Caches the progress button so a recycled cell skips findViewById.
     */
    public static class ViewHolder {
        public ButtonProgressView buttonProgress;
    }

    /**
     * Keeps no data of its own and reads everything from the view model at draw time, so getItem
     * and getItemId carry nothing.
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

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // Only a fresh cell inflates the layout and stores its holder in the tag; a recycled
            // convertView reuses the holder it already carries.
            if (null == convertView) {
                convertView = (View) mInflater.inflate(R.layout.griditem_report_sheet, null);
                viewHolder = new ViewHolder();
                viewHolder.buttonProgress = (ButtonProgressView)convertView.findViewById(R.id.button_progress);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder)convertView.getTag();
            }

            // Cells are numbered from 1, so position 0 shows "1". The text, the support flag and
            // the 1dp stroke are set on every call, so a recycled cell does not keep the previous
            // cell's look.
            String text = String.format(Locale.US, "%d", position+1);
            viewHolder.buttonProgress.setText(text);
            viewHolder.buttonProgress.setSupport(true);
            viewHolder.buttonProgress.setStrokeWidth(Globals.dpToPx(1.0f));
            // Once statistics are complete, the correct rate is a percentage and the fill is that
            // fraction, so 75 gives 0.75 and anything at 100 or above gives a full 1.0. Both cases
            // drop the stroke and use white text over the red wrong color.
            if(getViewModel().statisticsCompleted()) {
                viewHolder.buttonProgress.setWrongColor(Color.parseColor("#EF6B6C"));
                float correctRateValue = getViewModel().getCorrectRates(position);
                if (correctRateValue >= 100.0f) {
                    viewHolder.buttonProgress.setStrokeWidth(0);
                    viewHolder.buttonProgress.setCorrectPercent(1.0f);
                    viewHolder.buttonProgress.setTextColor(MTestMApplication.getInstance().getAttrColor(R.attr.white, R.color.white));
                } else {
                    viewHolder.buttonProgress.setStrokeWidth(0);
                    viewHolder.buttonProgress.setCorrectPercent(correctRateValue / 100.0f);
                    viewHolder.buttonProgress.setTextColor(MTestMApplication.getInstance().getAttrColor(R.attr.white, R.color.white));
                }
            } else {
                // Before statistics complete, the cell shows an empty fill in the background color
                // with dark text and keeps the 1dp stroke.
                viewHolder.buttonProgress.setCorrectPercent(0.0f);
                viewHolder.buttonProgress.setWrongColor(MTestMApplication.getInstance().getAttrColor(R.attr.mt_bg2, R.color.mt_bg2));
                viewHolder.buttonProgress.setTextColor(MTestMApplication.getInstance().getAttrColor(R.attr.mt_text_dark, R.color.mt_text_dark));
            }
            return convertView;
        }
    }
}
