/*
 * Shows a pull-to-refresh, page-by-page list of exam bundles from DownloadedBundleViewModel and
 * opens BundleDetailActivity for a tapped row. User actions go into the view model through
 * onRefresh, onLoadMore, setOrderByMode and getBundle. Results come back through showBundles after
 * a refresh and loadMoreCompleted after a further page. Both pass the list to the adapter and then
 * tell the base class whether more pages remain. A popup in the navigation bar's right area picks
 * one of four sort modes.
 */
package com.quasavo.mtestm.activity.bundle;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.ButterKnife;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.activity.BaseActivity;
import com.quasavo.mtestm.adapter.DownloadedBundleAdapter;
import com.quasavo.mtestm.model.ExamBundle;
import com.quasavo.mtestm.view.popmenu.PopMenu;
import com.quasavo.mtestm.view.popmenu.PopMenuItem;
import com.quasavo.mtestm.viewinterface.bundle.IDownloadedBundleView;
import com.quasavo.mtestm.viewmodel.bundle.DownloadedBundleViewModel;

import java.util.ArrayList;
import java.util.List;

public class DownloadedBundleActivity extends BaseActivity<IDownloadedBundleView, DownloadedBundleViewModel> implements IDownloadedBundleView, SwipeRefreshLayout.OnRefreshListener, DownloadedBundleAdapter.DownloadedBundleCallBack {
  final String TAG = getClass().getSimpleName();

  ListView mMainView;
  SwipeRefreshLayout mSwipeRefreshLayout;
  private DownloadedBundleAdapter mAdapterExam;
  private PopMenu mPopMenu;

  @Override
  public Class<DownloadedBundleViewModel> getViewModelClass() {
    return DownloadedBundleViewModel.class;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_top_exams);
    ButterKnife.bind(this);

