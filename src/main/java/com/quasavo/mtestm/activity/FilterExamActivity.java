/*
 * Lists exams matching one filter mode (recent, wrong, favorite or noted), with a segmented
 * chooser between a local list and a paged server list. onCreate and createActionBar wire the
 * views. The view model then pushes data back through showLocalExams, showServerExams and
 * loadMoreCompleted, and onResume reloads whichever side is active. A local row, or a server exam
 * with a local match, opens local detail; other server exams open server detail. In wrong and
 * favorite modes, a practice button fetches local question numbers, and getLocalNoesFinished turns
 * them into a temporary multi-exam answer sheet.
 */
package com.quasavo.mtestm.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.ButterKnife;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.activity.answersheetv2.MTOMEAnswerQuestionActivity;
import com.quasavo.mtestm.adapter.UserExamAdapter;
import com.quasavo.mtestm.common.MTOAnswerSheetManager;
import com.quasavo.mtestm.common.MTODataConverter;
import com.quasavo.mtestm.common.MTOExamAnswer;
import com.quasavo.mtestm.common.MTOExamQuestionNo;
import com.quasavo.mtestm.common.MTOMultiExamASInterface;
import com.quasavo.mtestm.common.MTOPrefs;
import com.quasavo.mtestm.model.UserExam;
import com.quasavo.mtestm.viewinterface.IFilterExamView;
import com.quasavo.mtestm.viewmodel.FilterExamViewModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class FilterExamActivity extends BaseActivity<IFilterExamView, FilterExamViewModel> implements IFilterExamView {

    /**
     * True until the server list is first shown; changeView uses it to set up load-more once, and
     * afterwards only when the view model reports no more data.
     */
    boolean isFirst = true;

    final String TAG = getClass().getSimpleName();

    //tool line
    Button mBtnLocal;
    Button mBtnServer;
    View mLayoutChooser;
    View mLayoutLocal;

    //list view
    ListView mListViewLocal;
    ListView mListViewServer;
    SwipeRefreshLayout mSwipeRefreshLayoutServer;
    private SimpleAdapter mAdapterExam;
    /**
     * Holds the server exams; getServerId maps a row position to that exam's server id.
     */
    UserExamAdapter mAdapterServer;

    /**
     * The practice button. It stays null except in wrong and favorite modes, so every use checks
     * for null.
     */
    TextView mRightTextView;

    //variable
    ArrayList<HashMap<String, Object>> mItems;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_filter_exam);
        ButterKnife.bind(this);

        mLayoutChooser = findViewById(R.id.layout_chooser);
        mLayoutLocal = findViewById(R.id.layout_local);
        mBtnLocal = findViewById(R.id.button_local);
        mBtnServer = findViewById(R.id.button_server);
        mListViewLocal = findViewById(R.id.list_view_local);
        mListViewServer = findViewById(R.id.list_view_server);
        mSwipeRefreshLayoutServer = findViewById(R.id.swipe_refresh_layout_server);
        mAdapterServer = new UserExamAdapter(this);
        mListViewServer.setAdapter(mAdapterServer);
        mRightTextView = null;
        // Bound before createActionBar and the adapter setup, both of which read filterMode from
        // the view model.
        setModelView(this);

        createActionBar();

        // Backs mAdapterExam and is cleared and refilled in place by showLocalExams; each map's
        // "id" is what a local row tap opens.
        mItems = new ArrayList<>();

        // Recent mode hides the local/server chooser.
        if (getViewModel().filterMode() == FilterExamViewModel.FILTER_RECENT) {
            mLayoutChooser.setVisibility(View.GONE);
            mAdapterExam = new SimpleAdapter(FilterExamActivity.this, mItems,
                    R.layout.listitem_wrong_exam, new String[]{"title", "started", "author", "count"},
                    new int[]{R.id.value_title, R.id.value_started, R.id.value_author, R.id.value_count});
        } else {
            mAdapterExam = new SimpleAdapter(FilterExamActivity.this, mItems,
                    R.layout.listitem_wrong_exam, new String[]{"title", "started", "author", "count"},
                    new int[]{R.id.value_title, R.id.value_started, R.id.value_author, R.id.value_count});
        }
        mListViewLocal.setAdapter(mAdapterExam);
        mListViewLocal.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, final int position, long arg3) {
                // Local rows carry the local exam id under "id", and it is passed straight to the
                // local detail screen.
                String id = (String) mItems.get(position).get("id");

                gotoLocalExamDetail(id);
            }
        });

        mBtnLocal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The view model's isLocal flag decides what onResume reloads and whether
                // changeView shows the practice button.
                getViewModel().setIsLocal(true);
                mSwipeRefreshLayoutServer.setVisibility(View.GONE);
                mLayoutLocal.setVisibility(View.VISIBLE);
                // A filled background and white text mark the selected segment; the other segment
                // gets the theme's outline drawable and navigation color.
                mBtnLocal.setBackgroundResource(R.drawable.seg_left_full);
                mBtnServer.setBackgroundResource(getAttrResourceId(R.attr.seg_right));
                mBtnLocal.setTextColor(getAttrColor(R.attr.white));
                mBtnServer.setTextColor(getAttrColor(R.attr.navigation_background_color));
                changeView();
            }
        });

        mBtnServer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getViewModel().setIsLocal(false);
                mSwipeRefreshLayoutServer.setVisibility(View.VISIBLE);
                mLayoutLocal.setVisibility(View.GONE);
                mBtnLocal.setBackgroundResource(getAttrResourceId(R.attr.seg_left));
                mBtnServer.setBackgroundResource(R.drawable.seg_right_full);
                mBtnServer.setTextColor(getAttrColor(R.attr.white));
                mBtnLocal.setTextColor(getAttrColor(R.attr.navigation_background_color));
                changeView();
            }
        });

        mListViewServer.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // The row just past the last exam (for example, position 20 with 20 exams) is not
                // an exam and is ignored.
                if (position == getViewModel().getServerExamListSize()) {
                    return;
                }
                // When the view model finds a local exam matching this server id, its local detail
                // opens instead of the server page.
                String localId = getViewModel().findExamId(mAdapterServer.getServerId(position));
                if (localId != null) {
                    gotoLocalExamDetail(localId);
                    return;
                }

                Intent intent = new Intent();
                intent.setClass(FilterExamActivity.this, ServerExamDetailActivity.class);
                intent.putExtra("ARG_SERVER_ID", mAdapterServer.getServerId(position));
                startActivity(intent);
            }
        });
    }

    @Override
    public void getLocalNoesFinished(MTOExamQuestionNo[] questionNoes) {
        // Nothing happens for a null or empty result, so no empty practice session starts.
        if (questionNoes == null || questionNoes.length == 0)
            return;

        // Earlier batch practice answers are removed before a new batch begins.
        Globals.examManager().localDeleteBatchPracticeExamAnswers();

        // The answer record is only a container for the batch: exam id "-1", not a test, never
        // saved, covering only part of the questions, with batch type 0 and a full score of 0.
        MTOExamAnswer examAnswer = new MTOExamAnswer();
        examAnswer.setExamId("-1");
        examAnswer.setIsTest(false);
        examAnswer.setIsView(false);
        examAnswer.setNeedSave(false);
        examAnswer.setIsPartQuestions(true);
        examAnswer.setBatchType(0);
        examAnswer.setFullScore(0.0);

        // The title follows filterMode, falling back to the noted title for any mode not listed.
        String title = "";
        if (getViewModel().filterMode() == FilterExamViewModel.FILTER_RECENT)
            title = getString(R.string.filter_recent);
        else if (getViewModel().filterMode() == FilterExamViewModel.FILTER_WRONG)
            title = getString(R.string.filter_wrong);
        else if (getViewModel().filterMode() == FilterExamViewModel.FILTER_FAVORITE)
            title = getString(R.string.filter_favorite);
        else
            title = getString(R.string.filter_noted);
        examAnswer.setTitle(title);

        MTOMultiExamASInterface asInterface = new MTOMultiExamASInterface(Globals.examManager(), examAnswer, questionNoes);
        // Practice options come from preferences: choice shuffling, automatic adding of wrong
        // answers, and the ARWContTimes value from getARWContCorrectTimes, narrowed to short.
        asInterface.option().setParamRandomedChoiceOptions(MTOPrefs.getPracticeChoiceRandomization());
        asInterface.option().setAutoAddWrongs(true);
        asInterface.option().setARWContTimes((short) MTOPrefs.getARWContCorrectTimes());

        MTOAnswerSheetManager asm = new MTOAnswerSheetManager(asInterface);
        asm.option().setCanGiveHint(false);
        // Correct answers are hidden only when the answer record counts as practice and the
        // preference is "m" in either letter case.
        if (examAnswer.isPractice() && MTOPrefs.getPracticeShowAnswerIfWrong().equalsIgnoreCase("m")) {
            asm.option().setIsCorrectAnswerHidden(true);
        }
        asm.setWeakReference(true);

        Intent intent = new Intent();
        intent.setClass(FilterExamActivity.this, MTOMEAnswerQuestionActivity.class);
        // The manager travels as an intent extra, so its class must be Parcelable or Serializable
        // for putExtra to accept it.
        intent.putExtra("ARG_ASMANAGER", asm);
        intent.putExtra("ARG_ASMANAGER_IS_WEAK_REFERENCE", false);
        FilterExamActivity.this.startActivity(intent);
    }

    public void createActionBar() {
        ActionBar actionBar = actionBar();
        // Only wrong and favorite modes get the layout with a right-hand text view, which becomes
        // the practice button.
        if (getViewModel().filterMode() == FilterExamViewModel.FILTER_WRONG ||
                getViewModel().filterMode() == FilterExamViewModel.FILTER_FAVORITE) {
            createCustomNavigationBar(R.layout.actionbar_back_title_right);

            mRightTextView = actionBar.getCustomView().findViewById(R.id.navigation_right_textview);
            mRightTextView.setText(getString(R.string.practice));
            mRightTextView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // In test-protected mode, practice is refused with an alert instead of loading
                    // questions.
                    if (MTOPrefs.getTestProtected()) {
                        alertMessage(getString(R.string.not_allowed_in_test_protected_mode));
                        return;
                    }

                    // Asks the view model for the local question numbers; getLocalNoesFinished is
                    // the view callback that takes such numbers.
                    getViewModel().getLocalNoes();
                }
            });
        }
        else {
            createCustomNavigationBar(R.layout.actionbar_back_title);
        }

        TextView leftTouchAreaTv = actionBar.getCustomView().findViewById(R.id.navigation_left_touch_area);
        TextView titleview = actionBar.getCustomView().findViewById(R.id.navigation_titleview);
        // Uses the same mode-to-title mapping as getLocalNoesFinished, with noted as the fallback.
        if (getViewModel().filterMode() == FilterExamViewModel.FILTER_RECENT)
            titleview.setText(getString(R.string.filter_recent));
        else if (getViewModel().filterMode() == FilterExamViewModel.FILTER_WRONG)
            titleview.setText(getString(R.string.filter_wrong));
        else if (getViewModel().filterMode() == FilterExamViewModel.FILTER_FAVORITE)
            titleview.setText(getString(R.string.filter_favorite));
        else
            titleview.setText(getString(R.string.filter_noted));

        leftTouchAreaTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        actionBar.show();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // On the local side, everything is reloaded. On the server side, only local data is
        // reloaded, and then the server button click is replayed to restore its segment look and
        // list listeners before the view is shown.
        if (getViewModel().getIsLocal()) {
            getViewModel().reloadData();
        } else {
            getViewModel().reloadLocalData();

            mBtnServer.callOnClick();
            getViewModel().showView();
        }
    }

    //for server data
    @Override
    public void showServerExams(ArrayList<UserExam> userExams) {
        // Server results always hide the practice button.
        if (mRightTextView != null) {
            mRightTextView.setVisibility(View.GONE);
        }
        // The pull-to-refresh spinner stops for both a result and a failure.
        mSwipeRefreshLayoutServer.setRefreshing(false);
        // Null means the request failed: the load-more footer shows the failure and the rows are
        // left as they were.
        if (userExams == null) {
            loadMoreShowFail();
            return;
        }
        // A fresh result replaces the rows; the footer then offers more only while the view model
        // still has data.
        mAdapterServer.setItems(userExams);
        mAdapterServer.notifyDataSetChanged();
        if (getViewModel().noMoreData()) {
            loadMoreShowSuccess(false);
        } else {
            loadMoreShowSuccess(true);
        }
    }

    @Override
    public void onLoadMore() {
        getViewModel().loadMore();
    }

    @Override
    public void loadMoreCompleted(ArrayList<UserExam> exams) {
        if (exams == null) {
            loadMoreShowFail();
            return;
        }

        // Unlike showServerExams, this appends the page to the rows already shown.
        mAdapterServer.addItems(exams);
        if (getViewModel().noMoreData())
            loadMoreShowSuccess(false);
        else
            loadMoreShowSuccess(true);
    }

    //for local data
    @Override
    public void showLocalExams(ArrayList<UserExam> cus) {
        mItems.clear();

        // On the local side, the practice button shows only when at least one exam is listed; on
        // the server side it is hidden.
        if (getViewModel().getIsLocal()) {
            if (mRightTextView != null && cus != null && cus.size() > 0)
                mRightTextView.setVisibility(View.VISIBLE);
        } else {
            if (mRightTextView != null)
                mRightTextView.setVisibility(View.GONE);
        }

        for (int i = 0; cus != null && i < cus.size(); i++) {
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("id", cus.get(i).id);
            map.put("title", cus.get(i).title);
            map.put("started", MTODataConverter.localizedDateFrom(cus.get(i).created));

            map.put("author", cus.get(i).author);
            // Recent mode leaves the count blank; other modes show count over total, so 3 of 10
            // becomes "3/10".
            if (getViewModel().filterMode() == FilterExamViewModel.FILTER_RECENT)
                map.put("count", "");
            else
                map.put("count", String.format(Locale.US, "%d/%d", cus.get(i).count, cus.get(i).total));
            map.put("is_level_exam", cus.get(i).isLevelExam);
            map.put("is_homework", cus.get(i).isHomework);

            mItems.add(map);
        }
        mAdapterExam.notifyDataSetChanged();

        if (getViewModel().filterMode() == FilterExamViewModel.FILTER_WRONG ||
                getViewModel().filterMode() == FilterExamViewModel.FILTER_FAVORITE) {
            getViewModel().getIsLocal();
        }
    }

    @Override
    public Class<FilterExamViewModel> getViewModelClass() {
        return FilterExamViewModel.class;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    // 改變介面
    public void changeView() {
        // Called by both segment buttons after they set isLocal. The server branch installs the
        // refresh and scroll listeners again on each call.
        if (getViewModel().getIsLocal()) {
            if (mRightTextView != null)
                mRightTextView.setVisibility(View.VISIBLE);
        } else {
            if (mRightTextView != null)
                mRightTextView.setVisibility(View.GONE);

            //刷新事件+
            mSwipeRefreshLayoutServer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    getViewModel().onRefresh();
                }
            });
            //刷新事件-

            mListViewServer.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView absListView, int i) {
                }

                @Override
                public void onScroll(AbsListView absListView, int i, int i1, int i2) {
                    // Refresh is enabled only at the very top: the first visible item must be item
                    // 0 and its top edge must not sit above the list. For example, a top of -5 px
                    // after a small scroll disables refresh, so the pull gesture scrolls the list
                    // instead.
                    View firstVisibleItemView = null;
                    if (mListViewServer != null && mListViewServer.getChildCount() != 0) {
                        firstVisibleItemView = mListViewServer.getChildAt(0);
                    }
                    int topRowVerticalPosition =
                            (firstVisibleItemView == null ? 0 : firstVisibleItemView.getTop());
                    mSwipeRefreshLayoutServer.setEnabled(i == 0 && topRowVerticalPosition >= 0);
                }
            });

            // Load-more is set up on the first server view, and again whenever the view model
            // reports no more data.
            if (isFirst) {
                loadMoreInit(mListViewServer, mSwipeRefreshLayoutServer);

                isFirst = false;
            } else if (getViewModel().noMoreData()) {
                loadMoreInit(mListViewServer, mSwipeRefreshLayoutServer);
            }
        }
    }
}
