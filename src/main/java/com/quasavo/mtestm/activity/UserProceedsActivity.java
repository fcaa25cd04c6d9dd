/*
 * Shows the user's proceeds: today's, this month's and the all-time totals at the top, with a
 * paged list of daily entries below. The view model delivers the first page through showDetails,
 * which replaces the list. Later pages arrive through loadMoreCompleted, which appends to it. Both
 * callbacks refresh the totals whenever they are present, and both update the load-more footer.
 * onLoadMore, called by the base class's load-more handling, asks the view model for the next
 * page.
 */
package com.quasavo.mtestm.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.quasavo.mtestm.R;
import com.quasavo.mtestm.adapter.UserProceedsAdapter;
import com.quasavo.mtestm.common.MTOUserDailyProceeds;
import com.quasavo.mtestm.common.MTOUserTotalProceeds;
import com.quasavo.mtestm.viewinterface.IUserProceedsView;
import com.quasavo.mtestm.viewmodel.UserProceedsViewModel;

import java.util.ArrayList;
import java.util.Locale;

public class UserProceedsActivity extends BaseActivity<IUserProceedsView, UserProceedsViewModel> implements IUserProceedsView {

    ListView             mListView;

    TextView mTVTodayProceeds;
    TextView mTVThisMonthProceeds;
    TextView mTVTotalProceeds;

    UserProceedsAdapter mAdapter;

    @Override
    public Class<UserProceedsViewModel> getViewModelClass() {
        return UserProceedsViewModel.class;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ButterKnife.bind(this);
        setContentView(R.layout.activity_user_proceeds);

        Intent intent = this.getIntent();

        createNavigationBar(R.layout.actionbar_back_title,
                R.id.navigation_titleview,
                R.id.navigation_left_touch_area,
                0,
                getString(R.string.my_proceeds));

        setNavigationLeftBarButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // The views are looked up with findViewById after setContentView.
        mListView = findViewById(R.id.list_view_details);

        mTVTodayProceeds = findViewById(R.id.tv_today_proceeds);
        mTVThisMonthProceeds = findViewById(R.id.tv_this_month_proceeds);
        mTVTotalProceeds = findViewById(R.id.tv_total_proceeds);

        mAdapter = new UserProceedsAdapter(this);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }
        });
        // Load-more is set up on the list alone, so this screen has no pull-to-refresh.
        loadMoreInit(mListView);

        setModelView(this);
    }

    @Override
    public void showDetails(ArrayList<MTOUserDailyProceeds> details, MTOUserTotalProceeds totalProceeds) {
        if (totalProceeds!=null) {
            // Locale.US keeps a dot as the decimal separator, and two decimals are always shown;
            // for example, 12.5 becomes "12.50".
            mTVTodayProceeds.setText(String.format(Locale.US, "%.2f",totalProceeds.todayProceeds()));
            mTVThisMonthProceeds.setText(String.format(Locale.US, "%.2f",totalProceeds.thisMonthProceeds()));
            mTVTotalProceeds.setText(String.format(Locale.US, "%.2f",totalProceeds.totalProceeds()));
        }

        // A null list marks the load as failed in the footer, and the adapter keeps its current
        // items.
        if (details == null) {
            loadMoreShowFail();
            return;
        }

        // The first page replaces whatever the adapter held.
        mAdapter.setItems(details);

        if (getViewModel().noMoreData()) {
            loadMoreShowSuccess(false);
        } else {
            loadMoreShowSuccess(true);
        }
    }

    @Override
    public void onLoadMore() {
        // The base class handles its own load-more step before the next page is requested from the
        // view model.
        super.onLoadMore();
        getViewModel().loadMore();
    }

    @Override
    public void loadMoreCompleted(MTOUserDailyProceeds[] details, MTOUserTotalProceeds totalProceeds) {
        if (totalProceeds!=null) {
            mTVTodayProceeds.setText(String.format(Locale.US, "%.2f",totalProceeds.todayProceeds()));
            mTVThisMonthProceeds.setText(String.format(Locale.US, "%.2f",totalProceeds.thisMonthProceeds()));
            mTVTotalProceeds.setText(String.format(Locale.US, "%.2f",totalProceeds.totalProceeds()));
        }

        if (details == null) {
            loadMoreShowFail();
            return;
        }

        // Appending keeps the earlier pages on screen, in the order they arrived.
        mAdapter.addItems(details);

        if (getViewModel().noMoreData()) {
            loadMoreShowSuccess(false);
        } else {
            loadMoreShowSuccess(true);
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }
}
