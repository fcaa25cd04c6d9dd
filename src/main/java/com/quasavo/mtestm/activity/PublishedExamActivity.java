/*
 * Shows a paged list of published exams with pull-to-refresh and load-more, and hands every data
 * operation to PublishedExamViewModel, which answers through showExams, loadMoreCompleted and
 * deleteExamCompleted. The adapter reports row taps and delete requests back through
 * PublishedExamCallBack. A tap opens ServerExamDetailActivity with the exam's server id, and a
 * delete is confirmed in a dialog before the view model is asked. A pop-up menu in the navigation
 * bar offers the trash screen and four sort orders. A swipe-left guide can be laid over the first
 * row and is rebuilt after a configuration change.
 */
package com.quasavo.mtestm.activity;

import android.content.DialogInterface;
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
import com.quasavo.mtestm.adapter.PublishedExamAdapter;
import com.quasavo.mtestm.common.MTOUploadedExam;
import com.quasavo.mtestm.util.LogUtil;
import com.quasavo.mtestm.view.SwipeLeftGuideView;
import com.quasavo.mtestm.view.popmenu.PopMenu;
import com.quasavo.mtestm.view.popmenu.PopMenuItem;
import com.quasavo.mtestm.viewinterface.IPublishedExamView;
import com.quasavo.mtestm.viewmodel.PublishedExamViewModel;

import java.util.ArrayList;
import java.util.List;