    mMainView = findViewById(R.id.list_view_main);
    mSwipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);
    createActionBar();
    // The adapter gets canDelete() as a plain boolean read once here, and this activity as its
    // click and delete callback.
    mAdapterExam = new DownloadedBundleAdapter(this, getViewModel().canDelete(), this);
    mMainView.setAdapter(mAdapterExam);

    mSwipeRefreshLayout.setOnRefreshListener(this);
    mMainView.setOnScrollListener(new AbsListView.OnScrollListener() {
      @Override
      public void onScrollStateChanged(AbsListView view, int scrollState) {

      }

      @Override
      public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // A list with no child views counts as scrolled to the top (0), so pull-to-refresh stays
        // available on an empty list.
        int topRowVerticalPosition =
            (mMainView == null || mMainView.getChildCount() == 0) ?
                0 : mMainView.getChildAt(0).getTop();
        // Refresh is enabled only when row 0 is the first visible row and its top edge is not
        // above the list's top. For example, firstVisibleItem 0 with a top of -12 means the row is
        // partly scrolled off, so a downward drag scrolls the list instead of refreshing.
        mSwipeRefreshLayout.setEnabled(
            (firstVisibleItem == 0 && topRowVerticalPosition >= 0));
      }
    });

    // Further pages are requested through onLoadMore below, which forwards to the view model's
    // loadMore.
    loadMoreInit(mMainView, mSwipeRefreshLayout);

    // Runs last, after the adapter and refresh layout that showBundles and loadMoreCompleted touch
    // have been assigned.
    setModelView(this);
  }

  @Override
  public void onRefresh() {
    getViewModel().onRefresh();
  }

  @Override
  public void onDownloadedBundleClick(int index) {
    ExamBundle bundle = getViewModel().getBundle(index);
    // A null bundle for the tapped index ends the click with no navigation.
    if (bundle == null) {
      return;
    }
    Intent intent = new Intent();
    intent.setClass(this, BundleDetailActivity.class);
    intent.putExtra("ARG_BUNDLE_ID", bundle.Id);
    intent.putExtra("ARG_BUNDLE_IS_EDITING", bundle.isEditing);
    startActivity(intent);
  }

  @Override
  public void onDownloadedBundleDelete(int index) {

  }

  public void createActionBar() {
    createNavigationBar(R.layout.actionbar_published_exam, R.id.navigation_titleview, R.id.navigation_left_touch_area, R.id.navigation_right_touch_area, getString(R.string.downloaded_bundles));
    setNavigationLeftBarButton(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        finish();
      }
    });

    // The right-hand bar view is read once and used as the popup's anchor on every tap.
    final View mMoreBarArea = getNavigationRightBar();
    setNavigationRightBarButton(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Each tap builds a new PopMenu and stores it in mPopMenu, replacing the previous
        // instance.
        mPopMenu = new PopMenu(DownloadedBundleActivity.this);
        List<PopMenuItem> menuItems = new ArrayList<PopMenuItem>();
        menuItems.add(new PopMenuItem(R.mipmap.icn_order_name_asc, DownloadedBundleActivity.this.getString(R.string.name)));
        menuItems.add(new PopMenuItem(R.mipmap.icn_order_name_desc, DownloadedBundleActivity.this.getString(R.string.name)));
        menuItems.add(new PopMenuItem(R.mipmap.icn_order_time_asc, DownloadedBundleActivity.this.getString(R.string.downloaded_time)));
        menuItems.add(new PopMenuItem(R.mipmap.icn_order_time_desc, DownloadedBundleActivity.this.getString(R.string.downloaded_time)));

        // With four items the height argument is 4 * 44 + 20 = 196, and the width argument is 180.
        final int widthPx = Globals.dpToPx(180.0);
        final int heightPx = Globals.dpToPx(menuItems.size() * 44 + 20);

        // The x offset passed is -dpToPx(180) + dpToPx(45), so the popup is shifted left by its
        // width less 45.
        mPopMenu.setHeight(heightPx)
            .setWidth(widthPx)
            .showIcon(true)
            .dimBackground(true)
            .needAnimationStyle(true)
            .setAnimationStyle(R.style.POPMENU_ANIM_STYLE)
            .addMenuList(menuItems)
            .setOnMenuItemClickListener(new PopMenu.OnMenuItemClickListener() {
              @Override
              public void onMenuItemClick(int clickIndex) {
                // Popup positions 0 to 3 map one-to-one to order modes 0 to 3, in the order the
                // items were added: name ascending and descending, then downloaded time ascending
                // and descending, going by their icons. Any other index changes nothing.
                if (clickIndex == 0) {
                  getViewModel().setOrderByMode(0);
                } else if (clickIndex == 1) {
                  getViewModel().setOrderByMode(1);
                } else if (clickIndex == 2) {
                  getViewModel().setOrderByMode(2);
                } else if (clickIndex == 3) {
                  getViewModel().setOrderByMode(3);
                }
              }
            })
            .showAsDropDown(mMoreBarArea, -1 * widthPx + Globals.dpToPx(45.0), 0);
      }
    });
  }

  @Override
  public void onLoadMore() {
    getViewModel().loadMore();
  }

  @Override
  public void showBundles(ArrayList<ExamBundle> bundles) {
    // The spinner is stopped before the null check, so a failed refresh also clears it. A null
    // list signals failure and skips setItems.
    mSwipeRefreshLayout.setRefreshing(false);
    if (bundles == null) {
      loadMoreShowFail();
      return;
    }
    mAdapterExam.setItems(bundles);

    // loadMoreShowSuccess gets true while the view model still reports data to fetch, and false
    // once noMoreData() returns true.
    if (getViewModel().noMoreData()) {
      loadMoreShowSuccess(false);
    } else {
      loadMoreShowSuccess(true);
    }
  }

  @Override
  public void loadMoreCompleted(ArrayList<ExamBundle> bundles, boolean success) {
    // Unlike showBundles, this path leaves the refresh spinner alone and signals failure through
    // the success flag instead of a null list.
    if (!success) {
      loadMoreShowFail();
      return;
    }
    mAdapterExam.setItems(bundles);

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
