/*
 * Shows a group's members as a paged list whose rows open that member's answer details, with a top
 * bar that switches between a titled bar (back, search, more menu) and a search bar. The view
 * model holds the data, the search mode and the search text; the activity passes user actions to
 * it and gets results back through showView, loadMoreCompleted and loadThumbnailCompleted.
 * createActionBar is re-run each time the search mode changes, and each run rebuilds the matching
 * bar from that state. mIsLoading is set while a page load is pending, so thumbnail arrivals only
 * redraw the list when no page load is running.
 */
package com.quasavo.mtestm.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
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

import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.adapter.MemberExamAnswerAdapter;
import com.quasavo.mtestm.model.GroupMember;
import com.quasavo.mtestm.view.ClearEditText;
import com.quasavo.mtestm.view.popmenu.PopMenu;
import com.quasavo.mtestm.view.popmenu.PopMenuItem;
import com.quasavo.mtestm.viewinterface.IMemberExamAnswerView;
import com.quasavo.mtestm.viewmodel.MemberExamAnswerViewModel;

import java.util.ArrayList;
import java.util.List;

public class MemberExamAnswerActivity extends BaseActivity<IMemberExamAnswerView, MemberExamAnswerViewModel> implements IMemberExamAnswerView, MemberExamAnswerAdapter.MyCallBack {

    @Override
    public Class<MemberExamAnswerViewModel> getViewModelClass() {
        return MemberExamAnswerViewModel.class;
    }

    String group_name;
    ListView mListView;
    MemberExamAnswerAdapter mAdapter;
    /**
     * True from onLoadMore until loadMoreCompleted arrives; while true, loadThumbnailCompleted
     * updates the row's data but skips the redraw.
     */
    Boolean mIsLoading;

