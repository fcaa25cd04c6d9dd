/*
 * Lists favorited exam bundles from FavoritedBundleViewModel with pull-to-refresh and incremental
 * loading, reusing the IDownloadedBundleView contract and DownloadedBundleAdapter rows. Taps,
 * refreshes, page requests and sort choices are forwarded to the view model. The view model
 * answers through showBundles for a fresh list and loadMoreCompleted for an added page, and both
 * update the adapter and the base class's load-more footer state. Setup in onCreate builds the
 * list, adapter, refresh layout and navigation bar before setModelView links the view model.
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
import com.quasavo.mtestm.viewmodel.bundle.FavoritedBundleViewModel;

import java.util.ArrayList;
import java.util.List;

public class FavoritedBundleActivity extends BaseActivity<IDownloadedBundleView, FavoritedBundleViewModel> implements IDownloadedBundleView, SwipeRefreshLayout.OnRefreshListener, DownloadedBundleAdapter.DownloadedBundleCallBack {

  final String TAG = getClass().getSimpleName();
  ListView mMainView;
  SwipeRefreshLayout mSwipeRefreshLayout;
  private DownloadedBundleAdapter mAdapterExam;
  private PopMenu mPopMenu;

  @Override
  public Class<FavoritedBundleViewModel> getViewModelClass() {
    return FavoritedBundleViewModel.class;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_top_exams);
    ButterKnife.bind(this);

    mMainView = findViewById(R.id.list_view_main);
    mSwipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);
    createActionBar();
    // canDelete() is read once while building the adapter, and this activity serves as the
    // adapter's row callback.
    mAdapterExam = new DownloadedBundleAdapter(this, getViewModel().canDelete(), this);
    mMainView.setAdapter(mAdapterExam);

    mSwipeRefreshLayout.setOnRefreshListener(this);
    mMainView.setOnScrollListener(new AbsListView.OnScrollListener() {
      @Override
      public void onScrollStateChanged(AbsListView view, int scrollState) {

      }

      @Override
      public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // When the list has no child views the top position is taken as 0, which keeps refresh
        // enabled for an empty list.
        int topRowVerticalPosition =
                (mMainView == null || mMainView.getChildCount() == 0) ?
                        0 : mMainView.getChildAt(0).getTop();
        // Pull-to-refresh works only while the first visible row is row 0 and its top edge sits at
        // or below the list's top. For example, row 0 with a top of -30 is partly scrolled away,
        // so refresh stays disabled and the drag scrolls the list.
        mSwipeRefreshLayout.setEnabled(
                (firstVisibleItem == 0 && topRowVerticalPosition >= 0));
      }
    });

    // Page requests from the load-more handling arrive at onLoadMore, which calls the view model's
    // loadMore.
    loadMoreInit(mMainView, mSwipeRefreshLayout);
    // Called after every view and the adapter used by the result callbacks are assigned.
    setModelView(this);
  }

  @Override
  public void onRefresh() {
    getViewModel().onRefresh();
  }

  @Override
  public void onDownloadedBundleClick(int index) {
    ExamBundle bundle = getViewModel().getBundle(index);
    // If the view model has no bundle at this index, the tap does nothing.
    if (bundle == null) {
      return;
    }
    Intent intent = new Intent();
    intent.setClass(this, BundleDetailActivity.class);
    intent.putExtra("ARG_BUNDLE_ID", bundle.Id);
    intent.putExtra("ARG_BUNDLE_IS_EDITING", bundle.isEditing);
    // The detail screen receives the bundle Id and isEditing flag under the same keys used by the
    // downloaded-bundle list.
    startActivity(intent);
  }

  @Override
  public void onDownloadedBundleDelete(int index) {

  }

  public void createActionBar() {
    createNavigationBar(R.layout.actionbar_published_exam, R.id.navigation_titleview, R.id.navigation_left_touch_area, R.id.navigation_right_touch_area, getString(R.string.favorite_bundles));
    setNavigationLeftBarButton(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        finish();
      }
    });

    // The right-hand bar view is fetched once and anchors the sort popup each time it opens.
    final View mMoreBarArea = getNavigationRightBar();
    setNavigationRightBarButton(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // A fresh PopMenu is built per tap and kept in mPopMenu, overwriting the earlier one.
        mPopMenu = new PopMenu(FavoritedBundleActivity.this);
        List<PopMenuItem> menuItems = new ArrayList<PopMenuItem>();
        menuItems.add(new PopMenuItem(R.mipmap.icn_order_name_asc, FavoritedBundleActivity.this.getString(R.string.name)));
        menuItems.add(new PopMenuItem(R.mipmap.icn_order_name_desc, FavoritedBundleActivity.this.getString(R.string.name)));
        menuItems.add(new PopMenuItem(R.mipmap.icn_order_time_asc, FavoritedBundleActivity.this.getString(R.string.downloaded_time)));
        menuItems.add(new PopMenuItem(R.mipmap.icn_order_time_desc, FavoritedBundleActivity.this.getString(R.string.downloaded_time)));

        final int widthPx = Globals.dpToPx(180.0);
        // Four items give a height argument of 4 * 44 + 20 = 196, next to a width argument of 180.
        final int heightPx = Globals.dpToPx(menuItems.size() * 44 + 20);

        // The horizontal offset is -dpToPx(180) + dpToPx(45), moving the popup left by its width
        // minus 45.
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
                    // Index 0 to 3 selects the order mode of the same number, matching the item
                    // order above: name ascending and descending, then time ascending and
                    // descending by icon. Indices outside 0 to 3 are ignored.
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
    // The refresh spinner is cleared on both outcomes. A null list is treated as failure and the
    // adapter's items are not touched.
    mSwipeRefreshLayout.setRefreshing(false);
    if (bundles == null) {
      loadMoreShowFail();
      return;
    }
    mAdapterExam.setItems(bundles);

    // The flag given to loadMoreShowSuccess is the inverse of noMoreData(): true means further
    // pages can still be loaded.
    if (getViewModel().noMoreData()) {
      loadMoreShowSuccess(false);
    } else {
      loadMoreShowSuccess(true);
    }
  }

  @Override
  public void loadMoreCompleted(ArrayList<ExamBundle> bundles, boolean success) {
    // Failure here comes from the success flag, and unlike showBundles the spinner is not reset on
    // this path.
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
