/*
 * Shows the user's sent exam shares in a pull-to-refresh list with paged loading, and lets the
 * user open a share, delete it, or view its recipients. Refresh, load-more and confirmed delete
 * requests go to SentExamViewModel, which answers through the ISentExamView callbacks showExams,
 * loadMoreCompleted and deleteShareCompleted. The view model's field accessors turn each
 * MTOSentExam into a string-keyed map before it reaches SentExamAdapter, so the key names used
 * here must match what the adapter reads. A first page or refresh replaces the adapter's rows, and
 * later pages are added after them.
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
import com.quasavo.mtestm.adapter.SentExamAdapter;
import com.quasavo.mtestm.common.MTOSentExam;
import com.quasavo.mtestm.viewinterface.ISentExamView;
import com.quasavo.mtestm.viewmodel.SentExamViewModel;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.HashMap;

public class SentExamActivity extends BaseActivity<ISentExamView, SentExamViewModel> implements ISentExamView,
        SwipeRefreshLayout.OnRefreshListener, SentExamAdapter.SentExamCallBack{

    final String TAG = getClass().getSimpleName();
    /**
     * Created in onCreate and given this activity as its SentExamCallBack; showExams replaces its
     * rows, loadMoreCompleted appends rows and deleteShareCompleted removes one.
     */
    private SentExamAdapter mAdapterExam;

    ListView mMainView;

    SwipeRefreshLayout mSwipeRefreshLayout;

    @Override
    public Class<SentExamViewModel> getViewModelClass() {
        return SentExamViewModel.class;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_top_exams);

        ButterKnife.bind(this);

        mMainView = (ListView) findViewById(R.id.list_view_main);
        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);

        createActionBar();
        mAdapterExam = new SentExamAdapter(this, this);
        mMainView.setAdapter(mAdapterExam);
        mSwipeRefreshLayout.setOnRefreshListener(this);
        mMainView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {

            }

            // Pull-to-refresh is enabled only when the list is at its very top: row 0 must be the
            // first visible row and its top edge must not be above the list. For example, first
            // row 0 with top -12 disables it, so a downward drag scrolls the list instead of
            // refreshing. An empty list counts as top 0, so refresh stays available.
            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int i1, int i2) {
                int topRowVerticalPosition = (mMainView == null || mMainView.getChildCount() == 0) ?
                        0 : mMainView.getChildAt(0).getTop();
                mSwipeRefreshLayout.setEnabled((firstVisibleItem == 0) && (topRowVerticalPosition >= 0));
            }
        });

        loadMoreInit(mMainView, mSwipeRefreshLayout);
        // Kept after the adapter and swipe layout are assigned, because the view callbacks below
        // use mAdapterExam and mSwipeRefreshLayout if the view model calls back into this view.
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
     * Opens the exam detail screen for the tapped row, passing its server id under the
     * "ARG_SERVER_ID" extra.
     */
    @Override
    public void onSentExamClick(String serverId) {
        Intent it = new Intent();
        it.setClass(this, ServerExamDetailActivity.class);
        it.putExtra("ARG_SERVER_ID", serverId);
        startActivity(it);
    }

    /**
     * Asks for confirmation first. The view model's deleteShare runs only from the dialog
     * listener, using the row index and thread id captured here, and the row leaves the list later
     * in deleteShareCompleted.
     */
    @Override
    public void onSentExamDelete(int index, String threadId) {

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                getViewModel().deleteShare(index, threadId);
            }
        };

        alertMessage(getString(R.string.really_delete_share),
                getString(R.string.yes),
                getString(R.string.no),
                listener);
    }

    /**
     * Removes only the adapter row at this position and fetches nothing again, so the position
     * must still index the adapter's current list.
     */
    @Override
    public void deleteShareCompleted(int position) {
        mAdapterExam.removeItem(position);
    }

    /**
     * Opens the recipients screen for one share, passing its thread id under the "ARG_THREAD_ID"
     * extra.
     */
    @Override
    public void onClickSentExamRecipients(String threadId) {
        Intent it = new Intent();
        it.setClass(this, ShareRecipientsActivity.class);
        it.putExtra("ARG_THREAD_ID", threadId);
        startActivity(it);
    }

    /**
     * createCustomNavigationBar must run before getCustomView, so that the touch area and title
     * lookups below find the views of the actionbar_back_title layout. The title shows
     * R.string.me, and the left touch area closes this screen.
     */
    public void createActionBar() {
        ActionBar actionBar = actionBar();
        // add the custom view to the action bar
        createCustomNavigationBar(R.layout.actionbar_back_title);
        View view = actionBar.getCustomView();
        TextView touchArea = (TextView) view.findViewById(R.id.navigation_left_touch_area);
        TextView titleView = (TextView) view.findViewById(R.id.navigation_titleview);

        titleView.setText(getString(R.string.me));

        // Adding navigation left button listening event
        touchArea.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                SentExamActivity.this.finish();
            }
        });

        actionBar.show();
    }

    /**
     * Handles a first page or a refresh result. It stops the refresh spinner first; on null data
     * it calls loadMoreShowFail and returns without touching the adapter, so the previous rows
     * stay visible.
     */
    @Override
    public void showExams(ArrayList<MTOSentExam> data) {
        mSwipeRefreshLayout.setRefreshing(false);

        if (data == null) {
            loadMoreShowFail();
            return;
        }

        // Each row is a map with the keys thread_id, id, title, author, created, favorited,
        // downloaded and message, and setItems replaces all current rows with these.
        ArrayList<HashMap<String, Object>> items = new ArrayList<>();

        // One date formatter with the default style and locale serves every row; "created" is
        // stored as the formatted string, not as the raw value.
        DateFormat dateFormat = DateFormat.getDateInstance();

        for (int i = 0; data != null && i < data.size(); i++) {
            HashMap<String, Object> map = new HashMap<>();
            map.put("thread_id", getViewModel().examThreadId(data.get(i)));
            map.put("id", getViewModel().examId(data.get(i)));
            map.put("title", getViewModel().examTitle(data.get(i)));
            map.put("author", getViewModel().examAuthor(data.get(i)));
            map.put("created", dateFormat.format(getViewModel().examCreated(data.get(i))));
            map.put("favorited", getViewModel().examFavorited(data.get(i)));
            map.put("downloaded", getViewModel().examDownloaded(data.get(i)));
            map.put("message", getViewModel().examMessage(data.get(i)));
            items.add(map);
        }

        mAdapterExam.setItems(items);

        // The flag given to loadMoreShowSuccess is the inverse of noMoreData(): true while the
        // view model reports more pages, false once the last page has arrived.
        if (getViewModel().noMoreData()) {
            loadMoreShowSuccess(false);
        } else {
            loadMoreShowSuccess(true);
        }
    }

    /**
     * Handles a later page. Unlike showExams it leaves the refresh spinner alone and appends with
     * addItems. A null array fails the load-more and leaves the list unchanged, while an empty
     * array adds nothing but still updates the load-more flag.
     */
    @Override
    public void loadMoreCompleted(MTOSentExam[] data) {
        if (data == null) {
            loadMoreShowFail();
            return;
        }

        // Rows use the same keys and date format as showExams, so appended rows match the first
        // page.
        DateFormat dateFormat = DateFormat.getDateInstance();
        ArrayList<HashMap<String, Object>> items = new ArrayList<>();
        for (int i = 0; data != null && i < data.length; i++) {
            HashMap<String, Object> map = new HashMap<>();
            map.put("thread_id", getViewModel().examThreadId(data[i]));
            map.put("id", getViewModel().examId(data[i]));
            map.put("title", getViewModel().examTitle(data[i]));
            map.put("author", getViewModel().examAuthor(data[i]));
            map.put("created", dateFormat.format(getViewModel().examCreated(data[i])));
            map.put("favorited", getViewModel().examFavorited(data[i]));
            map.put("downloaded", getViewModel().examDownloaded(data[i]));
            map.put("message", getViewModel().examMessage(data[i]));
            items.add(map);
        }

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
