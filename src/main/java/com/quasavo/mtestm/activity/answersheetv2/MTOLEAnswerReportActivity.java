/*
 * Shows the report for one finished exam level: counts of correct, wrong and unanswered questions,
 * the user's avatar and name, the exam and level titles, pass or fail, hand-in time and duration,
 * and a grid of every question coloured by its answer state. All data comes from the view model,
 * through its answer-sheet manager and its level answer. onCreate wires the views and the grid
 * adapter, may present an interstitial ad, and then calls show, which fills every field and
 * rebinds the grid. The adapter and the click handlers convert between adapter positions and
 * manager item indices, skipping a leading level item when the view model reports one. Tapping
 * wrongs, unanswers or a grid cell filters or repositions the manager and opens
 * MTOLEAnswerQuestionActivity with it, while take-again and back return RESULT_OK to the caller.
 */
package com.quasavo.mtestm.activity.answersheetv2;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.MTestMApplication;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.activity.BaseActivity;
import com.quasavo.mtestm.common.MTOAccount;
import com.quasavo.mtestm.common.MTOAnswerSheetManager;
import com.quasavo.mtestm.common.MTOBaseASItem;
import com.quasavo.mtestm.common.MTOBaseASItemIndexPath;
import com.quasavo.mtestm.common.MTODataConverter;
import com.quasavo.mtestm.common.MTOExamLevelAnswer;
import com.quasavo.mtestm.common.MTOPrefs;
import com.quasavo.mtestm.common.MTOQuestionSection;
import com.quasavo.mtestm.common.MTOString;
import com.quasavo.mtestm.listenerinterface.InterstitialADListener;
import com.quasavo.mtestm.util.LogUtil;
import com.quasavo.mtestm.util.StringUtil;
import com.quasavo.mtestm.view.ButtonProgressView;
import com.quasavo.mtestm.view.CircleImageView;

import java.io.File;
import java.util.Date;
import java.util.Locale;

/**
 * Activity bound to MTOLEAnswerReportVM; it implements its own view interface so it can be passed
 * to setModelView.
 */
