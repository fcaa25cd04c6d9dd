/*
 * Shows the user's downloaded exams in a list with pull-to-refresh, paged loading, a sort menu and
 * deletable rows. User actions go to the view model: refresh, load more, sort order and delete.
 * Results come back through the IDownloadedExamView callbacks, which update the adapter and the
 * load-more state. Tapping a row opens ServerExamDetailActivity with that exam's server id. A
 * swipe-left guide can be laid over the first row; mGuideView tracks it while shown, and it is
 * rebuilt after a configuration change.
 */
package com.quasavo.mtestm.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.ButterKnife;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.adapter.DownloadedExamAdapter;
import com.quasavo.mtestm.common.MTODownloadedExam;
import com.quasavo.mtestm.util.LogUtil;
import com.quasavo.mtestm.view.SwipeLeftGuideView;
import com.quasavo.mtestm.view.popmenu.PopMenu;
import com.quasavo.mtestm.view.popmenu.PopMenuItem;
import com.quasavo.mtestm.viewinterface.IDownloadedExamView;
import com.quasavo.mtestm.viewmodel.DownloadedExamViewModel;

import java.util.ArrayList;
import java.util.List;

public class DownloadedExamActivity extends BaseActivity<IDownloadedExamView, DownloadedExamViewModel> implements IDownloadedExamView, SwipeRefreshLayout.OnRefreshListener, DownloadedExamAdapter.DownloadedExamCallBack {
    final String TAG = getClass().getSimpleName();
    private PopMenu mPopMenu;

    SwipeRefreshLayout mSwipeRefreshLayout;
    ListView mMainView;

    private DownloadedExamAdapter mAdapterExam;