    ClearEditText mSearchView;
    ImageView mSearchImageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_member_exam);
        ButterKnife.bind(this);
        // Used as the title of the normal bar; it is null when the caller passed no "group_name"
        // extra.
        group_name = getIntent().getStringExtra("group_name");

        mListView = (ListView) findViewById(R.id.list_view_main);
        mAdapter = new MemberExamAnswerAdapter(this, this);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // A position equal to the view model's list size is one past the last member (with
                // 10 members, position 10), so that row opens nothing.
                if (getViewModel().getListSize() != i) {
                    Intent intent = new Intent();
                    intent.setClass(MemberExamAnswerActivity.this, MemberAnswerSituationActivity.class);
                    intent.putExtra("group_id", getViewModel().getGroupId());
                    intent.putExtra("member_id", getViewModel().getMemberId(i));
                    intent.putExtra("member_name", getViewModel().getMemberName(i));
                    startActivity(intent);
                }
            }
        });

        // Reset before loadMoreInit wires paging onto the list, so no page load counts as pending
        // at start.
        mIsLoading = false;
        loadMoreInit(mListView);

        //widget setting
        setModelView(this);

        isLoadingMore = false;

        // Built last, because it reads the search mode and search text from the view model.
        createActionBar();
    }

    /**
     * Builds the bar for the current search mode; the cancel button and the search icon flip the
     * mode and call this again, so listeners are bound anew on every call.
     */
    public void createActionBar() {
        ActionBar actionBar = actionBar();

        actionBar.setElevation(0.0f);

        if (this.getViewModel().searchMode()) { //search bar
            // The search layout is inflated when there is no custom view yet, or when the current
            // one has no cancel button (it is the normal bar); otherwise the existing search bar
            // is reused.
            if (actionBar.getCustomView() == null) {
                this.createCustomNavigationBar(R.layout.actionbar_searches);
            }
            TextView cancelTextView = (TextView)actionBar.getCustomView().findViewById(R.id.navigation_cancel);
            if (cancelTextView == null) {
                this.createCustomNavigationBar(R.layout.actionbar_searches);
            }

            // Looked up again because the custom view may have just been replaced above.
            final TextView cancelTextViewFinal = (TextView)actionBar.getCustomView().findViewById(R.id.navigation_cancel);
            cancelTextViewFinal.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mSearchView != null) {
                        mSearchView.clearFocus();
                    }
                    MemberExamAnswerActivity.this.hideKeyboard();
                    // Leaving search mode and re-running createActionBar swaps the normal bar back
                    // in.
                    MemberExamAnswerActivity.this.getViewModel().setSearchMode(false);
                    MemberExamAnswerActivity.this.createActionBar();
                }
            });

            this.mSearchView = (ClearEditText)actionBar.getCustomView().findViewById(R.id.custom_search_view);
            this.mSearchView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                    // IME_NULL covers the Enter key as well as the keyboard's search action;
                    // either one stores the typed text in the view model and reloads from the
                    // first page.
                    if (i == EditorInfo.IME_ACTION_SEARCH || i == EditorInfo.IME_NULL) {
                        MemberExamAnswerActivity.this.getViewModel().setSearchText(MemberExamAnswerActivity.this.mSearchView.getText().toString());
                        MemberExamAnswerActivity.this.isLoadingMore = false;
                        MemberExamAnswerActivity.this.getViewModel().onRefresh();
                        MemberExamAnswerActivity.this.hideKeyboard();
                        return true;
                    }
                    return false;
                }
            });

            // When a search text already exists, it is restored with the keyboard hidden and the
            // cursor at its end; an empty text instead focuses the field and opens the keyboard so
            // typing can start at once.
            String searchText = this.getViewModel().searchText();
            if (TextUtils.isEmpty(searchText) == false) {
                this.mSearchView.setText(searchText);
                this.hideKeyboard();
                this.mSearchView.clearFocus();
                Editable editable = this.mSearchView.getText();
                if (editable instanceof Spannable) {
                    Selection.setSelection(editable, editable.length());
                }
            }
            else {
                this.mSearchView.setFocusable(true);
                this.mSearchView.setFocusableInTouchMode(true);
                this.mSearchView.requestFocus();
                this.showKeyboard(this.mSearchView);
            }

            // Search mode ends here, so the normal bar below is never built over the search bar.
            return;
        }



        this.createNavigationBar(R.layout.actionbar_member_exam_answer, R.id.navigation_titleview, R.id.navigation_left_touch_area,
                R.id.navigation_right_touch_area, group_name);

        this.setNavigationLeftBarButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MemberExamAnswerActivity.this.finish();
            }
        });

        final View mMoreBarArea = this.getNavigationRightBar();
        this.setNavigationRightBarButton(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new popup is built on every tap and kept in mPopMenu.
                mPopMenu = new PopMenu(MemberExamAnswerActivity.this);

                List<PopMenuItem> popMenuItemList = new ArrayList<>();

                popMenuItemList.add(new PopMenuItem(R.mipmap.icn_reset, getString(R.string.reset_rank)));


                // The height grows with the item count: 20 + 44 dp per item, so the single item
                // gives 64 dp, then converted to pixels. The x offset of minus the width plus 45
                // dp (-135 dp for a 180 dp menu) shifts the menu left of the more button.
                int width = Globals.dpToPx(180.0);
                int height = 20 + popMenuItemList.size() * 44;
                height = Globals.dpToPx(height);
                mPopMenu.setHeight(height).setWidth(width).showIcon(true)
                        .dimBackground(true).needAnimationStyle(true).setAnimationStyle(R.style.POPMENU_ANIM_STYLE)
                        .addMenuList(popMenuItemList)
                        .setOnMenuItemClickListener(new PopMenu.OnMenuItemClickListener() {
                            @Override
                            public void onMenuItemClick(int position) {
                                // Position 0 is the only entry, "reset rank"; it asks for
                                // confirmation and calls resetRank only on "yes".
                                if (position == 0) {
                                    MemberExamAnswerActivity.this.alertMessage(MemberExamAnswerActivity.this.getString(R.string.want_to_reset_rank),
                                            MemberExamAnswerActivity.this.getString(R.string.yes), MemberExamAnswerActivity.this.getString(R.string.no),
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialogInterface, int i) {
                                                    MemberExamAnswerActivity.this.getViewModel().resetRank();
                                                }
                                            });

                                    return;
                                }
                            }
                        }).showAsDropDown(mMoreBarArea, width * (-1) + Globals.dpToPx(45.0), 0);
            }
        });

        // The search icon lives on the normal bar's layout; tapping it turns search mode on and
        // rebuilds the bar.
        this.mSearchImageView = (ImageView) actionBar.getCustomView().findViewById(R.id.navigation_search_imageview);
        this.mSearchImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MemberExamAnswerActivity.this.getViewModel().setSearchMode(true);
                MemberExamAnswerActivity.this.createActionBar();
            }
        });

        actionBar.show();
    }

    /**
     * Writes the thumbnail straight into the adapter's item at that index, so the row shows it on
     * the next redraw even when the redraw here is skipped.
     */
    @Override
    public void loadThumbnailCompleted(int index, String thumbnail) {
        GroupMember groupMember = this.mAdapter.getItem(index);
        groupMember.userThumbnail = thumbnail;
        if (!mIsLoading) {
            this.mAdapter.notifyDataSetChanged();
        }

    }

    @Override
    public void showView(ArrayList<GroupMember> groupMemberArrayList) {
        this.mAdapter.setItems(groupMemberArrayList);
        if (this.getViewModel().noMoreData()) {
            this.loadMoreShowSuccess(false);
        } else {
            this.loadMoreShowSuccess(true);
        }
    }

    @Override
    public void loadMoreCompleted(ArrayList<GroupMember> groupMemberArrayList) {
        // A null list means the page load failed: the flag is cleared, the footer shows failure,
        // and the rows already shown stay as they were.
        if (groupMemberArrayList == null) {
            mIsLoading = false;
            this.loadMoreShowFail();
            return;
        }

        // The adapter's items are replaced by the list passed in, not appended to.
        mAdapter.setItems(groupMemberArrayList);

        mIsLoading = false;
        if (this.getViewModel().noMoreData()) {
            this.loadMoreShowSuccess(false);
        } else {
            this.loadMoreShowSuccess(true);
        }
    }
    private boolean isLoadingMore;
    @Override
    public void onLoadMore() {
        super.onLoadMore();
        mIsLoading = true;
        this.getViewModel().loadMore();
    }

    private PopMenu mPopMenu;
}
