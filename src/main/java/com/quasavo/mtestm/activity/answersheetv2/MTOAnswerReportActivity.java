/*
 * Shows the report for one answer sheet held by the view model's MTOAnswerSheetManager. It shows
 * counts of correct, wrong and unanswered questions, hand-in time, duration, score and full score,
 * plus a grid of all sheet items where section headers span a whole row. Tapping the wrong or
 * unanswered counter filters the manager and opens a question screen. Tapping a grid cell clears
 * any filter, moves to that item's page and opens the same kind of screen. The screen is chosen by
 * which of five manager interfaces is non-null, checked in a fixed order. An interstitial ad may
 * be presented during creation, and the lifecycle callbacks keep mInForeground current so the ad
 * listener can tell whether the screen is visible.
 */
package com.quasavo.mtestm.activity.answersheetv2;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Spannable;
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
import com.quasavo.mtestm.common.MTOAnswerSheetManager;
import com.quasavo.mtestm.common.MTOBaseASItem;
import com.quasavo.mtestm.common.MTOBaseASItemIndexPath;
import com.quasavo.mtestm.common.MTODataConverter;
import com.quasavo.mtestm.common.MTOPrefs;
import com.quasavo.mtestm.common.MTOQuestionSection;
import com.quasavo.mtestm.listenerinterface.InterstitialADListener;
import com.quasavo.mtestm.util.LogUtil;
import com.quasavo.mtestm.util.StringUtil;
import com.quasavo.mtestm.view.ButtonProgressView;

import java.util.Date;
import java.util.Locale;

public class MTOAnswerReportActivity extends BaseActivity<MTOAnswerReportVMInterface, MTOAnswerReportVM> implements MTOAnswerReportVMInterface {
    static final String TAG = "AnswerReportActivity";
    private LayoutInflater mInflater;
    /**
     * Number of grid columns, and also the span width given to header rows so that each header
     * fills an entire row.
     */
    private static final int DEFAULT_SPAN_COUNT = 4;
    /**
     * True only between onResume and the next onPause or onStop; the interstitial listener reports
     * it through activityIsInForeground.
     */
    private boolean mInForeground;
    /**
     * Reset before each ad request and set when the ad reports success, so closing an ad records
     * the last-ad time only for ads that succeeded.
     */
    private boolean mAdSuccess;


    GridLayoutManager mGridLayoutManager;
    RecyclerView mRecyclerView;

    TextView mTVCorrects;
    TextView mTVWrongs;
    TextView mTVUnanswers;

    View mLayoutCorrects;
    View mLayoutWrongs;
    View mLayoutUnanswers;

