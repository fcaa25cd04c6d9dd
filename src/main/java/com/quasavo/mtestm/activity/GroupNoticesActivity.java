/*
 * Lists the notices of one group with pull-to-refresh and paging, opens a notice's detail screen,
 * and lets users with edit permission create new notices. onCreate sets up the navigation bar, the
 * adapter and the list, and then loadMoreInit attaches paging to the list. onRefresh and
 * onLoadMore forward to the view model. Results arrive in showGroupNotices or loadMoreCompleted,
 * which set the adapter items and the load-more footer state. Creating a notice can be blocked by
 * account checks before the create screen opens.
 */
package com.quasavo.mtestm.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.ButterKnife;

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.adapter.GroupNoticeAdapter;
import com.quasavo.mtestm.model.GroupNotice;
import com.quasavo.mtestm.viewinterface.IGroupNoticesView;
import com.quasavo.mtestm.viewmodel.GroupNoticesViewModel;

import java.util.ArrayList;

/**
 * The message board of a group
 */
public class GroupNoticesActivity extends BaseActivity<IGroupNoticesView, GroupNoticesViewModel> implements IGroupNoticesView, SwipeRefreshLayout.OnRefreshListener {
    final String TAG = getClass().getSimpleName();

    TextView mAddBarArea;
    TextView mLeftBarArea;
    ListView mMainView;

    private GroupNoticeAdapter mAdapter;
    private boolean isLoadingMore;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_notices);
        ButterKnife.bind(this);

        mMainView = findViewById(R.id.list_view_main);

        ActionBar actionBar = actionBar();
        createCustomNavigationBar(R.layout.actionbar_group_notices);

        mLeftBarArea = actionBar.getCustomView().findViewById(R.id.navigation_left_touch_area);
        mAddBarArea = actionBar.getCustomView().findViewById(R.id.navigation_add_area);

        mLeftBarArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                GroupNoticesActivity.this.finish();
            }
        });

        mAddBarArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The checks apply only when Globals.isMTestMCN() is true and the account has an
                // empty current company id. An unverified mobile number shows the verify alert and
                // an expired one shows the expired alert; either case returns without opening the
                // create screen.
                if(Globals.isMTestMCN()) {
                    if (Globals.account().getCurrentCompanyId().length() <= 0) {
                        if (Globals.account().mobileVerified() == false) {
                            alertMobileVerifyMessage();
                            return;
                        } else if (Globals.account().mobileIsExpired()) {
                            alertMobileExpiredMessage();
                            return;
                        }
                    }
                }
                Intent intent = new Intent();
                intent.setClass(GroupNoticesActivity.this, CreateGroupNoticeActivity.class);
                intent.putExtra("ARG_GROUP_ID", getViewModel().getGroupId());
                startActivity(intent);
            }
        });

        mAdapter = new GroupNoticeAdapter(this);
        setModelView(this);

        mMainView.setAdapter(mAdapter);
        mMainView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The whole notice object goes into the intent under ARG_GROUP_NOTICE, so
                // GroupNotice must be Serializable or Parcelable. This list's edit permission is
                // passed as ARG_CAN_DELETE.
                GroupNotice notice = (GroupNotice) mAdapter.getItem(position);
                Intent i = new Intent();
                i.setClass(GroupNoticesActivity.this, GroupNoticeDetailActivity.class);
                i.putExtra("ARG_GROUP_NOTICE", notice);
                i.putExtra("ARG_CAN_DELETE", getViewModel().getCanEdit());
                startActivity(i);
            }
        });

        // Attaches load-more handling to the list, which later arrives here as onLoadMore.
        loadMoreInit(mMainView);

        setModelView(this);
        isLoadingMore = false;

        // Without edit permission the add area is hidden, so notices cannot be created from this
        // screen.
        boolean canEdit = getViewModel().getCanEdit();
        if (!canEdit) {
            mAddBarArea.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Class<GroupNoticesViewModel> getViewModelClass() {
        return GroupNoticesViewModel.class;
    }

    @Override
    public void onRefresh() {
        // SwipeRefreshLayout calls this on a pull-down gesture, and it is passed straight to the
        // view model.
        getViewModel().onRefresh();
    }

    @Override
    public void onLoadMore() {
        getViewModel().loadMore();
    }

    @Override
    public void showGroupNotices(ArrayList<GroupNotice> groupNotices) {
        // A null list marks a failed load and shows the failure footer. Otherwise the items are
        // set and the footer is told whether more pages exist: when noMoreData() is false,
        // loadMoreShowSuccess(true) keeps paging available.
        if (groupNotices == null) {
            loadMoreShowFail();
        }
        else {
            mAdapter.setItems(groupNotices);
            if (getViewModel().noMoreData()) {
                loadMoreShowSuccess(false);
            } else {
                loadMoreShowSuccess(true);
            }
        }
    }

    @Override
    public void loadMoreCompleted(ArrayList<GroupNotice> groupNotices) {
        // Handled exactly like showGroupNotices. A null list means failure, and otherwise the
        // adapter gets the list and the footer follows noMoreData().
        if (groupNotices == null) {
            loadMoreShowFail();
        }
        else {
            mAdapter.setItems(groupNotices);
            if (getViewModel().noMoreData()) {
                loadMoreShowSuccess(false);
            } else {
                loadMoreShowSuccess(true);
            }
        }
    }
}
