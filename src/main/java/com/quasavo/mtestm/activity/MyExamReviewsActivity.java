/*
 * Lists the user's exam reviews with pull-to-refresh and paged loading, and opens
 * WriteExamReviewActivity with a review's server id when it is tapped. Refresh and load-more
 * requests go to MyExamReviewsVM, which answers through showExams (the list is replaced),
 * loadMoreCompleted (rows are appended) or updateExamReview (one row changes). A scroll listener
 * enables the swipe refresh only while the list is at its very top.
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

import com.quasavo.mtestm.R;
import com.quasavo.mtestm.adapter.ExamReviewAdapter;
import com.quasavo.mtestm.model.ExamReview;
import com.quasavo.mtestm.viewinterface.IMyExamReviewsView;
import com.quasavo.mtestm.viewmodel.MyExamReviewsVM;

import java.util.ArrayList;
import java.util.HashMap;

public class MyExamReviewsActivity extends BaseActivity<IMyExamReviewsView, MyExamReviewsVM> implements IMyExamReviewsView, SwipeRefreshLayout.OnRefreshListener, ExamReviewAdapter.ExamReviewAdapterCallBack {

    ListView mMainView;
    SwipeRefreshLayout mSwipeRefreshLayout;
    TextView mWriteReview;

    final String TAG = this.getClass().getSimpleName();

    ArrayList<HashMap<String, Object>> mItems;
    private ExamReviewAdapter mAdapterExam;

    @Override
    public Class<MyExamReviewsVM> getViewModelClass() {
        return MyExamReviewsVM.class;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_exam_reviews);

        mMainView = (ListView) findViewById(R.id.list_view_main);
        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);

        createActionBar();

        mItems = new ArrayList<HashMap<String, Object>>();
        mAdapterExam = new ExamReviewAdapter(this, this);

        mMainView.setAdapter(mAdapterExam);

        mSwipeRefreshLayout.setOnRefreshListener(this);

        mMainView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ExamReview review = mAdapterExam.getItem(position);
                Intent writeIntent = new Intent();
                writeIntent.setClass(MyExamReviewsActivity.this, WriteExamReviewActivity.class);
                writeIntent.putExtra("ARG_SERVER_ID", review.serverId());
                startActivity(writeIntent);
            }
        });

        mMainView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {

            }

            // i is the first visible position. Example: the first row scrolled 10 px up gives
            // getTop() = -10, so refresh is disabled. An empty list counts as 0 and keeps refresh
            // enabled.
            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {
                // only allow pull-to-refresh when the list is scrolled to the very top
                int topRowVerticalPosition =
                        (mMainView == null || mMainView.getChildCount() == 0) ?
                                0 : mMainView.getChildAt(0).getTop();
                mSwipeRefreshLayout.setEnabled(i == 0 && topRowVerticalPosition >= 0);
            }
        });

        loadMoreInit(mMainView, mSwipeRefreshLayout);

        // Registered after the adapter exists, since the view callbacks write into it.
        setModelView(this);
    }

    @Override
    public void onRefresh() {
        getViewModel().onRefresh();
    }

    @Override
    public void onLoadMore() {
        getViewModel().loadMore();
    }

    public void createActionBar() {
        final ActionBar actionBar = actionBar();
        actionBar.setElevation(0);
        createCustomNavigationBar(R.layout.actionbar_back_title);
        TextView mLeftBarArea = (TextView) actionBar.getCustomView().findViewById(R.id.navigation_left_touch_area);

        TextView navigationTitleView = (TextView) actionBar.getCustomView().findViewById(R.id.navigation_titleview);
        navigationTitleView.setText(getString(R.string.reviews));

        mLeftBarArea.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        actionBar.show();
    }

    @Override
    public void updateExamReview(ExamReview item) {
        mAdapterExam.updateItem(item);
    }

    /**
     * The refresh spinner is stopped on success and on failure alike. A null list means the load
     * failed.
     */
    @Override
    public void showExams(ArrayList<ExamReview> items) {
        mSwipeRefreshLayout.setRefreshing(false);
        if (items == null) {
            loadMoreShowFail();
        } else {
            mAdapterExam.setItems(items);
            if (getViewModel().noMoreData()) {
                loadMoreShowSuccess(false);
                // Once the last page is reached, the no-more-data indicator is also hidden.
                hideNoMoreData();
            } else {
                loadMoreShowSuccess(true);
            }
        }
    }

    /**
     * Appends the new page to the adapter instead of replacing it, and leaves the refresh spinner
     * alone.
     */
    @Override
    public void loadMoreCompleted(ExamReview[] items) {
        if (items == null) {
            loadMoreShowFail();
        } else {
            mAdapterExam.addItems(items);
            if (getViewModel().noMoreData()) {
                loadMoreShowSuccess(false);
            } else {
                loadMoreShowSuccess(true);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClickComplain(int position) {
    }
}
