/*
 * Shows received exam shares in a pull-to-refresh, paged list with an empty-state message. From
 * here the user can open an exam, open one sender's exams, or go to their own sent shares. Refresh
 * and load-more requests go to ShareExamViewModel, which answers through showExams,
 * loadMoreCompleted, loadThumbnailCompleted and showListEmptyMessage. The data is reloaded on
 * every resume, and the back key reports through the activity result whether the unread share
 * count changed.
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

import com.quasavo.mtestm.R;
import com.quasavo.mtestm.adapter.ShareExamAdapter;
import com.quasavo.mtestm.model.ReceivedExam;
import com.quasavo.mtestm.viewinterface.IShareExamView;
import com.quasavo.mtestm.viewmodel.ShareExamViewModel;

import java.util.ArrayList;
import java.util.HashMap;

public class ShareExamActivity extends BaseActivity<IShareExamView, ShareExamViewModel> implements IShareExamView,
        SwipeRefreshLayout.OnRefreshListener, ShareExamAdapter.ShareExamCallBack {

    final String TAG = getClass().getSimpleName();
    private ShareExamAdapter mAdapterExam;
    TextView mTextViewBack;
    TextView mTextviewMe;
    ArrayList<HashMap<String, Object>> mItems;
    /**
     * The ListView shows this text view instead of rows while the adapter is empty; its text comes
     * from showListEmptyMessage.
     */
    TextView mTVListEmpty;

    ListView mMainView;

    SwipeRefreshLayout mSwipeRefreshLayout;

    @Override
    public void onRefresh() {
        getViewModel().onRefresh();
    }

    @Override
    public void onLoadMore() {
        getViewModel().loadMore();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The share-history layout holds, besides the list and swipe layout, the list_view_empty
        // text view used as the empty view.
        setContentView(R.layout.activity_share_history);

        ButterKnife.bind(this);

        mMainView = (ListView) findViewById(R.id.list_view_main);
        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        mTVListEmpty = (TextView) findViewById(R.id.list_view_empty);

        createBar();

        mAdapterExam = new ShareExamAdapter(this, this);
        mMainView.setAdapter(mAdapterExam);
        // The null check skips taps at positions where the adapter has no ReceivedExam, so no
        // detail screen opens for them.
        mMainView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ReceivedExam item = mAdapterExam.getItem(position);
                if(item == null) {
                    return;
                }
                Intent it = new Intent();
                it.setClass(ShareExamActivity.this, ServerExamDetailActivity.class);
                it.putExtra("ARG_SERVER_ID", item.serverId);
                startActivity(it);
            }
        });
        mMainView.setEmptyView(mTVListEmpty);
        mSwipeRefreshLayout.setOnRefreshListener(this);
        mMainView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {

            }

            // Refresh is enabled only while row 0 is the first visible row and its top is not
            // above the list; an empty list counts as top 0.
            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int i1, int i2) {
                int topRowVerticalPosition = (mMainView == null || mMainView.getChildCount() == 0) ?
                        0 : mMainView.getChildAt(0).getTop();
                mSwipeRefreshLayout.setEnabled((firstVisibleItem == 0) && (topRowVerticalPosition >= 0));
            }
        });

        loadMoreInit(mMainView, mSwipeRefreshLayout);
        // Attached after every view and the adapter are assigned, because the callbacks below use
        // them.
        setModelView(this);
    }

    /**
     * Hands back the view model's taskIsRunning result; this activity keeps no task state of its
     * own.
     */
    public boolean taskIsRunning() {
        return getViewModel().taskIsRunning();
    }

    /**
     * This bar is shown before its custom layout is installed, but getCustomView still has to
     * follow createCustomNavigationBar. The left area closes this screen, and the right area opens
     * SentExamActivity.
     */
    public void createBar() {
        ActionBar actionBar = actionBar();
        actionBar.show();
        // add the custom view to the action bar
        createCustomNavigationBar(R.layout.actionbar_share_exam);
        View view = actionBar.getCustomView();
        mTextviewMe = (TextView) view.findViewById(R.id.navigation_right_touch_area);
        mTextViewBack = (TextView) view.findViewById(R.id.navigation_left_touch_area);

        // Adding navigation left button listening event
        mTextViewBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mTextviewMe.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent it = new Intent();
                it.setClass(ShareExamActivity.this, SentExamActivity.class);
                startActivity(it);
            }
        });
    }

    @Override
    public Class<ShareExamViewModel> getViewModelClass() {
        return ShareExamViewModel.class;
    }

    /**
     * Opens ReceviedExamActivity for one sender, passing the sender id under "ARG_SENDER_ID" and
     * the name under "ARG_SENDER_NAME".
     */
    @Override
    public void onClickSender(String senderId, String senders) {
        Intent it = new Intent();
        it.setClass(this, ReceviedExamActivity.class);
        it.putExtra("ARG_SENDER_ID", senderId);
        it.putExtra("ARG_SENDER_NAME", senders);
        startActivity(it);
    }

    /**
     * Stops the refresh spinner. Null data fails the load-more and keeps the old rows; otherwise
     * setItems replaces the list, and the load-more flag is the inverse of noMoreData().
     */
    @Override
    public void showExams(ArrayList<ReceivedExam> data) {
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
     * Appends a later page with addItems and does not touch the refresh spinner; null data leaves
     * the list unchanged.
     */
    @Override
    public void loadMoreCompleted(ArrayList<ReceivedExam> data) {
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

    /**
     * Runs on the first start after onCreate and again each time the screen returns to the
     * foreground, for example after a sender, detail or sent screen closes, so the view model
     * reloads every time.
     */
    @Override
    protected void onResume() {
        super.onResume();
        getViewModel().reloadData();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Writes the loaded thumbnail into the ReceivedExam at this position, then
     * notifyDataSetChanged redraws the rows so it appears. The position must still index the
     * adapter's current list.
     */
    @Override
    public void loadThumbnailCompleted(int position, String senderThumbnail) {
        ReceivedExam item = mAdapterExam.getItem(position);
        item.senderThumbnail = senderThumbnail;

        mAdapterExam.notifyDataSetChanged();
    }

    @Override
    public void showListEmptyMessage(String message) {
        mTVListEmpty.setText(message);
    }

    /**
     * Replaces the default back handling. RESULT_OK is set only when the view model reports a
     * changed unread share count; otherwise the caller gets the default RESULT_CANCELED.
     */
    @Override
    public void onBackPressed() {

        if(getViewModel().unReadShareCountChanged()) {
            setResult(RESULT_OK);
        }

        finish();
    }
}
