/*
 * Lists published bundles page by page, with pull-to-refresh, tap-to-open, confirmed delete and an
 * action-bar menu for adding a bundle or changing the sort order. The activity is a thin view: it
 * registers itself with PublishedBundlesViewModel through setModelView and forwards refresh,
 * load-more, tap, delete and sort requests to it. Results come back through the
 * IPublishedBundlesView methods showBundles, loadMoreCompleted and deleteBundleCompleted. The
 * adapter reports taps and delete requests by list index, and that same index is used to look
 * bundles up in the view model, so both must keep the items in the same order.
 */
package com.quasavo.mtestm.activity.bundle;

import android.content.DialogInterface;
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
import com.quasavo.mtestm.adapter.PublishedBundleAdapter;
import com.quasavo.mtestm.common.MTOBundle;
import com.quasavo.mtestm.common.MTOUserCompany;
import com.quasavo.mtestm.view.popmenu.PopMenu;
import com.quasavo.mtestm.view.popmenu.PopMenuItem;
import com.quasavo.mtestm.viewinterface.bundle.IPublishedBundlesView;
import com.quasavo.mtestm.viewmodel.bundle.PublishedBundlesViewModel;

import java.util.ArrayList;
import java.util.List;

public class PublishedBundlesActivity extends BaseActivity<IPublishedBundlesView, PublishedBundlesViewModel>
        implements IPublishedBundlesView, SwipeRefreshLayout.OnRefreshListener, PublishedBundleAdapter.PublishedBundleCallBack {
    final String TAG = this.getClass().getSimpleName();

    ListView mMainView;
    SwipeRefreshLayout mSwipeRefreshLayout;

    private PublishedBundleAdapter mAdapterExam;
    private PopMenu mPopMenu;

    @Override
    public Class<PublishedBundlesViewModel> getViewModelClass() {
        return PublishedBundlesViewModel.class;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_top_exams);

        ButterKnife.bind(this);

        mMainView = findViewById(R.id.list_view_main);
        mSwipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);

        // Create an action bar
        createActionBar();

        // canDelete is read once here and handed to the adapter; the activity itself is the
        // PublishedBundleCallBack that receives row taps and delete requests.
        mAdapterExam = new PublishedBundleAdapter(this, getViewModel().canDelete(), this);
        mMainView.setAdapter(mAdapterExam);

        mSwipeRefreshLayout.setOnRefreshListener(this);
        // Pull-to-refresh is enabled only when the list is scrolled fully to the top, so a
        // downward drag scrolls the list instead of refreshing. For example, first visible item 3
        // disables it, and item 0 with its top at -20 px also disables it; item 0 with top 0
        // enables it.
        mMainView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                final int currentFirstVisibleItem = firstVisibleItem;
                int topRowVerticalPosition =
                        (mMainView == null || mMainView.getChildCount() == 0) ?
                                0 : mMainView.getChildAt(0).getTop();
                mSwipeRefreshLayout.setEnabled((currentFirstVisibleItem == 0) && (topRowVerticalPosition >= 0));
            }

            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
            }
        });

        loadMoreInit(mMainView, mSwipeRefreshLayout);

        // Registered last, so the adapter and swipe layout that the view callbacks use already
        // exist.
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

    /**
     * Click a bundle
     * @param index The position of the selected bundle in the list
     */
    @Override
    public void onPublishedBundleClick(int index) {
        // Get the selected bundle
        MTOBundle bundle = getViewModel().getBundle(index);
        // A null bundle ends the tap without opening anything.
        if (bundle == null) return;

        // Start the activity BundleDetailActivity
        Intent intent = new Intent();
        intent.setClass(this, BundleDetailActivity.class);
        // BundleDetailActivity receives only the bundle's id and editing flag as extras, not the
        // object.
        intent.putExtra("ARG_BUNDLE_ID", bundle.Id());
        intent.putExtra("ARG_BUNDLE_IS_EDITING", bundle.isEditing());
        startActivity(intent);
    }

    /**
     * Delete a bundle
     * @param index index of the bundle
     */
    @Override
    public void onPublishedBundleDelete(final int index) {
        // Deletion is requested from the view model only inside the dialog listener; the row stays
        // in the list until deleteBundleCompleted reports back.
        alertMessage(getString(R.string.confirm_delete_bundle), getString(R.string.yes), getString(R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Delete the bundle with the index
                getViewModel().deleteBundle(index);
            }
        });
    }

    /**
     * Only the adapter's row is removed here; the view model's own list is not touched by this
     * method.
     */
    @Override
    public void deleteBundleCompleted(int index) {
        // Delete the bundle from ListView
        mAdapterExam.removeItem(index);
    }

    public void createActionBar() {
        createNavigationBar(R.layout.actionbar_published_exam,
                R.id.navigation_titleview,
                R.id.navigation_left_touch_area,
                R.id.navigation_right_touch_area,
                getString(R.string.published_bundles));

        // Kept as the anchor that the popup menu drops down from.
        View mMoreBarArea = getNavigationRightBar();
        setNavigationLeftBarButton(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        setNavigationRightBarButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Pop up menu
                mPopMenu = new PopMenu(PublishedBundlesActivity.this);

                List<PopMenuItem> menus = new ArrayList<PopMenuItem>();

                int i = 0;
                // The index fields map menu positions to actions and are reset on every open. With
                // canDelete true the positions are add 0, name asc 1, name desc 2, modified asc 3,
                // modified desc 4. With canDelete false, indexAddBundle stays -1 and the sort
                // items take positions 0 to 3.
                indexAddBundle = -1; indexNameAsc = -1; indexNameDesc = -1; indexModifiedAsc = -1; indexModifiedDesc = -1;

                // Prepare the list for popup menu
                if (getViewModel().canDelete()) {
                    menus.add(new PopMenuItem(R.mipmap.icn_friends_add, getString(R.string.add_bundle))); indexAddBundle = i++;
                }
                menus.add(new PopMenuItem(R.mipmap.icn_order_name_asc, getString(R.string.name))); indexNameAsc = i++;
                menus.add(new PopMenuItem(R.mipmap.icn_order_name_desc, getString(R.string.name))); indexNameDesc = i++;
                menus.add(new PopMenuItem(R.mipmap.icn_order_time_asc, getString(R.string.modified))); indexModifiedAsc = i++;
                menus.add(new PopMenuItem(R.mipmap.icn_order_time_desc, getString(R.string.modified))); indexModifiedDesc = i++;

                // Height grows with the item count: 5 items give dpToPx(5 * 44 + 20) =
                // dpToPx(240), and 4 items give dpToPx(196).
                final int popMenuWidth = Globals.dpToPx(180);
                int popMenuHeight = Globals.dpToPx(menus.size() * 44 + 20);
                mPopMenu.setHeight(popMenuHeight)
                        .setWidth(popMenuWidth)
                        .showIcon(true)
                        .dimBackground(true)
                        .needAnimationStyle(true)
                        .setAnimationStyle(R.style.POPMENU_ANIM_STYLE)
                        .addMenuList(menus).setOnMenuItemClickListener(new PopMenu.OnMenuItemClickListener() {
                    @Override
                    public void onMenuItemClick(int position) {
                        // The position of the selected menu
                        if (position == indexAddBundle) {
                            // Without a current company, the account itself is checked, and only
                            // when isMTestMCN is true: it must be mobile-verified and not expired.
                            // With a company, that company must exist and be admin. Any failed
                            // check alerts and returns before a bundle is created.
                            String companyId = Globals.account().getCurrentCompanyId();
                            if (companyId == null || companyId.length() <= 0) {
                                if (Globals.isMTestMCN()) {
                                    if (!Globals.account().mobileVerified()) {
                                        alertMobileVerifyMessage();
                                        return;
                                    } else if (Globals.account().mobileIsExpired()) {
                                        alertMobileExpiredMessage();
                                        return;
                                    }
                                }
                            } else {
                                MTOUserCompany company = Globals.account().getCurrentCompany();
                                if (company == null || !company.isAdmin()) {
                                    alertMessage(getString(R.string.only_admin_public_bundle));
                                    return;
                                }
                            }

                            // Create a bundle
                            Intent intent = new Intent();
                            intent.setClass(PublishedBundlesActivity.this, AddBundleActivity.class);
                            // The new bundle is handed to AddBundleActivity by its instance
                            // handle, not by an id; weak, so that no finalize frees it before
                            // the editor copies it.
                            MTOBundle bundle = MTOBundle.newBundle();
                            bundle.setWeakReference(true);
                            // Only the handle travels to AddBundleActivity, under
                            // ARG_BUNDLE_HANDLE; the return skips the sort branches.
                            intent.putExtra("ARG_BUNDLE_HANDLE", bundle.getInstanceHandle());
                            startActivity(intent);
                            return;
                        } else if (position == indexNameAsc) {
                            // Sort codes: 0 name ascending, 1 name descending, 2 modified
                            // ascending, 3 modified descending. SelectExamForBundleActivity uses
                            // the same codes.
                            getViewModel().setOrderByMode(0);
                        } else if (position == indexNameDesc) {
                            getViewModel().setOrderByMode(1);
                        } else if (position == indexModifiedAsc) {
                            getViewModel().setOrderByMode(2);
                        } else if (position == indexModifiedDesc) {
                            getViewModel().setOrderByMode(3);
                        }
                    }
                }).showAsDropDown(mMoreBarArea, -1*popMenuWidth + Globals.dpToPx(45), 0);
            }
        });
    }

    /**
     * Show bundles
     * @param bundles list of bundles
     */
    @Override
    public void showBundles(ArrayList<MTOBundle> bundles) {
        // The refresh spinner is stopped first in every case; a null list is treated as a failed
        // load and leaves the adapter's items unchanged.
        mSwipeRefreshLayout.setRefreshing(false);
        if (bundles == null) {
            loadMoreShowFail();
            return;
        }

        mAdapterExam.setItems(bundles);
        // The flag given to loadMoreShowSuccess is the inverse of noMoreData: true while further
        // pages remain.
        if (getViewModel().noMoreData()) {
            loadMoreShowSuccess(false);
        } else {
            loadMoreShowSuccess(true);
        }
    }

    @Override
    public void loadMoreCompleted(ArrayList<MTOBundle> remotePublishedBundles, boolean hasLocalPublishedBundles) {
        // A false hasLocalPublishedBundles is reported as a failed load and ignores the list.
        // Unlike showBundles, this path does not stop the refresh spinner.
        if (!hasLocalPublishedBundles) {
            loadMoreShowFail();
            return;
        }

        mAdapterExam.setItems(remotePublishedBundles);
        if (getViewModel().noMoreData()) {
            loadMoreShowSuccess(false);
        } else {
            loadMoreShowSuccess(true);
        }
    }

    /**
     * Menu-position indexes written each time the popup opens and read by its click listener; -1
     * marks an item that was not added.
     */
    private int indexAddBundle, indexNameAsc, indexNameDesc, indexModifiedAsc, indexModifiedDesc;

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
