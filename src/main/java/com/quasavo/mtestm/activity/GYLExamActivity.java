/*
 * Lists public exams from GYLExamViewModel in a ListView with pull-to-refresh and load-more
 * paging. Each exam is flattened into a HashMap row, and a SimpleAdapter binds that row's keys to
 * the item layout. mItems is the adapter's own backing list, so every change shows up once
 * notifyDataSetChanged runs. showExams replaces the list and loadMoreCompleted appends to it. Both
 * treat a null argument as a failed load, and both pass on whether more pages remain. Tapping a
 * row opens ServerExamDetailActivity with that exam's server id.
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
import com.quasavo.mtestm.viewinterface.IGYLExamView;
import com.quasavo.mtestm.viewmodel.GYLExamViewModel;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.HashMap;

public class GYLExamActivity extends BaseActivity<IGYLExamView, GYLExamViewModel> implements IGYLExamView, SwipeRefreshLayout.OnRefreshListener {
    final String TAG = this.getClass().getSimpleName();

    SwipeRefreshLayout mSwipeRefreshLayout;
    TextView rightBarArea;
    TextView titleView;
    private SimpleAdapter mAdapterExam;
    ListView mMainView;

    /**
     * Shared with mAdapterExam, so it is changed in place with clear and add, never reassigned.
     * Each row also holds an "id" key that no view is bound to; only the click handler reads it.
     */
    ArrayList<HashMap<String, Object>> mItems;

    @Override
    public Class<GYLExamViewModel> getViewModelClass() {
        return GYLExamViewModel.class;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_top_exams);

        ButterKnife.bind(this);

        mMainView = (ListView) findViewById(R.id.list_view_main);
        mSwipeRefreshLayout = (SwipeRefreshLayout)findViewById(R.id.swipe_refresh_layout);

        createActionBar();

        mItems = new ArrayList<HashMap<String, Object>>();
        // The key array and the view id array pair up by index: "title" goes to value_title,
        // "author" to value_author, "favorited" to value_favorite_count and "downloaded" to
        // value_download_count.
        mAdapterExam = new SimpleAdapter(this, mItems, R.layout.listitem_gyl_exam,
                new String[]{"title", "author", "favorited", "downloaded"},
                new int[]{R.id.value_title,R.id.value_author,R.id.value_favorite_count, R.id.value_download_count});
        mMainView.setAdapter(mAdapterExam);
        mMainView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            public void onItemClick(AdapterView<?> parent,View view, int position,long id){
                String examServerId;
                if (position >= mItems.size()) {
                    //表脚不响应
                } else {
                    // The row's "id" holds the exam's serverId, handed to the detail screen under
                    // ARG_SERVER_ID.
                    examServerId = (String)mItems.get(position).get("id");
                    Intent downloadIntent = new Intent();
                    downloadIntent.setClass(GYLExamActivity.this, ServerExamDetailActivity.class);
                    downloadIntent.putExtra("ARG_SERVER_ID", examServerId);
                    startActivity(downloadIntent);
                }
            }
        });
        mSwipeRefreshLayout.setOnRefreshListener(this);

        mMainView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {

            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int topRowVerticalPosition) {
                // The first visible row's top edge in pixels, treated as 0 when the list has no
                // children. Pull-to-refresh is enabled only when item 0 is first visible and that
                // edge is not above the list. For example, item 0 at top -12 disables it, so
                // dragging down scrolls the list instead of refreshing.
                int topRowVerticalPosition1 =
                        (mMainView == null || mMainView.getChildCount() == 0) ?
                                0 : mMainView.getChildAt(0).getTop();
                mSwipeRefreshLayout.setEnabled(i == 0 && topRowVerticalPosition1 >= 0);
            }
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

    public void createActionBar() {
        ActionBar bar = actionBar();

        createCustomNavigationBar(R.layout.actionbar_back_title);
        TextView leftTouchArea = bar.getCustomView().findViewById(R.id.navigation_left_touch_area);
        titleView = bar.getCustomView().findViewById(R.id.navigation_titleview);

        titleView.setText(getString(R.string.guess_you_like));
        leftTouchArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        bar.show();
    }

    @Override
    public void showExams(ArrayList<PublicExam> arrFilterExams) {
        // Runs before the null check so the spinner stops on failure as well as success.
        mSwipeRefreshLayout.setRefreshing(false);

        if (null == arrFilterExams) {
            loadMoreShowFail();
            return;
        }

        // Replaces all rows. Titles combine name and version, so title "Algebra" with version 3
        // shows as "Algebra v3".
        mItems.clear();
        for (int i = 0; arrFilterExams != null && i < arrFilterExams.size(); i++) {
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("id", arrFilterExams.get(i).serverId);
            map.put("title", String.format("%s v%s", arrFilterExams.get(i).title, arrFilterExams.get(i).version));
            map.put("author", getViewModel().examAuthor(arrFilterExams.get(i)));
            map.put("favorited", getViewModel().examFavorited(arrFilterExams.get(i)));
            map.put("downloaded", getViewModel().examDownloaded(arrFilterExams.get(i)));
            mItems.add(map);
        }

        mAdapterExam.notifyDataSetChanged();

        // When the view model reports no more data, load-more is told false, so no further page is
        // offered.
        if (getViewModel().noMoreData()) {
            loadMoreShowSuccess(false);
        } else {
            loadMoreShowSuccess(true);
        }
    }

    @Override
    public void loadMoreCompleted(PublicExam[] exams) {
        if (null == exams) {
            loadMoreShowFail();
            return;
        }

        DateFormat dateFormat = DateFormat.getDateInstance();
        int originCount = mItems.size();

        for (int i = 0; exams != null && i < exams.length; i++) {
            HashMap<String, Object> map = new HashMap<String, Object>();
            map.put("id", exams[i].serverId);
            map.put("title", String.format("%s v%s", exams[i].title, exams[i].version));
            // Appended rows prefix the author with the view model's created text, separated by a
            // space; rows built by showExams show the author alone.
            map.put("author", String.format("%s %s", getViewModel().created(exams[i]), getViewModel().examAuthor(exams[i])));
            map.put("favorited", getViewModel().examFavorited(exams[i]));
            map.put("downloaded", getViewModel().examDownloaded(exams[i]));
            mItems.add(map);
        }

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
