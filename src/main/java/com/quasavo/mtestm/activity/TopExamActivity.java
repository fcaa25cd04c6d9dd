/*
 * Shows a ranked list of public exams that it gets from TopExamViewModel, with swipe-to-refresh
 * and load-more paging. The view model sends the first page through showExams, which rebuilds
 * every row map from scratch. It sends later pages through loadMoreCompleted, which appends rows
 * whose rank carries on from the existing ones. Each row is a HashMap keyed by the names the
 * SimpleAdapter binds, plus an "id" entry that is read only when a row is tapped. The query mode
 * decides both the screen title and whether the author column shows the author's name or the
 * creation date.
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
import com.quasavo.mtestm.model.PublicExam;
import com.quasavo.mtestm.viewinterface.ITopExamView;
import com.quasavo.mtestm.viewmodel.TopExamViewModel;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.HashMap;

public class TopExamActivity extends BaseActivity<ITopExamView, TopExamViewModel> implements ITopExamView, SwipeRefreshLayout.OnRefreshListener {
    final String TAG = this.getClass().getSimpleName();
    TextView    titleView;
    TextView    rightBarArea;
    ListView mMainView;
    SwipeRefreshLayout mSwipeRefreshLayout;

    private SimpleAdapter mAdapterExam;
    /**
     * Backing list of mAdapterExam. It is changed in place and then followed by
     * notifyDataSetChanged, so the adapter must keep pointing at this same list object and it must
     * never be reassigned.
     */
    ArrayList<HashMap<String, Object>>  mItems;

    @Override
    public Class<TopExamViewModel> getViewModelClass() {
        return TopExamViewModel.class;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_top_exams);
        ButterKnife.bind(this);

        mMainView = (ListView) findViewById(R.id.list_view_main);
        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);

        createActionBar();

        mItems = new ArrayList<HashMap<String, Object>>();
        // Keys and view ids pair up by position, so "rank" fills value_rank and "downloaded" fills
        // value_download_count. The "author" slot also holds a formatted date when the mode is not
        // QUERY_MODE_TOP.
        mAdapterExam = new SimpleAdapter(this, mItems,
                R.layout.listitem_top_exam,
                new String[]{"rank", "title", "author", "favorited", "downloaded" },
                new int[]{R.id.value_rank, R.id.value_title, R.id.value_author,
                        R.id.value_favorite_count, R.id.value_download_count });
        mMainView.setAdapter(mAdapterExam);

        mMainView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Ignores positions that have no backing map, such as a footer row, so the get
                // below cannot go out of bounds.
                if (position >= mItems.size()) return;
                String examId = (String) mItems.get(position).get("id");
                // The view model hears about the click before the detail screen opens with the
                // same id under ARG_SERVER_ID.
                getViewModel().clickedExam(examId);

                Intent pushActivity = new Intent();
                pushActivity.setClass(TopExamActivity.this, ServerExamDetailActivity.class);
                pushActivity.putExtra("ARG_SERVER_ID", examId);
                startActivity(pushActivity);
            }
        });

        mSwipeRefreshLayout.setOnRefreshListener(this);

        mMainView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Pull-to-refresh is on only when row 0 is visible and its top has not scrolled
                // above the list edge. A top of -12 disables it, and a list with no children
                // counts as top 0, so an empty list can still refresh.
                int topRowVerticalPosition =
                        (mMainView == null || mMainView.getChildCount() == 0) ? 0 : mMainView.getChildAt(0).getTop();
                mSwipeRefreshLayout.setEnabled(firstVisibleItem == 0 && topRowVerticalPosition >= 0);
            }
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {}
        });

        // onLoadMore below overrides the base-class hook and passes paging on to the view model.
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

    public void createActionBar() {
        ActionBar bar = actionBar();
        createCustomNavigationBar(R.layout.actionbar_back_title);
        TextView backTouchView = (TextView) bar.getCustomView().findViewById(R.id.navigation_left_touch_area);
        titleView = (TextView) bar.getCustomView().findViewById(R.id.navigation_titleview);
        // Any query mode other than QUERY_MODE_TOP gets the "latest" title.
        if (getViewModel().queryMode() == TopExamViewModel.QUERY_MODE_TOP)
            titleView.setText(getString(R.string.top));
        else titleView.setText(getString(R.string.latest));

        backTouchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        bar.show();
    }

    //region ITopExamView
    @Override
    public void showExams(ArrayList<PublicExam> exams) {
        // Stopping the refresh spinner first means it ends on failure as well as on success. A
        // null list means the fetch failed, and the rows already shown are kept.
        mSwipeRefreshLayout.setRefreshing(false);
        if (exams == null) {    //failed.
            loadMoreShowFail();
            return ;
        }

        // Full replacement: rank is the 1-based index, so the first exam gets rank 1.
        mItems.clear();
        // Default-style date in the default locale, used only for the creation date when not in
        // top mode.
        DateFormat dateFormat = DateFormat.getDateInstance();
        for (int i = 0; exams != null && i < exams.size(); i++) {
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("rank",		i+1);
            map.put("id",		getViewModel().examId(exams.get(i)));
            map.put("title",	getViewModel().examTitle(exams.get(i)));
            if (getViewModel().queryMode() == TopExamViewModel.QUERY_MODE_TOP)
                map.put("author", getViewModel().examAuthor(exams.get(i)));
            else map.put("author", dateFormat.format(getViewModel().examCreated(exams.get(i))));
            map.put("favorited",	getViewModel().examFavorited(exams.get(i)));
            map.put("downloaded",	getViewModel().examDownloaded(exams.get(i)));
            mItems.add(map);
        }
        mAdapterExam.notifyDataSetChanged();
        // loadMoreShowSuccess receives the inverse of noMoreData.
        if (getViewModel().noMoreData()) loadMoreShowSuccess(false);
        else loadMoreShowSuccess(true);
    }

    @Override
    public void loadMoreCompleted(PublicExam[] exams) {
        // Unlike showExams, this does not stop the refresh spinner, and a null array leaves the
        // rows unchanged.
        if (exams == null) {    //failed.
            loadMoreShowFail();
            return ;
        }

        DateFormat dateFormat = DateFormat.getDateInstance();
        // Ranks continue from the current count: with 20 rows shown, the first new exam gets rank
        // 21.
        int oldListSize = mItems.size();
        for (int i = 0; exams != null && i < exams.length; i++) {
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("rank",		oldListSize + i+1);
            map.put("id",		getViewModel().examId(exams[i]));
            map.put("title",	getViewModel().examTitle(exams[i]));
            if (getViewModel().queryMode() == TopExamViewModel.QUERY_MODE_TOP)
                map.put("author", getViewModel().examAuthor(exams[i]));
            else map.put("author", dateFormat.format(getViewModel().examCreated(exams[i])));
            map.put("favorited",	getViewModel().examFavorited(exams[i]));
            map.put("downloaded",	getViewModel().examDownloaded(exams[i]));
            mItems.add(map);
        }
        // Rows are appended before notifying, so the adapter sees the old and new rows in a single
        // update.
        mAdapterExam.notifyDataSetChanged();
        if (getViewModel().noMoreData()) loadMoreShowSuccess(false);
        else loadMoreShowSuccess(true);
    }
    //endregion

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