public class MTOLEAnswerReportActivity extends BaseActivity<MTOLEAnswerReportVMInterface, MTOLEAnswerReportVM> implements MTOLEAnswerReportVMInterface {
    TextView mTVCorrects, mTVWrongs, mTVUnanswers;
    TextView mTVExamTitle, mTVLevelTitle, mTVUsername, mTVSuccess, mTVHandedIn, mTVTakeAgain, mTVDuration;
    CircleImageView mIVThumbnail;
    View mLayoutTakeAgain, mLayoutDuration;
    RecyclerView mRecyclerView;
    GridLayoutManager mGridLayoutManager;
    private LayoutInflater mInflater;
    AnswerSheetGridAdapter mAdapter;
    /**
     * Number of grid columns; section headers span all of them and each question cell takes one.
     */
    private static final int DEFAULT_SPAN_COUNT = 4;
    /**
     * True only between onResume and onPause (onStop also clears it); the interstitial listener
     * reports it through activityIsInForeground.
     */
    private boolean mInForeground;
    /**
     * Set when the interstitial reports success and checked when it closes, so the last-ad time is
     * stored only for an ad that actually showed.
     */
    private boolean mAdSuccess;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_le_answer_report);
        mInForeground = false;

        mRecyclerView = (RecyclerView)findViewById(R.id.recyclerViewList);
        mRecyclerView.setRecycledViewPool(new RecyclerView.RecycledViewPool());
        mRecyclerView.setHasFixedSize(true);

        // Four-column grid; the adapter constructor below replaces its span lookup so header rows
        // fill the full width.
        mGridLayoutManager = new GridLayoutManager(getApplicationContext(), DEFAULT_SPAN_COUNT);
        mRecyclerView.setLayoutManager(mGridLayoutManager);

        //footer and sectionTitle
        mTVCorrects = (TextView)findViewById(R.id.value_corrects);
        mTVWrongs = (TextView)findViewById(R.id.value_wrongs);
        mTVUnanswers = (TextView)findViewById(R.id.value_unanswers);
        // Only the wrong and unanswered counts are clickable; the correct count has no listener.
        mTVWrongs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickWrongs();
            }
        });
        mTVUnanswers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickUnanswers();
            }
        });

        mTVExamTitle = (TextView)findViewById(R.id.tv_exam_title);
        mTVLevelTitle = (TextView) findViewById(R.id.tv_level_title);
        mIVThumbnail = (CircleImageView) findViewById(R.id.iv_thumbnail);
        mTVUsername = (TextView) findViewById(R.id.tv_username);
        mTVSuccess = (TextView) findViewById(R.id.tv_success);
        mTVHandedIn = (TextView) findViewById(R.id.tv_handed_in);
        mTVTakeAgain = (TextView)findViewById(R.id.tv_takeagain);
        mTVDuration = (TextView)findViewById(R.id.tv_duration);
        mLayoutTakeAgain = findViewById(R.id.layout_takeagain);
        mLayoutDuration = findViewById(R.id.layout_duration);

        createNavigationBar(R.layout.actionbar_back_title, R.id.navigation_titleview, R.id.navigation_left_touch_area, 0, getString(R.string.answer_report));
        //set left bar button action
        setNavigationLeftBarButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitActivity(false);
            }
        });

        mLayoutTakeAgain.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The extras are put on the same Intent object handed to setResult, so they still
                // reach the caller when finish delivers the result.
                Intent result = getIntent();
                setResult(RESULT_OK, result);

                // The level number comes from the view model's level answer, so that answer must
                // be present when this is tapped.
                int level = getViewModel().getExamLevelAnswer().levelNo();
                result.putExtra("Action_Take_Again", true);
                result.putExtra("level_no", level);
                MTOLEAnswerReportActivity.this.finish();
            }
        });
        mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        setModelView(this);

        mAdapter = new AnswerSheetGridAdapter(mGridLayoutManager, DEFAULT_SPAN_COUNT);
        mRecyclerView.setAdapter(mAdapter);
        Date date=new Date();
        if (Globals.isMTestMCN())
        {
            // An interstitial is considered only when the ad helper exists, placement 2 is
            // enabled, the user is not paid and no ad-free period is active.
            boolean cpInterstitial = Globals.adPresentHelper != null && Globals.adPresentHelper.InterstitialAdEnabled(2) && !MTOPrefs.getUserIsPaid() && !Globals.isFreeAdTime();
            if(cpInterstitial){
                // For an answer handed in more than 60 seconds before this screen opened, the ad
                // is still shown unless the previous one closed less than 60 seconds ago.
                if(asManager().answer().handedIn() && ((date.getTime()-asManager().answer().ended().getTime())/1000)>60) {
                    Date data =new Date();
                    LogUtil.d("TAG","距离上次插屏:"+(data.getTime()-MTOPrefs.getLastTableAdTime())/1000);
                    // Example: a stored last-ad time 45 seconds back gives 45, which is under 60,
                    // so the ad is skipped.
                    if((data.getTime()-MTOPrefs.getLastTableAdTime())/1000<60){
                        cpInterstitial=false;
                    }

                }
            }
            else {
                cpInterstitial = false;
            }
            if(cpInterstitial) {
                //显示插屏
                mAdSuccess=false;
                Globals.adPresentHelper.PresentInterstitialAd(this, 2, new InterstitialADListener() {
                    @Override
                    public boolean activityIsInForeground() {
                        return mInForeground;
                    }

                    @Override
                    public void onInterstitialADSuccess() {
                        mAdSuccess = true;
                    }

                    @Override
                    public void onInterstitialADClosed() {
                        if (mAdSuccess) {
                            // This stored time feeds the 60-second spacing check above on the next
                            // visit.
                            MTOPrefs.setLastTableAdTime(new Date().getTime());
                        }
                    }
                });
            }
        }
        else {
            //是否开启插屏
            boolean cnInterstitial = Globals.adPresentHelper != null && Globals.adPresentHelper.InterstitialAdEnabled(2) && !MTOPrefs.getUserIsPaid() && !Globals.isFreeAdTime();
            if(cnInterstitial){
                // In this branch the time since the last ad is not consulted; an answer handed in
                // more than a minute ago simply gets no interstitial.
                if(asManager().answer().handedIn() && ((date.getTime()-asManager().answer().ended().getTime())/1000)>60) {
                    cnInterstitial=false;

                }
            }
            else {
                cnInterstitial = false;
            }
            if(cnInterstitial) {
                //显示插屏
                mAdSuccess=false;
                Globals.adPresentHelper.PresentInterstitialAd(this, 2, new InterstitialADListener() {
                    @Override
                    public boolean activityIsInForeground() {
                        return mInForeground;
                    }

                    @Override
                    public void onInterstitialADSuccess() {
                        mAdSuccess = true;
                    }

                    @Override
                    public void onInterstitialADClosed() {
                        if (mAdSuccess) {
                            MTOPrefs.setLastTableAdTime(new Date().getTime());
                        }
                    }
                });
            }
        }

        // Called last, after the views, the view model and the adapter are all set, because it
        // reads from each of them.
        show();
    }

    @Override
    public Class<MTOLEAnswerReportVM> getViewModelClass() {return MTOLEAnswerReportVM.class;}

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        mInForeground = false;
    }
    @Override
    public void onResume() {
        super.onResume();
        mInForeground = true;
    }
    @Override
    public void onPause() {
        super.onPause();
        mInForeground = false;
    }
    @Override
    public void onBackPressed() {
        exitActivity(false);
    }

    /**
     * With forceExit false, the user may first see a confirmation dialog; only OK re-enters with
     * forceExit true, and Cancel leaves the screen open.
     */
    private void exitActivity(boolean forceExit) {
        if (!forceExit) {
            // The warning appears when the answer reports that it does not need saving; otherwise
            // the screen exits at once.
            if (!asManager().answer().needSave()) {
                // Warning before exit
                alertMessage("", getString(R.string.exit_batch_turnedin_anyway),
                        getString(R.string.ok), getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                exitActivity(true);
                            }
                        }
                        , new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                            }
                        });
                return;
            }
        }

        // Both exit paths return the unchanged launching Intent with RESULT_OK, without the
        // take-again extras.
        setResult(RESULT_OK, getIntent());
        finish();
    }
    
    /**
     * Fills every header field from the manager's answer, the account and the level answer,
     * scrolls the grid to the manager's current item and then rebinds all cells.
     */
    public void show() {
        int corrects = asManager().answer().corrects();
        int wrongs = asManager().answer().wrongs();
        int unanswers = asManager().answer().unanswers();
        mTVCorrects.setText(String.format(Locale.US,"%d", corrects));
        mTVWrongs.setText(String.format(Locale.US,"%d", wrongs));
        mTVUnanswers.setText(String.format(Locale.US,"%d", unanswers));
        mTVHandedIn.setText(MTODataConverter.localizedDateTimeShortFrom(asManager().answer().ended()));
        MTOAccount account = Globals.account();
        String path = null;
        // The saved thumbnail path is used only when the account has one and getThumbnail returns
        // 1; any other result falls back to the default avatar.
        if (account.hasThumbnail()) {
            MTOString __path = new MTOString();
            if (account.getThumbnail(__path) == 1) {
                path = __path.value;
            }
        }
        if (path == null) {
            mIVThumbnail.setImageResource(R.mipmap.icn_share_avatar_default);
        } else {
            // The default avatar is set first, so it stays visible if the file URI cannot be
            // loaded.
            mIVThumbnail.setImageResource(R.mipmap.icn_share_avatar_default);
            mIVThumbnail.setImageURI(Uri.fromFile(new File(path)));
        }
        String username = Globals.account().name();
        mTVUsername.setText(username);
        String examTitle = "";
        // The exam title stays empty when there is no level-exam interface or it has no exam.
        if (asManager().levelExamASInterface() != null && asManager().levelExamASInterface().exam() != null) {
            examTitle = asManager().levelExamASInterface().exam().titleAndVersion();
        }
        mTVExamTitle.setText(examTitle);

        MTOExamLevelAnswer examLevelAnswer = getViewModel().getExamLevelAnswer();

        int levelNo = examLevelAnswer.levelNo();
        // levelNo is zero-based, so level 0 is shown as 1 through the level_no format string.
        String levelTitle = String.format(MTestMApplication.sContext.getString(R.string.level_no), levelNo + 1);
        mTVLevelTitle.setText(levelTitle);
        if (examLevelAnswer.success()){
            mTVSuccess.setText(getString(R.string.take_exam_level_success));
            mTVSuccess.setTextColor(getAttrColor(R.attr.green_light));
        }else {
            mTVSuccess.setText(getString(R.string.take_exam_level_fail));
            mTVSuccess.setTextColor(getAttrColor(R.attr.light_red));
        }
        // A passed level with at least one question shows its duration; a failed level, or one
        // with no questions, offers take-again instead.
        if (examLevelAnswer.success() && asManager().answer().questions() > 0) {
            mLayoutTakeAgain.setVisibility(View.GONE);
            mLayoutDuration.setVisibility(View.VISIBLE);
        } else {
            mLayoutTakeAgain.setVisibility(View.VISIBLE);
            mLayoutDuration.setVisibility(View.GONE);
        }
        mTVDuration.setText(MTODataConverter.localizedDuration(examLevelAnswer.duration()));

        // Scrolls to the item the manager currently points at, so returning from the question
        // screen keeps the grid near that question.
        MTOBaseASItemIndexPath indexPath = asManager().getCurItemIndexPath();
        MTOBaseASItem item = asManager().getItemAtIndexPath(indexPath);
        if (item != null){
            int index = item.index();
            // Adapter positions exclude the leading level item, so manager index 5 becomes
            // position 4; index 0 is left at 0.
            if (getViewModel().firstItemIsLevel() && index > 0) {
                index--;
            }
            ((LinearLayoutManager)mRecyclerView.getLayoutManager()).scrollToPositionWithOffset(index, 0);
        }
        mAdapter.notifyDataSetChanged();
    }

    protected MTOAnswerSheetManager asManager() {
        return getViewModel().asManager();
    }

    /**
     * filterWrongs decides whether to open the question screen; the manager is handed over still
     * filtered, and gotoItem restores the full page list when a grid cell is tapped later.
     */
    protected void onClickWrongs(){
        if (asManager().filterWrongs()
                && asManager().levelExamASInterface() != null) {
            Intent intent = new Intent();
            intent.setClass(this, MTOLEAnswerQuestionActivity.class);
            // The manager is passed as a Serializable extra, so the question screen works on its
            // own deserialized copy.
            intent.putExtra("ARG_ASMANAGER", asManager());
            intent.putExtra("ARG_IS_ANSWER_SHEET_HIDDEN", true);
            startActivity(intent);
        }
    }
    protected void onClickUnanswers(){
        if (asManager().filterUnanswers()
                && asManager().levelExamASInterface() != null) {
            Intent intent = new Intent();
            intent.setClass(this, MTOLEAnswerQuestionActivity.class);
            intent.putExtra("ARG_ASMANAGER", asManager());
            intent.putExtra("ARG_IS_ANSWER_SHEET_HIDDEN", true);
            startActivity(intent);
        }
    }

    /**
     * Index is a manager item index (the level offset has already been added), so any active wrong
     * or unanswered filter is cleared first to make it refer to the full list.
     */
    protected void gotoItem(int index) {
        if (asManager().pageIsFiltered()) {
            asManager().initPages();
        }
        asManager().gotoPageAtItemIndex(index);
        if (asManager().levelExamASInterface() != null) {
            Intent intent = new Intent();
            intent.setClass(this, MTOLEAnswerQuestionActivity.class);
            intent.putExtra("ARG_ASMANAGER", asManager());
            intent.putExtra("ARG_IS_ANSWER_SHEET_HIDDEN", true);
            startActivity(intent);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        //关闭插屏广告
        if (Globals.adPresentHelper != null) {
            // Releases the interstitial held by the shared ad helper when this screen goes away.
            Globals.adPresentHelper.destroyInterstitialAd();
        }
    }

    /**
     * Grid adapter over the manager's items, with one adapter position for each manager item
     * except a leading level item.
     */
    protected class AnswerSheetGridAdapter extends RecyclerView.Adapter<AnswerSheetGridAdapter.Holder>{

        private final int mDefaultSpanCount;

        public AnswerSheetGridAdapter(GridLayoutManager gridLayoutManager, final int defaultSpanCount){
            mDefaultSpanCount = defaultSpanCount;
            // Header rows return the full span count, so a section title always begins and fills
            // its own row.
            gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    if (isHeaderType(position)){
                        return mDefaultSpanCount;
                    }else {
                        return 1;
                    }
                }
            });
        }

        /**
         * Converts the adapter position to a manager index by adding one when the first item is a
         * level, then tests for the section type.
         */
        private boolean isHeaderType(int position){
            if (getViewModel().firstItemIsLevel()) {
                position++;
            }
            MTOBaseASItem item = asManager().getItemAtIndex(position);
            // type 1: section header
            if (item != null && item.type() == MTOAnswerSheetManager.MTBaseASItemType_Section) {
                return true;
            }
            return false;
        }

        @Override
        public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view;
            // View type 0 is a section header and 1 a question cell, matching getItemViewType
            // below.
            if (viewType == 0){
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.grid_header_view_answer_sheet, parent, false);
            }else {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.griditem_answer_sheet, parent, false);
            }
            return new Holder(view);
        }

        @Override
        public void onBindViewHolder(Holder holder, int position) {
            if (isHeaderType(position)){
                bindHeaderItem(holder, position);
            }else {
                bindGridItem(holder, position);
            }
        }


        private void bindGridItem(Holder holder, int position){
            View itemview = holder.itemView;
            ButtonProgressView buttonProgressView = (ButtonProgressView)itemview.findViewById(R.id.button_progress);
            // Manager index for this cell; the click listener captures it so gotoItem receives the
            // index the manager understands.
            final int theRealIndex = getViewModel().firstItemIsLevel() ? position + 1 : position;
            MTOBaseASItem item = asManager().getItemAtIndex(theRealIndex);
            // type 0: question
            if (item != null && item.type() == MTOAnswerSheetManager.MTBaseASItemType_Question) {

                int answerStatus = 0;
                // Question numbers are shown one-based.
                int questionNo = item.answer().no() + 1;
                buttonProgressView.setText(String.format(Locale.US, "%d", item.answer().no() + 1));

                //answerStatus 0:未答  1：正确 -1：错误
                boolean hasScore = item.answer().getScore() > 0;
                boolean answered = item.answer().isAnswered();
                if (!answered) {
                    answerStatus = 0;
                } else if (item.answer().isCorrect()) {
                    answerStatus = 1;
                } else {
                    answerStatus = -1;
                }

                if (hasScore) {
                    float score = item.answer().getScore();
                    // Example: question 12 with a score string of "2" gives "12 2"; the number
                    // span covers 0 to 2 at 19dp, and the score span covers 3 to 4 at 12dp,
                    // skipping the space.
                    String text = String.format(Locale.US, "%d %s", questionNo, StringUtil.scoreToString(score));
                    String start = String.format(Locale.US, "%d", questionNo);
                    buttonProgressView.setText(text);
                    int starLength = start.length();
                    if (starLength > 0) {
                        SpannableString spannableString = new SpannableString(text);
                        AbsoluteSizeSpan s1 = new AbsoluteSizeSpan(Globals.dpToPx(19));
                        AbsoluteSizeSpan s2 = new AbsoluteSizeSpan(Globals.dpToPx(12));
                        spannableString.setSpan(s1, 0, starLength, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        spannableString.setSpan(s2, starLength + 1, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        buttonProgressView.setText(spannableString);
                    }
                }
                // Every property is reset on each bind because holders are recycled and a cell may
                // have shown another answer state before.
                buttonProgressView.setSupport(true);
                buttonProgressView.setStrokeWidth(Globals.dpToPx(1));
                buttonProgressView.setStrokeColor(Color.parseColor("#A1A1A1"));
                buttonProgressView.setWrongColor(Color.parseColor("#EF6B6C"));
                buttonProgressView.setCorrectColor(Color.parseColor("#4FAB58"));

                // Correct and wrong cells drop the outline and use white text; only the correct
                // percent differs, 1 for correct and 0 for wrong.
                if (answerStatus == 1) {
                    //正确
                    buttonProgressView.setStrokeWidth(0);
                    buttonProgressView.setCorrectPercent(1f);
                    buttonProgressView.setTextColor(getAttrColor(R.attr.white));
                } else if (answerStatus == -1) {
                    //错误
                    buttonProgressView.setStrokeWidth(0);
                    buttonProgressView.setCorrectPercent(0f);
                    buttonProgressView.setTextColor(getAttrColor(R.attr.white));
                } else {
                    //未答
                    buttonProgressView.setCorrectPercent(0f);
                    // Unanswered cells keep the 1dp outline, use a fully transparent wrong colour
                    // and dark text.
                    buttonProgressView.setWrongColor(Color.parseColor("#00000000"));
                    buttonProgressView.setTextColor(getAttrColor(R.attr.mt_text_dark));
                }
                buttonProgressView.postInvalidate();
                // Cells that are not questions leave this step out, so a recycled view keeps any
                // listener it already had.
                itemview.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        gotoItem(theRealIndex);
                    }
                });
            }
        }

        /**
         * Adds the same level offset before asking the manager for the section that owns this
         * index, and leaves the title unchanged when none is found.
         */
        private void bindHeaderItem(Holder holder, int position){
            if (getViewModel().firstItemIsLevel()) {
                position++;
            }
            TextView textView = (TextView) holder.itemView.findViewById(R.id.title);
            if ( textView != null ) {
                MTOQuestionSection section = asManager().getQuestionSectionWithItemIndex(position);
                if (section != null) {
                    textView.setText(section.sectionTitle());
                }
            }
        }

        @Override
        public int getItemViewType(int position) {
            if (isHeaderType(position)){
                return 0;
            }else {
                return 1;
            }
        }

        @Override
        public int getItemCount() {
            // One less than the manager's count when the leading level item is hidden, which
            // matches the offsets used in isHeaderType and the bind methods.
            int cnt = asManager().getItemsCount();
            if (getViewModel().firstItemIsLevel()){
                cnt--;
            }
            return cnt;
        }

        class Holder extends RecyclerView.ViewHolder{
            public Holder(View itemView) {
                super(itemView);
            }
        }



    }


}
