/*
 * Shows the details and settings of a group homework: title, status, question count, duration,
 * scores, pass ratio, hand-in count, description, author, start and end times and the answering
 * rules. The activity passes itself to setModelView as the view for CreatedHWDetailViewModel.
 * showDetail reads every value from that view model and from its MTOGroupHomework. Taps on the two
 * expand labels only call the view model. The description and info sections are shown or hidden in
 * expandDesc(boolean) and expandInfo(boolean). Tapping the author opens UserHomeActivity for the
 * homework's author id.
 */
package com.quasavo.mtestm.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.quasavo.mtestm.R;
import com.quasavo.mtestm.common.MTODataConverter;
import com.quasavo.mtestm.common.MTOGroupHomework;
import com.quasavo.mtestm.view.popmenu.PopMenu;
import com.quasavo.mtestm.viewinterface.ICreatedHWDetailView;
import com.quasavo.mtestm.viewmodel.CreatedHWDetailViewModel;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class CreatedHWDetailActivity extends BaseActivity<ICreatedHWDetailView, CreatedHWDetailViewModel> implements ICreatedHWDetailView {
    ScrollView mScrollView;
    TextView mTVTitle;
    TextView mTVHomeworkStatus;
    TextView mTVQuestionsCount;
    TextView mTVDuration;
    TextView mTVFullScore;
    TextView mTVPassScore;
    TextView mTVPassRatio;
    TextView mTVExamineesCount;
    View mLayoutDesc;
    TextView mTVExpandDesc;
    TextView mTVAuthor;
    TextView mTVStarted;
    TextView mTVEnded;
    TextView mTVRedoMode;
    TextView mTVSeeScoreMode;
    TextView mTVHideCorrectAnswer;
    TextView mTVRandomQuestions;
    TextView mTVRankExcluded;
    TextView mTVRedoCanGiveHint;
    TextView mTVCannotHalfwayQuit;
    TextView mTVMaxSwitchAppTimes;
    TextView mTVOneSwitchDuration;
    TextView mTVDesc;
    View mLayoutInfo;
    TextView mTVExpandInfo;
    /**
     * Row holding the per-switch duration; showDetail shows it only when a switch-app limit is
     * set.
     */
    View mLayoutOneSwitchDuration;

    private LayoutInflater mInflater;
    CreatedHWReportActivity.GridAdapter mAdapter;
    private PopMenu mPopMenu;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_created_hw_detail);
        ButterKnife.bind(this);

        mScrollView = (ScrollView)findViewById(R.id.scrollview_exam_detail);
        mTVTitle = (TextView)findViewById(R.id.tv_title);
        mTVHomeworkStatus = (TextView)findViewById(R.id.tv_hwstatus);
        mTVQuestionsCount = (TextView)findViewById(R.id.tv_questions_count);
        mTVDuration = (TextView)findViewById(R.id.tv_duration);
        mTVFullScore = (TextView)findViewById(R.id.tv_full_score);
        mTVPassScore = (TextView)findViewById(R.id.tv_pass_score);
        mTVPassRatio = (TextView)findViewById(R.id.tv_pass_ratio);
        mTVExamineesCount = (TextView)findViewById(R.id.tv_examinees_count);
        mLayoutDesc = findViewById(R.id.layout_desc);
        mTVDesc = (TextView)findViewById(R.id.tv_desc);
        mTVExpandDesc = (TextView)findViewById(R.id.tv_expand_desc);
        mLayoutInfo = findViewById(R.id.layout_info);
        mTVExpandInfo = (TextView)findViewById(R.id.tv_expand_info);
        mTVAuthor = (TextView)findViewById(R.id.tv_author);
        mTVStarted = (TextView)findViewById(R.id.tv_started);
        mTVEnded = (TextView)findViewById(R.id.tv_ended);
        mTVRedoMode = (TextView)findViewById(R.id.tv_redo_mode);
        mTVSeeScoreMode = (TextView)findViewById(R.id.tv_see_score_mode);
        mTVHideCorrectAnswer = (TextView)findViewById(R.id.tv_hide_correct_answer);
        mTVRandomQuestions = (TextView)findViewById(R.id.tv_random_questions);
        mTVRankExcluded = (TextView)findViewById(R.id.tv_rank_excluded);
        mTVRedoCanGiveHint = (TextView)findViewById(R.id.tv_redo_can_give_hint);
        mTVCannotHalfwayQuit = (TextView)findViewById(R.id.tv_cannot_halfway_quit);
        mTVMaxSwitchAppTimes = (TextView)findViewById(R.id.tv_max_switch_app_times);
        mTVOneSwitchDuration = (TextView)findViewById(R.id.tv_one_switch_duration);
        mLayoutOneSwitchDuration = findViewById(R.id.layout_one_switch_duration);

        String title = getString(R.string.homework_detail);
        createNavigationBar(R.layout.actionbar_back_title, R.id.navigation_titleview, R.id.navigation_left_touch_area, 0, title);

        setNavigationLeftBarButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mInflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        setModelView(this);

        // The author id is read at tap time, so the view model must already hold a homework or
        // getHomework().authorId() fails.
        mTVAuthor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setClass(CreatedHWDetailActivity.this, UserHomeActivity.class);

                intent.putExtra("ARG_USER_ID", getViewModel().getHomework().authorId());
                startActivity(intent);
            }
        });

        // Taps only notify the view model; the visible change happens in expandInfo(boolean) and
        // expandDesc(boolean) below.
        mTVExpandInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getViewModel().expandInfo();
            }
        });
        mTVExpandDesc.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getViewModel().expandDesc();
            }
        });
    }

    @Override
    public Class<CreatedHWDetailViewModel> getViewModelClass() {
        return CreatedHWDetailViewModel.class;
    }

    /**
     * True shows the info section and puts the collapse icon on its label. False sets it to GONE,
     * so it takes no space, and shows the expand icon.
     */
    @Override
    public void expandInfo(boolean expand) {
        if(expand) {
            mTVExpandInfo.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.icn_papers_item_collapse, 0 ,0, 0);
            mLayoutInfo.setVisibility(View.VISIBLE);
        }
        else {
            mTVExpandInfo.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.icn_papers_item_expand, 0 ,0, 0);
            mLayoutInfo.setVisibility(View.GONE);
        }
    }

    /**
     * Same toggle as expandInfo, applied to the description section and its label.
     */
    @Override
    public void expandDesc(boolean expand) {
        if(expand) {
            mTVExpandDesc.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.icn_papers_item_collapse, 0 ,0, 0);
            mLayoutDesc.setVisibility(View.VISIBLE);
        }
        else {
            mTVExpandDesc.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.icn_papers_item_expand, 0 ,0, 0);
            mLayoutDesc.setVisibility(View.GONE);
        }
    }

    /**
     * Uses getHomework() without a null check, so it must run only after the view model has loaded
     * the homework.
     */
    @Override
    public void showDetail() {
        mTVTitle.setText(getViewModel().homeworkTitle());
        mTVHomeworkStatus.setText(getViewModel().getHomeworkStatus());
        mTVQuestionsCount.setText(String.format(Locale.US,"%d", getViewModel().questionsCount()));
        // Only the duration is localized here via MTODataConverter; pass ratio, full score and
        // pass score come from the view model as ready-made text.
        mTVDuration.setText(MTODataConverter.localizedDuration(getViewModel().examDuration()));
        mTVPassRatio.setText(getViewModel().homeworkPassRate());
        mTVFullScore.setText(getViewModel().homeworkFullScore());
        mTVPassScore.setText(getViewModel().homeworkPassScore());
        // Shows handed-in over total, e.g. 12 of 30 members gives "12/30".
        mTVExamineesCount.setText(String.format(Locale.US,"%d/%d", getViewModel().homeworkTotalHandedIn(), getViewModel().homeworkTotal()));
        mTVDesc.setText(getViewModel().examDesc());

        MTOGroupHomework hw = getViewModel().getHomework();
        mTVAuthor.setText(hw.authorName());
        // Start and end use one fixed pattern instead of MTODataConverter; Format.format accepts
        // only a Date or Number, so started() and ended() must return one of these.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        mTVStarted.setText(simpleDateFormat.format(hw.started()));
        mTVEnded.setText(simpleDateFormat.format(hw.ended()));
        // Redo mode maps Yes to allowed and Unpassed to allowed-when-failed; any other value is
        // shown as not allowed.
        if(hw.redoMode() == MTOGroupHomework.MTGroupHomeworkRedoMode_Yes) {
            mTVRedoMode.setText(getString(R.string.redo_allowed));
        }
        else if(hw.redoMode() == MTOGroupHomework.MTGroupHomeworkRedoMode_Unpassed) {
            mTVRedoMode.setText(getString(R.string.redo_when_failed));
        }
        else {
            mTVRedoMode.setText(getString(R.string.redo_not_allowed));
        }
        // Tells whether results are visible only after the homework ends or right after answering.
        if(hw.seeResultAfterEnd()) {
            mTVSeeScoreMode.setText(getString(R.string.see_result_after_homework_end));
        }
        else {
            mTVSeeScoreMode.setText(getString(R.string.see_result_after_answer));
        }
        // Each boolean rule from here on is shown as the shared yes or no string.
        if(hw.hideCorrectAnswer()) {
            mTVHideCorrectAnswer.setText(getString(R.string.yes));
        }
        else {
            mTVHideCorrectAnswer.setText(getString(R.string.no));
        }
        if(hw.randomQuestions()) {
            mTVRandomQuestions.setText(getString(R.string.yes));
        }
        else {
            mTVRandomQuestions.setText(getString(R.string.no));
        }
        if(hw.rankExcluded()) {
            mTVRankExcluded.setText(getString(R.string.yes));
        }
        else {
            mTVRankExcluded.setText(getString(R.string.no));
        }
        if(hw.redoCanGiveHint()) {
            mTVRedoCanGiveHint.setText(getString(R.string.yes));
        }
        else {
            mTVRedoCanGiveHint.setText(getString(R.string.no));
        }
        if(hw.cannotHalfwayQuit()) {
            mTVCannotHalfwayQuit.setText(getString(R.string.yes));
        }
        else {
            mTVCannotHalfwayQuit.setText(getString(R.string.no));
        }
        // A limit of 0 shows the not-required text and hides the per-switch duration row, since
        // that duration only matters when switching is counted.
        if(hw.maxSwitchAppTimes() == 0) {
            mTVMaxSwitchAppTimes.setText(getString(R.string.force_hand_in_not_required));
            mLayoutOneSwitchDuration.setVisibility(View.GONE);
        }
        else {
            // The count and seconds are inserted into the n_times and n_secs format strings.
            // String.format here uses the default locale, unlike the Locale.US calls above.
            mTVMaxSwitchAppTimes.setText(String.format(getString(R.string.n_times), hw.maxSwitchAppTimes()));
            mLayoutOneSwitchDuration.setVisibility(View.VISIBLE);
            mTVOneSwitchDuration.setText(String.format(getString(R.string.n_secs), hw.oneSwitchDuration()));
        }

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
