/*
 * Lists reviews of an exam with pull-to-refresh and paging, and lets the user write, edit or
 * complain about a review. Refresh and load-more requests go to the view model. It answers through
 * showExams, which replaces the adapter's list, or loadMoreCompleted, which appends to it; a null
 * payload means failure in both. Tapping a row opens the edit screen only when canEditReview
 * allows it. The adapter's complain callback opens the complaint screen for that review, and the
 * write button opens the writing screen with the exam's server id after account checks.
 */
package com.quasavo.mtestm.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.ButterKnife;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.adapter.ExamReviewAdapter;
import com.quasavo.mtestm.model.ExamReview;
import com.quasavo.mtestm.viewinterface.IExamReviewView;
import com.quasavo.mtestm.viewmodel.AddComplainViewModel;
import com.quasavo.mtestm.viewmodel.ExamReviewViewModel;

import java.util.ArrayList;
import java.util.HashMap;

public class ExamReviewActivity extends BaseActivity<IExamReviewView, ExamReviewViewModel> implements IExamReviewView,
        SwipeRefreshLayout.OnRefreshListener,
        ExamReviewAdapter.ExamReviewAdapterCallBack {

    final String TAG = getClass().getSimpleName();
    ListView mMainView;
    SwipeRefreshLayout mSwipeRefreshLayout;
    TextView mWriteReview;

    ArrayList<HashMap<String, Object>> mItems;

    private ExamReviewAdapter mAdapterExam;

    @Override
    public Class<ExamReviewViewModel> getViewModelClass() {
        return ExamReviewViewModel.class;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exam_reviews);
        ButterKnife.bind(this);

        mMainView = findViewById(R.id.list_view_main);
        mSwipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);
        mWriteReview = findViewById(R.id.write_review);

        createActionBar();

        mItems = new ArrayList<>();

        mAdapterExam = new ExamReviewAdapter(this, this);
        mMainView.setAdapter(mAdapterExam);
        mSwipeRefreshLayout.setOnRefreshListener(this);
        mMainView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rows are not tappable unless the view model allows editing; the tapped review is
                // passed whole to the edit screen.
                if (!getViewModel().canEditReview()) return;
                ExamReview myItem = mAdapterExam.getItem(position);

                Intent intent = new Intent();
                intent.setClass(ExamReviewActivity.this, EditExamReviewActivity.class);
                intent.putExtra("ARG_EXAM_REVIEW", myItem);
                startActivity(intent);
            }
        });
        mMainView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) { }
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Swipe-to-refresh is enabled only at the very top of the list: the first row must
                // be visible, with its top at or below the list's top. For example, a first row
                // scrolled to top -20 disables it, so pulling down scrolls the list instead of
                // refreshing. An empty list counts as top 0.
                int topRowVerticalPosition =
                        (mMainView == null || mMainView.getChildCount() == 0) ?
                                0 : mMainView.getChildAt(0).getTop();
                mSwipeRefreshLayout.setEnabled(firstVisibleItem == 0 && topRowVerticalPosition >= 0);
            }
        });

        loadMoreInit(mMainView, mSwipeRefreshLayout);

        mWriteReview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When isMTestMCN is true and the account has no company id, writing a review
                // needs a verified, unexpired mobile number. Verification is checked first, and
                // each failure shows its own alert and stops. Accounts with a company id skip both
                // checks.
                if (Globals.isMTestMCN()) {
                    if (Globals.account().getCurrentCompanyId().length() <= 0) {
                        if (!Globals.account().mobileVerified()) {
                            alertMobileVerifyMessage();
                            return;
                        }
                        if (Globals.account().mobileIsExpired()) {
                            alertMobileExpiredMessage();
                            return;
                        }
                    }
                }
                Intent intent = new Intent();
                intent.setClass(ExamReviewActivity.this, WriteExamReviewActivity.class);
                intent.putExtra("ARG_SERVER_ID", getViewModel().serverId());
                startActivity(intent);
            }
        });

        setModelView(this);
    }

    @Override
    public void onClickComplain(int position) {
        // The review comes from the view model by position; an unknown position returns null, and
        // nothing opens.
        ExamReview r = getViewModel().getExamReview(position);
        if (r == null) return;

        Intent intent = new Intent();
        intent.setClass(ExamReviewActivity.this, AddComplainActivity.class);
        intent.putExtra("ARG_COMPLAIN_TYPE", AddComplainViewModel.COMPLAIN_TYPE_EXAM_REVIEW);
        intent.putExtra("ARG_COMPLAIN_EXAM_REVIEW", r);
        startActivity(intent);
    }

    @Override
    public void onRefresh() {
        getViewModel().onRefresh();
    }

    @Override
    public void onLoadMore() {
        getViewModel().loadMore();
    }

    /**
     * Custom action bar with no shadow, the reviews title, and a back control that closes the
     * screen.
     */
    public void createActionBar() {
        ActionBar actionBar = actionBar();
        actionBar.setElevation(0);
        createCustomNavigationBar(R.layout.actionbar_back_title);

        TextView leftView = actionBar.getCustomView().findViewById(R.id.navigation_left_touch_area);
        TextView titleView = actionBar.getCustomView().findViewById(R.id.navigation_titleview);
        titleView.setText(getString(R.string.reviews));
        leftView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        actionBar.show();
    }

    @Override
    public void updateExamReview(ExamReview review) {
        // Passes a changed review to the adapter, so the list shows edits without a full reload.
        mAdapterExam.updateItem(review);
    }

    @Override
    public void showExams(ArrayList<ExamReview> items) {
        // The refresh spinner stops first, whether or not the load succeeded.
        mSwipeRefreshLayout.setRefreshing(false);
        // A null list marks a failed load; the adapter keeps what it already shows.
        if (items == null) {
            loadMoreShowFail();
            return;
        }
        mAdapterExam.setItems(items);
        if (getViewModel().noMoreData()) {
            loadMoreShowSuccess(false);
        } else {
            loadMoreShowSuccess(true);
        }
    }

    @Override
    public void loadMoreCompleted(ExamReview[] items) {
        // On a failed page, only the failure state is shown; the items already listed stay.
        if (items == null) {
            loadMoreShowFail();
            return;
        }

        // Unlike showExams, this appends the page to the existing items. noMoreData then decides
        // whether loading can continue.
        mAdapterExam.addItems(items);
        if (getViewModel().noMoreData()) {
            loadMoreShowSuccess(false);
        } else {
            loadMoreShowSuccess(true);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
