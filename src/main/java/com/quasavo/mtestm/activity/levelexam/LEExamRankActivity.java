/*
 * Lists exam ranking users with paged loading. The adapter gets the whole list from showView and
 * from each loadMoreCompleted. noMoreData() then decides whether the load-more footer offers
 * another page. Tapping a user row opens UserHomeActivity with that user's id. Thumbnails arrive
 * per position and redraw the list only while no page load is running.
 */
package com.quasavo.mtestm.activity.levelexam;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import butterknife.ButterKnife;

import com.quasavo.mtestm.R;
import com.quasavo.mtestm.activity.BaseActivity;
import com.quasavo.mtestm.activity.UserHomeActivity;
import com.quasavo.mtestm.adapter.levelexam.LEExamRankUserAdapter;
import com.quasavo.mtestm.model.ExamRankUser;
import com.quasavo.mtestm.viewinterface.levelexam.ILEExamRankView;
import com.quasavo.mtestm.viewmodel.levelexam.LEExamRankViewModel;

import java.util.ArrayList;

public class LEExamRankActivity extends BaseActivity<ILEExamRankView, LEExamRankViewModel> implements ILEExamRankView {
    ListView                mListView;
    LEExamRankUserAdapter   mAdapter;

    String                  group_name;
    /**
     * True from onLoadMore until loadMoreCompleted. While set, thumbnail arrivals update the item
     * but skip notifyDataSetChanged.
     */
    Boolean                 mIsLoading;

    @Override
    public Class<LEExamRankViewModel> getViewModelClass() {
        return LEExamRankViewModel.class;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_exam_rank);
        ButterKnife.bind(this);

        getIntent();
        mListView = (ListView)findViewById(R.id.list_view_main);


        createNavigationBar(R.layout.actionbar_back_title, R.id.navigation_titleview, R.id.navigation_left_touch_area, R.id.navigation_right_touch_area, getString(R.string.ranking));
        setNavigationLeftBarButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


        mAdapter = new LEExamRankUserAdapter(this);

        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position equal to the list size is the row after the last user, so it opens
                // nothing. With 20 users, positions 0 to 19 open profiles and 20 does nothing.
                if(getViewModel().getListSize() != position) {
                    Intent intent = new Intent();
                    intent.setClass(LEExamRankActivity.this, UserHomeActivity.class);
                    intent.putExtra("ARG_USER_ID", getViewModel().getId(position));
                    startActivity(intent);
                }
            }
        });

        mIsLoading = false;
        loadMoreInit(mListView);

        setModelView(this);
    }

    @Override
    public void loadMoreCompleted(ArrayList<ExamRankUser> users) {

        // A null list means the load failed. The flag is cleared before the failure is shown so
        // thumbnail updates redraw again.
        if (users == null) {
            mIsLoading = false;
            loadMoreShowFail();
            return;
        }

        mAdapter.setItems(users);

        mIsLoading = false;

        // The footer offers more only while the model reports further data.
        if (getViewModel().noMoreData()) {
            loadMoreShowSuccess(false);
        } else {
            loadMoreShowSuccess(true);
        }
    }

    @Override
    public void showView(ExamRankUser user, ArrayList<ExamRankUser> users) {
        mAdapter.setItems(users);
        if (getViewModel().noMoreData()) {
            loadMoreShowSuccess(false);
        } else {
            loadMoreShowSuccess(true);
        }

    }

    @Override
    public void loadThumbnailCompleted(int position, String thumbnail) {
        ExamRankUser user = mAdapter.getItem(position);
        // The thumbnail is written straight into the adapter's item, so a later redraw picks it up
        // even if this one is skipped.
        user.userThumbnail = thumbnail;

        if (!mIsLoading)
            mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onLoadMore() {
        super.onLoadMore();
        // The flag is set before loadMore so that thumbnail callbacks arriving during the load do
        // not redraw the list.
        mIsLoading = true;
        getViewModel().loadMore();
    }
}
