/*
 * Shows the answer sheet while answering: answered and unanswered counts, or correct, wrong and
 * unanswered counts in batch practicing mode, above a four-column question grid with section
 * headers. Tapping a question sends a local broadcast with its number and finishes. The grade-me
 * button asks the view model to turn in, confirming first when unanswered questions remain. The
 * view model answers through turnInFinished, which either finishes with a turn-in broadcast or
 * first uploads the homework, whose outcome comes back through uploadHomeworkSuccess or
 * reUploadHomework.
 */
package com.quasavo.mtestm.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.ButterKnife;

import com.quasavo.mtestm.R;
import com.quasavo.mtestm.adapter.AnswerSheetGridAdapter;
import com.quasavo.mtestm.model.GroupHomework;
import com.quasavo.mtestm.viewinterface.IAnswerSheetView;
import com.quasavo.mtestm.viewmodel.AnswerSheetViewModel;
import com.quasavo.mtestm.viewmodel.TakeQuestionViewModel;

import java.util.Locale;

public class AnswerSheetActivity extends BaseActivity<IAnswerSheetView, AnswerSheetViewModel> implements IAnswerSheetView, AnswerSheetGridAdapter.AnswerSheetGridAdapterCallBack {

    private static final int DEFAULT_SPAN_COUNT = 4;

    static final String TAG = "AnswerSheetActivity";

    private LayoutInflater mInflater;
    AnswerSheetGridAdapter mAdapter;

    Button      mButtonGradeMe;
    TextView    mTVAnswered;
    TextView  mTVUnanswered;
    View        mLayoutAnswered2;
    View        mLayoutAnswered3;
    TextView    mTVCorrects;
    TextView    mTVWrongs;
    TextView    mTVUnanswers;

