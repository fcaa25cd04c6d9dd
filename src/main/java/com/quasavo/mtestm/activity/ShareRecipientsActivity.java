/*
 * Shows a pull-to-refresh, paged list of share recipients and opens a recipient's home screen when
 * a row is tapped. onCreate wires the list, swipe refresh and load-more footer, then registers
 * itself with the view model through setModelView. Refresh and load-more gestures are forwarded to
 * ShareRecipientsViewModel, which calls back into showContacts to replace all rows,
 * loadMoreCompleted to append a page, or loadThumbnailCompleted to patch one row. After each page,
 * the view model's noMoreData decides whether the footer keeps offering more, and a null result
 * from either list callback is shown as a load failure.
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
import com.quasavo.mtestm.adapter.ShareRecipientsAdapter;
import com.quasavo.mtestm.model.ShareRecipient;
import com.quasavo.mtestm.viewinterface.IShareRecipientsView;
import com.quasavo.mtestm.viewmodel.ShareRecipientsViewModel;

import java.util.ArrayList;

public class ShareRecipientsActivity
        extends BaseActivity<IShareRecipientsView, ShareRecipientsViewModel>
        implements IShareRecipientsView, SwipeRefreshLayout.OnRefreshListener, ShareRecipientsAdapter.ShareRecipientsCallBack {
    final String TAG = this.getClass().getSimpleName();

    ListView mMainView;

    SwipeRefreshLayout mSwipeRefreshLayout;

    /**
     * Created in onCreate before the view model is attached, so every callback below can index
     * into it by row position.
     */
    private ShareRecipientsAdapter mAdapter;
    @Override
    public Class<ShareRecipientsViewModel> getViewModelClass() { return ShareRecipientsViewModel.class; }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share_recipients);
        ButterKnife.bind(this);

        mMainView = findViewById(R.id.list_view_main);
        mSwipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);

        createNavigationBar(R.layout.actionbar_share_recipients,
                R.id.navigation_titleview,R.id.navigation_left_touch_area,0,
                getString(R.string.recipients));

        setNavigationLeftBarButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mAdapter = new ShareRecipientsAdapter(this, this);
        mMainView.setAdapter(mAdapter);
        mMainView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ShareRecipient recipient = mAdapter.getItem(position);
                // Taps on a position for which the adapter returns no recipient are ignored.
                if (recipient == null)
                    return;

                Intent intent = new Intent();
                intent.setClass(ShareRecipientsActivity.this, UserHomeActivity.class);
                // Only the recipient's mId is handed to UserHomeActivity, under the ARG_USER_ID
                // key.
                intent.putExtra("ARG_USER_ID", recipient.mId);
                startActivity(intent);
            }
        });
        mSwipeRefreshLayout.setOnRefreshListener(this);

        mMainView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {
                // only allow pull-to-refresh when the list is scrolled to its very top
                int topRowVerticalPosition = (mMainView == null || mMainView.getChildCount() == 0) ?
                        0 : mMainView.getChildAt(0).getTop();
                // Example: first visible index 0 with its top at 0 enables the refresh gesture,
                // while index 0 with its top at -20, or index 3, disables it, so dragging down
                // scrolls the list instead of refreshing.
                mSwipeRefreshLayout.setEnabled((i == 0) &&
                        (topRowVerticalPosition >= 0));
            }
        });

        loadMoreInit(mMainView, mSwipeRefreshLayout);

        // Attached last, so view model callbacks that touch mAdapter and the refresh layout arrive
        // only after both exist.
        setModelView(this);
    }

    @Override
    public void loadThumbnailCompleted(int pos, String thumbnail) {
        // pos must name an existing row, because the item is dereferenced without a null check.
        ShareRecipient recipient = mAdapter.getItem(pos);
        recipient.thumbnail = thumbnail;

        // Redraws the whole list even though only one row's thumbnail changed.
        mAdapter.notifyDataSetChanged();
    }
    @Override
    public void onRefresh() {
        getViewModel().onRefresh();
    }

    @Override
    public void onLoadMore() {
        getViewModel().loadMore();
    }

    @Override
    public void showContacts(ArrayList<ShareRecipient> recipients) {
        // The spinner is stopped before the null check so it ends on both the failure and the
        // success path.
        mSwipeRefreshLayout.setRefreshing(false);

        if (recipients == null) {
            loadMoreShowFail();
            return;
        }

        // setItems replaces the current rows, so a refresh result discards earlier pages.
        mAdapter.setItems(recipients);

        if (getViewModel().noMoreData()) {
            loadMoreShowSuccess(false);
        } else {
            // true keeps the load-more footer active for another page.
            loadMoreShowSuccess(true);
        }
    }

    @Override
    public void loadMoreCompleted(ShareRecipient[] recipients) {
        if (recipients == null) {
            loadMoreShowFail();
            return;
        }

        // A page is appended to the rows already shown, unlike showContacts.
        mAdapter.addItems(recipients);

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
