/*
 * Shows a pageable list of users in a ListView backed by UserFollowAdapter, with a search field
 * that can replace the action bar. The view model drives the screen through the view callbacks:
 * showView and loadMoreCompleted swap the adapter's items and redraw, and followCompleted redraws
 * after a follow change. Tapping a row opens UserHomeActivity for that user, and a row's follow
 * control sends its position to the view model. createActionBar reads search mode from the view
 * model, so each toggle sets the mode first and then rebuilds the bar.
 */
package com.quasavo.mtestm.activity;

import android.content.Intent;
import android.os.Bundle;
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
import com.quasavo.mtestm.adapter.UserFollowAdapter;
import com.quasavo.mtestm.common.MTOUser;
import com.quasavo.mtestm.view.ClearEditText;
import com.quasavo.mtestm.viewinterface.IUserFollowsView;
import com.quasavo.mtestm.viewmodel.UserFollowsViewModel;

import java.util.ArrayList;

public class UserFollowsActivity extends BaseActivity<IUserFollowsView, UserFollowsViewModel> implements IUserFollowsView,
        UserFollowAdapter.MyCallBack {

    ListView mListView;

    /**
     * Set true when a page request starts, and false again on a new search, a failed page, or
     * creation.
     */
    private boolean isLoadingMore;

    UserFollowAdapter adapter;

    @Override
    public Class<UserFollowsViewModel> getViewModelClass() {
        return UserFollowsViewModel.class;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_joined_group_member);
        ButterKnife.bind(this);

        mListView = (ListView) findViewById(R.id.list_view_main);
        adapter = new UserFollowAdapter(this, this);
        mListView.setAdapter(adapter);
        // onLoadMore further down overrides the base class hook and starts the next page request.
        loadMoreInit(mListView);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row after the last item is the load-more footer
                if (position == getViewModel().getListSize()) {
                    return;
                }
                // The position maps straight to an adapter index because this list adds no header
                // rows.
                MTOUser user = adapter.getItem(position);
                Intent intent = new Intent();
                intent.setClass(UserFollowsActivity.this, UserHomeActivity.class);
                intent.putExtra("ARG_USER_ID", user.Id());
                startActivity(intent);
            }
        });

        // Registered after the adapter exists, because every view callback below dereferences
        // adapter.
        setModelView(this);
        isLoadingMore = false;

        createActionBar();
    }

    ImageView mSearchImageView;
    ClearEditText mSearchView;
    TextView mLeftBarArea;

    public void createActionBar() {
        ActionBar ab = actionBar();
        ab.setElevation(0);

        // Search mode swaps in a layout holding a search field and a cancel button; otherwise the
        // normal titled bar with a search icon is shown.
        if (getViewModel().searchMode()) {
            // A missing custom view, or one without the cancel button (the normal bar is still
            // showing), means the search layout must be inflated.
            if (ab.getCustomView() == null) {
                createCustomNavigationBar(R.layout.actionbar_searches);
            }
            TextView tv = (TextView) ab.getCustomView().findViewById(R.id.navigation_cancel);
            if (tv == null) {
                createCustomNavigationBar(R.layout.actionbar_searches);
            }
            // Looked up again because the earlier lookup may have come from the old bar and
            // returned null.
            tv = (TextView) ab.getCustomView().findViewById(R.id.navigation_cancel);
            tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mSearchView != null) {
                        mSearchView.clearFocus();
                    }
                    hideKeyboard();
                    // The mode is cleared before the rebuild so that createActionBar takes the
                    // normal-bar branch.
                    getViewModel().setSearchMode(false);
                    createActionBar();
                }
            });

            mSearchView = (ClearEditText) ab.getCustomView().findViewById(R.id.custom_search_view);
            mSearchView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // IME_NULL also accepts the Enter key from a hardware keyboard, not only the
                    // soft keyboard's search action.
                    if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_NULL) {
                        getViewModel().setSearchText(mSearchView.getText().toString());
                        // A new search restarts the list from its first page, so any paging state
                        // is reset before the refresh.
                        isLoadingMore = false;
                        getViewModel().onRefresh();
                        hideKeyboard();
                        return true;
                    }
                    return false;
                }
            });

            // Re-entering search with an earlier query restores it with the keyboard hidden. The
            // caret goes to the end of the text.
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
                // With no query yet, the field takes focus and the keyboard opens so typing can
                // start at once.
                mSearchView.setFocusable(true);
                mSearchView.setFocusableInTouchMode(true);
                mSearchView.requestFocus();
                showKeyboard(mSearchView);
            }
        } else {
            // The normal bar is inflated on every call, because the custom view may still be the
            // search layout.
            createCustomNavigationBar(R.layout.actionbar_my_created_group);
            mLeftBarArea = (TextView) ab.getCustomView().findViewById(R.id.navigation_left_touch_area);

            mSearchImageView = (ImageView) ab.getCustomView().findViewById(R.id.navigation_search_imageview);
            mSearchImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getViewModel().setSearchMode(true);
                    createActionBar();
                }
            });

            TextView tv = (TextView) ab.getCustomView().findViewById(R.id.navigation_titleview);
            tv.setText(getString(R.string.title_follows));

            mLeftBarArea.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });

            ab.show();
        }
    }

    @Override
    public void onClickFollowAction(int position) {
        getViewModel().follow(position);
    }

    @Override
    public void showView(ArrayList<MTOUser> userFollows) {
        adapter.setItems(userFollows);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void loadMoreCompleted(ArrayList<MTOUser> userFollows) {
        // A null list marks a failed page. The footer shows the failure and no items are replaced.
        if (userFollows == null) {
            loadMoreShowFail();
            isLoadingMore = false;
            return;
        }
        adapter.setItems(userFollows);
        // noMoreData picks the footer state: false stops further load-more, and true keeps it
        // available.
        if (getViewModel().noMoreData())
            loadMoreShowSuccess(false);
        else
            loadMoreShowSuccess(true);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void followCompleted(int position) {
        // The position is ignored, and the whole list is redrawn.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onLoadMore() {
        // The base hook runs first, then the flag is set and the next page is requested.
        super.onLoadMore();
        isLoadingMore = true;
        getViewModel().loadMore();
    }
}
