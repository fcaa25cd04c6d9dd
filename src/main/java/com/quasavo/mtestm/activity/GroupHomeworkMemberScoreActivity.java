/*
 * Shows a ranked list of group members and their scores for one homework, backed by a view model
 * that pushes rows in through showView, loadMoreCompleted and loadThumbnailCompleted. The action
 * bar is rebuilt by createActionBar from the view model's search mode, so both the search toggle
 * and the cancel button route through it. The normal bar also offers an Excel export; the view
 * model reports the finished file back through generateExcelSuccess, which opens a share sheet.
 * The isLoadingMore flag, shared by the paging and thumbnail callbacks, keeps thumbnail results
 * from refreshing the list while a page is loading.
 */
package com.quasavo.mtestm.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.FileProvider;

import butterknife.ButterKnife;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.model.GroupMember;
import com.quasavo.mtestm.view.CircleImageView;
import com.quasavo.mtestm.view.ClearEditText;
import com.quasavo.mtestm.view.popmenu.PopMenu;
import com.quasavo.mtestm.view.popmenu.PopMenuItem;
import com.quasavo.mtestm.viewinterface.IGroupHomeworkMemberScoreView;
import com.quasavo.mtestm.viewmodel.GroupHomeworkMemberScoreModel;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class GroupHomeworkMemberScoreActivity extends BaseActivity<IGroupHomeworkMemberScoreView, GroupHomeworkMemberScoreModel> implements IGroupHomeworkMemberScoreView {

    ListView mListView;
    /**
     * True from onLoadMore until a page result arrives; cleared at once on failure or on a new
     * search, and 200 ms after a successful page.
     */
    private boolean isLoadingMore;
    MemberScoreAdapter mScoreAdapter;
    ClearEditText mSearchView;
    ImageView mSearchImageView;
    private PopMenu mPopMenu;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_member_score);
        ButterKnife.bind(this);
        mListView = (ListView) findViewById(R.id.list_view_main);

        // The callback interface declares no methods, so this anonymous instance carries no
        // behaviour.
        mScoreAdapter = new MemberScoreAdapter(this, new MyCallBack() {
        });
        mListView.setAdapter(mScoreAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                GroupMember item = mScoreAdapter.getItem(position);
                // Only members who have handed in open their answers; taps on other rows do
                // nothing.
                if(item.isHandedIn){
                    getViewModel().seeMemberAnswer(item);
                }
            }
        });
        loadMoreInit(mListView);
        setModelView(this);

        isLoadingMore = false;

        createActionBar();
    }

    /**
     * Builds either the search bar or the normal bar, depending on the view model's searchMode.
     * Each toggle flips that flag and calls this method again, so the bar is always rebuilt from
     * scratch.
     */
    public void createActionBar(){
        ActionBar actionBar = actionBar();
        actionBar.setElevation(0);
        if (getViewModel().searchMode()) {
            // The search layout is inflated if there is no custom view yet, or if the current one
            // has no cancel button, as happens when the normal bar is still showing.
            if (actionBar.getCustomView() == null) createCustomNavigationBar(R.layout.actionbar_searches);
            if (((TextView) actionBar.getCustomView().findViewById(R.id.navigation_cancel)) == null) {
                createCustomNavigationBar(R.layout.actionbar_searches);
            }
            ((TextView) actionBar.getCustomView().findViewById(R.id.navigation_cancel)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mSearchView != null)
                        mSearchView.clearFocus();
                    hideKeyboard();
                    getViewModel().setSearchMode(false);
                    createActionBar();
                }
            });
            // Looked up again on every rebuild, because the bar may have just been re-inflated and
            // the old reference would point at a discarded view.
            mSearchView = (ClearEditText) actionBar.getCustomView().findViewById(R.id.custom_search_view);
            mSearchView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Detect when the search key is tapped.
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
            String searchString = getViewModel().searchText();
            // When returning to a saved search, the text is restored with the cursor at its end
            // and the keyboard hidden. An empty search instead takes focus and opens the keyboard,
            // ready for typing.
            if (!TextUtils.isEmpty(searchString)) {
                mSearchView.setText(searchString);
                hideKeyboard();
                mSearchView.clearFocus();
                Editable etext = mSearchView.getText();
                if (etext instanceof Spannable) {
                    Selection.setSelection(etext, etext.length());
                }
            } else {
                mSearchView.setFocusable(true);
                mSearchView.setFocusableInTouchMode(true);
                mSearchView.requestFocus();
                showKeyboard(mSearchView);
            }
        } else {
            // Normal mode shows the title, a back button that closes the screen, a search icon,
            // and a "more" button that opens the export menu.
            createNavigationBar(R.layout.actionbar_homeworkscores, R.id.navigation_titleview, R.id.navigation_left_touch_area, R.id.navigation_right_touch_area, getString(R.string.homework_progress));
            final View mMoreBarArea = getNavigationRightBar();
            mSearchImageView = (ImageView) actionBar.getCustomView().findViewById(R.id.navigation_search_imageview);
            mSearchImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getViewModel().setSearchMode(true);
                    createActionBar();
                }
            });
            setNavigationLeftBarButton(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            setNavigationRightBarButton(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mPopMenu = new PopMenu(GroupHomeworkMemberScoreActivity.this);
                    List<PopMenuItem> menuList = new ArrayList<>();
                    menuList.add(new PopMenuItem(R.mipmap.icn_export_excel, getString(R.string.generate_excel)));

                    // Sized for 20 dp of padding plus 44 dp per item; with the single export item
                    // that gives 64 dp high by 180 dp wide.
                    int width = Globals.dpToPx(180);
                    int height = Globals.dpToPx(20 + 44 * menuList.size());

                    // The x offset of -180 dp + 45 dp = -135 dp shifts the menu left, so it opens
                    // under the "more" button instead of running off the right edge.
                    mPopMenu.setHeight(height).setWidth(width).showIcon(true).dimBackground(true).needAnimationStyle(true).setAnimationStyle(R.style.POPMENU_ANIM_STYLE).addMenuList(menuList).setOnMenuItemClickListener(new PopMenu.OnMenuItemClickListener() {
                        @Override
                        public void onMenuItemClick(int position) {
                            // Position 0 is the only item, the Excel export.
                            if(position == 0){
                                getViewModel().generateExcel();
                            }
                        }
                    }).showAsDropDown(mMoreBarArea, -1 * width + Globals.dpToPx(45), 0);
                }
            });
            actionBar.show();
        }
    }

    @Override
    public void generateExcelSuccess(String excelFileFullPath) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        File file = new File(excelFileFullPath);
        if (file.exists()) {
            Uri contentUri = FileProvider.getUriForFile(getApplicationContext(), getApplicationContext().getPackageName() + ".provider", file);
            shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
            shareIntent.setType(MimeTypeMap.getSingleton().getMimeTypeFromExtension("xls"));
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            if (shareIntent.resolveActivity(getApplicationContext().getPackageManager()) != null) {
                startActivity(shareIntent);
            }
        }
    }

    /**
     * Renders one row per member; its list is replaced wholesale by setItems.
     */
    public class MemberScoreAdapter extends BaseAdapter {

        private LayoutInflater mInflater;
        private Context mContext;
        MyCallBack myCallBack;
        ArrayList<GroupMember> mItems;

        public MemberScoreAdapter(Context context, MyCallBack myCallBack) {
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mContext = context;
            this.myCallBack = myCallBack;
        }

        /**
         * Keeps the caller's list reference and redraws every visible row.
         */
        public void setItems(ArrayList<GroupMember> items) {
            mItems = items;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // Before any data has arrived, the list shows zero rows.
            if (mItems == null)
                return 0;
            return mItems.size();
        }

        @Override
        public GroupMember getItem(int position) {
            return mItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;
            // A recycled row reuses its cached views through the holder stored in its tag, so the
            // lookups only run when a row is first inflated.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.listitem_member_exam_answer, parent, false);
                holder.loadingView = convertView.findViewById(R.id.loading_thumbnail);
                holder.thumbnailView = (CircleImageView) convertView.findViewById(R.id.thumbnail);
                holder.mRanking = (TextView) convertView.findViewById(R.id.tv_ranking);
                holder.mName = (TextView) convertView.findViewById(R.id.value_name);
                holder.mScore = (TextView) convertView.findViewById(R.id.tv_score);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // The rank is simply position + 1, so it depends on the view model supplying members
            // already sorted.
            holder.mRanking.setText(position + 1 + "");
            holder.mName.setText(mItems.get(position).name);
            if(mItems.get(position).isHandedIn) {
                int submitCount = mItems.get(position).handedNo;

                String score = String.format(Locale.US, getString(R.string.n_points), mItems.get(position).score);
                // A member with a positive handedNo gets the "redo" score format; a member who has
                // not handed in gets an empty score.
                if(submitCount > 0){
                    score = String.format(Locale.US, getString(R.string.n_points_redo), mItems.get(position).score);
                }
                holder.mScore.setText(score);
            } else {
                holder.mScore.setText("");
            }
            // thumbnail
            String url = "";
            // Members without a thumbnail pass an empty URL to the loader.
            if (mItems.get(position).hasThumbnail) {
                url = Globals.contactManager().getThumbnailURL(mItems.get(position).id);
            }
            // Copied into finals so the loader's callbacks can switch between the spinner and the
            // avatar for this row.
            final CircleImageView thumbnailIV = holder.thumbnailView;
            final View loadingView = holder.loadingView;
            ImageLoader.getInstance().displayImage(url, thumbnailIV, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    loadingView.setVisibility(View.VISIBLE);
                    thumbnailIV.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    thumbnailIV.setImageResource(R.mipmap.icn_share_avatar_default);
                    thumbnailIV.setVisibility(View.VISIBLE);
                    loadingView.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    if (loadedImage == null)
                        thumbnailIV.setImageResource(R.mipmap.icn_share_avatar_default);
                    thumbnailIV.setVisibility(View.VISIBLE);
                    loadingView.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                    thumbnailIV.setImageResource(R.mipmap.icn_share_avatar_default);
                    thumbnailIV.setVisibility(View.VISIBLE);
                    loadingView.setVisibility(View.INVISIBLE);
                }
            });

            return convertView;
        }
    }

    /**
     * Caches a row's views so getView can skip findViewById on recycled rows.
     */
    static class ViewHolder {
        View loadingView;
        CircleImageView thumbnailView;
        TextView mRanking;
        TextView mName;
        TextView mScore;
    }

    public interface MyCallBack {

    }

    @Override
    public void showView(ArrayList<GroupMember> groupStudents) {
        mScoreAdapter.setItems(groupStudents);
    }

    @Override
    public void loadMoreCompleted(ArrayList<GroupMember> groupStudents) {
        if (groupStudents == null) {
            loadMoreShowFail();
            isLoadingMore = false;
            return;
        }
        mScoreAdapter.setItems(groupStudents);
        if (getViewModel().noMoreData()) {
            loadMoreShowSuccess(false);
        } else {
            loadMoreShowSuccess(true);
        }
        mScoreAdapter.notifyDataSetChanged();
        // The flag is cleared 200 ms later rather than at once, so thumbnail results that arrive
        // during the redraw do not trigger another refresh.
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
        // The flag is set before the request, so any thumbnail result that arrives meanwhile skips
        // its refresh.
        isLoadingMore = true;
        getViewModel().loadMore();
    }

    @Override
    public Class<GroupHomeworkMemberScoreModel> getViewModelClass() {
        return GroupHomeworkMemberScoreModel.class;
    }

    @Override
    public void loadThumbnailCompleted(int position, String url) {
        GroupMember member = mScoreAdapter.getItem(position);
        member.userThumbnail = url;
        if (!isLoadingMore) {
            mScoreAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void seeMemberReport(String uuid, String instanceUUID) {
        Intent intent = new Intent();
        intent.setClass(this, CreatedHWAnswerReportActivity.class);
        intent.putExtra("ARG_EXAM_ID", instanceUUID);
        intent.putExtra("ARG_GROUP_MEMBER_ID", uuid);
        intent.putExtra("ARG_HOMEWORK_HANDLE", getViewModel().getHomework().getInstanceHandle());
        startActivity(intent);
    }
}
