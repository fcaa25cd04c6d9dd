/*
 * Shows study statistics for the last 1, 7 or 30 days as three summary totals, a bar chart with
 * one bar per statistics log, and a list of what was studied on a chosen day. Taps on the range
 * tabs, the three metric buttons and the chart bars go to the view model as numbers: the range as
 * 1, 7 or 30; the metric as 0 for duration, 1 for questions and 2 for correct rate; and the bar
 * index. The view model answers through onDataRangeChanged, onSelectedStatisItemChanged,
 * onCurChartDayChanged and showUserStatistics. refreshStatisCharView redraws the bars from the
 * view model's logs on each metric or day change, reusing the bar views it created earlier.
 * Tapping a row in the day list opens the screen that matches the row's content type.
 */
package com.quasavo.mtestm.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.activity.customtest.CustomTestHomeActivity;
import com.quasavo.mtestm.activity.udb.UDBHomeActivity;
import com.quasavo.mtestm.adapter.StudyLogDetailAdapter;
import com.quasavo.mtestm.common.MTOError;
import com.quasavo.mtestm.common.MTOPrefs;
import com.quasavo.mtestm.common.MTOString;
import com.quasavo.mtestm.common.MTOUserStudyStatisticsLog;
import com.quasavo.mtestm.common.MTOUserStudyStatisticsManager;
import com.quasavo.mtestm.model.UserStudyStatisticsLogDetail;
import com.quasavo.mtestm.viewinterface.IUserStudyStatisticsView;
import com.quasavo.mtestm.viewmodel.UserStudyStatisticsViewModel;

import java.util.ArrayList;

