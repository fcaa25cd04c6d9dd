/*
 * Lets the user search the server for public exams or for public questions. Search history shows
 * while the user types, and results appear in a swipe-to-refresh list that loads more pages. A
 * search typed in the action bar, or a tap on a history word, calls the view model's didSearch.
 * The view model answers through the ISearchServerExamView callbacks (showExams, showQuestions and
 * their load-more counterparts), which swap the matching adapter into the list. A global layout
 * listener on the root layout works out from the visible window frame whether the soft keyboard is
 * open, and on each change switches between the history panel and the result list. Search mode 0
 * means exams and any other value means questions, both for the tab colours and for what a row tap
 * opens.
 */
package com.quasavo.mtestm.activity;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.ButterKnife;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.activity.answersheetv2.MTOPQAnswerQuestionActivity;
import com.quasavo.mtestm.adapter.SearchedPublicExamAdapter;
import com.quasavo.mtestm.adapter.SearchedPublicQuestionAdapter;
import com.quasavo.mtestm.common.MTOAnswerSheetManager;
import com.quasavo.mtestm.common.MTOExamAnswer;
import com.quasavo.mtestm.common.MTOInteger;
import com.quasavo.mtestm.common.MTOPublicQuestion;
import com.quasavo.mtestm.common.MTOPublicQuestionASInterface;
import com.quasavo.mtestm.model.PublicExam;
import com.quasavo.mtestm.view.ClearEditText;
import com.quasavo.mtestm.view.WordWrapView;
import com.quasavo.mtestm.viewinterface.ISearchServerExamView;
import com.quasavo.mtestm.viewmodel.SearchServerExamViewModel;

import java.util.ArrayList;
import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

/**
 * Acts as its own refresh listener and as the question adapter's callback, so the adapter can read
 * questions through getPublicQuestion.
 */
public class SearchServerExamActivity extends BaseActivity<ISearchServerExamView, SearchServerExamViewModel> implements ISearchServerExamView, SwipeRefreshLayout.OnRefreshListener, SearchedPublicQuestionAdapter.SearchedPublicQuestionCallback {

    final String TAG = this.getClass().getSimpleName();

    ListView mMainView;
    SwipeRefreshLayout mSwipeRefreshLayout;
    ClearEditText mSearchView;
    TextView titleView;
    TextView rightBarArea;

    View mSearchOptionLayout;
    View mSearchHistoryLayout;
    TextView mTVSearchExams;
    TextView mTVSearchQuestions;
    WordWrapView mSearchWordsLayout;
    View mSearchClearAllTV;

    private SearchedPublicExamAdapter mAdapterExam;
    private SearchedPublicQuestionAdapter mAdapterQuestion;

    /**
     * Last keyboard state seen by the layout listener, so onShowKeyboard and onHideKeyboard fire
     * only when the state changes, not on every layout pass.
     */
    private boolean isShowKeyboard;
    /**
     * First measured keyboard height minus the status bar height; it is set only while still 0 and
     * is reset to 0 in attachKeyboardListeners.
     */
    private int keyboardHeight;
    /**
     * Threshold for the layout listener: a covered height at or below it counts as no keyboard.
     */
    private int statusBarHeight;

    private ViewGroup keyboardListenerRootLayout;
    /**
     * Prevents registering the layout listener twice and tells onDestroy whether there is one to
     * remove.
     */
    private boolean keyboardListenersAttached = false;

