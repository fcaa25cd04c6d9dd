/*
 * Shows one joined group's content as two swipe-to-refresh, pageable lists, homework and shared
 * exams, with two segment buttons switching which list is visible. The view model holds the
 * selected tab (0 for homework, 1 for shares) and the data. It calls back showHomework/showShare
 * for full loads and the loadMoreCompleted overloads for appended pages, and the activity feeds
 * the matching adapter and sets that list's load-more footer state. changeView installs refresh
 * and scroll listeners for the current tab, and the isFirst flags make each list's load-more setup
 * run on first use. Back, the left bar button and a RESULT_OK from the information screen all
 * finish with RESULT_OK.
 */
package com.quasavo.mtestm.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.ButterKnife;

import com.quasavo.mtestm.R;
import com.quasavo.mtestm.adapter.HomeworkAdapter;
import com.quasavo.mtestm.adapter.ShareHomeworkAdapter;
import com.quasavo.mtestm.common.MTOGroupHomework;
import com.quasavo.mtestm.model.GroupHomework;
import com.quasavo.mtestm.model.SentExam;
import com.quasavo.mtestm.view.BadgeView;
import com.quasavo.mtestm.viewinterface.IMyJoinedGroupView;
import com.quasavo.mtestm.viewmodel.MyJoinedGroupViewModel;

import java.util.ArrayList;

