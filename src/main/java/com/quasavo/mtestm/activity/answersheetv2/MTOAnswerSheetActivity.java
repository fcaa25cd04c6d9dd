/*
 * Shows the answer sheet held by the view model as a grid of numbered question cells, with
 * full-width section headers, and hands the user's choice back to the launching activity. onCreate
 * wires the views and builds the adapter over the manager's items. It then hides the summary rows
 * by mode: view mode hides both summary rows and the grade button, practice mode shows the
 * corrects/wrongs/unanswered row, and any other mode shows the answered/unanswered row. The
 * adapter maps grid positions to manager item indices, skipping a leading level item when the view
 * model reports one. Grading, jumping to the first unanswered question and tapping a cell each set
 * RESULT_OK on the launching intent with action extras, then finish.
 */
package com.quasavo.mtestm.activity.answersheetv2;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.activity.BaseActivity;
import com.quasavo.mtestm.common.MTOAnswerSheetManager;
import com.quasavo.mtestm.common.MTOBaseASItem;
import com.quasavo.mtestm.common.MTOBaseASItemIndexPath;
import com.quasavo.mtestm.common.MTOInteger;
import com.quasavo.mtestm.common.MTOQuestionSection;
import com.quasavo.mtestm.view.ButtonProgressView;

import java.util.Locale;

