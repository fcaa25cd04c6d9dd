/*
 * Shows the members of a group in a ListView through GroupMemberAdapter, with paged loading, a
 * search bar that can be switched on in the action bar, and per-member actions (agree to joining,
 * delete, open the profile) that are handed to the view model by list index. The view model
 * reports results back through the IMyCreatedGroupMemberView overrides, which replace the list,
 * append pages, fill in thumbnails or update single rows. The isLoadingMore flag is shared between
 * paging and thumbnail delivery so that thumbnails arriving during a page load do not redraw the
 * list. On leaving, the activity reports RESULT_OK only if at least one delete or agree succeeded.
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import butterknife.ButterKnife;

import com.quasavo.mtestm.R;
import com.quasavo.mtestm.adapter.GroupMemberAdapter;
import com.quasavo.mtestm.model.GroupMember;
import com.quasavo.mtestm.view.ClearEditText;
import com.quasavo.mtestm.viewinterface.IMyCreatedGroupMemberView;
import com.quasavo.mtestm.viewmodel.MyCreatedGroupMemberViewModel;

import java.util.ArrayList;

public class MyCreatedGroupMemberActivity extends BaseActivity<IMyCreatedGroupMemberView, MyCreatedGroupMemberViewModel> implements IMyCreatedGroupMemberView, GroupMemberAdapter.MyCallBack {

    /**
     * Set as the result only when a delete or agree succeeded, so the caller sees RESULT_OK just
     * when membership changed.
     */
    public static final int RESULT_CODE = RESULT_OK;

    ListView mListView;
    GroupMemberAdapter adapter;

    TextView mLeftBarArea;
    ImageView mSearchImageView;
    ClearEditText mSearchView;
    /**
     * True from onLoadMore until shortly after a page arrives; while it is true, thumbnail updates
     * skip notifyDataSetChanged.
     */
    private boolean isLoadingMore;

    @Override
    public Class<MyCreatedGroupMemberViewModel> getViewModelClass() {
        return MyCreatedGroupMemberViewModel.class;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_group_member);

        getIntent().getStringExtra("group_id");

        ButterKnife.bind(this);

        mListView = (ListView) findViewById(R.id.lv_group_member);
        adapter = new GroupMemberAdapter(this, this);

        mListView.setAdapter(adapter);

        loadMoreInit(mListView);

        // The adapter is created before the view is registered, because callbacks such as
        // showGroupMember write straight into it.
        setModelView(this);

        isLoadingMore = false;

        createActionBar();
    }

    /**
     * Rebuilds the custom action bar for the view model's current mode and is called again by the
     * click handlers after they flip that mode. Search mode wires the cancel button and the IME
     * search action. Normal mode shows the title, a search icon and a back area.
     */
    public void createActionBar() {
        final ActionBar actionBar = actionBar();
        actionBar.setElevation(0);

        if (getViewModel().searchMode()) {
            // A custom view may be missing, or may still be the normal-mode layout without the
            // cancel button; either case inflates the search layout.
            if (actionBar.getCustomView() == null) {
                createCustomNavigationBar(R.layout.actionbar_searches);
            }
            TextView mCancelSearchTextView= (TextView)actionBar.getCustomView().findViewById(R.id.navigation_cancel);
            if (mCancelSearchTextView==null) {
                createCustomNavigationBar(R.layout.actionbar_searches);
            }
            // Looked up again because the custom view may have just been replaced.
            mCancelSearchTextView= (TextView)actionBar.getCustomView().findViewById(R.id.navigation_cancel);
            mCancelSearchTextView.setOnClickListener(new View.OnClickListener(){

                @Override
                public void onClick(View v) {
                    if (mSearchView!=null) {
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
                    boolean handled = false;
                    // IME_NULL also accepts a plain Enter key, not just the keyboard's search
                    // action.
                    if (actionId == EditorInfo.IME_ACTION_SEARCH ||
                            actionId == EditorInfo.IME_NULL) {
                        getViewModel().setSearchText(mSearchView.getText().toString());

                        // A refresh replaces the whole list, so any pending paging state is
                        // dropped and thumbnails may redraw again.
                        isLoadingMore = false;
                        getViewModel().onRefresh();
                        hideKeyboard();
                        handled = true;
                    }
                    return handled;
                }
            });

            // When search mode is rebuilt with earlier text, that text is restored with the
            // keyboard hidden. With no text, the field takes focus and the keyboard opens.
            String searchText = getViewModel().searchText();
            if (!TextUtils.isEmpty(searchText)) {
                mSearchView.setText(searchText);

                hideKeyboard();
                mSearchView.clearFocus();
                // put cursor at end of the text
                CharSequence text = mSearchView.getText();
                if (text instanceof Spannable) {
                    Spannable spanText = (Spannable) text;
                    Selection.setSelection(spanText, text.length());
                }
            } else {
                mSearchView.setFocusable(true);
                mSearchView.setFocusableInTouchMode(true);
                mSearchView.requestFocus();
                //show keyboard
                showKeyboard(mSearchView);
            }
        } else {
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

            TextView navigationTitleView = (TextView) actionBar.getCustomView().findViewById(R.id.navigation_titleview);
            navigationTitleView.setText(getString(R.string.group_members));

            mLeftBarArea.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Same result rule as onBackPressed, so both ways out report changes alike.
                    if (getViewModel().isDeleteSuccess() || getViewModel().isAgreeSuccess()) {
                        setResult(RESULT_CODE);
                    }
                    finish();
                }
            });
            actionBar.show();
        }
    }

    @Override
    public void onBackPressed() {
        if (getViewModel().isDeleteSuccess() || getViewModel().isAgreeSuccess()) {
            setResult(RESULT_CODE);
        }
        finish();
    }

    @Override
    public void showGroupMember(ArrayList<GroupMember> items) {
        // A null list means the load failed; otherwise the items replace the list and paging stays
        // enabled unless the view model has no more data.
        if (items == null) {
            loadMoreShowFail();
        } else {
            adapter.setItems(items);

            if (getViewModel().noMoreData()) {
                loadMoreShowSuccess(false);
            } else {
                loadMoreShowSuccess(true);
            }
        }
    }

    @Override
    public void loadMoreCompleted(ArrayList<GroupMember> members) {
        if(members == null) {
            // On failure the flag is cleared at once, since no new rows need to settle.
            isLoadingMore = false;
            loadMoreShowFail();
        } else {
            adapter.setItems(members);

            if (getViewModel().noMoreData()) {
                loadMoreShowSuccess(false);
            } else {
                loadMoreShowSuccess(true);
            }
            // The Handler posts to this thread's looper. Clearing the flag 200 ms later keeps
            // thumbnails that arrive right after setItems from forcing extra redraws.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    isLoadingMore = false;
                }
            }, 200);
        }
    }

    @Override
    public void loadThumbnailCompleted(int index, String result) {
        // The thumbnail is written into the item in place. While a page loads, the redraw is
        // skipped, so the image shows at the list's next refresh.
        if (adapter != null && adapter.getItem(index) != null) {
            adapter.getItem(index).userThumbnail = result;
            if (!isLoadingMore) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void agreeJoining(int index) {
        getViewModel().agreeJoining(index);
    }

    @Override
    public void deleteMember(int index) {
        getViewModel().deleteMember(index);
    }

    @Override
    public void deleteMemberSuccess(int index) {
        adapter.removeItem(index);
    }

    @Override
    public void agreeJoiningSuccess(int index, int status) {
        adapter.updateItemStatus(index, status);
    }

    /**
     * Opens the member's profile with the contact id, admin flag and group id that the view model
     * holds for this index, and always allows editing of the admin flag.
     */
    @Override
    public void showMoreInformation(int index) {
        Intent intent = new Intent();
        intent.setClass(this, UserHomeActivity.class);
        intent.putExtra("ARG_USER_ID",getViewModel().getContactId(index));
        intent.putExtra("ARG_GROUP_ID",getViewModel().groupId());
        intent.putExtra("ARG_IS_GROUP_ADMIN", getViewModel().getContactIsAdmin(index));
        intent.putExtra("ARG_CAN_EDIT_ISADMIN", true);
        startActivity(intent);
    }

    @Override
    public void onLoadMore() {
        // The flag is set before the request so thumbnails arriving meanwhile do not redraw the
        // list.
        isLoadingMore = true;
        getViewModel().loadMore();
    }
}