public class MyJoinedGroupActivity extends BaseActivity<IMyJoinedGroupView, MyJoinedGroupViewModel>
        implements IMyJoinedGroupView {

    @Override
    public Class<MyJoinedGroupViewModel> getViewModelClass() {
        return MyJoinedGroupViewModel.class;
    }

    /**
     * Request code for the group information screen; a RESULT_OK coming back under it closes this
     * screen as well (see onActivityResult).
     */
    public static final int REQUEST_CODE = 1;
    /**
     * Request code for the homework detail screen; onActivityResult takes no action for it.
     */
    public static final int FINISH_CODE = 2;
    public static final int REFRESH_CODE = 3;
    SwipeRefreshLayout mSwipeRefreshLayoutHomework;
    SwipeRefreshLayout mSwipeRefreshLayoutShare;
    ListView mListViewHomework;
    ListView mListViewShare;
    HomeworkAdapter mAdapterHomework;
    ShareHomeworkAdapter mAdapterShare;
    Button mBtnHomeWork;
    Button mBtnShare;
    int isHomework = 0;
    String mGroupName;
    String mGroupId;
    ImageView mUnReadShare;
    /**
     * Badge attached to the unread-share icon; it is handed to the view model in onCreate and
     * again whenever the share tab is opened.
     */
    BadgeView bv;
    /**
     * Stays true until loadMoreInit has run once for the homework list; after that, changeView
     * repeats the setup only when the view model reports no more homework data.
     */
    boolean isFirst = true;
    /**
     * Same role as isFirst, but for the share list and loadMoreInit2.
     */
    boolean isFirst2 = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_joined_group);
        ButterKnife.bind(this);

        // group_name becomes the bar title, and group_id is forwarded to the information screen.
        Intent intent = getIntent();
        mGroupName = intent.getStringExtra("group_name");
        mGroupId = intent.getStringExtra("group_id");

        mBtnHomeWork = (Button) findViewById(R.id.button_homework);
        mBtnShare = (Button) findViewById(R.id.button_share);

        mListViewHomework = (ListView) findViewById(R.id.list_view_homework);
        mListViewShare = (ListView) findViewById(R.id.list_view_share);

        mSwipeRefreshLayoutHomework = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout_homework);
        mSwipeRefreshLayoutShare = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout_share);

        mUnReadShare = (ImageView) findViewById(R.id.bv_un_share);

        mAdapterHomework = new HomeworkAdapter(this);
        mListViewHomework.setAdapter(mAdapterHomework);

        mAdapterShare = new ShareHomeworkAdapter(this);
        mListViewShare.setAdapter(mAdapterShare);

        // The badge is built with the application context rather than the activity.
        bv = new BadgeView(getApplicationContext(), mUnReadShare);

        mBtnHomeWork.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The tab index is stored before changeView, because changeView reads it back to
                // decide which list gets listeners.
                getViewModel().setIsHomework(0);
                mSwipeRefreshLayoutShare.setVisibility(View.GONE);
                mSwipeRefreshLayoutHomework.setVisibility(View.VISIBLE);
                mBtnHomeWork.setBackgroundResource(R.drawable.seg_left_full);
                mBtnShare.setBackgroundResource(getAttrResourceId(R.attr.seg_right));
                mBtnHomeWork.setTextColor(getAttrColor(R.attr.white));
                mBtnShare.setTextColor(getAttrColor(R.attr.navigation_background_color));
                changeView();
            }
        });
        mBtnShare.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                getViewModel().setIsHomework(1);
                // Opening the share tab resets the unread-share count to 0, hands the badge over
                // again and clears the stored count through the view model, in that order.
                getViewModel().setUnreadShareCount(0);
                getViewModel().setBadge(bv);
                getViewModel().ClearUnReadShareCount();
                mSwipeRefreshLayoutShare.setVisibility(View.VISIBLE);
                mSwipeRefreshLayoutHomework.setVisibility(View.GONE);
                mBtnHomeWork.setBackgroundResource(getAttrResourceId(R.attr.seg_left));
                mBtnShare.setBackgroundResource(R.drawable.seg_right_full);
                mBtnShare.setTextColor(getAttrColor(R.attr.white));
                mBtnHomeWork.setTextColor(getAttrColor(R.attr.navigation_background_color));
                changeView();
            }
        });


        // The group name is the title; the right touch area opens the group information screen.
        createNavigationBar(R.layout.actionbar_my_joined_group, R.id.navigation_titleview, R.id.navigation_left_touch_area, R.id.navigation_right_touch_area, mGroupName);
        setNavigationLeftBarButton(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(Activity.RESULT_OK);
                finish();
            }
        });
        setNavigationRightBarButton(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setClass(MyJoinedGroupActivity.this, MyJoinedGroupInformationActivity.class);
                intent.putExtra("group_id", mGroupId);
                // Started for a result so that a RESULT_OK from that screen (sent by its
                // exitSuccess) closes this screen too.
                startActivityForResult(intent, REQUEST_CODE);
            }
        });
        // Installs listeners for whichever tab the view model reports at this point.
        changeView();

        mListViewHomework.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {

                // A tap at an index equal to the homework count lands on the row after the last
                // item; it is ignored.
                final int size = getViewModel().getHomeworkListSize();
                if (position == size)
                    return;

                // The read call runs only while the adapter's point flag for this row is false.
                // Setting the flag first means later taps on the same row skip readHomework.
                if (!mAdapterHomework.getPointVisibility(position)) {
                    mAdapterHomework.setPointVisibility(position);
                    getViewModel().readHomework(position);
                }

                final MTOGroupHomework homework = getViewModel().getHomework(position);
                // With no homework at this position, nothing is opened.
                if (homework == null)
                    return;
                Intent intent = new Intent();
                intent.setClass(MyJoinedGroupActivity.this, HomeworkDetailActivity.class);
                // The detail screen receives the homework's instance handle, not its position.
                intent.putExtra("ARG_HOMEWORK_HANDLE", homework.getInstanceHandle());
                startActivityForResult(intent, FINISH_CODE);
            }
        });
        mListViewShare.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // Same guard as the homework list: the row after the last exam does nothing.
                final int size = getViewModel().getExamListSize();
                if (position == size)
                    return;
                Intent intent = new Intent();
                intent.setClass(MyJoinedGroupActivity.this, ServerExamDetailActivity.class);
                // The adapter, not the view model, supplies the server id for the tapped row.
                intent.putExtra("ARG_SERVER_ID", mAdapterShare.getServerId(position));
                startActivity(intent);
            }
        });
        getViewModel().setBadge(bv);
        // setModelView runs last, after every widget, adapter and listener that the view callbacks
        // touch is in place.
        setModelView(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the information screen's RESULT_OK propagates. A canceled return, or any
        // FINISH_CODE return, leaves this screen open.
        if (requestCode == REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK);
            finish();
        }
    }


    @Override
    public void onBackPressed() {
        // Back reports RESULT_OK, so the caller sees the same result as from the left bar button.
        setResult(Activity.RESULT_OK);
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // On the homework tab, resuming only reloads. On the share tab it replays the share button
        // click (restoring the share styling and clearing unread shares), reloads, sets up
        // homework load-more once if still pending, and asks the view model to show the homework
        // view.
        if (getViewModel().getIsHomework() == 0) {
            getViewModel().reloadData();
        } else {
            mBtnShare.callOnClick();
            getViewModel().reloadData();
            if (isFirst) {
                loadMoreInit(mListViewHomework, mSwipeRefreshLayoutHomework);
                isFirst = false;
            }
            getViewModel().showHomeworkView();
        }
    }

    @Override
    public void showHomework(ArrayList<GroupHomework> list) {

        // Refreshing stops before the null check, so a failed load also ends the spinner.
        mSwipeRefreshLayoutHomework.setRefreshing(false);
        // A null list marks a failed load; the adapter keeps its current items.
        if (list == null) {
            loadMoreShowFail();
            return;
        }
        mAdapterHomework.setItems(list);
        // noMoreData chooses the footer state: false when the last page is reached, true while
        // more can be loaded.
        if (getViewModel().noMoreData()) {
            loadMoreShowSuccess(false);
        } else {
            loadMoreShowSuccess(true);
        }
    }

    @Override
    public void showShare(ArrayList<SentExam> list) {
        // Same flow as showHomework, but for shares, with noMoreData2 and loadMoreShowSuccess2.
        mSwipeRefreshLayoutShare.setRefreshing(false);

        if (list == null) {
            loadMoreShowFail();

            return;
        }
        mAdapterShare.setItems(list);
        if (getViewModel().noMoreData2()) {
            loadMoreShowSuccess2(false);
        } else {
            loadMoreShowSuccess2(true);
        }
    }

    @Override
    public void onLoadMore() {
        // The view model pages in more items and answers through one of the loadMoreCompleted
        // overloads.
        getViewModel().loadMore();
    }

    @Override
    public void loadMoreCompleted(GroupHomework[] homeworks) {

        // A null page means the load failed; the items already shown stay in place.
        if (homeworks == null) {
            loadMoreShowFail();
            return;
        }
        // Unlike showHomework, this appends the page to the adapter instead of replacing its
        // items.
        mAdapterHomework.addItems(homeworks);
        if (getViewModel().noMoreData()) {

            loadMoreShowSuccess(false);
        } else {
            loadMoreShowSuccess(true);
        }
    }

    @Override
    public void loadMoreCompleted(SentExam exams[]) {
        if (exams == null) {
            loadMoreShowFail();
            return;
        }
        // Share pages are appended the same way and judged by noMoreData2.
        mAdapterShare.addItems(exams);
        if (getViewModel().noMoreData2()) {
            loadMoreShowSuccess2(false);
        } else {
            loadMoreShowSuccess2(true);
        }
    }

    /**
     * Rebinds the pull-to-refresh and scroll listeners of the visible list, then sets up its
     * load-more footer. It is called from onCreate and from both tab buttons.
     */
    public void changeView() {
        if (getViewModel().getIsHomework() == 0) {
            mSwipeRefreshLayoutHomework.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                public void onRefresh() {
                    getViewModel().onRefresh();
                }
            });

            mListViewHomework.setOnScrollListener(new AbsListView.OnScrollListener() {
                public void onScrollStateChanged(AbsListView arg0, int arg1) {
                }

                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // The top row's offset is 0 when the list has no children. It is negative when
                    // the first row is partly scrolled off, for example -12 with firstVisibleItem
                    // 0.
                    int topRowVerticalPosition = (mListViewHomework == null || mListViewHomework.getChildCount() == 0) ? 0 : mListViewHomework.getChildAt(0).getTop();
                    // Pull-to-refresh is enabled only at the very top. In the -12 example it stays
                    // disabled, so a downward drag scrolls the list instead of refreshing.
                    mSwipeRefreshLayoutHomework.setEnabled((firstVisibleItem == 0 && topRowVerticalPosition >= 0));
                }
            });
            // First visit sets up load-more; later visits repeat it only after the list reported
            // no more data.
            if (isFirst) {
                loadMoreInit(mListViewHomework, mSwipeRefreshLayoutHomework);
                isFirst = false;
            } else {
                if (getViewModel().noMoreData())
                    loadMoreInit(mListViewHomework, mSwipeRefreshLayoutHomework);
            }
        } else {
            mSwipeRefreshLayoutShare.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                public void onRefresh() {
                    getViewModel().onRefresh2();
                }
            });
            mListViewShare.setOnScrollListener(new AbsListView.OnScrollListener() {
                public void onScrollStateChanged(AbsListView arg0, int arg1) {
                }

                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                    // Same top-of-list test as the homework list, applied to the share list.
                    int topRowVerticalPosition = (mListViewShare == null || mListViewShare.getChildCount() == 0) ? 0 : mListViewShare.getChildAt(0).getTop();
                    mSwipeRefreshLayoutShare.setEnabled((firstVisibleItem == 0 && topRowVerticalPosition >= 0));
                }
            });
            // Share counterpart of the isFirst branch, using isFirst2, noMoreData2 and
            // loadMoreInit2.
            if (isFirst2) {
                loadMoreInit2(mListViewShare, mSwipeRefreshLayoutShare);
                isFirst2 = false;
            } else {
                if (getViewModel().noMoreData2())
                    loadMoreInit2(mListViewShare, mSwipeRefreshLayoutShare);
            }
        }
    }
}
