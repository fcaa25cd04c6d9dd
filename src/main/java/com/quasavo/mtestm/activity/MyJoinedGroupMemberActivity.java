/*
 * Shows a paged list of a group's members and opens a member's home screen when a row is tapped,
 * passing the user id, the group id, the member's admin flag and a false edit flag. The view model
 * owns the list, the group id and the search state, and pushes results back through showView,
 * loadMoreCompleted and loadThumbnailCompleted, which write into the adapter. createActionBar
 * rebuilds the action bar for the view model's current search mode and runs again each time the
 * mode flips. The isLoadingMore flag goes up in onLoadMore and holds back list redraws from
 * thumbnail updates while a page is loading.
 */
package com.quasavo.mtestm.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import butterknife.ButterKnife;

import com.quasavo.mtestm.R;
import com.quasavo.mtestm.adapter.MyJoinedGroupMemberAdapter;
import com.quasavo.mtestm.model.GroupMember;
import com.quasavo.mtestm.view.ClearEditText;
import com.quasavo.mtestm.viewinterface.IMyJoinedGroupMemberView;
import com.quasavo.mtestm.viewmodel.MyJoinedGroupMemberViewModel;

import java.util.ArrayList;

public class MyJoinedGroupMemberActivity  extends BaseActivity<IMyJoinedGroupMemberView, MyJoinedGroupMemberViewModel> implements IMyJoinedGroupMemberView, MyJoinedGroupMemberAdapter.MyCallBack{
    /**
     * True from onLoadMore until a page result has been handled; while it is set, thumbnail
     * callbacks update items without calling notifyDataSetChanged.
     */
    private boolean isLoadingMore;
    MyJoinedGroupMemberAdapter adapter;
    TextView mLeftBarArea;
    ListView mListView;
    ImageView mSearchImageView;
    ClearEditText mSearchView;

    @Override
    public Class<MyJoinedGroupMemberViewModel> getViewModelClass() {
        return MyJoinedGroupMemberViewModel.class;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_joined_group_member);
        ButterKnife.bind(this);
        mListView = (ListView)findViewById(R.id.list_view_main);
        adapter = new MyJoinedGroupMemberAdapter(this, this);
        mListView.setAdapter(adapter);
        loadMoreInit(mListView);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A position equal to the view model's list size is the row just past the last
                // member, e.g. position 10 with 10 members; no member stands behind it, so the tap
                // is ignored.
                if (position == getViewModel().getListSize()) {
                    return;
                }
                String memberId = adapter.getItem(position).id;
                Intent intent = new Intent();
                intent.setClass(MyJoinedGroupMemberActivity.this, UserHomeActivity.class);
                intent.putExtra("ARG_USER_ID", memberId);
                intent.putExtra("ARG_GROUP_ID", getViewModel().groupId());
                intent.putExtra("ARG_IS_GROUP_ADMIN", adapter.getItem(position).isAdmin);
                intent.putExtra("ARG_CAN_EDIT_ISADMIN", false);//群员管理界面点用户头像不显示设为管理员按钮
                startActivity(intent);
            }
        });

        // Registers this activity as the view the view model reports to; the adapter already
        // exists here, so showView and loadMoreCompleted can write into it.
        setModelView(this);

        isLoadingMore = false;

        createActionBar();
    }

    public void createActionBar() {
        ActionBar actionBar = actionBar();
        actionBar.setElevation(0);

        if (getViewModel().searchMode()) {
            // The search layout is inflated when there is no custom view, or when the current one
            // has no cancel button, as with the title layout; otherwise the existing search bar is
            // reused.
            if (actionBar.getCustomView() == null) {
                createCustomNavigationBar(R.layout.actionbar_searches);
            }

            TextView cancelTextView = (TextView)actionBar.getCustomView().findViewById(R.id.navigation_cancel);

            if (cancelTextView == null) {
                createCustomNavigationBar(R.layout.actionbar_searches);
            }
            ((TextView)actionBar.getCustomView().findViewById(R.id.navigation_cancel)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Cancel drops focus and the keyboard, clears search mode in the view model
                    // and rebuilds the bar, which then inflates the title layout.
                    if (mSearchView != null) {
                        mSearchView.clearFocus();
                    }
                    hideKeyboard();
                    getViewModel().setSearchMode(false);
                    createActionBar();
                }
            });

            mSearchView = (ClearEditText) actionBar.getCustomView().findViewById(R.id.custom_search_view);

            mSearchView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                    // IME_NULL also arrives for the Enter key, so Enter searches like the
                    // keyboard's search action; the text is stored in the view model, the paging
                    // flag is reset so thumbnail callbacks redraw again, and the list is
                    // refreshed.
                    if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_NULL) {
                        getViewModel().setSearchText(mSearchView.getText().toString());
                        isLoadingMore = false;
                        getViewModel().onRefresh();
                        hideKeyboard();
                        return true;
                    }
                    return false;
                }
            });


            // With saved text, the field is refilled without focus or keyboard and the cursor goes
            // after the last character, e.g. index 5 for "alice"; with no saved text the field
            // takes focus and the keyboard opens.
            String searchText = getViewModel().searchText();
            if (!TextUtils.isEmpty(searchText)) {
                mSearchView.setText(searchText);
                hideKeyboard();
                mSearchView.clearFocus();
                CharSequence text = mSearchView.getText();
                if (text instanceof Spannable) {
                    Spannable spanText = (Spannable) text;
                    Selection.setSelection(spanText, text.length());
                }
            } else {
                mSearchView.setFocusable(true);
                mSearchView.setFocusableInTouchMode(true);
                mSearchView.requestFocus();
                showKeyboard(mSearchView);
            }
        } else {
            createCustomNavigationBar(R.layout.actionbar_my_created_group);
            mLeftBarArea = (TextView)actionBar.getCustomView().findViewById(R.id.navigation_left_touch_area);
            mSearchImageView = (ImageView)actionBar.getCustomView().findViewById(R.id.navigation_search_imageview);

            mSearchImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    getViewModel().setSearchMode(true);
                    createActionBar();
                }
            });

            ((TextView)actionBar.getCustomView().findViewById(R.id.navigation_titleview)).setText(getString(R.string.group_members));

            mLeftBarArea.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
            actionBar.show();
        }
    }


    @Override
    public void loadThumbnailCompleted(int position, String thumbnailUrl) {
        // The URL is stored on the item in every case; during paging the redraw is skipped and the
        // new thumbnail appears at the next notifyDataSetChanged.
        if (adapter != null && adapter.getItem(position) != null) {
            adapter.getItem(position).userThumbnail = thumbnailUrl;
            if (!isLoadingMore) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void showView(ArrayList<GroupMember> items) {
        adapter.setItems(items);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void loadMoreCompleted(ArrayList<GroupMember> items) {
        // A null list marks a failed page load: the failure state is shown and the flag is cleared
        // at once, so later thumbnails redraw again.
        if (items == null) {
            loadMoreShowFail();
            isLoadingMore = false;
            return;
        }
        adapter.setItems(items);
        if (getViewModel().noMoreData()) {
            loadMoreShowSuccess(false);
        } else {
            loadMoreShowSuccess(true);
        }
        adapter.notifyDataSetChanged();
        // The flag is cleared 200 ms after the redraw, so thumbnail results arriving in that
        // window still skip notifyDataSetChanged.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                isLoadingMore = false;
            }
        }, 200);
    }
    @Override
    public void onLoadMore() {
        super.onLoadMore();
        // The flag is raised before the view model is asked for the next page, so it is already up
        // when the results come back.
        isLoadingMore = true;
        getViewModel().loadMore();
    }
}
