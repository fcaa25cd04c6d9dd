/*
 * Shows a report for one group homework in one of several modes picked by the view model's report
 * type: a member's answer report, a homework overview with delete and finish-marking actions, an
 * upload variant, or a marking view that lists answer marks. onCreate looks up the views, sets
 * click handlers that open other screens with the homework, and passes this activity to
 * setModelView. The IGroupHomeworkReportView methods then fill either the answer layout or the
 * homework layout from view-model getters. GridAdapter draws one numbered cell per question or per
 * answer mark. A MainListener callback sets mQuestionMarked, and onResume uses that flag to reload
 * the data once this screen is back in front.
 */
package com.quasavo.mtestm.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import butterknife.ButterKnife;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.MTestMApplication;
import com.quasavo.mtestm.MainListener;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.common.MTODataConverter;
import com.quasavo.mtestm.common.MTOGroupHomework;
import com.quasavo.mtestm.common.MTOHomeworkAnswerMark;
import com.quasavo.mtestm.listenerinterface.QuestionMarkListener;
import com.quasavo.mtestm.view.ButtonProgressView;
import com.quasavo.mtestm.view.popmenu.PopMenu;
import com.quasavo.mtestm.view.popmenu.PopMenuItem;
import com.quasavo.mtestm.viewinterface.IGroupHomeworkReportView;
import com.quasavo.mtestm.viewmodel.GroupHomeworkReportViewModel;
import com.quasavo.mtestm.viewmodel.TakeQuestionViewModel;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class GroupHomeworkReportActivity extends BaseActivity<IGroupHomeworkReportView, GroupHomeworkReportViewModel> implements IGroupHomeworkReportView, QuestionMarkListener {
    /**
     * Used by GridAdapter.getView to inflate cells; it is assigned in onCreate before the adapter
     * is attached to the grid.
     */
    private LayoutInflater mInflater;

    /**
     * Grid of numbered cells; its item count and cell look both depend on the report type.
     */
    GridView mGridView;
    /**
     * Visible only after showAnswerReport; the other two show methods hide it and reveal
     * mHomeworkLayout instead.
     */
    LinearLayout mAnswerLayout;
    LinearLayout mHomeworkLayout;
    TextView mTVHomeworkTitle;
    TextView mTVHomeworkStarted;
    TextView mTVHomeworkEnded;
    TextView mTVHomeworkOtherInfo;
    TextView mTVGroupName;
    /**
     * Hidden by showHomeworkReport and made visible again only by showStatics, so statistics
     * appear only once that method runs.
     */
    LinearLayout mHomeworkStaticsLayout;
    TextView mTVHomeworkScoreAverage;
    TextView mTVHomeworkPassRate;
    TextView mTVHomeworkHighest;
    TextView mTVHomeworkLowest;
    TextView mTVHomeworkFinishDetail;
    /**
     * Opens the member score screen; showMarkAnswerReport hides it, and showHomeworkReport leaves
     * its visibility unchanged.
     */
    RelativeLayout mFinishDetailView;
    TextView mTVAuthor;
    TextView mTVCorrects;
    TextView mTVWrongs;
    TextView mTVUnanswers;
    TextView mTVHandedIn;
    TextView mTVDuration;
    TextView mTVScore;
    /**
     * Hidden in onCreate; shown as the save-mark button in mark-answer mode, or as the finish-mark
     * button in homework mode when marking is on and the homework has ended. Each show call
     * replaces its click listener.
     */
    Button mButtonOK;

    /**
     * Row showing "marked/total"; its text is written by showHomeworkReport and again by onResume.
     */
    RelativeLayout mLayoutMarkingDetail;
    TextView mTVHomeworkMarkingDetail;

    GridAdapter mAdapter;
    /**
     * A new PopMenu is built on every tap of the right bar, so this holds only the most recent
     * one.
     */
    private PopMenu mPopMenu;
    /**
     * Set by onQuestionMarked and cleared by onResume, so each marking event leads to at most one
     * reload.
     */
    boolean mQuestionMarked;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_homework_report);

        // None of the view fields carries a binding annotation here, so each is looked up with
        // findViewById below.
        ButterKnife.bind(this);
        // Registers for question-marked callbacks; onDestroy removes this same registration.
        MainListener.getInstance().registQuestionMarkListener(this);
        mQuestionMarked = false;

        mGridView = findViewById(R.id.gridView);
        mTVCorrects = findViewById(R.id.value_corrects);
        mTVWrongs = findViewById(R.id.value_wrongs);
        mTVUnanswers = findViewById(R.id.value_unanswers);
        mTVHandedIn = findViewById(R.id.value_handed_in);
        mTVDuration = findViewById(R.id.value_duration);
        mTVScore = findViewById(R.id.value_score);

        mAnswerLayout = findViewById(R.id.answer_report);
        mHomeworkLayout = findViewById(R.id.homework_report);
        mTVHomeworkTitle = findViewById(R.id.homework_title);
        mTVHomeworkStarted = findViewById(R.id.homework_started);
        mTVHomeworkEnded = findViewById(R.id.homework_ended);
        mTVHomeworkOtherInfo = findViewById(R.id.homework_other_info);
        mTVGroupName = findViewById(R.id.group_name);

        mHomeworkStaticsLayout = findViewById(R.id.homework_statics_view);
        mTVHomeworkScoreAverage = findViewById(R.id.homework_score_average);
        mTVHomeworkPassRate = findViewById(R.id.homework_pass_rate);
        mTVHomeworkHighest = findViewById(R.id.homework_score_highest);
        mTVHomeworkLowest = findViewById(R.id.homework_score_lowest);
        mTVHomeworkFinishDetail = findViewById(R.id.homework_finish_detail);

        mTVAuthor = findViewById(R.id.homework_author);
        // Tapping the author name opens that user's home screen, keyed by the homework's author
        // id.
        mTVAuthor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setClass(GroupHomeworkReportActivity.this, UserHomeActivity.class);
                intent.putExtra("ARG_USER_ID", getViewModel().getHomework().authorId());
                startActivity(intent);
            }
        });

        mFinishDetailView = findViewById(R.id.finish_detail_view);
        mFinishDetailView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setClass(GroupHomeworkReportActivity.this, GroupHomeworkMemberScoreActivity.class);
                // The whole homework object is passed as an extra, so the member score screen
                // needs no separate lookup.
                intent.putExtra("ARG_HOME_WORK", getViewModel().getHomework());
                startActivity(intent);
            }
        });

        mLayoutMarkingDetail = findViewById(R.id.layout_marking_detail);
        mTVHomeworkMarkingDetail = findViewById(R.id.tv_homework_mark_detail);
        // Tapping the marking progress row opens the per-member marking screen for the same
        // homework.
        mLayoutMarkingDetail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setClass(GroupHomeworkReportActivity.this, GroupHomeworkMemberMarkActivity.class);
                intent.putExtra("ARG_HOME_WORK", getViewModel().getHomework());
                startActivity(intent);
            }
        });

        // Title choice: answer_report by default, homework_report for any type other than Answer,
        // then the marking title overrides both. For the mark-answer type, the first check already
        // picks homework_report, and the second replaces it.
        String navigationTitle = getString(R.string.answer_report);
        if(getViewModel().getReportType() != GroupHomeworkReportViewModel.MTGroupReport_Answer) {
            navigationTitle = getString(R.string.homework_report);
        }
        // report type 3 is the marking report
        if(getViewModel().getReportType() == GroupHomeworkReportViewModel.MTGroupReport_MarkAnswer) {
            navigationTitle = getString(R.string.homework_marking_detail);
        }

        createNavigationBar(R.layout.actionbar_local_exam_detail, R.id.navigation_titleview, R.id.navigation_left_touch_area, R.id.navigation_right_touch_area, navigationTitle);
        // Only showHomeworkReport installs the delete menu on the right bar, so the right icon is
        // hidden in answer and mark-answer modes.
        if(getViewModel().getReportType() == GroupHomeworkReportViewModel.MTGroupReport_Answer || getViewModel().getReportType() == GroupHomeworkReportViewModel.MTGroupReport_MarkAnswer) {
            ImageView customImageView = getSupportActionBar().getCustomView().findViewById(R.id.navigation_right_imageview);
            customImageView.setVisibility(View.GONE);
        }
        setNavigationLeftBarButton(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                }
        );

        // LAYOUT_INFLATER_SERVICE is a static Context constant, here reached through the
        // application context instance.
        mInflater = (LayoutInflater) getSystemService(getApplicationContext().LAYOUT_INFLATER_SERVICE);

        // Hands this activity, as IGroupHomeworkReportView, to the base class so the view model
        // can drive the show methods.
        setModelView(this);

        mButtonOK = findViewById(R.id.btn_ok);
        // Every mode starts without the bottom button; only the show methods make it visible.
        mButtonOK.setVisibility(View.GONE);

        mAdapter = new GridAdapter();
        mGridView.setAdapter(mAdapter);
        // Grid positions are mapped through getRealQuestionNo, so a cell's position need not equal
        // the question number that opens.
        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                Intent intent = new Intent();
                intent.setClass(GroupHomeworkReportActivity.this, TakeQuestionActivity.class);
                intent.putExtra("ARG_QUESTION_NO", getViewModel().getRealQuestionNo(position));
                intent.putExtra("ARG_EXAM_ID", getViewModel().getExamId());
                intent.putExtra("ARG_EXAM_ANSWER_ID", getViewModel().getExamAnswerId());
                intent.putExtra("ARG_HOMEWORK", getViewModel().getHomework());
                intent.putExtra("ARG_GROUP_MEMBER_ID", getViewModel().getGroupMemberId());
                // answer mode and question type depend on the report type
                if(getViewModel().getReportType() == GroupHomeworkReportViewModel.MTGroupReport_Homework) {
                    intent.putExtra("ARG_ANSWER_MODE_TYPE", TakeQuestionViewModel.MTOQuestionAnswerModeType_Viewing);
                    intent.putExtra("ARG_MTOQUESTION_TYPE", TakeQuestionViewModel.MTOQuestionType_Homework);
                } else if(getViewModel().getReportType() == GroupHomeworkReportViewModel.MTGroupReport_Answer){
                    intent.putExtra("ARG_ANSWER_MODE_TYPE", TakeQuestionViewModel.MTOQuestionAnswerModeType_TurnedIn);
                    intent.putExtra("ARG_MTOQUESTION_TYPE", TakeQuestionViewModel.MTOQuestionType_Answer);
                } else if(getViewModel().getReportType() == GroupHomeworkReportViewModel.MTGroupReport_UploadHomework){
                    intent.putExtra("ARG_ANSWER_MODE_TYPE", TakeQuestionViewModel.MTOQuestionAnswerModeType_TurnedIn);
                    intent.putExtra("ARG_MTOQUESTION_TYPE", TakeQuestionViewModel.MTOQuestionType_UploadHomework);
                } else if(getViewModel().getReportType() == GroupHomeworkReportViewModel.MTGroupReport_MarkAnswer){
                    intent.putExtra("ARG_ANSWER_MODE_TYPE", TakeQuestionViewModel.MTOQuestionAnswerModeType_TurnedIn);
                    intent.putExtra("ARG_MTOQUESTION_TYPE", TakeQuestionViewModel.MTOQuestionType_MarkAnswer);
                }
                startActivity(intent);
            }
        });
    }

    @Override
    public Class<GroupHomeworkReportViewModel> getViewModelClass() {
        return GroupHomeworkReportViewModel.class;
    }

    @Override
    public void showAnswerReport() {
        // Undoes the INVISIBLE state that showRightBar sets on the same bar.
        getNavigationRightBar().setVisibility(View.VISIBLE);
        mAnswerLayout.setVisibility(View.VISIBLE);
        mHomeworkLayout.setVisibility(View.GONE);
        // Locale.US keeps the counts in ASCII digits whatever the device locale.
        mTVCorrects.setText(String.format(Locale.US, "%d", getViewModel().corrects()));
        mTVWrongs.setText(String.format(Locale.US, "%d", getViewModel().wrongs()));
        mTVUnanswers.setText(String.format(Locale.US, "%d", getViewModel().unanswers()));
        // handedIn is passed through MTODataConverter for a localized short date-time, unlike the
        // fixed pattern used in the homework views.
        mTVHandedIn.setText(MTODataConverter.localizedDateTimeShortFrom(getViewModel().handedIn()));
        mTVDuration.setText(getViewModel().duration());
        mTVScore.setText(getViewModel().score());
        // Refreshing the adapter makes the grid call getCount again, which matters because the
        // question count comes from the view model.
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void showMarkAnswerReport() {
        mAnswerLayout.setVisibility(View.GONE);
        mHomeworkLayout.setVisibility(View.VISIBLE);
        mTVHomeworkTitle.setText(getViewModel().homeworkTitle());
        // This pattern uses the device's default locale; the started text depends on whether the
        // homework has begun, while the deadline line is always shown.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        String startedString = formatter.format(getViewModel().homeworkStarted());
        String endedString = formatter.format(getViewModel().homeworkEnded());
        if(!getViewModel().homeworkIsStarted()) {
            mTVHomeworkStarted.setText(String.format(getString(R.string.will_released_on), startedString));
        } else {
            mTVHomeworkStarted.setText(String.format(getString(R.string.released_on), startedString));
        }
        mTVHomeworkEnded.setText(String.format(getString(R.string.deadline_is), endedString));
        mTVGroupName.setText(getViewModel().groupName());
        mTVAuthor.setText(getViewModel().getHomework().authorName() + " >");

        //不显示完成情况与批改情况
        mFinishDetailView.setVisibility(View.GONE);
        mLayoutMarkingDetail.setVisibility(View.GONE);

        mButtonOK.setVisibility(View.VISIBLE);
        // Adds a 40 dp bottom margin so the grid's last row is not covered by the now-visible
        // button.
        RelativeLayout.LayoutParams gridViewParams = (RelativeLayout.LayoutParams)mGridView.getLayoutParams();
        gridViewParams.bottomMargin = Globals.dpToPx(40);
        mGridView.setLayoutParams(gridViewParams);
        mButtonOK.setText(getString(R.string.save_sync_mark));
        mButtonOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Saving is done entirely by the view model; this screen stays open.
                getViewModel().saveMark();
            }
        });
        mAdapter.notifyDataSetChanged();
    }

    public void showRightBar()
    {
        // Leaves the bar invisible while installing its handler; showAnswerReport is the method
        // here that sets this bar back to VISIBLE.
        getNavigationRightBar().setVisibility(View.INVISIBLE);
        View rootView = this.getNavigationRightBar();
        setNavigationRightBarButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                mPopMenu = new PopMenu(GroupHomeworkReportActivity.this);
                List<PopMenuItem> menuItemList = new ArrayList<PopMenuItem>();
                // The menu has a single entry, so position 0 in the click handler below is delete.
                menuItemList.add(new PopMenuItem(R.mipmap.icn_delete, getString(R.string.delete)));

                int width = Globals.dpToPx(180);
                // Height is 44 dp per item plus 20 dp of padding; with one item that is 64 dp, and
                // the width is fixed at 180 dp.
                int height = Globals.dpToPx(menuItemList.size() * 44 + 20);

                mPopMenu.setHeight(height).setWidth(width).showIcon(true).dimBackground(true).needAnimationStyle(true)
                        .setAnimationStyle(R.style.POPMENU_ANIM_STYLE)
                        .addMenuList(menuItemList)
                        .setOnMenuItemClickListener(new PopMenu.OnMenuItemClickListener() {
                            @Override
                            public void onMenuItemClick(int position) {
                                if(position == 0) {
                                    deleteHomework();
                                }

                            }
                        })
                        .showAsDropDown(rootView, -1 * width + Globals.dpToPx(45), 0);
            }
        });
    }

    @Override
    public void showHomeworkReport() {
        // Installs the delete menu, which makes this the only mode here that offers deletion.
        showRightBar();
        mAnswerLayout.setVisibility(View.GONE);
        mHomeworkLayout.setVisibility(View.VISIBLE);
        mHomeworkStaticsLayout.setVisibility(View.GONE);
        mTVHomeworkTitle.setText(getViewModel().homeworkTitle());
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        String startedString = formatter.format(getViewModel().homeworkStarted());
        String endedString = formatter.format(getViewModel().homeworkEnded());

        if(!getViewModel().homeworkIsStarted()) {
            mTVHomeworkStarted.setText(String.format(getString(R.string.will_released_on), startedString));
        } else {
            mTVHomeworkStarted.setText(String.format(getString(R.string.released_on), startedString));
        }
        mTVHomeworkEnded.setText(String.format(getString(R.string.deadline_is), endedString));

        // Builds the redo text: "not allowed" by default, replaced for the Yes and Unpassed modes,
        // then followed by the rank-excluded text if set. For example, redo mode Yes with rank
        // excluded gives the redo_allowed string, a space, then the rank_excluded string.
        String otherInfoString = getString(R.string.redo_not_allowed);
        if(getViewModel().homeworkRedoMode() == MTOGroupHomework.MTGroupHomeworkRedoMode_Yes) {
            otherInfoString = getString(R.string.redo_allowed);
        } else if(getViewModel().homeworkRedoMode() == MTOGroupHomework.MTGroupHomeworkRedoMode_Unpassed) {
           otherInfoString = getString(R.string.redo_when_failed);
        }
        if(getViewModel().homeworkRankExcluded()) {
            otherInfoString = otherInfoString + " " + getString(R.string.rank_excluded);
        }
        mTVHomeworkOtherInfo.setText(otherInfoString);
        mTVHomeworkOtherInfo.setVisibility(View.VISIBLE);

        mTVGroupName.setText(getViewModel().groupName());
        mTVAuthor.setText(getViewModel().getHomework().authorName() + " >");

        // A mark status of 1 turns on the marking progress row; any other value hides it.
        if(getViewModel().homeworkMarkStatus() == 1) {
            //显示批改情况
            mLayoutMarkingDetail.setVisibility(View.VISIBLE);

            // Takes the larger of the server and local marked counts, so marks saved on this
            // device are not undercounted. For example, server 3, local 5 and total 20 show
            // "5/20".
            int totalMarked = getViewModel().homeworkTotalMarked();
            if(totalMarked < getViewModel().homeworkLocalTotalMarked()) {
                totalMarked = getViewModel().homeworkLocalTotalMarked();
            }

            mTVHomeworkMarkingDetail.setText(String.format(Locale.US, "%d/%d",
                    totalMarked,
                    getViewModel().homeworkTotal()));
        } else {
            //不显示批改情况
            mLayoutMarkingDetail.setVisibility(View.GONE);
        }

        // Finishing the marking is offered only when marking is on and the homework has ended;
        // otherwise any button left from a previous call is hidden.
        if(getViewModel().homeworkMarkStatus() == 1 && getViewModel().homeworkIsEnded()) {
            mButtonOK.setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams gridViewParams = (RelativeLayout.LayoutParams)mGridView.getLayoutParams();
            gridViewParams.bottomMargin = Globals.dpToPx(40);
            mGridView.setLayoutParams(gridViewParams);
            mButtonOK.setText(getString(R.string.finish_mark));
            mButtonOK.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The view model reports back through finishMarkSuccess, which closes this
                    // screen once its alert is dismissed.
                    getViewModel().finishMark();
                }
            });
        } else {
            mButtonOK.setVisibility(View.GONE);
        }

        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void finishMarkSuccess() {
        //显示提交成功挑中，并且返回上一页面
        alertMessage(getString(R.string.finish_mark_success), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                //这里只返回上一页面，而不做其他处理
                finish();
            }
        });
    }

    @Override
    public void showStatics() {
        // Reveals the statistics block that showHomeworkReport hid; the four score values come in
        // as ready-made strings from the view model.
        mHomeworkStaticsLayout.setVisibility(View.VISIBLE);
        mTVHomeworkScoreAverage.setText(getViewModel().homeworkScoreAverage());
        mTVHomeworkPassRate.setText(getViewModel().homeworkPassRate());
        mTVHomeworkHighest.setText(getViewModel().homeworkHighest());
        mTVHomeworkLowest.setText(getViewModel().homeworkLowest());

        // Completion is shown as handed-in count over total members, for example "12/30".
        mTVHomeworkFinishDetail.setText(String.format(Locale.US, "%d/%d",
                getViewModel().homeworkTotalHandedIn(),
                getViewModel().homeworkTotal()));
    }

    /**
     * Caches the progress button of a cell so that recycled views skip the findViewById lookup.
     */
    static public class ViewHolder {
        public ButtonProgressView buttonProgress;
    }

    public class GridAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Mark-answer mode lists one cell per answer mark; every other mode lists one cell per
            // question.
            if(getViewModel().getReportType() == GroupHomeworkReportViewModel.MTGroupReport_MarkAnswer) {
                return getViewModel().markAnswersCount();
            } else {
                return getViewModel().questionsCount();
            }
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
        public View getView(final int position, View view, ViewGroup parentView
        ) {

            ViewHolder viewHolder = null;

            // A null view means the grid has no recycled cell to offer, so one is inflated and its
            // holder stored as the tag; otherwise the existing holder is reused.
            if (view == null) {
                viewHolder = new ViewHolder();

                view = mInflater.inflate(R.layout.griditem_report_sheet, null);
                viewHolder.buttonProgress = view.findViewById(R.id.button_progress);

                view.setTag(viewHolder);
            }
            else {
                viewHolder = (ViewHolder)view.getTag();
            }

            // The default label is the 1-based position; the mark-answer and scored branches
            // overwrite it.
            String text = String.format(Locale.US, "%d", position + 1);
            viewHolder.buttonProgress.setText(text);

            if(getViewModel().getReportType() == GroupHomeworkReportViewModel.MTGroupReport_Homework) {
                viewHolder.buttonProgress.setSupport(true);
                viewHolder.buttonProgress.setStrokeWidth(Globals.dpToPx(1));
                // Before statistics are complete, every cell stays empty on the background colour
                // with dark text.
                if(getViewModel().statisticsCompleted()) {
                    viewHolder.buttonProgress.setWrongColor(Color.parseColor("#EF6B6C"));
                    // The correct rate is a percentage; rates of 100 or more fill the cell fully,
                    // otherwise it is scaled, so 75 becomes a 0.75 fill. Both paths use a zero
                    // stroke and white text.
                    float correctRate = getViewModel().getCorrectRates(position);
                    if(correctRate >= 100) {
                        viewHolder.buttonProgress.setStrokeWidth(0);
                        viewHolder.buttonProgress.setCorrectPercent(1.f);
                        viewHolder.buttonProgress.setTextColor(MTestMApplication.getInstance().getAttrColor(R.attr.white, R.color.white));
                    } else {
                        viewHolder.buttonProgress.setStrokeWidth(0);
                        viewHolder.buttonProgress.setCorrectPercent(correctRate / 100.f);
                        viewHolder.buttonProgress.setTextColor(MTestMApplication.getInstance().getAttrColor(R.attr.white, R.color.white));
                    }
                } else {
                    viewHolder.buttonProgress.setCorrectPercent(0);
                    viewHolder.buttonProgress.setWrongColor(MTestMApplication.getInstance().getAttrColor(R.attr.mt_bg2, R.color.mt_bg2));
                    viewHolder.buttonProgress.setTextColor(MTestMApplication.getInstance().getAttrColor(R.attr.mt_text_dark, R.color.mt_text_dark));
                }
            }
            else if(getViewModel().getReportType() == GroupHomeworkReportViewModel.MTGroupReport_MarkAnswer) {
                // In this mode the label comes from the mark's own number, not from the grid
                // position.
                MTOHomeworkAnswerMark answerMark = getViewModel().getAnswerMark(position);

                // For example, mark number 2 with total score 7.5 gives "3 7.5" and the hint "3",
                // so the digit at index 0 gets 20 dp, the space at index 1 is left unstyled, and
                // "7.5" from index 2 gets 14 dp.
                String showText = String.format(Locale.US,"%d %.1f", answerMark.no() + 1, answerMark.totalScore());
                String hintText = String.format(Locale.US, "%d", answerMark.no() + 1);
                viewHolder.buttonProgress.setText(showText);

                // number in large text, score in smaller text
                int idx = hintText.length();
                if(idx > 0) {
                    Spannable span = new SpannableString(showText);
                    span.setSpan(new AbsoluteSizeSpan(Globals.dpToPx(20)), 0, idx, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    span.setSpan(new AbsoluteSizeSpan(Globals.dpToPx(14)), idx + 1, showText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    viewHolder.buttonProgress.setText(span);
                }

                viewHolder.buttonProgress.setSupport(true);
                viewHolder.buttonProgress.setStrokeWidth(Globals.dpToPx(1));
                viewHolder.buttonProgress.setStrokeColor(Color.parseColor("#A1A1A1"));
                viewHolder.buttonProgress.setWrongColor(Color.parseColor("#EF6B6C"));
                viewHolder.buttonProgress.setCorrectColor(Color.parseColor("#4FAB58"));

                // A marked answer is drawn fully filled with white text; an unmarked one is empty
                // on the background colour with dark text.
                if(answerMark.marked()) {
                    viewHolder.buttonProgress.setStrokeWidth(0);
                    viewHolder.buttonProgress.setCorrectPercent(1.f);
                    viewHolder.buttonProgress.setTextColor(MTestMApplication.getInstance().getAttrColor(R.attr.white, R.color.white));
                } else {
                    viewHolder.buttonProgress.setCorrectPercent(0);
                    viewHolder.buttonProgress.setWrongColor(MTestMApplication.getInstance().getAttrColor(R.attr.mt_bg2, R.color.mt_bg2));
                    viewHolder.buttonProgress.setTextColor(MTestMApplication.getInstance().getAttrColor(R.attr.mt_text_dark, R.color.mt_text_dark));
                }

                // Requests a redraw of the reused cell after all its properties have been changed.
                viewHolder.buttonProgress.postInvalidate();
            }
            else {
                // Covers the answer and upload modes, and any report type not matched above.
                int result = getViewModel().getResult(position);

                // Without a score, the cell keeps the plain position label set earlier; with one,
                // the same two-size layout as the mark branch is used, at 19 dp and 12 dp.
                if(getViewModel().hasScore()) {
                    float score = getViewModel().getScore(position);
                    String showText = String.format(Locale.US,"%d %.1f", position + 1, score);
                    String hintText = String.format(Locale.US, "%d", position + 1);
                    viewHolder.buttonProgress.setText(showText);

                    int idx = hintText.length();
                    if(idx > 0) {
                        Spannable span = new SpannableString(showText);
                        span.setSpan(new AbsoluteSizeSpan(Globals.dpToPx(19)), 0, idx, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        span.setSpan(new AbsoluteSizeSpan(Globals.dpToPx(12)), idx + 1, showText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        viewHolder.buttonProgress.setText(span);
                    }
                }

                viewHolder.buttonProgress.setSupport(true);
                viewHolder.buttonProgress.setStrokeWidth(Globals.dpToPx(1));
                viewHolder.buttonProgress.setStrokeColor(Color.parseColor("#A1A1A1"));
                viewHolder.buttonProgress.setWrongColor(Color.parseColor("#EF6B6C"));
                viewHolder.buttonProgress.setCorrectColor(Color.parseColor("#4FAB58"));

                // 1: correct, -1: wrong, -2 and others: not answered
                if(result == GroupHomeworkReportViewModel.Result_Correct) {
                    viewHolder.buttonProgress.setStrokeWidth(0);
                    viewHolder.buttonProgress.setCorrectPercent(1.f);
                    viewHolder.buttonProgress.setTextColor(MTestMApplication.getInstance().getAttrColor(R.attr.white, R.color.white));
                } else if(result == GroupHomeworkReportViewModel.Result_Wrong) {
                    viewHolder.buttonProgress.setStrokeWidth(0);
                    viewHolder.buttonProgress.setCorrectPercent(0);
                    viewHolder.buttonProgress.setTextColor(MTestMApplication.getInstance().getAttrColor(R.attr.white, R.color.white));
                } else if(result == GroupHomeworkReportViewModel.Result_Unsupported) {
                    viewHolder.buttonProgress.setCorrectPercent(0);
                    viewHolder.buttonProgress.setWrongColor(MTestMApplication.getInstance().getAttrColor(R.attr.mt_bg2, R.color.mt_bg2));
                    viewHolder.buttonProgress.setTextColor(MTestMApplication.getInstance().getAttrColor(R.attr.mt_text_light, R.color.mt_text_light));
                } else {
                    viewHolder.buttonProgress.setCorrectPercent(0);
                    viewHolder.buttonProgress.setWrongColor(MTestMApplication.getInstance().getAttrColor(R.attr.mt_bg2, R.color.mt_bg2));
                    viewHolder.buttonProgress.setTextColor(MTestMApplication.getInstance().getAttrColor(R.attr.mt_text_dark, R.color.mt_text_dark));
                }

                viewHolder.buttonProgress.postInvalidate();
            }

            return view;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Clearing the flag before reloading ensures each marking event triggers only one reload.
        if(mQuestionMarked) {
            mQuestionMarked = false;
            getViewModel().reloadData();
        }
        // Repeats the marked-count rule from showHomeworkReport whenever mark status is 1, even in
        // modes where the row is hidden.
        if(getViewModel().homeworkMarkStatus() == 1) {
            int totalMarked = getViewModel().homeworkTotalMarked();
            if(totalMarked < getViewModel().homeworkLocalTotalMarked()) {
                totalMarked = getViewModel().homeworkLocalTotalMarked();
            }
            mTVHomeworkMarkingDetail.setText(String.format(Locale.US, "%d/%d",
                    totalMarked,
                    getViewModel().homeworkTotal()));
        }
    }

    @Override
    public void reUploadHomework(String message) {
        // The failure message is placed into the string; choosing retry asks the view model to
        // upload again, and cancel does nothing more here.
        alertMessage(String.format(getString(R.string.failed_upload_scores), message), getString(R.string.retry), getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                getViewModel().updateHomework();
            }
        });
    }

    @Override
    public void deleteSuccess() {
        // Returns the delete result code to the calling activity before closing.
        setResult(HomeworkHistoryActivity.RequestCode_Homework_Delete_Report);
        finish();
    }

    @Override
    public void onQuestionMarked() {
        // Only sets the flag; the reload waits for onResume, so it runs when this screen returns
        // to the front.
        mQuestionMarked = true;
    }

    @Override
    public void onDestroy(){
        super.onDestroy();

        // Removes the listener registered in onCreate.
        MainListener.getInstance().unRegistQuestionMarkListener(this);
    }

    public void deleteHomework() {
        // Reuses a two-button confirmation layout, with only its title text changed.
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_exit_group, null);
        TextView titleTextView = dialogView.findViewById(R.id.tv_title);
        TextView cancelTextView = dialogView.findViewById(R.id.tv_cancel);
        TextView okTextView = dialogView.findViewById(R.id.tv_ok);

        titleTextView.setText(getString(R.string.want_to_delete_homework));

        // The dialog is themed through the DialogTheme attribute, so its look follows the current
        // app theme.
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(this, getAttrResourceId(R.attr.DialogTheme)));
        AlertDialog dialog = builder.create();
        Window window = dialog.getWindow();
        window.setGravity(Gravity.CENTER);
        window.setWindowAnimations(R.style.dialog_style);
        // The custom view replaces the builder's buttons, so cancel and OK are wired to its text
        // views below.
        dialog.setView(dialogView);

        cancelTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        okTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deletion is handed to the view model; success comes back through deleteSuccess,
                // which sets the result and finishes this activity.
                getViewModel().deleteHomework();
            }
        });

        dialog.show();
    }
}
