/*
 * Lists the exams shared to one group, titled with the view model's group name, in a
 * pull-to-refresh, paged list, with open and confirmed-delete actions on each row. Refresh,
 * load-more and delete requests go to ShareExamHistoryViewModel, which answers through showExams,
 * loadMoreCompleted and deleteShareCompleted. Each MTOSentExam becomes a string-keyed map before
 * it reaches ShareExamHistoryAdapter. Once a delete has succeeded, leaving by the bar's back area
 * or by the back key returns RESULT_CODE.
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
import com.quasavo.mtestm.adapter.ShareExamHistoryAdapter;
import com.quasavo.mtestm.common.MTOSentExam;
import com.quasavo.mtestm.viewinterface.IShareExamHistoryView;
import com.quasavo.mtestm.viewmodel.ShareExamHistoryViewModel;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.HashMap;

public class ShareExamHistoryActivity extends BaseActivity<IShareExamHistoryView, ShareExamHistoryViewModel> implements IShareExamHistoryView,
        SwipeRefreshLayout.OnRefreshListener, ShareExamHistoryAdapter.ShareHomeworkHistoryCallBack{

    ListView mMainView;

    SwipeRefreshLayout mSwipeRefreshLayout;

    /**
     * Given this activity as its ShareHomeworkHistoryCallBack; showExams replaces its rows,
     * loadMoreCompleted appends rows and deleteShareCompleted removes one.
     */
    ShareExamHistoryAdapter mAdapterExam;
    /**
     * Result returned after a successful delete; 1 is distinct from RESULT_OK (-1) and
     * RESULT_CANCELED (0), so a caller can tell the two apart.
     */
    public static final int RESULT_CODE = 1;

    @Override
    public Class<ShareExamHistoryViewModel> getViewModelClass() {
        return ShareExamHistoryViewModel.class;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_top_exams);

        ButterKnife.bind(this);

        mMainView = (ListView) findViewById(R.id.list_view_main);
        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);

        // createActionBar reads the group name through getViewModel(), so the view model must
        // already be available here, before setModelView runs.
        createActionBar();
        mAdapterExam = new ShareExamHistoryAdapter(this, this);
        mMainView.setAdapter(mAdapterExam);
        mSwipeRefreshLayout.setOnRefreshListener(this);
        mMainView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {

            }

            // Pull-to-refresh works only at the top of the list: row 0 must be first visible and
            // its top must not be above the list, e.g. first row 0 with top -12 disables it. An
            // empty list counts as top 0.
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

    /**
     * Builds the back-and-title bar. The left touch area sets RESULT_CODE only when
     * isDeleteSuccess() holds, the same check as onBackPressed, so both ways out report the same
     * result.
     */
    public void createActionBar() {
        ActionBar actionBar = actionBar();
        createCustomNavigationBar(R.layout.actionbar_back_title);
        View view = actionBar.getCustomView();
        TextView touchArea = (TextView) view.findViewById(R.id.navigation_left_touch_area);
        TextView titleView = (TextView) view.findViewById(R.id.navigation_titleview);

        titleView.setText(getViewModel().getGroupName());

        // Adding navigation left button listening event
        touchArea.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if(getViewModel().isDeleteSuccess()) {
                    ShareExamHistoryActivity.this.setResult(ShareExamHistoryActivity.RESULT_CODE);
                }
                ShareExamHistoryActivity.this.finish();
            }
        });

        actionBar.show();
    }

    /**
     * Skips the default back handling so the result can be set first; without a successful delete
     * the caller gets the default RESULT_CANCELED.
     */
    @Override
    public void onBackPressed() {

        if(getViewModel().isDeleteSuccess()) {
            setResult(ShareExamHistoryActivity.RESULT_CODE);
        }

        finish();
    }

    @Override
    public void onSentExamClick(String serverId) {
        Intent it = new Intent();
        it.setClass(this, ServerExamDetailActivity.class);
        it.putExtra("ARG_SERVER_ID", serverId);
        startActivity(it);
    }

    /**
     * Asks for confirmation first. deleteShare runs with the captured position and server id only
     * when the dialog listener fires, and the row leaves the list later in deleteShareCompleted.
     */
    @Override
    public void onSentExamDelete(int pos, String serverId) {
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                getViewModel().deleteShare(pos, serverId);
            }
        };

        alertMessage(getString(R.string.really_delete_share),
                getString(R.string.yes),
                getString(R.string.no),
                listener);
    }

    /**************
     * View Model
     */

    @Override
    public void onRefresh() {
        getViewModel().onRefresh();
    }

    @Override
    public void onLoadMore() {
        getViewModel().loadMore();
    }

    /**
     * Handles a first page or a refresh result. It stops the spinner; on null data it fails the
     * load-more and returns, so the old rows stay.
     */
    @Override
    public void showExams(ArrayList<MTOSentExam> data) {
        mSwipeRefreshLayout.setRefreshing(false);

        if(data == null) {
            loadMoreShowFail();
            return;
        }

        // Each row is a map with the keys thread_id, id, title, author, created, favorited,
        // downloaded and message, and setItems replaces all current rows.
        ArrayList<HashMap<String, Object>> items = new ArrayList<>();

        // One date formatter with the default style and locale serves every row; "created" holds
        // the formatted string.
        DateFormat dateFormat = DateFormat.getDateInstance();
        for(int i = 0; data != null && i < data.size(); i++) {
            HashMap<String, Object> map = new HashMap<>();
            map.put("thread_id", getViewModel().examThreadId(data.get(i)) );
            map.put("id", getViewModel().examId(data.get(i)) );
            map.put("title", getViewModel().examTitle(data.get(i)) );
            map.put("author", getViewModel().examAuthor(data.get(i)) );
            map.put("created", dateFormat.format(getViewModel().examCreated(data.get(i))) );
            map.put("favorited", getViewModel().examFavorited(data.get(i)) );
            map.put("downloaded", getViewModel().examDownloaded(data.get(i)) );
            map.put("message", getViewModel().examMessage(data.get(i)) );
            items.add(map);
        }

        mAdapterExam.setItems(items);

        // The flag given to loadMoreShowSuccess is the inverse of noMoreData(): true while more
        // pages remain, false after the last one.
        if(getViewModel().noMoreData()) {
            loadMoreShowSuccess(false);
        } else {
            loadMoreShowSuccess(true);
        }
    }

    /**
     * Appends a later page built with the same keys and date format as showExams. The spinner is
     * left alone, and a null array leaves the list unchanged and fails the load-more.
     */
    @Override
    public void loadMoreCompleted(MTOSentExam[] data) {

        if(data == null) {
            loadMoreShowFail();
            return;
        }

        DateFormat dateFormat = DateFormat.getDateInstance();
        ArrayList<HashMap<String, Object>> items = new ArrayList<>();
        for(int i = 0; data != null && i < data.length; i++) {
            HashMap<String, Object> map = new HashMap<>();
            map.put("thread_id", getViewModel().examThreadId(data[i]) );
            map.put("id", getViewModel().examId(data[i]) );
            map.put("title", getViewModel().examTitle(data[i]) );
            map.put("author", getViewModel().examAuthor(data[i]) );
            map.put("created", dateFormat.format(getViewModel().examCreated(data[i])) );
            map.put("favorited", getViewModel().examFavorited(data[i]) );
            map.put("downloaded", getViewModel().examDownloaded(data[i]) );
            map.put("message", getViewModel().examMessage(data[i]) );
            items.add(map);
        }

        mAdapterExam.addItems(items);

        if(getViewModel().noMoreData()) {
            loadMoreShowSuccess(false);
        } else {
            loadMoreShowSuccess(true);
        }
    }

    /**
     * Removes only the adapter row at this position and fetches nothing again, so the position
     * must still index the adapter's current list.
     */
    @Override
    public void deleteShareCompleted(int position) {
        mAdapterExam.removeItem(position);
    }
}