    RecyclerView        mRecyclerView;
    GridLayoutManager   mGridLayoutManager;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_answer_sheet);
        ButterKnife.bind(this);

        mRecyclerView = findViewById(R.id.recyclerViewList);
        mRecyclerView.setRecycledViewPool(new RecyclerView.RecycledViewPool());
        mRecyclerView.setHasFixedSize(true);
        mGridLayoutManager = new GridLayoutManager(getApplicationContext(), DEFAULT_SPAN_COUNT);

        mRecyclerView.setLayoutManager(mGridLayoutManager);

        mTVAnswered = findViewById(R.id.value_answered);
        mTVUnanswered = findViewById(R.id.value_unanswered);
        mButtonGradeMe = findViewById(R.id.button_grade_me);
        mLayoutAnswered2 = findViewById(R.id.layout_answered_2);
        mLayoutAnswered3 = findViewById(R.id.layout_answered_3);
        mTVCorrects = findViewById(R.id.value_corrects);
        mTVWrongs = findViewById(R.id.value_wrongs);
        mTVUnanswers = findViewById(R.id.value_unanswers);

        createNavigationBar(R.layout.actionbar_back_title, R.id.navigation_titleview, R.id.navigation_left_touch_area, 0, getString(R.string.answer_sheet));
        setNavigationLeftBarButton(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The navigation button finishes without any broadcast, unlike grading or picking
                // a question.
                finish();
            }
        });

        mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        setModelView(this);

        // Built after setModelView, reading the answer mode from the view model, with this
        // activity as the per-position callback.
        mAdapter = new AnswerSheetGridAdapter(getViewModel().getAnswerModeType(), false, mGridLayoutManager, DEFAULT_SPAN_COUNT, this);
        mRecyclerView.setAdapter(mAdapter);

        // The mode decides which parts show: viewing hides both count layouts and the grade
        // button, batch practicing hides the second layout and the button, and any other mode
        // hides only the third layout.
        if (getViewModel().getAnswerModeType() == TakeQuestionViewModel.MTOQuestionAnswerModeType_Viewing) {
            mLayoutAnswered2.setVisibility(View.GONE);
            mLayoutAnswered3.setVisibility(View.GONE);
            mButtonGradeMe.setVisibility(View.GONE);
        } else if (getViewModel().getAnswerModeType() == TakeQuestionViewModel.MTOQuestionAnswerModeType_Batch_Practicing){
            mLayoutAnswered2.setVisibility(View.GONE);
            mButtonGradeMe.setVisibility(View.GONE);
        } else {
            mLayoutAnswered3.setVisibility(View.GONE);
        }

        mButtonGradeMe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With unanswered questions, the turn-in waits for OK in a confirmation dialog;
                // otherwise it starts at once.
                if (getViewModel().existingUnanswered()) {
                    alertMessage(getString(R.string.grade_me_if_exist_unanswered_questions), getString(R.string.ok), getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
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

    void turnIn() {
        getViewModel().turnIn();
    }

    @Override
    public void turnInFinished() {
        GroupHomework groupHomework = getViewModel().getHomework();
        // Homework that is still open but shows results only after it ends is uploaded first
        // through updateHomework. Returning here keeps the screen open, and uploadHomeworkSuccess
        // later sends the same broadcast and finishes.
        if (groupHomework != null && !groupHomework.isEnded() && groupHomework.seeResultAfterEnd()) {
            getViewModel().updateHomework();
            return;
        }
        // Otherwise the turn-in broadcast carries the exam answer id to local listeners before the
        // screen closes.
        Intent intent = new Intent("action_turn_in_exam");
        intent.putExtra("Arg_Exam_Answer_Id", getViewModel().getExamAnswerId());
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

        finish();
    }

    @Override
    public void showTitle(int answered, int corrects, int unanswers) {
        // The wrong count is answered minus corrects, so 10 answered with 7 correct shows 3
        // wrongs; other modes fill the answered and unanswered views from format strings in
        // resources.
        if (getViewModel().getAnswerModeType() == TakeQuestionViewModel.MTOQuestionAnswerModeType_Batch_Practicing) {
            mTVCorrects.setText(String.format(Locale.US, "%d", corrects));
            mTVWrongs.setText(String.format(Locale.US, "%d", answered-corrects));
            mTVUnanswers.setText(String.format(Locale.US, "%d", unanswers));
        } else {
            mTVAnswered.setText(String.format(Locale.US, getString(R.string.answered_count), answered));
            mTVUnanswered.setText(String.format(Locale.US, getString(R.string.unanswered_count), unanswers));
        }

        // Scrolls to one item before the first position, so 5 becomes 4 while 0 stays 0, then
        // rebinds every cell with the new counts.
        int scrollToPosition = getViewModel().getFirstPosition();
        if (scrollToPosition > 0) {
            scrollToPosition -= 1;
        }
        ((LinearLayoutManager)mRecyclerView.getLayoutManager()).scrollToPositionWithOffset(scrollToPosition, 0);

        mAdapter.notifyDataSetChanged();
    }

    @Override
    public Class<AnswerSheetViewModel> getViewModelClass() {
        return AnswerSheetViewModel.class;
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
    public float getProgress(int position) {
        return getViewModel().getProgress(position);
    }

    @Override
    public boolean answerIsCorrect(int position) {
        return getViewModel().answerIsCorrect(position);
    }

    /**
     * The sheet reports progress and correctness per position, so result, score and hasScore
     * return fixed values.
     */
    @Override
    public int getResult(int position) {
        return 0;
    }

    @Override
    public float getScore(int position) {
        return 0;
    }

    @Override
    public boolean hasScore() {
        return false;
    }

    @Override
    public void onClickQuestion(int questionNo) {
        // Passes the chosen question number to local listeners and closes the sheet; the sheet
        // does not open the question itself.
        Intent intent = new Intent("action_goto_question");
        intent.putExtra("arg_question_no", questionNo);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

        finish();
    }

    @Override
    public String sectionTitle(int position) {
        // Positions that are not headers get an empty title; headers are titled by section number.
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

    @Override
    public void reUploadHomework(String error) {
        // On upload failure, the error fills the message's format argument and Retry repeats
        // updateHomework; Cancel has no listener.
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
        // A successful upload completes the turn-in the same way as the direct path in
        // turnInFinished: the same action and extra, then finish.
        Intent intent = new Intent("action_turn_in_exam");
        intent.putExtra("Arg_Exam_Answer_Id", getViewModel().getExamAnswerId());
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

        finish();
    }
}