    TextView mTVHandedIn;
    TextView mTVDuration;
    TextView mTVScore;
    TextView mTVFullScore;
    AnswerSheetGridAdapter mAdapter;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // 在你manifest里面加上android:configChanges="orientation|screenSize"，那么在切换屏幕的时候将
        // 不会重启activity，它会先调用这个方法。
        super.onConfigurationChanged(newConfig);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_answer_report);
        mInForeground = false;
        mRecyclerView = findViewById(R.id.recyclerViewList);
        // A fresh pool gives this list its own recycled views instead of sharing one with another
        // RecyclerView.
        mRecyclerView.setRecycledViewPool(new RecyclerView.RecycledViewPool());
        mRecyclerView.setHasFixedSize(true);

        // The adapter created later installs its span lookup on this same manager, so it must
        // exist before the adapter is built.
        mGridLayoutManager = new GridLayoutManager(getApplicationContext(), DEFAULT_SPAN_COUNT);
        mRecyclerView.setLayoutManager(mGridLayoutManager);


        mTVCorrects = (TextView) findViewById(R.id.value_corrects);
        mTVWrongs = (TextView) findViewById(R.id.value_wrongs);
        mTVUnanswers = (TextView) findViewById(R.id.value_unanswers);

        mLayoutCorrects = findViewById(R.id.layout_corrects);
        mLayoutWrongs = findViewById(R.id.layout_wrongs);
        mLayoutUnanswers = findViewById(R.id.layout_unanswers);

        mTVHandedIn = (TextView) findViewById(R.id.value_handed_in);
        mTVDuration = (TextView) findViewById(R.id.value_duration);
        mTVScore = (TextView) findViewById(R.id.value_score);
        mTVFullScore = (TextView) findViewById(R.id.value_fullscore);

        // Only the wrong and unanswered counters react to taps; mLayoutCorrects gets no listener.
        mLayoutWrongs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickWrongs();
            }
        });

        mLayoutUnanswers.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickUnanswers();
            }
        });

        createNavigationBar(R.layout.actionbar_back_title, R.id.navigation_titleview, R.id.navigation_left_touch_area,
                0, getString(R.string.answer_report));
        // The toolbar back button goes through exitActivity(false), the same path as the system
        // back key, so the same confirmation check applies.
        setNavigationLeftBarButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exitActivity(false);
            }
        });

        mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);


        setModelView(this);


        // Without the global init flag the activity shows a toast and finishes before the adapter
        // is created, an ad is considered or any view is filled.
        if (!Globals.isAppInitCalled()) {
            toastMessage(getString(R.string.loading_library_failed));
            finish();
            return;
        }
        mAdapter = new AnswerSheetGridAdapter(mGridLayoutManager, DEFAULT_SPAN_COUNT);
        mRecyclerView.setAdapter(mAdapter);
        Date now = new Date();
        // interstitial ads
        if (Globals.isMTestMCN()) {
            boolean needShow = true;
            // Interstitial placement 2 is skipped when there is no helper, the placement is
            // disabled, the user has paid, or free-ad time is active.
            if (Globals.adPresentHelper == null ||
                    (Globals.adPresentHelper != null && !Globals.adPresentHelper.InterstitialAdEnabled(2))
                    || MTOPrefs.getUserIsPaid() || Globals.isFreeAdTime()) {
                needShow = false;
            } else if (asManager().answer().handedIn()) { // 是以前提交的答案
                // ts is in milliseconds and integer division truncates, so a sheet ended 60.9 s
                // ago counts as 60 s and is treated as just handed in.
                long ts = now.getTime() - asManager().answer().ended().getTime();
                if (ts / 1000 > 60) {
                    Date now2 = new Date();
                    LogUtil.d("TAG", "距离上次插屏:" + (now2.getTime() - MTOPrefs.getLastTableAdTime()) / 1000);
                    // A sheet handed in more than 60 s ago is shown only if the last recorded
                    // interstitial is at least 60 s old. For example, a last ad 30 s ago skips the
                    // ad, and one 90 s ago allows it.
                    if ((now2.getTime() - MTOPrefs.getLastTableAdTime()) / 1000 < 60) {
                        needShow = false;
                    }
                }
            }
            if (needShow) {
                mAdSuccess = false;
                // The same listener shape is used in both branches: success marks mAdSuccess, and
                // close stores the current time as the last-ad time only after a success.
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
        } else {
            // Unlike the branch above, a sheet handed in more than 60 s ago never shows an ad
            // here, and the last-ad time is not consulted (though it is still stored on close).
            boolean needShow = true;
            if (Globals.adPresentHelper == null ||
                    (Globals.adPresentHelper != null && !Globals.adPresentHelper.InterstitialAdEnabled(2))
                    || MTOPrefs.getUserIsPaid() || Globals.isFreeAdTime()) {
                needShow = false;
            } else if (asManager().answer().handedIn()) { // 是以前提交的答案
                long ts = now.getTime() - asManager().answer().ended().getTime();
                if (ts / 1000 > 60) {
                    needShow = false;
                }
            }
            if (needShow) {
                mAdSuccess = false;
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
        // Runs only when initialisation passed, after the adapter is attached, so the
        // notifyDataSetChanged call in show() has an adapter to refresh.
        show();
    }

    @Override
    public Class<MTOAnswerReportVM> getViewModelClass() {
        // put the class of your view model
        return MTOAnswerReportVM.class;
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onStop() {
        super.onStop();
        mInForeground = false;

    }

    /**
     * mInForeground turns true here and false in onPause and onStop, so it tracks visibility
     * rather than just creation.
     */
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
     * When not forced and needSave() is false, the user is asked to confirm. OK calls back in with
     * force true, and Cancel does nothing. Otherwise any counter filter is undone with initPages,
     * and the starting intent is returned with RESULT_OK.
     */
    private void exitActivity(boolean force) {
        if (!force && !asManager().answer().needSave()) {
            alertMessage("", getString(R.string.exit_batch_turnedin_anyway), getString(R.string.ok), getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            exitActivity(true);
                        }
                    },
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    }
            );
            return;
        }
        // reload data
        if (asManager().pageIsFiltered()) {
            asManager().initPages();
        }
        setResult(RESULT_OK, getIntent());
        finish();
    }

    /**
     * Fills every summary view from the manager's current answer, scrolls the grid to the
     * manager's current item, and rebinds all cells.
     */
    public void show() {
        // numbers
        int corrects = asManager().answer().corrects();
        int wrongs = asManager().answer().wrongs();
        int unanswers = asManager().answer().unanswers();

        String duration = MTODataConverter.localizedDuration(asManager().answer().duration());

        // A positive app-switch count is appended to the localized duration after two spaces,
        // using the switched_n_times format string.
        if (asManager().answer() != null && asManager().answer().switchAppTimes() > 0) {
            duration = duration + "  " + String.format(MTestMApplication.sContext.getString(R.string.switched_n_times), asManager().answer().switchAppTimes());
        }


        // Percent-scored sheets always show "100%" as the full score, and the isPercentScore flag
        // is passed on when formatting the obtained score.
        String fullScore = asManager().isPercentScore() ?
                "100%" : MTODataConverter.localizedScore((float) asManager().fullScore(), false);
        String score = MTODataConverter.localizedScore(asManager().answer().score(), asManager().isPercentScore());

        // Locale.US keeps the counts in ASCII digits whatever the device locale is.
        mTVCorrects.setText(String.format(Locale.US, "%d", corrects));
        mTVWrongs.setText(String.format(Locale.US, "%d", wrongs));
        mTVUnanswers.setText(String.format(Locale.US, "%d", unanswers));
        mTVHandedIn.setText(MTODataConverter.localizedDateTimeShortFrom(asManager().answer().ended()));
        mTVDuration.setText(duration);
        mTVScore.setText(score);
        mTVFullScore.setText(fullScore);

        // scroll to the current item
        MTOBaseASItemIndexPath itemIndexPath = asManager().getCurItemIndexPath();
        MTOBaseASItem item = asManager().getItemAtIndexPath(itemIndexPath);
        if (item != null) {
            // The item's index() is used directly as the grid position. The cast holds because
            // onCreate installed a GridLayoutManager, which is a LinearLayoutManager subclass.
            int position = item.index();
            LinearLayoutManager lm = (LinearLayoutManager) mRecyclerView.getLayoutManager();
            lm.scrollToPositionWithOffset(position, 0);
        }
        // Rebinds every cell, since the answer states and the current item may have changed.
        mAdapter.notifyDataSetChanged();
    }

    protected MTOAnswerSheetManager asManager() {
        return getViewModel().asManager();
    }

    /**
     * A question screen opens only when filterWrongs() returns true. The manager, left filtered,
     * goes in the intent with the answer sheet hidden; the filter stays until gotoItem or
     * exitActivity calls initPages. The first non-null interface wins, in this order: single exam,
     * multi exam, UDB, homework, group-member homework. If all five are null, nothing opens.
     */
    protected void onClickWrongs() {
        if (asManager().filterWrongs()) {

            if (asManager().singleExamASInterface() != null) {
                Intent intent = new Intent();
                intent.setClass(this, MTOSEAnswerQuestionActivity.class);
                intent.putExtra("ARG_ASMANAGER", asManager());
                intent.putExtra("ARG_IS_ANSWER_SHEET_HIDDEN", true);
                startActivity(intent);
            } else if (asManager().multiExamASInterface() != null) {
                Intent intent = new Intent();
                intent.setClass(this, MTOMEAnswerQuestionActivity.class);
                intent.putExtra("ARG_ASMANAGER", asManager());
                intent.putExtra("ARG_IS_ANSWER_SHEET_HIDDEN", true);
                startActivity(intent);
            } else if (asManager().udbASInterface() != null) {
                Intent intent = new Intent();
                intent.setClass(this, MTOUDBAnswerQuestionActivity.class);
                intent.putExtra("ARG_ASMANAGER", asManager());
                intent.putExtra("ARG_IS_ANSWER_SHEET_HIDDEN", true);
                startActivity(intent);
            } else if (asManager().doHomeworkASInterface() != null) {
                Intent intent = new Intent();
                intent.setClass(this, MTOHWAnswerQuestionActivity.class);
                intent.putExtra("ARG_ASMANAGER", asManager());
                intent.putExtra("ARG_IS_ANSWER_SHEET_HIDDEN", true);
                startActivity(intent);
            } else if (asManager().groupMemberHomeworkASInterface() != null) {
                Intent intent = new Intent();
                intent.setClass(this, MTOGMHWAnswerQuestionActivity.class);
                intent.putExtra("ARG_ASMANAGER", asManager());
                intent.putExtra("ARG_IS_ANSWER_SHEET_HIDDEN", true);
                startActivity(intent);
            }

        }
    }

    /**
     * Same flow as onClickWrongs, except that the unanswered filter decides whether any screen
     * opens.
     */
    protected void onClickUnanswers() {
        if (asManager().filterUnanswers()) {
            if (asManager().singleExamASInterface() != null) {
                Intent intent = new Intent();
                intent.setClass(this, MTOSEAnswerQuestionActivity.class);
                intent.putExtra("ARG_ASMANAGER", asManager());
                intent.putExtra("ARG_IS_ANSWER_SHEET_HIDDEN", true);
                startActivity(intent);
            } else if (asManager().multiExamASInterface() != null) {
                Intent intent = new Intent();
                intent.setClass(this, MTOMEAnswerQuestionActivity.class);
                intent.putExtra("ARG_ASMANAGER", asManager());
                intent.putExtra("ARG_IS_ANSWER_SHEET_HIDDEN", true);
                startActivity(intent);
            } else if (asManager().udbASInterface() != null) {
                Intent intent = new Intent();
                intent.setClass(this, MTOUDBAnswerQuestionActivity.class);
                intent.putExtra("ARG_ASMANAGER", asManager());
                intent.putExtra("ARG_IS_ANSWER_SHEET_HIDDEN", true);
                startActivity(intent);
            } else if (asManager().doHomeworkASInterface() != null) {
                Intent intent = new Intent();
                intent.setClass(this, MTOHWAnswerQuestionActivity.class);
                intent.putExtra("ARG_ASMANAGER", asManager());
                intent.putExtra("ARG_IS_ANSWER_SHEET_HIDDEN", true);
                startActivity(intent);
            } else if (asManager().groupMemberHomeworkASInterface() != null) {
                Intent intent = new Intent();
                intent.setClass(this, MTOGMHWAnswerQuestionActivity.class);
                intent.putExtra("ARG_ASMANAGER", asManager());
                intent.putExtra("ARG_IS_ANSWER_SHEET_HIDDEN", true);
                startActivity(intent);
            }
        }
    }

    /**
     * Any filter left by the counters is removed first, so gotoPageAtItemIndex works on the
     * unfiltered pages. The same five-way check then picks the question screen.
     */
    protected void gotoItem(int itemIndex) {
        if (asManager().pageIsFiltered()) {
            asManager().initPages();
        }
        asManager().gotoPageAtItemIndex(itemIndex); // current page

        if (asManager().singleExamASInterface() != null) {
            Intent intent = new Intent();
            intent.setClass(this, MTOSEAnswerQuestionActivity.class);
            intent.putExtra("ARG_ASMANAGER", asManager());
            intent.putExtra("ARG_IS_ANSWER_SHEET_HIDDEN", true);
            startActivity(intent);
        } else if (asManager().multiExamASInterface() != null) {
            Intent intent = new Intent();
            intent.setClass(this, MTOMEAnswerQuestionActivity.class);
            intent.putExtra("ARG_ASMANAGER", asManager());
            intent.putExtra("ARG_IS_ANSWER_SHEET_HIDDEN", true);
            startActivity(intent);
        } else if (asManager().udbASInterface() != null) {
            Intent intent = new Intent();
            intent.setClass(this, MTOUDBAnswerQuestionActivity.class);
            intent.putExtra("ARG_ASMANAGER", asManager());
            intent.putExtra("ARG_IS_ANSWER_SHEET_HIDDEN", true);
            startActivity(intent);
        } else if (asManager().doHomeworkASInterface() != null) {
            Intent intent = new Intent();
            intent.setClass(this, MTOHWAnswerQuestionActivity.class);
            intent.putExtra("ARG_ASMANAGER", asManager());
            intent.putExtra("ARG_IS_ANSWER_SHEET_HIDDEN", true);
            startActivity(intent);
        } else if (asManager().groupMemberHomeworkASInterface() != null) {
            Intent intent = new Intent();
            intent.setClass(this, MTOGMHWAnswerQuestionActivity.class);
            intent.putExtra("ARG_ASMANAGER", asManager());
            intent.putExtra("ARG_IS_ANSWER_SHEET_HIDDEN", true);
            startActivity(intent);
        }
    }


    // adapter
    protected class AnswerSheetGridAdapter extends RecyclerView.Adapter<AnswerSheetGridAdapter.Holder> {
        /**
         * Bare holder; the child views are looked up again on every bind.
         */
        class Holder extends RecyclerView.ViewHolder {
            public Holder(View itemView) {
                super(itemView);
            }
        }

        private final int mDefaultSpanCount;

        /**
         * Headers take all mDefaultSpanCount columns and questions take one. With 4 columns, a
         * section of 6 questions gives a header row, a row of 4 and a row of 2.
         */
        public AnswerSheetGridAdapter(GridLayoutManager layoutManager, int defaultSpanCount) {
            mDefaultSpanCount = defaultSpanCount;
            layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int i) {
                    return isHeaderType(i) ? mDefaultSpanCount : 1;
                }
            });
        }

        // item type 1 is a question section header
        private boolean isHeaderType(int position) {
            MTOBaseASItem item = asManager().getItemAtIndex(position);
            // A null item at the position, for example one outside the manager's range, counts as
            // a grid cell and not a header.
            return item != null && item.type() == MTOAnswerSheetManager.MTBaseASItemType_Section;
        }

        @Override
        public Holder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            View vh;
            if (viewType == 0) {
                //this inflates the 'header_items' that we have already created
                vh = LayoutInflater.from(viewGroup.getContext()).
                        inflate(R.layout.grid_header_view_answer_sheet,
                                viewGroup, false);
            } else {
                // this inflates the square grid item used for answers
                vh = LayoutInflater.from(viewGroup.getContext()).
                        inflate(R.layout.griditem_answer_sheet, viewGroup, false);
            }

            return new Holder(vh);
        }

        @Override
        public void onBindViewHolder(Holder holder, int position) {
            // here you check for the item type and bind the respective layout
            if (isHeaderType(position)) {
                bindHeaderItem(holder, position);
            } else {
                bindGridItem(holder, position);
            }
        }

        private void bindGridItem(Holder holder, int position) {

            View itemView = holder.itemView;
            ButtonProgressView btnProg = (ButtonProgressView) itemView.findViewById(R.id.button_progress);
            MTOBaseASItem item = asManager().getItemAtIndex(position);
            // Null items and items that are not questions return before anything is set, so a
            // recycled cell keeps whatever the previous bind drew.
            if (item == null) {
                return;
            }
            if (item.type() != MTOAnswerSheetManager.MTBaseASItemType_Question) {
                return;
            }

            // draw
            int number = item.answer().no() + 1;

            // answer().no() is zero-based, so no() 0 is labelled "1".
            btnProg.setText(String.format(Locale.US, "%d", number));

            // Only a score above zero adds the score to the label; zero or negative scores show
            // just the number.
            boolean withscore = item.answer().getScore() > 0;

            // 0: unanswered, 1: correct, -1: wrong
            int rightPercent;
            // The unanswered test comes first, so an unanswered item is never treated as correct
            // or wrong.
            if (!item.answer().isAnswered()) {
                rightPercent = 0;
            } else if (item.answer().isCorrect()) {
                rightPercent = 1;
            } else {
                rightPercent = -1;
            }
            // The label becomes "number score". The number is drawn at 19dp, the score at 12dp,
            // and the space at index pos is left without a span. For example, number 12 with a
            // score string of "2.5" gives "12 2.5", pos 2, and spans [0,2) and [3,6).
            if (withscore) {

                float score = item.answer().getScore();
                String text = String.format(Locale.US, "%d %s", number, StringUtil.scoreToString(score));
                String numtext = String.format(Locale.US, "%d", number);


                btnProg.setText(text);

                int pos = numtext.length();
                if (pos > 0) {
                    Spannable spannable = new SpannableString(text);
                    spannable.setSpan(new AbsoluteSizeSpan(Globals.dpToPx(19.0)), 0, pos, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    spannable.setSpan(new AbsoluteSizeSpan(Globals.dpToPx(12.0)), pos + 1, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    btnProg.setText(spannable);
                }


            }
            // Stroke and colours are reset on every bind because cells are recycled; the branches
            // below then override them per state.
            btnProg.setSupport(true);
            btnProg.setStrokeWidth(Globals.dpToPx(1.0));
            btnProg.setStrokeColor(getAttrColor(R.attr.prac_content_stroke));

            btnProg.setWrongColor(getAttrColor(R.attr.prac_answer_wrong)); // wrong Color
            btnProg.setCorrectColor(getAttrColor(R.attr.prac_answer_correct));


            // correct / wrong / unanswered
            if (rightPercent == 1) {
                btnProg.setStrokeWidth(0);
                btnProg.setCorrectPercent(1);
                btnProg.setTextColor(getAttrColor(R.attr.white));
            } else if (rightPercent == -1) {
                btnProg.setStrokeWidth(0);
                btnProg.setCorrectPercent(0);
                btnProg.setTextColor(getAttrColor(R.attr.white));
            } else {
                btnProg.setCorrectPercent(0);
                btnProg.setWrongColor(getAttrColor(R.attr.mt_bg2));
                btnProg.setTextColor(getAttrColor(R.attr.mt_text_dark));
            }


            // Requests a redraw after all the property setters have run.
            btnProg.postInvalidate();


            // The bound position is passed to gotoItem as the item index.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    gotoItem(position);
                }
            });

        }

        /**
         * The title comes from the section found for this item index. A missing title view or
         * section leaves the recycled text as it was.
         */
        private void bindHeaderItem(Holder holder, int position) {
            TextView titleTV = (TextView) holder.itemView.findViewById(R.id.title);
            if (titleTV != null) {
                MTOQuestionSection qss = asManager().getQuestionSectionWithItemIndex(position);
                if (qss != null) {
                    titleTV.setText(qss.sectionTitle());

                }

            }


        }

        @Override
        public int getItemViewType(int position) {
            // Returns 0 for headers and 1 otherwise, matching the two layouts in
            // onCreateViewHolder.
            if (isHeaderType(position)) {
                return 0;
            } else {
                return 1;
            }
        }

        @Override
        public int getItemCount() {
            // Nothing is cached; each call asks the manager, so the count follows the manager's
            // current item list.
            return asManager().getItemsCount();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The shared helper's interstitial is destroyed whenever the helper exists, even if this
        // screen presented no ad.
        if (Globals.adPresentHelper != null) {
            Globals.adPresentHelper.destroyInterstitialAd();
        }
    }

}
