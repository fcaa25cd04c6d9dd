/*
 * Lists the exams received from one sender, whose name titles the action bar, with pull-to-refresh
 * and load-more paging driven by ReceivedExamViewModel. Each exam is flattened into a HashMap
 * whose keys feed the text views of listitem_received_exam through a SimpleAdapter. mItems is that
 * adapter's backing list, so it is changed in place and each change is followed by
 * notifyDataSetChanged. showExams replaces every row, loadMoreCompleted appends a page, and
 * tapping a row opens ServerExamDetailActivity with the stored id.
 */
package com.quasavo.mtestm.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.ButterKnife;

import com.quasavo.mtestm.R;
import com.quasavo.mtestm.common.MTOReceivedExam;
import com.quasavo.mtestm.viewinterface.IReceivedExamView;
import com.quasavo.mtestm.viewmodel.ReceivedExamViewModel;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.HashMap;

public class ReceviedExamActivity extends BaseActivity<IReceivedExamView, ReceivedExamViewModel>
        implements IReceivedExamView, SwipeRefreshLayout.OnRefreshListener {
    final String TAG = getClass().getSimpleName();
    ListView mMainView;
    SwipeRefreshLayout mSwipeRefreshLayout;

    /**
     * This list backs mAdapterExam. It must be changed in place and never reassigned, because the
     * adapter keeps the reference it was given.
     */
    ArrayList<HashMap<String, Object>> mItems;
    private SimpleAdapter mAdapterExam;

    @Override
    public Class<ReceivedExamViewModel> getViewModelClass() {
        return ReceivedExamViewModel.class;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_top_exams);

        ButterKnife.bind(this);

        // get the listview
        mMainView = (ListView) findViewById(R.id.list_view_main);

        mSwipeRefreshLayout = (SwipeRefreshLayout) this.findViewById(R.id.swipe_refresh_layout);

        createActionBar();
        mItems = new ArrayList<HashMap<String, Object>>();
        // The key array and the view id array pair up by position, so "created" fills
        // value_created and so on. The "id" key is stored in each map but is bound to no view.
        mAdapterExam = new SimpleAdapter(this, mItems,
                R.layout.listitem_received_exam, new String[]{
                "created", "title", "author", "favorited", "downloaded", "message"}, new int[]{
                R.id.value_created, R.id.value_title,
                R.id.value_author, R.id.value_favorite_count, R.id.value_download_count,
                R.id.value_message});
        mMainView.setAdapter(mAdapterExam);
        mMainView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The id is read back from the row's map because it is never shown on screen.
                String serverId = (String) mItems.get(position).get("id");
                Intent t = new Intent();
                t.setClass(ReceviedExamActivity.this, ServerExamDetailActivity.class);
                t.putExtra("ARG_SERVER_ID", serverId);
                startActivity(t);
            }
        });

        // Add the refresh listener to the SwipeRefreshLayout
        mSwipeRefreshLayout.setOnRefreshListener(this);
        mMainView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                int topRowVerticalPosition =
                        (mMainView == null || mMainView.getChildCount() == 0) ?
                                0 : mMainView.getChildAt(0).getTop();
                // Refresh is enabled only when the first row is visible and not scrolled partly
                // off. An empty list counts as the top.
                mSwipeRefreshLayout.setEnabled((firstVisibleItem == 0) && (topRowVerticalPosition >= 0));
            }
        });

        // Paging is set up on the list before this activity is registered with the view model.
        loadMoreInit(mMainView, mSwipeRefreshLayout);

        setModelView(this);
    }

    //swipe refresh
    @Override
    public void onRefresh() {
        getViewModel().onRefresh();
    }

    @Override
    public void onLoadMore() {
        getViewModel().loadMore();
    }

    //action bar
    public void createActionBar() {
        ActionBar bar = actionBar();
        createCustomNavigationBar(R.layout.actionbar_back_title);
        // Left
        TextView left = (TextView) bar.getCustomView().findViewById(R.id.navigation_left_touch_area);

        // Center
        TextView centerTitle = (TextView) bar.getCustomView().findViewById(R.id.navigation_titleview);
        // The title comes from the view model's sender name rather than from a fixed string.
        centerTitle.setText(getViewModel().senderName());

        left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ReceviedExamActivity.this.finish();
            }
        });

        bar.show();
    }

    // main view
    @Override
    public void showExams(ArrayList<MTOReceivedExam> exams) {
        // The refresh spinner is stopped before the null check, so it also stops when a load
        // fails.
        mSwipeRefreshLayout.setRefreshing(false);

        // A null list counts as a failed load, and the rows already shown stay as they are.
        if (exams == null) {
            loadMoreShowFail();
            return;
        }

        // Clearing before refilling replaces every row, so a refresh does not repeat rows from
        // earlier pages.
        mItems.clear();
        // The default style and locale are used; only the date part of each created time is shown.
        DateFormat tDateFormat = DateFormat.getDateInstance();
        for (int i = 0; exams != null && i < exams.size(); i++) {
            HashMap<String, Object> item = new HashMap<String, Object>();
            item.put("id", getViewModel().examId(exams.get(i)));
            item.put("title", getViewModel().examTitle(exams.get(i)));
            item.put("author", getViewModel().examAuthor(exams.get(i)));
            item.put("created", tDateFormat.format(
                    getViewModel().examCreated(exams.get(i))));
            item.put("favorited", getViewModel().examFavorited(exams.get(i)));
            item.put("downloaded", getViewModel().examDownloaded(exams.get(i)));
            item.put("message", getViewModel().examMessage(exams.get(i)));
            mItems.add(item);
        }
        mAdapterExam.notifyDataSetChanged();

        // The flag passed tells the load-more footer whether more pages remain.
        if (getViewModel().noMoreData()) {
            loadMoreShowSuccess(false);
        } else {
            loadMoreShowSuccess(true);
        }
    }

    @Override
    public void loadMoreCompleted(MTOReceivedExam[] exams) {
        // A null array means the page failed to load, and the rows already shown stay as they are.
        if (exams == null) {
            loadMoreShowFail();
            return;
        }

        DateFormat tDateFormat = DateFormat.getDateInstance();
        int nInsertPos = mItems.size();
        // New rows are added after the existing ones, so rows already shown keep their positions.
        for (int i = 0; exams != null && i < exams.length; i++) {
            HashMap<String, Object> item = new HashMap<String, Object>();
            item.put("id", getViewModel().examId(exams[i]));
            item.put("title", getViewModel().examTitle(exams[i]));
            item.put("author", getViewModel().examAuthor(exams[i]));
            item.put("created", tDateFormat.format(
                    getViewModel().examCreated(exams[i])));
            item.put("favorited", getViewModel().examFavorited(exams[i]));
            item.put("downloaded", getViewModel().examDownloaded(exams[i]));
            item.put("message", getViewModel().examMessage(exams[i]));
            mItems.add(item);
        }
        // A single notification after the loop redraws the list once for the whole page.
        mAdapterExam.notifyDataSetChanged();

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
