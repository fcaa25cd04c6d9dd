/*
 * Lets the user pick exams, page by page with pull-to-refresh, and returns the picked exams to the
 * caller. Row taps go to SelectExamForBundleViewModel, which holds the selection state that the
 * adapter queries through examIsChosen. Closing by back or by the left bar sets RESULT_OK with the
 * selected exam handles. The right-bar menu changes the sort order or starts a chain: choose a
 * local exam, upload it in UploadExamActivity, then refresh the list. onActivityResult links the
 * steps of that chain by request code.
 */
package com.quasavo.mtestm.activity.bundle;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.appcompat.widget.PopupMenu;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.ButterKnife;

import com.quasavo.mtestm.R;
import com.quasavo.mtestm.activity.BaseActivity;
import com.quasavo.mtestm.activity.ChooseFolderActivity;
import com.quasavo.mtestm.activity.UploadExamActivity;
import com.quasavo.mtestm.adapter.SelectExamForBundleAdapter;
import com.quasavo.mtestm.common.MTOBundleExam;
import com.quasavo.mtestm.viewinterface.ISelectExamForBundleView;
import com.quasavo.mtestm.viewmodel.SelectExamForBundleViewModel;

import java.lang.reflect.Field;
import java.util.ArrayList;

public class SelectExamForBundleActivity extends BaseActivity<ISelectExamForBundleView, SelectExamForBundleViewModel>
        implements ISelectExamForBundleView, SwipeRefreshLayout.OnRefreshListener,
        SelectExamForBundleAdapter.SelectExamForBundleAdapterCallBack{
    final String TAG = this.getClass().getSimpleName();

    ListView mMainView;
    SwipeRefreshLayout mSwipeRefreshLayout;

    private SelectExamForBundleAdapter mAdapterExam;

    @Override
    public Class<SelectExamForBundleViewModel> getViewModelClass() {
        return SelectExamForBundleViewModel.class;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_top_exams);

        ButterKnife.bind(this);

        mMainView = (ListView)findViewById(R.id.list_view_main);
        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);

        // Create an action bar
        createActionBar();

        // The activity is the adapter's callback; selection lives only in the view model, which
        // onChooseAnExam and examIsChosen forward to.
        mAdapterExam = new SelectExamForBundleAdapter(this, this);
        mMainView.setAdapter(mAdapterExam);

        mSwipeRefreshLayout.setOnRefreshListener(this);
        // Enables pull-to-refresh only when item 0 is first and its top is not scrolled above the
        // list, so a downward drag mid-list scrolls the list.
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

        // Registered after the adapter and views are ready, because the view callbacks use them.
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
    public void onChooseAnExam(int position) {
        getViewModel().chooseAnExam(position);
    }

    @Override
    public boolean examIsChosen(int position) {
        return getViewModel().examIsChosen(position);
    }

    /**
     * Reuses the launching intent as the result and always reports RESULT_OK, even when nothing
     * was chosen; the selected handles travel under ARG_SELECTED_EXAM_HANDLES.
     */
    private void activityDidClose() {
        Intent intent = getIntent();
        setResult(RESULT_OK, intent);
        intent.putExtra("ARG_SELECTED_EXAM_HANDLES", getViewModel().getSelectedExamHandles());
        finish();
    }

    @Override
    public void onBackPressed() {
        // super is not called; finish inside activityDidClose ends the screen, so back also
        // returns the selection instead of cancelling.
        activityDidClose();
    }

    public void createActionBar() {
        createNavigationBar(R.layout.actionbar_published_exam,
                R.id.navigation_titleview,
                R.id.navigation_left_touch_area,
                R.id.navigation_right_touch_area,
                getString(R.string.choose_exam));

        setNavigationLeftBarButton(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activityDidClose();
            }
        });

        setNavigationRightBarButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // More menu
                PopupMenu popup = new PopupMenu(SelectExamForBundleActivity.this, getNavigationRightBar());
                MenuInflater inflater = popup.getMenuInflater();
                inflater.inflate(R.menu.select_exam_for_bundle_more_menu, popup.getMenu());

                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // The upload path first opens ChooseFolderActivity limited to local exams,
                        // including level exams; its result is handled under REQUEST_CHOOSE_EXAM.
                        if (item.getItemId() == R.id.menu_upload_exam) {
                            // Choose an exam from local device, and then upload it
                            Intent intent = new Intent();
                            intent.setClass(SelectExamForBundleActivity.this, ChooseFolderActivity.class);
                            intent.putExtra("ARG_LOCAL_EXAMS_ONLY", true);
                            intent.putExtra("ARG_INCLUDE_LEVEL_EXAM", true);
                            startActivityForResult(intent, REQUEST_CHOOSE_EXAM);
                        } else if (item.getItemId() == R.id.menu_order_name_asc) {
                            // Same sort codes as the published bundles list: 0 and 1 are name
                            // ascending and descending, 2 and 3 are time ascending and descending.
                            getViewModel().setOrderByMode(0);
                        } else if (item.getItemId() == R.id.menu_order_name_desc) {
                            getViewModel().setOrderByMode(1);
                        } else if (item.getItemId() == R.id.menu_order_time_asc) {
                            getViewModel().setOrderByMode(2);
                        } else if (item.getItemId() == R.id.menu_order_time_desc) {
                            getViewModel().setOrderByMode(3);
                        }
                        // Every item counts as handled, including ids that match no branch.
                        return true;
                    }
                });

                // Force the popup menu to show icons
                try {
                    // Reads PopupMenu's private mPopup field by reflection to reach its
                    // MenuPopupHelper, whose setForceShowIcon makes the menu draw item icons.
                    Field field = popup.getClass().getDeclaredField("mPopup");
                    field.setAccessible(true);
                    MenuPopupHelper menuPopupHelper = (MenuPopupHelper) field.get(popup);
                    menuPopupHelper.setForceShowIcon(true);
                } catch (NoSuchFieldException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }

                popup.show();
            }
        });
    }

    /**
     * Show exams
     */
    @Override
    public void showExams(ArrayList<MTOBundleExam> exams) {
        // Stops the spinner in every case; null counts as a failed load and keeps the current
        // items.
        mSwipeRefreshLayout.setRefreshing(false);
        if (exams == null) {
            loadMoreShowFail();
            return;
        }

        mAdapterExam.setItems(exams);
        if (getViewModel().noMoreData()) {
            loadMoreShowSuccess(false);
        } else {
            loadMoreShowSuccess(true);
        }
    }

    @Override
    public void loadMoreCompleted(ArrayList<MTOBundleExam> remotePublishedExams, boolean hasLocalPublishedExams) {
        // A false hasLocalPublishedExams is reported as a failure and ignores the list; this path
        // does not stop the refresh spinner.
        if (!hasLocalPublishedExams) {
            loadMoreShowFail();
            return;
        }

        mAdapterExam.setItems(remotePublishedExams);
        if (getViewModel().noMoreData()) {
            loadMoreShowSuccess(false);
        } else {
            loadMoreShowSuccess(true);
        }
    }

    /**
     * The two request codes tell apart the two steps of the upload chain when results return.
     */
    private static final int REQUEST_CHOOSE_EXAM = 1001;
    private static final int REQUEST_UPLOAD_EXAM = 1002;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // A chosen exam's id arrives as ARG_EXAMID and is passed on as ARG_EXAM_ID to start the
        // upload step. The two codes differ, so at most one of these branches runs per result.
        if (REQUEST_CHOOSE_EXAM == requestCode && resultCode == RESULT_OK) {
            // Upload an exam
            Bundle extras = intent.getExtras();
            String chosenExamId = extras.getString("ARG_EXAMID");
            Intent uploadIntent = new Intent();
            uploadIntent.setClass(this, UploadExamActivity.class);
            uploadIntent.putExtra("ARG_EXAM_ID", chosenExamId);
            startActivityForResult(uploadIntent, REQUEST_UPLOAD_EXAM);
        }
        // A successful upload refreshes the list so the new exam can appear.
        if (REQUEST_UPLOAD_EXAM == requestCode && resultCode == RESULT_OK) {
            // Refresh
            getViewModel().onRefresh();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