public class MTOAnswerSheetActivity extends
        BaseActivity<MTOAnswerSheetVMInterface, MTOAnswerSheetVM> implements MTOAnswerSheetVMInterface{
    static final String TAG = "AnswerSheetActivity";

    /**
     * Number of grid columns; a header row takes all of them, so with 4 columns each header fills
     * a whole row and question cells sit four to a row.
     */
    private static final int DEFAULT_SPAN_COUNT = 4;

    RecyclerView mRecyclerView;
    GridLayoutManager mGridLayoutManager;
    TextView mTVAnswered, mTVUnanswered, mTVUnanswers, mTVCorrects, mTVWrongs;
    View mLayoutUnanswers, mLayoutCorrects, mLayoutWrongs;
    Button mButtonGradeMe;
    View mLayoutAnswered2, mLayoutAnswered3;

    AnswerSheetGridAdapter mAdapter;

    private LayoutInflater mInflater;

    /**
     * All answer-sheet state is read through the view model's manager, so the activity keeps no
     * copy of counts or items.
     */
    protected MTOAnswerSheetManager asManager(){
        return getViewModel().asManager();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_answer_sheet);

        this.mRecyclerView = findViewById(R.id.recyclerViewList);
        this.mRecyclerView.setRecycledViewPool(new RecyclerView.RecycledViewPool());
        this.mRecyclerView.setHasFixedSize(true);
        this.mGridLayoutManager = new GridLayoutManager(this.getApplicationContext(), DEFAULT_SPAN_COUNT);
        this.mRecyclerView.setLayoutManager(mGridLayoutManager);

        this.mTVAnswered = findViewById(R.id.value_answered);
        this.mTVUnanswered = findViewById(R.id.value_unanswered);
        this.mButtonGradeMe = findViewById(R.id.button_grade_me);

        this.mLayoutAnswered2 = findViewById(R.id.layout_answered_2);
        this.mLayoutAnswered3 = findViewById(R.id.layout_answered_3);
        this.mTVCorrects = findViewById(R.id.value_corrects);
        this.mTVWrongs = findViewById(R.id.value_wrongs);
        this.mTVUnanswers = findViewById(R.id.value_unanswers);
        this.mLayoutCorrects = findViewById(R.id.layout_corrects);
        this.mLayoutWrongs = findViewById(R.id.layout_wrongs);
        this.mLayoutUnanswers = findViewById(R.id.layout_unanswers);
        // The unanswered count text and the unanswers layout both lead to the same jump, so the
        // user can reach the first unanswered question from the summary row of either mode.
        this.mTVUnanswered.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickUnanswers();
            }
        });
        this.mLayoutUnanswers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickUnanswers();
            }
        });

        createNavigationBar(R.layout.actionbar_back_title,
                R.id.navigation_titleview,
                R.id.navigation_left_touch_area,
                0,
                getString(R.string.answer_sheet));
        setNavigationLeftBarButton(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.setModelView(this);

        // The adapter constructor installs the span-size lookup on the layout manager passed in,
        // so it must get the same manager that is set on the recycler view.
        mAdapter = new AnswerSheetGridAdapter(mGridLayoutManager, DEFAULT_SPAN_COUNT);
        this.mRecyclerView.setAdapter(mAdapter);

        if(asManager().answer().isView()) {
            this.mLayoutAnswered2.setVisibility(View.GONE);
            this.mLayoutAnswered3.setVisibility(View.GONE);
            this.mButtonGradeMe.setVisibility(View.GONE);
        }else if(asManager().answer().isPractice()) {
            this.mLayoutAnswered2.setVisibility(View.GONE);
        }else{
            this.mLayoutAnswered3.setVisibility(View.GONE);
        }

        mButtonGradeMe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If unanswered questions remain, turnIn runs only from the dialog's positive
                // button; with none it runs at once.
                if(asManager().getUnanswers() > 0){
                    alertMessage(getString(R.string.grade_me_if_exist_unanswered_questions),
                            getString(R.string.ok), getString(R.string.cancel),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    turnIn();
                                }
                            });
                }else
                    turnIn();
            }
        });

        this.showTitle();
    }

    /**
     * The extra is added after setResult, but setResult keeps this same Intent object, so the
     * caller still receives the Action_Turned_In_Exam flag.
     */
    void turnIn(){
        Intent result = getIntent();
        setResult(RESULT_OK, result);
        result.putExtra("Action_Turned_In_Exam", true);
        finish();
    }

    public void showTitle(){
        // Answered is derived from the total; e.g. 20 questions with 5 unanswered gives 15
        // answered, and with 12 correct the wrongs shown are 15 - 12 = 3.
        int answered = asManager().totalQuestions() - asManager().getUnanswers();
        int corrects = asManager().getCorrects();
        int unanswers = asManager().getUnanswers();
        if(asManager().answer().isPractice()) {
            this.mTVCorrects.setText(String.format(Locale.US, "%d", corrects));
            this.mTVWrongs.setText(String.format(Locale.US, "%d", answered - corrects));
            this.mTVUnanswers.setText(String.format(Locale.US, "%d", unanswers));
        }else{
            this.mTVAnswered.setText(String.format(Locale.US, getString(R.string.answered_count), answered));
            this.mTVUnanswered.setText(String.format(Locale.US, getString(R.string.unanswered_count), unanswers));
        }
        // Scrolls so the manager's current item sits at the top; item.index() is a manager index,
        // so a hidden leading level item shifts it down by one, e.g. 7 becomes grid position 6.
        MTOBaseASItemIndexPath indexPath = asManager().getCurItemIndexPath();
        MTOBaseASItem item = asManager().getItemAtIndexPath(indexPath);
        LinearLayoutManager lm;
        if(item != null){
            int index = item.index();
            if(getViewModel().firstItemIsLevel()) index--;
            lm = (LinearLayoutManager) this.mRecyclerView.getLayoutManager();
            lm.scrollToPositionWithOffset(index,0);
        }

        // Rebinds every cell so the colors and counts match the manager's current state.
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public Class<MTOAnswerSheetVM> getViewModelClass() {
        return MTOAnswerSheetVM.class;
    }

    /**
     * Finishes with a result only when some question is unanswered and the manager fills the
     * MTOInteger out-parameter with its index; otherwise the sheet stays open.
     */
    public void onClickUnanswers(){
        if(asManager().getUnanswers() == 0) return;

        MTOInteger integer = new MTOInteger();
        if(asManager().getFirstUnansweredItemIndex(integer)) {
            Intent result = getIntent();
            setResult(RESULT_OK, result);
            result.putExtra("Action_Goto_Item", true);
            result.putExtra("item_index", integer.value);
            finish();
        }
    }

    /**
     * itemIndex is a manager item index, not an adapter position; cells pass their already offset
     * index.
     */
    public void gotoItem(int itemIndex){
        Intent result = getIntent();
        setResult(RESULT_OK, result);
        result.putExtra("Action_Goto_Item", true);
        result.putExtra("item_index", itemIndex);
        finish();
    }

    /**
     * Adapter positions run one behind manager indices when the first item is a hidden level item;
     * every lookup below adds that offset back.
     */
    protected class AnswerSheetGridAdapter extends RecyclerView.Adapter<AnswerSheetGridAdapter.Holder> {
        private final int mDefaultSpanCount;

        public AnswerSheetGridAdapter(GridLayoutManager gridLayoutManager, int defaultSpanCount) {

            this.mDefaultSpanCount = defaultSpanCount;
            gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    boolean isHeader = isHeaderType(position);
                    return isHeader ? mDefaultSpanCount : 1;
                }
            });

        }

        // Section items (type 1) are shown as full-width headers
        private boolean isHeaderType(int position) {
            // With a leading level item, position 0 reads manager index 1.
            int realIndex = getViewModel().firstItemIsLevel() ? position + 1 : position;
            MTOBaseASItem item = asManager().getItemAtIndex(realIndex);
            return (null != item && item.type() == MTOAnswerSheetManager.MTBaseASItemType_Section);
        }

        @Override
        public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = null;
            // View type 0 is the header layout and any other type is a question cell, matching
            // getItemViewType.
            if (viewType == 0) {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.grid_header_view_answer_sheet, parent, false);
            } else {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.griditem_answer_sheet, parent, false);
            }

            return new Holder(view);
        }

        @Override
        public void onBindViewHolder(Holder holder, int position) {
            if(isHeaderType(position)){
                bindHeaderItem(holder, position);
            }else
                bindGridItem(holder, position);
        }

        private void bindGridItem(Holder holder, int position){
            View theView = holder.itemView;
            ButtonProgressView buttonProgressView = theView.findViewById(R.id.button_progress);

            int realIndex = getViewModel().firstItemIsLevel() ? position + 1 : position;
            MTOBaseASItem item = asManager().getItemAtIndex(realIndex);
            if (null == item || item.type() != MTOAnswerSheetManager.MTBaseASItemType_Question) return;

            int no = item.answer().no();
            // The answer number is zero-based, so number 0 is shown as 1.
            buttonProgressView.setText(String.format(Locale.US, "%d", no + 1));

            // In practice mode any positive progress counts as answered and the cell is filled
            // green or red by correctness. In other modes progress is read as a percentage: 100 or
            // more gives a full blue fill with white text, 0 to 99 gives a grey partial fill (e.g.
            // 50 gives 0.5), and a negative value gives an empty cell with light text.
            float progress = item.answer().answerProgress();
            if (asManager().answer().isPractice()) {
                buttonProgressView.setSupport(true);
                buttonProgressView.setStrokeWidth(Globals.dpToPx(1.0));
                buttonProgressView.setStrokeColor(Color.parseColor("#A1A1A1"));
                buttonProgressView.setWrongColor(Color.parseColor("#EF6B6C"));
                buttonProgressView.setCorrectColor(Color.parseColor("#4FAB58"));
                if (progress > 0) {
                    if (item.answer().isCorrect()) {
                        buttonProgressView.setStrokeWidth(0);
                        buttonProgressView.setCorrectPercent(1.0f);
                        buttonProgressView.setTextColor(getAttrColor(R.attr.white));
                    }else {
                        buttonProgressView.setStrokeWidth(0);
                        buttonProgressView.setCorrectPercent(0.0f);
                        buttonProgressView.setTextColor(getAttrColor(R.attr.white));
                    }
                } else {
                    // Unanswered practice cells use the background color as the wrong color, so
                    // they look empty apart from the stroke.
                    buttonProgressView.setCorrectPercent(0.0f);
                    buttonProgressView.setWrongColor(getAttrColor(R.attr.mt_bg2));
                    buttonProgressView.setTextColor(getAttrColor(R.attr.mt_text_dark));
                }
            }else{
                buttonProgressView.setSupport(true);
                buttonProgressView.setStrokeWidth(Globals.dpToPx(1.0));
                buttonProgressView.setStrokeColor(Color.parseColor("#A1A1A1"));
                buttonProgressView.setWrongColor(Color.parseColor("#00000000"));
                buttonProgressView.setCorrectColor(Color.parseColor("#4991F1"));
                if (progress >= 100.0f) {
                    buttonProgressView.setStrokeWidth(0);
                    buttonProgressView.setCorrectPercent(1.0f);
                    buttonProgressView.setTextColor(getAttrColor(R.attr.white));
                }else if(progress >= 0.0f){
                    buttonProgressView.setCorrectColor(Color.parseColor("#A1A1A1"));
                    buttonProgressView.setTextColor(getAttrColor(R.attr.mt_text_dark));
                    buttonProgressView.setCorrectPercent(progress / 100.0f);
                } else {
                    buttonProgressView.setCorrectPercent(0.0f);
                    buttonProgressView.setTextColor(getAttrColor(R.attr.mt_text_light));
                }
            }
            // Requests a redraw after all the setters above have changed how the view paints.
            buttonProgressView.postInvalidate();

            // Final copy for the listener; it holds the manager index, so gotoItem needs no
            // further offset.
            final int theRealIndex = realIndex;
            theView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    gotoItem(theRealIndex);
                }
            });
        }

        private void bindHeaderItem(Holder holder, int position){
            // Turns the adapter position into a manager index before looking up the section.
            if(getViewModel().firstItemIsLevel()) position++;
            TextView title = holder.itemView.findViewById(R.id.title);
            if (title != null) {
                MTOQuestionSection qs = asManager().getQuestionSectionWithItemIndex(position);
                if(qs != null)
                   title.setText(qs.sectionTitle());
            }
        }

        @Override
        public int getItemViewType(int position) {
            return isHeaderType(position) ? 0 : 1;
        }

        @Override
        public int getItemCount() {
            // The hidden level item is left out of the count; e.g. 31 manager items with a level
            // first give 30 grid positions.
            int count = asManager().getItemsCount();
            return getViewModel().firstItemIsLevel() ? count - 1 : count;
        }

        class Holder extends RecyclerView.ViewHolder {

            public Holder(View itemView) {
                super(itemView);
            }

        }
    }
}