    private ViewTreeObserver.OnGlobalLayoutListener keyboardLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        public void onGlobalLayout() {

            Rect r = new Rect();

            // Fills r with the part of the window not covered by system bars or the keyboard.
            keyboardListenerRootLayout.getWindowVisibleDisplayFrame(r);

            int screenHeight = getWindowManager().getDefaultDisplay().getHeight();

            // r.bottom is the position above soft keypad or device button.
            // if keypad is shown, the r.bottom is smaller than that before.

            int keyboardHeight = screenHeight - (r.bottom - r.top);
            // Worked example: with screen height 1920, frame top 72 and bottom 1920, the covered
            // height is 72, equal to a 72 status bar, so no keyboard. With bottom 1100 it is 1920
            // - 1028 = 892, so the keyboard counts as shown, and the first such value stores 892 -
            // 72 = 820 in the field. The local variable shadows the field, hence the qualified
            // name.
            if (SearchServerExamActivity.this.keyboardHeight == 0 && keyboardHeight > statusBarHeight) {
                SearchServerExamActivity.this.keyboardHeight = keyboardHeight - statusBarHeight;
            }
            // The handlers run only on a transition, because this listener is called on every
            // layout pass of the root view.
            if (isShowKeyboard) {
                // Keyboard is shown
                if (keyboardHeight <= statusBarHeight) {
                    isShowKeyboard = false;

                    onHideKeyboard();
                }
            }
            else {
                // Keyboard is hidden
                if (keyboardHeight > statusBarHeight) {
                    isShowKeyboard = true;

                    onShowKeyboard(SearchServerExamActivity.this.keyboardHeight);
                }
            }

        }
    };

    @Override
    public Class<SearchServerExamViewModel> getViewModelClass() {
        return SearchServerExamViewModel.class;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_server_exam);
        ButterKnife.bind(this);
        
        mMainView = findViewById(R.id.list_view_main);
        mSwipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);
        mSearchOptionLayout = findViewById(R.id.layout_search_option);
        // Stays hidden until onSearchOptionShow runs, which happens when there is no query yet or
        // when the keyboard opens.
        mSearchOptionLayout.setVisibility(View.GONE);
        mSearchHistoryLayout = findViewById(R.id.layout_search_history);
        mTVSearchExams = findViewById(R.id.tv_search_exams);
        mTVSearchQuestions = findViewById(R.id.tv_search_questions);
        mTVSearchExams.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Mode 0 selects exam search and mode 1 question search, matching the branch in
                // the row click handler below.
                getViewModel().setSearchMode(0);
            }
        });
        mTVSearchQuestions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getViewModel().setSearchMode(1);
            }
        });

        mSearchWordsLayout = findViewById(R.id.layout_search_words);
        mSearchClearAllTV = findViewById(R.id.tv_search_clear_all);
        mSearchClearAllTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // clear server search words history
                Globals.examManager().localClearSearchHistoryWords(1);

                // Only the history section is hidden; the option layout with the mode tabs stays
                // visible.
                mSearchHistoryLayout.setVisibility(View.GONE);
            }
        });

        // Runs after the panel views are found, because the keyboard handlers it wires up show and
        // hide them.
        attachKeyboardListeners();
        // Creates mSearchView, which the history chips and onRefresh read, and may focus it and
        // open the keyboard when the view model has no query yet.
        createActionBar();

        mAdapterExam = new SearchedPublicExamAdapter(this);
        mAdapterQuestion = new SearchedPublicQuestionAdapter(this, this);

        // Exam results are the default; showExams and showQuestions set the matching adapter again
        // as results arrive.
        mMainView.setAdapter(mAdapterExam);

        mMainView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Mode 0 opens the tapped exam's server detail by its id; any other mode opens the
                // tapped question in a view-only answer sheet.
                if (getViewModel().getSearchMode() == 0) {
                    String serverId = mAdapterExam.getItem(position);

                    getViewModel().clickedExam(serverId);

                    Intent intent = new Intent();
                    intent.setClass(SearchServerExamActivity.this, ServerExamDetailActivity.class);
                    intent.putExtra("ARG_SERVER_ID", serverId);
                    startActivity(intent);
                }
                else {
                    // Configures a sheet that is only viewed, is not a test, is not saved and
                    // holds only some questions, with a full score of 0 and the search title.
                    MTOExamAnswer mtoExamAnswer = new MTOExamAnswer();
                    mtoExamAnswer.setExamId("-3");
                    mtoExamAnswer.setIsTest(false);
                    mtoExamAnswer.setIsView(true);
                    mtoExamAnswer.setNeedSave(false);
                    mtoExamAnswer.setIsPartQuestions(true);
                    mtoExamAnswer.setBatchType(0);
                    mtoExamAnswer.setFullScore(0);
                    mtoExamAnswer.setTitle(getString(R.string.search_questions));

                    MTOPublicQuestionASInterface AnswerSheetInterface = new MTOPublicQuestionASInterface(Globals.examManager(), mtoExamAnswer);
                    MTOAnswerSheetManager answerSheetManager = new MTOAnswerSheetManager(AnswerSheetInterface);
                    // loadStruct and then initPages must both return 0; the first nonzero status
                    // stops here and shows the manager's error instead of opening the screen.
                    int status = answerSheetManager.loadStruct();
                    if (status == 0) {
                        status = answerSheetManager.initPages();
                    }
                    if (status != 0) {
                        alertMessage(answerSheetManager.getError());
                        return;
                    }

                    MTOInteger itemIndex = new MTOInteger();
                    // Rows map to sheet items by key: tapped row 5 looks up key "5" in group 0,
                    // formatted with Locale.US so the digits are ASCII. If no item has that key,
                    // the sheet opens on whatever page initPages left current.
                    boolean result = answerSheetManager.getItemIndexByKey(0, String.format(Locale.US, "%d", position), itemIndex);
                    if (result) {
                        answerSheetManager.gotoPageAtItemIndex(itemIndex.value);
                    }

                    answerSheetManager.setWeakReference(true);

                    // The configured manager itself travels in the intent under ARG_ASMANAGER for
                    // the answer screen to use.
                    Intent intent = new Intent();
                    intent.setClass(SearchServerExamActivity.this, MTOPQAnswerQuestionActivity.class);
                    intent.putExtra("ARG_ASMANAGER", answerSheetManager);
                    intent.putExtra("ARG_ASMANAGER_IS_WEAK_REFERENCE", false);
                    intent.putExtra("ARG_Hidden_FaNo", false);
                    startActivity(intent);
                }
            }
        });

        // Setup refresh listener which triggers new data loading
        mSwipeRefreshLayout.setOnRefreshListener(this);

        mMainView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // An empty list counts as being at the top, with offset 0.
                int topRowVerticalPosition =
                        (mMainView == null || mMainView.getChildCount() == 0) ?
                                0 : mMainView.getChildAt(0).getTop();
                // Pull-to-refresh is enabled only while the first row is fully in view, e.g.
                // firstVisibleItem 0 with top 0. A first row scrolled partly off (top -20)
                // disables it, so scrolling back up is not taken as a refresh.
                mSwipeRefreshLayout.setEnabled((firstVisibleItem == 0) && (topRowVerticalPosition >= 0));
            }
        });

        // Setup loading more
        loadMoreInit(mMainView, mSwipeRefreshLayout);

        // Binds this activity to its view model last, after every view and adapter the callbacks
        // use exists.
        setModelView(this);

        // With no query yet, only the search options are shown; the result list stays hidden until
        // a search runs.
        if (StringUtils.isEmpty(getViewModel().getQueryString())) {
            onSearchOptionShow();
            mSwipeRefreshLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the option panel and rebuilds the history chips from the stored words of kind 1, the
     * same kind the search field adds to and the clear button empties. It runs on every keyboard
     * opening, so the old chips are removed first; with null or no words the history section is
     * hidden.
     */
    private void onSearchOptionShow() {
        mSearchOptionLayout.setVisibility(View.VISIBLE);
        final String[] words = Globals.examManager().localGetSearchHistoryWords(1);
        if (words == null || words.length == 0) {
            mSearchHistoryLayout.setVisibility(View.GONE);
        }
        else {
            mSearchHistoryLayout.setVisibility(View.VISIBLE);
            mSearchWordsLayout.removeAllViews();
            for (int i = 0; i < words.length; i++) {
                TextView tv = new TextView(this);
                tv.setPadding(Globals.dpToPx(10), Globals.dpToPx(4), Globals.dpToPx(10), Globals.dpToPx(4));
                tv.setTextSize(15.0f);
                tv.setTextColor(getAttrColor(R.attr.mt_text_light));
                // Words longer than 9 characters show their first and last 3 characters around an
                // ellipsis, e.g. "photosynthesis" becomes "pho...sis"; the chip still searches the
                // full word.
                if (words[i].length() > 9) {
                    tv.setText(words[i].substring(0, 3) + "..." + words[i].substring(words[i].length() - 3));
                }
                else {
                    tv.setText(words[i]);
                }
                tv.setBackgroundResource(getAttrResourceId(R.attr.shape_search_word_button));
                // The final copy lets the click handler read the word at this index.
                final int finalI = i;
                tv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String keyword = words[finalI];

                        mSearchView.setText(keyword);
                        hideKeyboard();
                        mSearchOptionLayout.setVisibility(View.GONE);
                        mSwipeRefreshLayout.setVisibility(View.VISIBLE);

                        // Unlike a typed search, tapping a history word does not add it to the
                        // history again.
                        getViewModel().didSearch(keyword);
                    }
                });
                mSearchWordsLayout.addView(tv);
            }
        }
    }

    @Override
    public void onRefresh() {
        // Refreshes with the current field text. With blank text there is nothing to search, so
        // the spinner stops at once; otherwise it stops when showExams or showQuestions arrives.
        String keyword = mSearchView.getText().toString().trim();
        if (TextUtils.isEmpty(keyword)) {
            mSwipeRefreshLayout.setRefreshing(false);
        }
        else {
            getViewModel().onRefresh(keyword);
        }
    }

    @Override
    public void onLoadMore() {
        getViewModel().loadMore();
    }

    /**
     * Installs the custom search bar and wires its search key. It fills the field from the view
     * model's query and makes the cancel button close the screen.
     */
    public void createActionBar() {
        ActionBar actionBar = actionBar();
        createCustomNavigationBar(R.layout.actionbar_searches);

        mSearchView = (ClearEditText) actionBar.getCustomView().findViewById(R.id.custom_search_view);
        mSearchView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // IME_NULL covers the Enter key of a hardware keyboard. Both actions are consumed
                // even when the field is blank, in which case nothing happens.
                if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_NULL) {
                    String keyword = mSearchView.getText().toString().trim();
                    if (!TextUtils.isEmpty(keyword)) {
                        hideKeyboard();
                        mSearchOptionLayout.setVisibility(View.GONE);
                        mSwipeRefreshLayout.setVisibility(View.VISIBLE);

                        // save search word
                        Globals.examManager().localAddSearchHistoryWord(1, keyword);

                        getViewModel().didSearch(keyword);
                    }
                    return true;
                }
                return false;
            }
        });
        String keyword = getViewModel().queryString();
        // An empty query focuses the field and opens the keyboard, which leads the layout listener
        // to show the history panel. A stored query is shown in the field with the keyboard hidden
        // instead.
        if (TextUtils.isEmpty(keyword)) {
            mSearchView.setFocusable(true);
            mSearchView.setFocusableInTouchMode(true);
            mSearchView.requestFocus();
            showKeyboard(mSearchView);
        }
        else {
            mSearchView.setText(keyword);
            hideKeyboard();
        }

        TextView navigationCancel = (TextView) actionBar.getCustomView().findViewById(R.id.navigation_cancel);
        navigationCancel = (TextView) actionBar.getCustomView().findViewById(R.id.navigation_cancel);
        navigationCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        actionBar.show();
    }

    @Override
    public void setSearchMode(int mode) {
        // The selected mode's tab is tinted dark_blue and the other mt_text_light; any nonzero
        // mode counts as questions.
        if (mode == 0) {
            mTVSearchExams.setTextColor(getAttrColor(R.attr.dark_blue));
            mTVSearchQuestions.setTextColor(getAttrColor(R.attr.mt_text_light));
        }
        else {
            mTVSearchExams.setTextColor(getAttrColor(R.attr.mt_text_light));
            mTVSearchQuestions.setTextColor(getAttrColor(R.attr.dark_blue));
        }
    }

    @Override
    public void showExams(ArrayList<PublicExam> publicExams) {
        // Stops the pull spinner for both outcomes.
        mSwipeRefreshLayout.setRefreshing(false);
        // Null means the search failed, which is reported through the load-more footer.
        if (publicExams == null) {
            loadMoreShowFail();
        }
        else {
            // Sets the exam adapter again because an earlier question search may have left the
            // question adapter in the list; items are replaced, not appended.
            mMainView.setAdapter(mAdapterExam);
            mAdapterExam.setItems(publicExams);

            // noMoreData decides whether the footer keeps offering to load more.
            if (getViewModel().noMoreData()) {
                loadMoreShowSuccess(false);
            } else {
                loadMoreShowSuccess(true);
            }
        }
    }

    @Override
    public void loadMoreCompleted(PublicExam[] publicExams) {
        if (publicExams == null) {
            loadMoreShowFail();
        }
        else {
            // Appends the next page to the current exam results.
            mAdapterExam.addItems(publicExams);

            if (getViewModel().noMoreData()) {
                loadMoreShowSuccess(false);
            } else {
                loadMoreShowSuccess(true);
            }
        }
    }

    @Override
    public void showQuestions(int status) {
        mSwipeRefreshLayout.setRefreshing(false);

        // Questions arrive as a status value for the adapter; the question rows themselves are
        // read back through getPublicQuestion.
        mMainView.setAdapter(mAdapterQuestion);
        mAdapterQuestion.setItems(status);

        if (getViewModel().noMoreData()) {
            loadMoreShowSuccess(false);
        }
        else {
            loadMoreShowSuccess(true);
        }
    }

    @Override
    public void loadQuestionsMoreFail() {
        loadMoreShowFail();
    }

    @Override
    public void loadQuestionsMoreCompleted(int status) {
        // Unlike exam paging there is no null case here, because failure arrives separately
        // through loadQuestionsMoreFail.
        mAdapterQuestion.addItems(status);
        if (getViewModel().noMoreData()) {
            loadMoreShowSuccess(false);
        }
        else {
            loadMoreShowSuccess(true);
        }
    }

    @Override
    public MTOPublicQuestion getPublicQuestion(int index) {
        // Answers the question adapter's callback by index, straight from the view model.
        return getViewModel().getPublicQuestion(index);
    }

    @Override
	public void onDestroy() {
		super.onDestroy();

        // Removes the layout listener so the root view's observer no longer refers to this
        // activity after it is destroyed.
        if (keyboardListenersAttached) {
            keyboardListenerRootLayout.getViewTreeObserver().removeGlobalOnLayoutListener(keyboardLayoutListener);
        }
	}

    /**
     * Keyboard shown: the history panel replaces the results, so the user can pick a past word.
     */
    protected void onShowKeyboard(int keyboardHeight) {
        onSearchOptionShow();
        mSwipeRefreshLayout.setVisibility(View.GONE);
    }

    /**
     * Keyboard hidden: the results list comes back.
     */
    protected void onHideKeyboard() {
        mSearchOptionLayout.setVisibility(View.GONE);
        mSwipeRefreshLayout.setVisibility(View.VISIBLE);
    }

    /**
     * A second call returns early, so the listener is registered only once.
     */
    protected void attachKeyboardListeners() {
        if (keyboardListenersAttached) {
            return;
        }

        keyboardListenerRootLayout = (ViewGroup) findViewById(R.id.rootLayout);
        keyboardListenerRootLayout.getViewTreeObserver().addOnGlobalLayoutListener(keyboardLayoutListener);
        keyboardListenersAttached = true;

        // Reset so that the next keyboard measured is stored as the keyboard height; the status
        // bar height is the threshold the listener compares against.
        keyboardHeight = 0;
        statusBarHeight = Globals.getStatusBarHeight(this);
    }
}
