/*
 * Shows the user's favorited server exams in a pull-to-refresh, paged list, and tapping a row
 * opens that exam's detail screen. Refresh and load-more requests go to
 * ServerFavoriteExamViewModel, which answers through showExams and loadMoreCompleted.
 * MTOFavoritedExam objects go to ServerFavoriteExamAdapter as they are, with no conversion to
 * maps.
 */
package com.quasavo.mtestm.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.ButterKnife;

import com.quasavo.mtestm.R;
import com.quasavo.mtestm.adapter.ServerFavoriteExamAdapter;
import com.quasavo.mtestm.common.MTOFavoritedExam;
import com.quasavo.mtestm.viewinterface.IServerFavoriteExamView;
import com.quasavo.mtestm.viewmodel.ServerFavoriteExamViewModel;

import java.util.ArrayList;

public class ServerFavoriteExamActivity extends BaseActivity<IServerFavoriteExamView, ServerFavoriteExamViewModel> implements IServerFavoriteExamView,
        SwipeRefreshLayout.OnRefreshListener{

    final String TAG = getClass().getSimpleName();
    private ServerFavoriteExamAdapter mAdapterExam;

    ListView mMainView;

    SwipeRefreshLayout mSwipeRefreshLayout;

    @Override
    public Class<ServerFavoriteExamViewModel> getViewModelClass() {
        return ServerFavoriteExamViewModel.class;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_top_exams);

        ButterKnife.bind(this);

        mMainView = (ListView) findViewById(R.id.list_view_main);
        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);

        // Builds the back-and-title bar from the actionbar_back_title layout with the favorite
        // exams title; the left touch area, wired next, closes this screen.
        createNavigationBar(R.layout.actionbar_back_title,
                R.id.navigation_titleview,
                R.id.navigation_left_touch_area,
                0,
                getString(R.string.favorite_exams));

        setNavigationLeftBarButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mAdapterExam = new ServerFavoriteExamAdapter(this);
        mMainView.setAdapter(mAdapterExam);
        // Reads the server id from the adapter's item at the tapped position and passes it under
        // "ARG_SERVER_ID", the same extra the other list screens here send to
        // ServerExamDetailActivity.
        mMainView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String serverId = mAdapterExam.getItem(position).serverId();
                Intent it = new Intent();
                it.setClass(ServerFavoriteExamActivity.this, ServerExamDetailActivity.class);
                it.putExtra("ARG_SERVER_ID", serverId);
                startActivity(it);
            }
        });

        mSwipeRefreshLayout.setOnRefreshListener(this);
        mMainView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {

            }

            // Refresh is allowed only at the top of the list: row 0 must be the first visible row
            // and its top must be at or below the list's top edge. An empty list counts as top 0.
            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int i1, int i2) {
                int topRowVerticalPosition = (mMainView == null || mMainView.getChildCount() == 0) ?
                        0 : mMainView.getChildAt(0).getTop();
                mSwipeRefreshLayout.setEnabled((firstVisibleItem == 0) && (topRowVerticalPosition >= 0));
            }
        });

        loadMoreInit(mMainView, mSwipeRefreshLayout);
        // Attached last, once the adapter and swipe layout exist, because the view callbacks below
        // use both.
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

    /**
     * Stops the refresh spinner. Null data fails the load-more and keeps the old rows; otherwise
     * setItems replaces the list, and the load-more flag is the inverse of noMoreData().
     */
    @Override
    public void showExams(ArrayList<MTOFavoritedExam> data) {
        mSwipeRefreshLayout.setRefreshing(false);

        if (data == null) {
            loadMoreShowFail();
            return;
        }

        mAdapterExam.setItems(data);

        if (getViewModel().noMoreData()) {
            loadMoreShowSuccess(false);
        } else {
            loadMoreShowSuccess(true);
        }
    }

    /**
     * Appends a later page with addItems and leaves the refresh spinner alone; null data leaves
     * the list unchanged and fails the load-more.
     */
    @Override
    public void loadMoreCompleted(MTOFavoritedExam[] data) {
        if (data == null) {
            loadMoreShowFail();
            return;
        }

        mAdapterExam.addItems(data);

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
