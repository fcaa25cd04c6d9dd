/*
 * Lists the user's trashed uploaded exams from TrashExamViewModel, reusing the top-exams layout
 * with swipe-to-refresh and load-more paging. Row data lives in TrashExamAdapter, which reports
 * taps and recover requests back through TrashExamCallBack. A tap opens the server exam detail
 * screen. A recover request asks for confirmation, calls recoverExam on the view model, and the
 * row is removed by index when recoverExamCompleted arrives.
 */
package com.quasavo.mtestm.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.ButterKnife;

import com.quasavo.mtestm.R;
import com.quasavo.mtestm.adapter.TrashExamAdapter;
import com.quasavo.mtestm.common.MTOUploadedExam;
import com.quasavo.mtestm.viewinterface.ITrashExamView;
import com.quasavo.mtestm.viewmodel.TrashExamViewModel;

import java.util.ArrayList;

public class TrashExamActivity extends BaseActivity<ITrashExamView, TrashExamViewModel> implements ITrashExamView, SwipeRefreshLayout.OnRefreshListener, TrashExamAdapter.TrashExamCallBack {
    final String TAG = this.getClass().getSimpleName();
    ListView mMainView;
    SwipeRefreshLayout mSwipeRefreshLayout;

    private TrashExamAdapter    mAdapterExam;

    @Override
    public Class<TrashExamViewModel> getViewModelClass() {
        return TrashExamViewModel.class;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Shares activity_top_exams with the ranked list, so the same list and refresh-layout ids
        // are looked up.
        setContentView(R.layout.activity_top_exams);
        ButterKnife.bind(this);

        mMainView = (ListView) findViewById(R.id.list_view_main);
        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);

        createActionBar();

        // This activity is passed twice: as the context and as the TrashExamCallBack that receives
        // row clicks and recover requests.
        mAdapterExam = new TrashExamAdapter(this, this);
        mMainView.setAdapter(mAdapterExam);

        mSwipeRefreshLayout.setOnRefreshListener(this);

        mMainView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The same rule as the ranked list applies: refresh is on only when row 0 is at or
                // below the list's top edge, and an empty list counts as top 0.
                int topRowVerticalPosition =
                        (mMainView == null || mMainView.getChildCount() == 0) ? 0 : mMainView.getChildAt(0).getTop();
                mSwipeRefreshLayout.setEnabled(firstVisibleItem == 0 && topRowVerticalPosition >= 0);
            }
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {}
        });

        loadMoreInit(mMainView, mSwipeRefreshLayout);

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

    //region TrashExamAdapter's callback
    @Override
    public void onTrashExamClick(String examid) {
        // Opens the detail screen with the tapped exam's id under ARG_SERVER_ID, the key
        // ServerExamDetailActivity is also given from the ranked list.
        Intent pushActivity = new Intent();
        pushActivity.setClass(this, ServerExamDetailActivity.class);
        pushActivity.putExtra("ARG_SERVER_ID", examid);
        startActivity(pushActivity);
    }

    @Override
    public void onTrashExamRecover(final int index) {
        alertMessage(getString(R.string.really_recover_published_exam), getString(R.string.yes), getString(R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                getViewModel().recoverExam(index);
            }
        });
    }
    //endregion

    public void createActionBar() {
        ActionBar bar = actionBar();
        createCustomNavigationBar(R.layout.actionbar_back_title);
        TextView backTouchView = (TextView) bar.getCustomView().findViewById(R.id.navigation_left_touch_area);
        TextView titleView = (TextView) bar.getCustomView().findViewById(R.id.navigation_titleview);
        titleView.setText(getString(R.string.trash_exams));

        backTouchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        bar.show();
    }

    //region iTrashExamView
    @Override
    public void showExams(ArrayList<MTOUploadedExam> exams) {
        // A null list signals a failed fetch, and the adapter's rows are left as they are.
        mSwipeRefreshLayout.setRefreshing(false);
        if (exams == null) {    //failed.
            loadMoreShowFail();
            return ;
        }
        mAdapterExam.setItems(exams);
        if (getViewModel().noMoreData()) loadMoreShowSuccess(false);
        else loadMoreShowSuccess(true);
    }

    @Override
    public void loadMoreCompleted(ArrayList<MTOUploadedExam> added, boolean hasMoreData) {
        // Here the failure state comes from hasMoreData being false rather than from a null list.
        // In that case the added rows are not passed to the adapter.
        if (!hasMoreData) {    //failed.
            loadMoreShowFail();
            return ;
        }
        mAdapterExam.setItems(added);
        if (getViewModel().noMoreData()) loadMoreShowSuccess(false);
        else loadMoreShowSuccess(true);
    }

    /**
     * The index is the one given to recoverExam, so the adapter must still hold the same row order
     * when this arrives.
     */
    @Override
    public void recoverExamCompleted(int index) {
        mAdapterExam.removeItem(index);
    }
    //endregion

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