    @Override
    public Class<DownloadedExamViewModel> getViewModelClass() {
        return DownloadedExamViewModel.class;
    }
    /**
     * Non-null only while the guide is on screen. It is cleared by the guide's close listener or
     * by dismissGuideView, so a null check tells whether a guide is open.
     */
    private SwipeLeftGuideView mGuideView;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_top_exams);
        ButterKnife.bind(this);
        mMainView = findViewById(R.id.list_view_main);
        mSwipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);

        createActionBar();

        // The adapter gets the view model's canDelete() once, at creation, so a later change in
        // that value does not reach existing rows.
        mAdapterExam = new DownloadedExamAdapter(this,getViewModel().canDelete(),this);
        mMainView.setAdapter(mAdapterExam);
        mSwipeRefreshLayout.setOnRefreshListener(this);
        mMainView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {

            }
            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // This is the pixel offset of the first visible row's top, or 0 when the list has
                // no children yet.
                int topRowVerticalPosition = (mMainView == null || mMainView.getChildCount() == 0) ?
                        0 : mMainView.getChildAt(0).getTop();
                // Pull-to-refresh is allowed only when the list sits at its very top. If item 0 is
                // scrolled up by 20px, its top is -20, so the gesture is disabled and the swipe
                // scrolls the list instead.
                mSwipeRefreshLayout.setEnabled((firstVisibleItem == 0) && (topRowVerticalPosition >= 0));
            }
        });
        loadMoreInit(mMainView,mSwipeRefreshLayout);
        // This is called last, after the views, adapter and listeners exist.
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

    @Override
    public void onDownloadedExamClick(String serverId) {
        Intent intent = new Intent();
        intent.setClass(this, ServerExamDetailActivity.class);
        intent.putExtra("ARG_SERVER_ID", serverId);

        startActivity(intent);
    }


    public void createActionBar() {
        createNavigationBar(R.layout.actionbar_published_exam,
                R.id.navigation_titleview,
                R.id.navigation_left_touch_area,
                R.id.navigation_right_touch_area,
                getString(R.string.downloaded_exams));

        final View mMoreBarArea = getNavigationRightBar();

        setNavigationLeftBarButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        setNavigationRightBarButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new PopMenu is built on every tap, so the item list and listener are always
                // fresh.
                mPopMenu = new PopMenu(DownloadedExamActivity.this);
                List<PopMenuItem> lsitItems = new ArrayList<>();
                lsitItems.add(new PopMenuItem(R.mipmap.icn_order_name_asc, getString(R.string.name)));
                lsitItems.add(new PopMenuItem(R.mipmap.icn_order_name_desc, getString(R.string.name)));
                lsitItems.add(new PopMenuItem(R.mipmap.icn_order_time_asc, getString(R.string.downloaded_time)));
                lsitItems.add(new PopMenuItem(R.mipmap.icn_order_time_desc, getString(R.string.downloaded_time)));

                // With four 44dp items plus 20dp padding, the height works out to 196dp, against a
                // width of 180dp. The x offset passed below is -180dp + 45dp, which is -135dp.
                int poWidth = Globals.dpToPx(180.0);
                int poHeight = Globals.dpToPx(lsitItems.size()*44 + 20);

                mPopMenu.setHeight(poHeight)
                        .setWidth(poWidth)
                        .showIcon(true)
                        .dimBackground(true)
                        .needAnimationStyle(true)
                        .setAnimationStyle(R.style.POPMENU_ANIM_STYLE)
                        .addMenuList(lsitItems)
                        .setOnMenuItemClickListener(new PopMenu.OnMenuItemClickListener() {
                            @Override
                            public void onMenuItemClick(int position) {
                                // The menu position becomes the order mode unchanged, so the order
                                // of items added above must match modes 0 to 3. Any other position
                                // is ignored.
                                if (position == 0) {
                                    //Name Asc
                                    getViewModel().setOrderByMode(0);
                                }
                                else if (position == 1) {
                                    //Name Desc
                                    getViewModel().setOrderByMode(1);
                                }
                                else if (position == 2) {
                                    //Downloaded time Asc
                                    getViewModel().setOrderByMode(2);
                                }
                                else if (position == 3) {
                                    //Downloaded time Desc
                                    getViewModel().setOrderByMode(3);
                                }
                            }
                        }).showAsDropDown(mMoreBarArea, -poWidth + Globals.dpToPx(45.0), 0);

            }
        });

    }

    @Override
    public void showExams(ArrayList<MTODownloadedExam> exams) {
        // The refresh spinner is stopped whether the result succeeded or failed.
        mSwipeRefreshLayout.setRefreshing(false);

        // A null list is the failure signal here. A non-null list, even an empty one, replaces the
        // adapter's items.
        if (exams == null){
            loadMoreShowFail();
        }else{
            mAdapterExam.setItems(exams);
            // The view model's noMoreData() decides whether the load-more state stays open (true)
            // or is closed (false).
            if( getViewModel().noMoreData()) {
                loadMoreShowSuccess(false);
            }else{
                loadMoreShowSuccess(true);
            }
        }
    }

    @Override
    public void loadMoreCompleted(ArrayList<MTODownloadedExam> exams,boolean success) {
        // Failure is signalled by the flag, unlike showExams. On success the whole list passed in
        // replaces the adapter's items rather than being appended.
        if (!success) {
            loadMoreShowFail();
        }else{
            mAdapterExam.setItems(exams);
            if(getViewModel().noMoreData()) {
                loadMoreShowSuccess(false);
            }else{
                loadMoreShowSuccess(true);
            }
        }
    }  @Override
    public void onDownloadedExamDelete(int position) {
        // The row is removed only later, in deleteDownloadedExamCompleted, so the list is
        // unchanged until the view model reports back.
        getViewModel().deleteDownloadedExam(position);
    }


    @Override
    public void deleteDownloadedExamCompleted(int position) {
        // The position reported back must still index the same row in the adapter, or the wrong
        // item would be removed.
        mAdapterExam.removeItem(position);
    }
    @Override
    public void showGuideView() {
        mAdapterExam.openItem(0);
        // Row 0 is inflated off-screen with no convertView. measure(0, 0) passes UNSPECIFIED in
        // both dimensions, which gives the row its natural height.
        View view = mAdapterExam.getView(0,null,mMainView);
        view.measure(0, 0);
        int height = view.getMeasuredHeight();

        int[] location  = new int[2];
        mMainView.getLocationOnScreen(location);
        int sBar = Globals.getStatusBarHeight(DownloadedExamActivity.this);
        int x = location[0];
        // The status bar height is subtracted, so the rectangle is relative to the area below the
        // status bar. Its width is the list's width and its height is one row.
        int y = location[1] -sBar ;
        Rect rect = new Rect(0,y,0 + mMainView.getWidth(),height+y);
        LogUtil.d("TAG","showGuideView" + " rect.x=" + rect.left +" y=" + rect.top);
        mGuideView = new SwipeLeftGuideView(this, rect);
        mGuideView.setOnSwipeLeftGuideViewListener(new SwipeLeftGuideView.OnSwipeLeftGuideViewListener() {
            @Override
            public void onSwipeLeftGuideViewClosed(boolean dontshowanymore) {
                mAdapterExam.closeItem(0);
                // The view model is told to stop showing the guide only when the user ticked the
                // "don't show" option. A plain close leaves it eligible to show again.
                if(dontshowanymore){
                    getViewModel().downloadedExamGuideShowFinished();
                }
                mGuideView = null;
            }
        });

        mGuideView.show(mMainView);
    }

    public void dismissGuideView() {
        // The null check makes repeat calls harmless. It closes row 0 the same way the guide's own
        // close listener does.
        if(mGuideView != null){
            mGuideView.dismiss();
            mAdapterExam.closeItem(0);
            mGuideView = null;
        }
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A guide open during a configuration change is torn down and shown again 500 ms later. If
        // no guide was open, nothing happens.
        if(mGuideView != null){
            dismissGuideView();
            // Re-show the guide once the new layout has settled
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    showGuideView();
                }
            }, 500);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


}
