/*
 * Shows a paged list of users under the follows title, with a search mode in the action bar.
 * createActionBar rebuilds the bar from the view model's searchMode flag and switches between a
 * title bar with a search icon and a search field with cancel. Submitting a search stores the text
 * and refreshes the list. The view model returns results through showView and loadMoreCompleted.
 * Follow taps from the adapter go to the view model's follow method, and followCompleted redraws
 * the list.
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
import com.quasavo.mtestm.viewinterface.IUserFollowersView;
import com.quasavo.mtestm.viewmodel.UserFollowersViewModel;

import java.util.ArrayList;

public class UserFollowersActivity extends BaseActivity<IUserFollowersView, UserFollowersViewModel>
        implements IUserFollowersView, UserFollowAdapter.MyCallBack {

    @Override
    public Class<UserFollowersViewModel> getViewModelClass() {
        return UserFollowersViewModel.class;
    }
    ListView mListView;
    UserFollowAdapter adapter;
    TextView mLeftBarArea;
    private boolean isLoadingMore = false;
    ImageView mSearchImageView;
    ClearEditText mSearchView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_joined_group_member);
        ButterKnife.bind(this);

        mListView = (ListView) findViewById(R.id.list_view_main) ;
        adapter = new UserFollowAdapter(this, this);
        mListView.setAdapter(adapter);

        loadMoreInit(mListView);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Intent intent = new Intent();
                // An index equal to the list size is the row just past the last user (with 20
                // users, index 20), so the tap is ignored.
                if(i == getViewModel().getListSize()) {
                    return;
                }
                MTOUser user = adapter.getItem(i);
                intent.setClass(UserFollowersActivity.this, UserHomeActivity.class);
                intent.putExtra("ARG_USER_ID", user.Id());
                startActivity(intent);
            }
        });
        setModelView(this);
        isLoadingMore = false;
        createActionBar();
    }

    /**
     * Called at creation and again after each mode toggle. The cancel and search-icon listeners
     * flip searchMode first, then call this method to rebuild the bar.
     */
    public void createActionBar() {
        ActionBar actionBar = this.actionBar();
        actionBar.setElevation(0);

        if(getViewModel().searchMode()) {
            // The search layout is inflated when there is no custom view, or when the current one
            // has no cancel button, which happens when the title layout is showing.
            if (actionBar.getCustomView() == null) {
                createCustomNavigationBar(R.layout.actionbar_searches);
            }


            TextView cancelSearch = (TextView) actionBar.getCustomView().findViewById(R.id.navigation_cancel);
            if (cancelSearch == null) {
                createCustomNavigationBar(R.layout.actionbar_searches);
            }

            // Looked up again because the custom view may have been replaced just above.
            TextView vCancel = (TextView) actionBar.getCustomView().findViewById(R.id.navigation_cancel);

            vCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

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
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                    // IME_ACTION_UNSPECIFIED has the same value as IME_NULL, which covers the
                    // Enter key on keyboards that send no search action; its key down alone searches.
                    if (actionId == EditorInfo.IME_ACTION_SEARCH ||
                            (actionId == EditorInfo.IME_ACTION_UNSPECIFIED &&
                            (event == null || event.getAction() == KeyEvent.ACTION_DOWN))) {

                        // The text is stored before onRefresh so the refreshed list uses the new
                        // query.
                        getViewModel().setSearchText(mSearchView.getText().toString());
                        isLoadingMore = false;
                        getViewModel().onRefresh();

                        hideKeyboard();
                        return true;
                    }
                    return false;
                }
            });

            // With a stored query, the field is restored with the cursor at its end and the
            // keyboard closed. With no query, the field takes focus and the keyboard opens for
            // typing.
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
                this.showKeyboard(mSearchView);
            }
        } else {

            // The title layout is always inflated again in normal mode, replacing the search
            // layout.
            createCustomNavigationBar(R.layout.actionbar_my_created_group);
            mLeftBarArea = (TextView) actionBar.getCustomView().findViewById(R.id.navigation_left_touch_area);
            mSearchImageView = (ImageView) actionBar.getCustomView().findViewById(R.id.navigation_search_imageview);
            mSearchImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getViewModel().setSearchMode(true);
                    createActionBar();
                }
            });

            TextView vTitle = (TextView) actionBar.getCustomView().findViewById(R.id.navigation_titleview);
            vTitle.setText(getString(R.string.title_follows));
            mLeftBarArea.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });

            actionBar.show();
        }
    }

    @Override
    public void onClickFollowAction(int cid) {
        // Passes the adapter's id straight to the view model; the list is redrawn later in
        // followCompleted.
        getViewModel().follow(cid);
    }

    @Override
    public void showView(ArrayList<MTOUser> items) {
        adapter.setItems(items);
        adapter.notifyDataSetChanged();
    }


    @Override
    public void loadMoreCompleted(ArrayList<MTOUser> items) {
        // A null list signals a failed page load, so the footer shows failure and the adapter
        // keeps its items.
        if (items == null) {
            loadMoreShowFail();
            isLoadingMore = false;
            return;
        }
        // The adapter's items are replaced with this list, not appended to. The footer is then
        // told whether more pages remain, using the view model's noMoreData.
        adapter.setItems(items);
        if(getViewModel().noMoreData()) {
            loadMoreShowSuccess(false);
        } else {
            loadMoreShowSuccess(true);
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void followCompleted(int firstVisibleItem) {
        // firstVisibleItem is not used here; the list is just redrawn with the updated follow
        // state.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onLoadMore() {
        // The base class handling runs first, then the view model fetches the next page, which
        // returns through loadMoreCompleted.
        super.onLoadMore();
        isLoadingMore = true;
        getViewModel().loadMore();
    }
}