public class UserStudyStatisticsActivity
        extends BaseActivity<IUserStudyStatisticsView, UserStudyStatisticsViewModel>
        implements IUserStudyStatisticsView {

    final static String TAG = "UserStudyStaActivity";
    
    /**
     * Kept so that refreshStatisCharView can inflate a bar view the first time an index needs one.
     */
    LayoutInflater mInflater;

    TextView mTVLastDayLabel;
    View mLastDayUnderLine;
    TextView mTVLast7DayLabel;
    View mLast7DayUnderLine;
    TextView mTVLast30DayLabel;
    View mLast30DayUnderLine;
    
    TextView mTVStatisDuration;
    TextView mTVStatisQuestions;
    TextView mTVStatisCorrectRate;
    
    Button mBtnStudyDuration;
    Button mBtnStudyQuestions;
    Button mBtnStudyCorrectRate;
    
    LinearLayout mLayoutChartView;

    View mLayoutStudyDayDetail;
    TextView mTVStudyDetailTitle2;

    ListViewForScrollView mLVStudyDetail;
    StudyLogDetailAdapter mAdapterStudyDetail;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_statistics);
        ButterKnife.bind(this);

        mInflater = LayoutInflater.from(this);
        
        mTVLastDayLabel = findViewById(R.id.tv_lastday_label);
        mLastDayUnderLine = findViewById(R.id.tv_lastday_underline);
        mTVLast7DayLabel = findViewById(R.id.tv_last7day_label);
        mLast7DayUnderLine = findViewById(R.id.tv_last7day_underline);
        mTVLast30DayLabel = findViewById(R.id.tv_last30day_label);
        mLast30DayUnderLine = findViewById(R.id.tv_last30day_underline);
        
        mTVStatisDuration = findViewById(R.id.tv_duration_value);
        mTVStatisQuestions = findViewById(R.id.tv_questions_value);
        mTVStatisCorrectRate = findViewById(R.id.tv_correct_rate_value);
        
        mBtnStudyDuration = findViewById(R.id.btn_study_duration);
        mBtnStudyQuestions = findViewById(R.id.btn_study_questions);
        mBtnStudyCorrectRate = findViewById(R.id.btn_study_correct_rate);

        mLayoutChartView = findViewById(R.id.layout_chartview);

        mLayoutStudyDayDetail = findViewById(R.id.layout_study_day_detail);
        mTVStudyDetailTitle2 = findViewById(R.id.tv_study_detail_title2);
        // The per-day detail stays hidden until onCurChartDayChanged receives a day with at least
        // one content item.
        mLayoutStudyDayDetail.setVisibility(View.GONE);
        mLVStudyDetail = (ListViewForScrollView)findViewById(R.id.lv_study_day_detail);
        mAdapterStudyDetail = new StudyLogDetailAdapter(this);
        mLVStudyDetail.setAdapter(mAdapterStudyDetail);

        createNavigationBar(R.layout.actionbar_back_title,
                R.id.navigation_titleview,
                R.id.navigation_left_touch_area,
                0,
                getString(R.string.study_statistics));
        setNavigationLeftBarButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        
        setModelView(this);
        
        // Each range tab passes its day count itself, and onDataRangeChanged compares the stored
        // range against 1, 7 and 30.
        mTVLastDayLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getViewModel().onDataRangeChanged(1);
            }
        });
        
        mTVLast7DayLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getViewModel().onDataRangeChanged(7);            
            }
        });
        
        mTVLast30DayLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getViewModel().onDataRangeChanged(30);            
            }
        });
        
        // The metric indexes 0, 1 and 2 must match the checks in refreshStatisCharView and
        // onSelectedStatisItemChanged; any index other than 0 or 1 is drawn as correct rate.
        mBtnStudyDuration.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getViewModel().onSelectedStatisItemChanged(0);
            }
        });
        
        mBtnStudyQuestions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getViewModel().onSelectedStatisItemChanged(1);
            }
        });
        
        mBtnStudyCorrectRate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getViewModel().onSelectedStatisItemChanged(2);
            }
        });

        mLVStudyDetail.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rows are routed by content type; a type matching none of the four branches does
                // nothing.
                UserStudyStatisticsLogDetail detail = mAdapterStudyDetail.getItem(position);
                if (detail.studyContentType() == MTOUserStudyStatisticsManager.MTStudyContentType_LocalExam) {
                    Intent intent = new Intent();
                    intent.setClass(UserStudyStatisticsActivity.this, LocalExamActivity.class);
                    startActivity(intent);
                }
                else if (detail.studyContentType() == MTOUserStudyStatisticsManager.MTStudyContentType_ServerExam) {
                    MTOString localName = new MTOString();
                    // A return of 1 means the server exam has a local copy, whose name is written
                    // into localName and opened locally; otherwise the server detail screen opens
                    // with the server id under ARG_SERVER_ID.
                    if (Globals.examManager().localFindServerId(detail.serverId(), localName) == 1) {
                        gotoLocalExamDetail(localName.value);
                    }
                    else {
                        Intent intent = new Intent();
                        intent.setClass(UserStudyStatisticsActivity.this, ServerExamDetailActivity.class);
                        intent.putExtra("ARG_SERVER_ID", detail.serverId());
                        startActivity(intent);
                    }
                }
                else if (detail.studyContentType() == MTOUserStudyStatisticsManager.MTStudyContentType_UDB) {
                    // UDB is refused in test-protected mode before any refresh is started.
                    if (MTOPrefs.getTestProtected()) {
                        alertMessage(getString(R.string.not_allowed_in_test_protected_mode));
                        return;
                    }

                    // User info is refreshed first, and UDB home opens only when the refresh
                    // returns no error; an error is shown as an alert instead.
                    refreshUserInfo(new BaseActivity.OnRefreshUserInfoListener() {
                        @Override
                        public void onRefreshUserInfoReturned(MTOError error) {
                            if (error != null) {
                                alertMessage(error);
                            }
                            else {
                                Intent intent = new Intent();
                                intent.setClass(UserStudyStatisticsActivity.this, UDBHomeActivity.class);
                                startActivity(intent);
                            }
                        }
                    });
                } else if (detail.studyContentType() == MTOUserStudyStatisticsManager.MTStudyContentType_CustomTest) {
                    Intent intent = new Intent();
                    intent.setClass(UserStudyStatisticsActivity.this, CustomTestHomeActivity.class);
                    startActivity(intent);
                }
            }
        });
    }

    @Override
    public Class<UserStudyStatisticsViewModel> getViewModelClass() {
        return UserStudyStatisticsViewModel.class;
    }

    /**
     * Lays the bars out in a fixed 160dp area and keeps 20dp above the tallest bar for its value
     * label. Bars are found by the tags chart_1, chart_2 and so on (the index plus one), and each
     * bar is inflated and given its click listener only the first time, so later calls just resize
     * and relabel it.
     */
    void refreshStatisCharView() {
        float chartHeight = Globals.dpToPx(160);
        float maxYValue = getViewModel().getMaxYValue();

        for(int i=0; i<getViewModel().getStatisLogCount(); i++) {
            MTOUserStudyStatisticsLog statisLog = getViewModel().getStatisLog(i);

            float yValue = 0;
            float chartViewHeight = 0;
            String yValueText = "";
            // Only positive values are scaled to the chart height
            if (getViewModel().getSelectedStatisItem() == 0) {
                yValue = statisLog.duration();
                // With maxYValue 120 and a value of 60, the height is 60/120 × (160dp − 20dp) =
                // 70dp. A zero value skips the division, so a range whose maximum is 0 does not
                // compute 0/0.
                chartViewHeight = yValue > 0 ? yValue / maxYValue * (chartHeight - Globals.dpToPx(20)) : yValue;
                // Duration is divided by 60 and shown with one decimal, so 90 becomes "1.5"; the
                // other two metrics are rounded to whole numbers.
                yValueText = String.format("%.1f", yValue/60.0);
            }
            else if (getViewModel().getSelectedStatisItem() == 1) {
                yValue = statisLog.questions();
                chartViewHeight = yValue > 0 ? yValue / maxYValue * (chartHeight - Globals.dpToPx(20)) : yValue;
                yValueText = String.format("%.0f", yValue);
            }
            else {
                yValue = statisLog.correctRate();
                chartViewHeight = yValue > 0 ? yValue / maxYValue * (chartHeight - Globals.dpToPx(20)) : yValue;
                yValueText = String.format("%.0f", yValue);
            }

            View chartLayout = mLayoutChartView.findViewWithTag(String.format("chart_%d", i+1));
            if (chartLayout == null){
                chartLayout = (View) mInflater.inflate(R.layout.item_study_statistics_chartview, mLayoutChartView, false);
                chartLayout.setTag(String.format("chart_%d", i+1));
                mLayoutChartView.addView(chartLayout);

                // Copied to a final local so that each bar's listener keeps its own index rather
                // than the loop variable.
                final int index = i;
                chartLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getViewModel().onCurChartDayChanged(index);
                    }
                });
            }

            LinearLayout chartView = (LinearLayout)chartLayout.findViewById(R.id.chart_view);
            TextView tvChartValue = (TextView)chartLayout.findViewById(R.id.tv_chart_value);
            TextView tvChartDate = (TextView)chartLayout.findViewById(R.id.tv_chart_date);
            // The date label is zero-padded month-day, so month 3 and day 7 show as "03-07".
            tvChartDate.setText(String.format("%02d-%02d", statisLog.month(), statisLog.day()));

            RelativeLayout.LayoutParams layoutCVParams = (RelativeLayout.LayoutParams) chartView.getLayoutParams();
            // Bars grow upward from the bottom of the area: the top margin is the unused height,
            // so a 70dp bar gets a 90dp margin.
            layoutCVParams.topMargin = Math.round(chartHeight - chartViewHeight);
            layoutCVParams.height = Math.round(chartViewHeight);

            RelativeLayout.LayoutParams layoutTVParams = (RelativeLayout.LayoutParams) tvChartValue.getLayoutParams();
            // The value label sits 20dp above the bar's top, inside the space that the scaling
            // keeps free; for the 70dp bar its margin is 70dp.
            layoutTVParams.topMargin = Math.round(chartHeight - chartViewHeight) - Globals.dpToPx(20);
            tvChartValue.setText(yValueText);

            // Only the selected day's date gets the dark circle, and every other date is reset
            // explicitly because the bar views are reused between redraws.
            if (i == getViewModel().getCurChartDayIndex()) {
                tvChartDate.setBackgroundResource(R.drawable.bg_dark_blue_circle);
                tvChartDate.setTextColor(getAttrColor(R.attr.white));
            }
            else {
                tvChartDate.setBackgroundColor(Color.TRANSPARENT);
                tvChartDate.setTextColor(getAttrColor(R.attr.mt_text_light));
            }
        }
    }

    @Override
    public void onDataRangeChanged() {
        if (getViewModel().getDataRange() == 1) {
            mTVLastDayLabel.setTextColor(getAttrColor(R.attr.dark_blue));
            mLastDayUnderLine.setVisibility(View.VISIBLE);
        }
        else {
            mTVLastDayLabel.setTextColor(getAttrColor(R.attr.mt_text_dark));
            mLastDayUnderLine.setVisibility(View.GONE);
        }

        if (getViewModel().getDataRange() == 7) {
            mTVLast7DayLabel.setTextColor(getAttrColor(R.attr.dark_blue));
            mLast7DayUnderLine.setVisibility(View.VISIBLE);
        }
        else {
            mTVLast7DayLabel.setTextColor(getAttrColor(R.attr.mt_text_dark));
            mLast7DayUnderLine.setVisibility(View.GONE);
        }

        if (getViewModel().getDataRange() == 30) {
            mTVLast30DayLabel.setTextColor(getAttrColor(R.attr.dark_blue));
            mLast30DayUnderLine.setVisibility(View.VISIBLE);
        }
        else {
            mTVLast30DayLabel.setTextColor(getAttrColor(R.attr.mt_text_dark));
            mLast30DayUnderLine.setVisibility(View.GONE);
        }

        // The duration total is divided by 60.0 before it is formatted with the n_hrs string, the
        // same scaling the chart uses for its duration labels.
        mTVStatisDuration.setText(String.format(getString(R.string.n_hrs),  getViewModel().getStatisDuration()/60.0));
        // The suffix is found in the formatted text because its position depends on how many
        // digits the number takes.
        int suffixIndex = mTVStatisDuration.getText().toString().indexOf(getString(R.string.suffix_hrs));
        if (suffixIndex > 0) {
            Spannable sp_duration = new SpannableString(mTVStatisDuration.getText());
            sp_duration.setSpan(new AbsoluteSizeSpan(Globals.dpToPx(23)), 0, suffixIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            sp_duration.setSpan(new ForegroundColorSpan(getAttrColor(R.attr.dark_blue)), 0, suffixIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            mTVStatisDuration.setText(sp_duration);
        }
        mTVStatisQuestions.setText(String.format(getString(R.string.n_qs), getViewModel().getStatisQuestions()));
        suffixIndex = mTVStatisQuestions.getText().toString().indexOf(getString(R.string.suffix_qs));
        if (suffixIndex > 0) {
            Spannable sp_duration = new SpannableString(mTVStatisQuestions.getText());
            sp_duration.setSpan(new AbsoluteSizeSpan(Globals.dpToPx(23)), 0, suffixIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            sp_duration.setSpan(new ForegroundColorSpan(getAttrColor(R.attr.dark_blue)), 0, suffixIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            mTVStatisQuestions.setText(sp_duration);
        }
        // The correct rate is rounded to a whole percent, so 87.4 gives "87%"; the % sign is at
        // index 2, so the span covers "87".
        mTVStatisCorrectRate.setText(String.format("%.0f%%", getViewModel().getStatisCorrectRate()));
        suffixIndex = mTVStatisCorrectRate.getText().toString().indexOf("%");
        if (suffixIndex > 0) {
            Spannable sp_duration = new SpannableString(mTVStatisCorrectRate.getText());
            sp_duration.setSpan(new AbsoluteSizeSpan(Globals.dpToPx(23)), 0, suffixIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            sp_duration.setSpan(new ForegroundColorSpan(getAttrColor(R.attr.dark_blue)), 0, suffixIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            mTVStatisCorrectRate.setText(sp_duration);
        }
    }

    @Override
    public void onSelectedStatisItemChanged() {
        if (getViewModel().getSelectedStatisItem() == 0) {
            mBtnStudyDuration.setBackgroundResource(R.drawable.seg_left_full);
            mBtnStudyDuration.setTextColor(getAttrColor(R.attr.white));
        }
        else {
            mBtnStudyDuration.setBackgroundResource(getAttrResourceId(R.attr.seg_left));
            mBtnStudyDuration.setTextColor(getAttrColor(R.attr.navigation_background_color));
        }

        if (getViewModel().getSelectedStatisItem() == 1) {
            mBtnStudyQuestions.setBackgroundResource(R.drawable.seg_center_full);
            mBtnStudyQuestions.setTextColor(getAttrColor(R.attr.white));
        }
        else {
            mBtnStudyQuestions.setBackgroundResource(getAttrResourceId(R.attr.seg_center));
            mBtnStudyQuestions.setTextColor(getAttrColor(R.attr.navigation_background_color));
        }

        if (getViewModel().getSelectedStatisItem() == 2) {
            mBtnStudyCorrectRate.setBackgroundResource(R.drawable.seg_right_full);
            mBtnStudyCorrectRate.setTextColor(getAttrColor(R.attr.white));
        }
        else {
            mBtnStudyCorrectRate.setBackgroundResource(getAttrResourceId(R.attr.seg_right));
            mBtnStudyCorrectRate.setTextColor(getAttrColor(R.attr.navigation_background_color));
        }

        refreshStatisCharView();
    }

    @Override
    public void onCurChartDayChanged(int year, int month, int day, ArrayList<UserStudyStatisticsLogDetail> studyContent) {
        refreshStatisCharView();

        if ((studyContent != null) && (studyContent.size() > 0)) {
            mLayoutStudyDayDetail.setVisibility(View.VISIBLE);
            mTVStudyDetailTitle2.setText(String.format("%04d-%02d-%02d", year, month, day));
            mAdapterStudyDetail.setItems(studyContent);
        }
        else {
            mLayoutStudyDayDetail.setVisibility(View.GONE);
        }
    }

    @Override
    public void showUserStatistics() {
        getViewModel().onDataRangeChanged(getViewModel().getDataRange());
        mBtnStudyDuration.callOnClick();
    }
}
