/*
 * Lists user notices, with pull-to-refresh, paging on scroll and a drop-down menu that marks all
 * notices as read. The activity forwards user actions (refresh, load more, item tap, mark all) to
 * UserNoticesViewModel. The view model answers through the IUserNoticesView callbacks, which
 * update the adapter and the load-more footer. Tapping an item first marks it read through the
 * view model. Only when readNoticeCompleted returns does the detail screen open.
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

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.adapter.UserNoticeAdapter;
import com.quasavo.mtestm.common.MTOUserNotice;
import com.quasavo.mtestm.view.popmenu.PopMenu;
import com.quasavo.mtestm.view.popmenu.PopMenuItem;
import com.quasavo.mtestm.viewinterface.IUserNoticesView;
import com.quasavo.mtestm.viewmodel.UserNoticesViewModel;

import java.util.ArrayList;
import java.util.List;

public class UserNoticesActivity extends BaseActivity<IUserNoticesView, UserNoticesViewModel> implements IUserNoticesView, SwipeRefreshLayout.OnRefreshListener {
    final String TAG = this.getClass().getSimpleName();

    ListView mMainView;
    SwipeRefreshLayout mSwipeRefreshLayout;
    private UserNoticeAdapter mAdapterNotice;

    private PopMenu    mPopMenu;

    @Override
    public Class<UserNoticesViewModel> getViewModelClass() {
        return UserNoticesViewModel.class;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_top_exams);

        ButterKnife.bind(this);

        mMainView = findViewById(R.id.list_view_main);
        mSwipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);

        createActionBar();

        mAdapterNotice = new UserNoticeAdapter(this);
        mMainView.setAdapter(mAdapterNotice);

        mSwipeRefreshLayout.setOnRefreshListener(this);

        mMainView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The detail screen is not opened here; it opens from readNoticeCompleted after
                // the view model has marked the notice read.
                getViewModel().readNotice(mAdapterNotice.getItem(position));
            }
        });

        mSwipeRefreshLayout.setOnRefreshListener(this);
        mMainView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Top is the offset of the first visible row. If that row is scrolled 10px out of
                // view, top is -10 and pull-to-refresh stays off.
                int top = 0;
                if (mMainView != null && mMainView.getChildCount() != 0) {
                    top = mMainView.getChildAt(0).getTop();
                }
                // pull-to-refresh only while the list is scrolled to the very top
                boolean enable = (firstVisibleItem == 0) && (top >= 0);

                mSwipeRefreshLayout.setEnabled(enable);
            }
        });

        // Sets up the base class's load-more handling on the list and the refresh layout, which
        // then calls onLoadMore.
        loadMoreInit(mMainView, mSwipeRefreshLayout);

        setModelView(this);
    }

    @Override
    public void onLoadMore() {
        getViewModel().loadMore();
    }

    @Override
    public void onRefresh() {
        getViewModel().onRefresh();
    }

    /**
     * Builds the navigation bar with a back button on the left and a right button that opens the
     * pop-up menu.
     */
    public void createActionBar() {
        createNavigationBar(R.layout.actionbar_published_exam,
                R.id.navigation_titleview,
                R.id.navigation_left_touch_area,
                R.id.navigation_right_touch_area,
                getString(R.string.message_center));

        View mMoreBarArea = getNavigationRightBar();

        setNavigationLeftBarButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        setNavigationRightBarButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new menu is built on each tap of the right button and kept in mPopMenu.
                mPopMenu = new PopMenu(UserNoticesActivity.this);

                List<PopMenuItem> items = new ArrayList<>();
                items.add(new PopMenuItem(getString(R.string.mark_all_as_read)));
                int w = Globals.dpToPx(220.0);
                // The height allows 44dp per item plus 20dp of padding; with the one item that is
                // 64dp.
                int h = Globals.dpToPx(items.size() * 44 + 20);
                mPopMenu.setHeight(h).setWidth(w).showIcon(true)
                        .dimBackground(true).needAnimationStyle(true)
                        .setAnimationStyle(R.style.POPMENU_ANIM_STYLE)
                        .addMenuList(items)
                        .setOnMenuItemClickListener(new PopMenu.OnMenuItemClickListener() {
                            @Override
                            public void onMenuItemClick(int position) {
                                // Positions follow the order in which items were added, and
                                // position 0 is the only item.
                                switch (position) {

                                    case 0:
                                        getViewModel().readAllNotices();
                                        break;

                                    default:
                                        break;
                                }
                            }
                        })
                        .showAsDropDown(mMoreBarArea, -w + Globals.dpToPx(45.0), 0);
            }
        });
    }

    @Override
    public void readAllCompleted() {
        // Only redraws the rows from the adapter's current items; no reload is requested.
        mAdapterNotice.notifyDataSetChanged();
    }

    @Override
    public void readNoticeCompleted(MTOUserNotice notice) {
        mAdapterNotice.notifyDataSetChanged();

        Intent intent = new Intent();
        intent.setClass(this, UserNoticeDetailActivity.class);
        // The notice is passed as its instance handle under this extra key, not as the object
        // itself.
        intent.putExtra("ARG_USER_NOTICE_HANDLE", notice.getInstanceHandle());
        startActivity(intent);
    }

    @Override
    public void showNotices(ArrayList<MTOUserNotice> notices) {
        // The refresh spinner is stopped before the result is checked, so it also stops on
        // failure.
        mSwipeRefreshLayout.setRefreshing(false);
        // A null list means the load failed. The footer shows the failure and the adapter keeps
        // its previous items.
        if (notices == null) {
            loadMoreShowFail();
            return;
        }
        // The adapter's items are replaced, so the list given here must be the full set to
        // display.
        mAdapterNotice.setItems(notices);

        // The view model decides whether the footer still offers more pages.
        if (getViewModel().noMoreData()) {
            loadMoreShowSuccess(false);
        } else {
            loadMoreShowSuccess(true);
        }
    }

    @Override
    public void loadMoreCompleted(ArrayList<MTOUserNotice> notices, boolean isSuccess) {
        if (!isSuccess) {
            loadMoreShowFail();
            return;
        }

        // Like showNotices, this replaces the adapter's items instead of appending, so the view
        // model passes the accumulated list.
        mAdapterNotice.setItems(notices);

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