public class PublishedExamActivity extends BaseActivity<IPublishedExamView, PublishedExamViewModel>
        implements IPublishedExamView, SwipeRefreshLayout.OnRefreshListener, PublishedExamAdapter.PublishedExamCallBack {
    final String TAG = getClass().getSimpleName();
    ListView mMainView;
    SwipeRefreshLayout mSwipeRefreshLayout;

    private PublishedExamAdapter mAdapterExam;
    private PopMenu mPopMenu;
    /**
     * Positions of the entries in the pop-up menu that is currently open, or -1 when an entry is
     * absent. They are reset and reassigned each time the menu opens, and onMenuItemClick compares
     * the clicked position against them.
     */
    private int indexTrash;
    private int indexNameAsc;
    private int indexNameDesc;
    private int indexModifiedAsc;
    private int indexModifiedDesc;

    @Override
    public Class<PublishedExamViewModel> getViewModelClass() {
        return PublishedExamViewModel.class;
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
        // canDelete is read once here, so the adapter's delete option stays fixed for this
        // activity's life, while the menu checks it again on each open.
        mAdapterExam = new PublishedExamAdapter(this, getViewModel().canDelete(), this);
        mMainView.setAdapter(mAdapterExam);

        // Add the refresh listener to the SwipeRefreshLayout
        mSwipeRefreshLayout.setOnRefreshListener(this);
        mMainView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The top of the first child becomes negative once it has scrolled partly off, so
                // pull-to-refresh is enabled only when the list is fully at its top. An empty list
                // counts as top, with offset 0.
                int topRowVerticalPosition =
                        (mMainView == null || mMainView.getChildCount() == 0) ?
                                0 : mMainView.getChildAt(0).getTop();
                mSwipeRefreshLayout.setEnabled((firstVisibleItem == 0) && (topRowVerticalPosition >= 0));
            }
        });

        //load more
        loadMoreInit(mMainView, mSwipeRefreshLayout);

        // Called last, after the list, adapter and listeners exist, so any view model callback
        // that reaches this view finds them in place.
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

    @Override
    public void onPublishedExamClick(String serverId) {
        Intent t = new Intent();
        t.setClass(this, ServerExamDetailActivity.class);
        // The received-exam list uses the same extra key when it opens the detail screen.
        t.putExtra("ARG_SERVER_ID", serverId);
        startActivity(t);
    }

    @Override
    public void onPublishedExamDelete(final int position) {
        alertMessage(getString(R.string.really_delete_published_exam),
                getString(R.string.yes), getString(R.string.no), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The row is removed only later, in deleteExamCompleted, once the view
                        // model reports the deletion. Answering no does nothing.
                        getViewModel().deleteExam(position);
                    }
                });
    }

    @Override
    public void deleteExamCompleted(int position) {
        // position is the value that was passed to deleteExam, so it refers to the adapter row the
        // user chose.
        mAdapterExam.removeItem(position);
    }

    //action bar
    public void createActionBar() {
        createNavigationBar(R.layout.actionbar_published_exam, R.id.navigation_titleview, R.id.navigation_left_touch_area, R.id.navigation_right_touch_area,
                getString(R.string.published_exams));
        final View mMoreBarArea = getNavigationRightBar();

        // Left
        setNavigationLeftBarButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Right
        setNavigationRightBarButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPopMenu = new PopMenu(PublishedExamActivity.this);
                List<PopMenuItem> menus = new ArrayList<>();
                // Reset before the menu is rebuilt, so an index left over from an earlier menu
                // cannot match a click on this one.
                indexTrash = -1;
                indexNameAsc = -1;
                indexNameDesc = -1;
                indexModifiedAsc = -1;
                indexModifiedDesc = -1;

                int index = 0;
                if (getViewModel().canDelete()) {
                    menus.add(new PopMenuItem(R.mipmap.icn_upload_trash,
                            getString(R.string.trash_exams)));
                    // With deletion allowed, trash is 0 and the sort entries take 1 to 4. Without
                    // it the sort entries shift to 0 to 3 and indexTrash stays -1.
                    indexTrash = index++;
                }

                menus.add(new PopMenuItem(R.mipmap.icn_order_name_asc,
                        getString(R.string.name)));
                indexNameAsc = index++;
                menus.add(new PopMenuItem(R.mipmap.icn_order_name_desc,
                        getString(R.string.name)));
                indexNameDesc = index++;
                menus.add(new PopMenuItem(R.mipmap.icn_order_time_asc,
                        getString(R.string.modified)));
                indexModifiedAsc = index++;
                menus.add(new PopMenuItem(R.mipmap.icn_order_time_desc,
                        getString(R.string.modified)));
                indexModifiedDesc = index++;

                int width = Globals.dpToPx(180);
                // 20 dp plus 44 dp per entry, so five entries give 240 dp and four give 196 dp.
                int height = Globals.dpToPx(20 + menus.size() * 44);
                // The x offset is minus the width plus 45 dp. For the 180 dp width that is -135
                // dp, which moves the drop-down left of the anchor bar area.
                mPopMenu.setHeight(height).setWidth(width).showIcon(true)
                        .dimBackground(true).needAnimationStyle(true)
                        .setAnimationStyle(R.style.POPMENU_ANIM_STYLE)
                        .addMenuList(menus)
                        .setOnMenuItemClickListener(new PopMenu.OnMenuItemClickListener() {
                            @Override
                            public void onMenuItemClick(int position) {
                                if (position == indexTrash) {
                                    Intent t = new Intent();
                                    t.setClass(PublishedExamActivity.this, TrashExamActivity.class);
                                    startActivity(t);
                                } else if (position == indexNameAsc) {
                                    // The modes passed run 0 to 3 in menu order: name ascending,
                                    // name descending, modified ascending, modified descending.
                                    getViewModel().setOrderByMode(0);
                                } else if (position == indexNameDesc) {
                                    getViewModel().setOrderByMode(1);
                                } else if (position == indexModifiedAsc) {
                                    getViewModel().setOrderByMode(2);
                                } else if (position == indexModifiedDesc) {
                                    getViewModel().setOrderByMode(3);
                                }
                            }
                        }).showAsDropDown(mMoreBarArea, -1 * width + Globals.dpToPx(45), 0);
            }
        });
    }

    //main view
    @Override
    public void showExams(ArrayList<MTOUploadedExam> exams) {
        // Stops the refresh spinner for both success and failure.
        mSwipeRefreshLayout.setRefreshing(false);

        // A null list counts as a failed load, and the adapter keeps the items it already had.
        if (exams == null) {
            loadMoreShowFail();
            return;
        }

        mAdapterExam.setItems(exams);

        // The flag passed tells the load-more footer whether more pages remain, based on the view
        // model's noMoreData.
        if (getViewModel().noMoreData()) {
            loadMoreShowSuccess(false);
        } else {
            loadMoreShowSuccess(true);
        }
    }

    @Override
    public void loadMoreCompleted(ArrayList<MTOUploadedExam> exams, boolean isSuccess) {
        if (!isSuccess) {
            loadMoreShowFail();
            return;
        }

        // As in showExams, the list is handed to setItems rather than appended here.
        mAdapterExam.setItems(exams);

        if (getViewModel().noMoreData()) {
            loadMoreShowSuccess(false);
        } else {
            loadMoreShowSuccess(true);
        }
    }

    private SwipeLeftGuideView mGuideView;

    @Override
    public void showGuideView() {
        // Row 0 has to exist; it is opened so that its swipe actions show under the guide.
        mAdapterExam.openItem(0);

        // Builds a detached copy of row 0 only to measure its natural height with unspecified
        // constraints.
        View item = mAdapterExam.getView(0, null, mMainView);
        item.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int itemHeight = item.getMeasuredHeight();

        int posArr[] = new int[2];
        mMainView.getLocationOnScreen(posArr);

        int statusH = Globals.getStatusBarHeight(this);
        int tx = posArr[0];
        // The status bar height is subtracted from the list's screen y, so the rectangle is
        // measured from below the status bar.
        int ty = posArr[1] - statusH;

        // The highlighted area spans the list's full width and one row's height, starting at the
        // list's top.
        Rect tRect = new Rect(0, ty, mMainView.getWidth(), ty + itemHeight);
        LogUtil.d("TAG", "showGuideView rect.x=" + tRect.left + " y=" + tRect.top);
        mGuideView = new SwipeLeftGuideView(this, tRect);
        mGuideView.setOnSwipeLeftGuideViewListener(new SwipeLeftGuideView.OnSwipeLeftGuideViewListener() {
            @Override
            public void onSwipeLeftGuideViewClosed(boolean finish) {
                // Row 0 is always folded back when the guide closes, but the view model is told
                // only when the guide was finished.
                mAdapterExam.closeItem(0);

                if (finish) {
                    getViewModel().publishedExamGuideShowFinished();
                }
                // Clearing the field lets dismissGuideView and onConfigurationChanged see that no
                // guide is showing.
                mGuideView = null;
            }
        }).show(mMainView);
    }

    public void dismissGuideView() {
        if (mGuideView != null) {
            mGuideView.dismiss();
            mAdapterExam.closeItem(0);
            mGuideView = null;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (mGuideView != null) {
            dismissGuideView();
            // The old rectangle was measured for the previous size, so the guide is dismissed and
            // then rebuilt 500 ms later from fresh measurements.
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
