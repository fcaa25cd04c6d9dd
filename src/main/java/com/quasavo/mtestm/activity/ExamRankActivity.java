/*
 * Shows an exam's user ranking as a paged list and opens a user's home page when a row is tapped.
 * The view model delivers the first page through showView and later pages through
 * loadMoreCompleted, after onLoadMore asks it for more. Both replace the adapter's items with the
 * list given, then use noMoreData to decide whether loading can continue. Thumbnails arrive one at
 * a time through loadThumbnailCompleted, which writes each thumbnail into the adapter's item and
 * redraws only while mIsLoading is false.
 */
package com.quasavo.mtestm.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import butterknife.ButterKnife;

import com.quasavo.mtestm.R;
import com.quasavo.mtestm.adapter.ExamRankUserAdapter;
import com.quasavo.mtestm.model.ExamRankUser;
import com.quasavo.mtestm.util.LogUtil;
import com.quasavo.mtestm.viewinterface.IExamRankView;
import com.quasavo.mtestm.viewmodel.ExamRankViewModel;

import java.util.ArrayList;

public class ExamRankActivity extends BaseActivity<IExamRankView, ExamRankViewModel> implements  IExamRankView, ExamRankUserAdapter.MyCallBack {

    ListView mListView;

    Boolean mIsLoading;
    ExamRankUserAdapter mAdapter;
    String group_name;

    @Override
    public Class<ExamRankViewModel> getViewModelClass() {
        return ExamRankViewModel.class;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exam_rank);
        ButterKnife.bind(this);

        getIntent();

        mListView = (ListView)findViewById(R.id.list_view_main);

        createNavigationBar(R.layout.actionbar_back_title,
                R.id.navigation_titleview, R.id.navigation_left_touch_area, R.id.navigation_right_touch_area,
                getString(R.string.ranking));

        setNavigationLeftBarButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mAdapter = new ExamRankUserAdapter(this, this);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A tap at the position equal to the view model's list size does nothing. Any
                // other position opens that user's home page with the id from the view model.
                if (getViewModel().getListSize() != position) {
                    Intent intent = new Intent();
                    intent.setClass(ExamRankActivity.this, UserHomeActivity.class);
                    intent.putExtra("ARG_USER_ID", getViewModel().getId(position));
                    startActivity(intent);
                    return;
                }
            }
        });

        // mIsLoading is false once a page has been shown by showView, and again when a load-more
        // fails.
        mIsLoading = false;
        loadMoreInit(mListView);

        setModelView(this);
    }

    @Override
    public void loadThumbnailCompleted(int index, String thumbnail) {
        // index is an adapter position. The thumbnail is written straight into that item, so
        // notifyDataSetChanged is enough to show it.
        ExamRankUser u = mAdapter.getItem(index);
        u.userThumbnail = thumbnail;
        if (!mIsLoading) {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void showView(ExamRankUser top, ArrayList<ExamRankUser> users) {
        mIsLoading = false;
        LogUtil.d("TAG","ExamRankActivity showView");
        mAdapter.setItems(users);
        // noMoreData decides whether the load-more control keeps offering another page.
        if (getViewModel().noMoreData()) {
            loadMoreShowSuccess(false);
        } else {
            loadMoreShowSuccess(true);
        }
    }

    @Override
    public void loadMoreCompleted(ArrayList<ExamRankUser> users) {
        // A null list means the load failed: the loading flag is cleared and the failure state is
        // shown, while the adapter keeps its current items.
        if (users == null) {
            mIsLoading = false;
            loadMoreShowFail();
            return;
        }

        LogUtil.d("TAG","ExamRankActivity loadMoreCompleted");

        // Like showView, this replaces the adapter's items with the list given instead of
        // appending.
        mAdapter.setItems(users);
        if (getViewModel().noMoreData()) {
            loadMoreShowSuccess(false);
        } else {
            loadMoreShowSuccess(true);
        }
    }

    @Override
    public void onLoadMore() {
        // The base class handles its load-more step first, then the view model is asked for the
        // next page.
        super.onLoadMore();
        LogUtil.d("TAG","ExamRankActivity onLoadMore");
        getViewModel().loadMore();
    }
}
