/*
 * Shows a ranked list of group members with their marking progress on one homework, lets the user
 * search it, and opens a member's answer-marking screen. The activity registers itself as the view
 * of its view model. The model pushes member lists through showView and loadMoreCompleted, and
 * thumbnail paths through loadThumbnailCompleted. createActionBar rebuilds the action bar each
 * time search mode is toggled, reading searchMode and searchText from the model. The isLoadingMore
 * flag stops thumbnail callbacks from redrawing the list while a page is loading and for 200 ms
 * after it arrives.
 */
package com.quasavo.mtestm.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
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
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import butterknife.ButterKnife;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.model.GroupMember;
import com.quasavo.mtestm.view.CircleImageView;
import com.quasavo.mtestm.view.ClearEditText;
import com.quasavo.mtestm.viewinterface.IGroupHomeworkMemberMarkView;
import com.quasavo.mtestm.viewmodel.GroupHomeworkMemberMarkModel;

import java.util.ArrayList;
import java.util.Locale;

public class GroupHomeworkMemberMarkActivity extends BaseActivity<IGroupHomeworkMemberMarkView, GroupHomeworkMemberMarkModel> implements IGroupHomeworkMemberMarkView {
    /**
     * Set true by onLoadMore. Cleared when a page fails, when a search is submitted, and 200 ms
     * after a page succeeds. While it is true, loadThumbnailCompleted stores the path but skips
     * the redraw.
     */
    private boolean isLoadingMore;
    MemberScoreAdapter mScoreAdapter;
    ClearEditText mSearchView;
    ListView mListView;
    ImageView mSearchImageView;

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
        mScoreAdapter = new MemberScoreAdapter(this, new MyCallBack() {
        });
        mListView.setAdapter(mScoreAdapter);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                GroupMember member = mScoreAdapter.getItem(position);
                // A tap opens the report only for members with at least one mark to do. Tapping a
                // member whose totalMarkCount is 0 does nothing.
                if (member.totalMarkCount > 0) {
                    getViewModel().seeAnswerMarkReport(member);
                }
            }
        });

        loadMoreInit(mListView);
        setModelView(this);
        isLoadingMore = false;
        createActionBar();
    }

    public void createActionBar() {
        ActionBar actionBar = this.actionBar();
        actionBar.setElevation(0);

        // Search mode installs the custom search bar. Otherwise the homework-marks navigation bar
        // with a search icon is installed, and the two modes swap by calling this method again.
        if (this.getViewModel().searchMode()) {
            if (actionBar.getCustomView() == null) {
                createCustomNavigationBar(R.layout.actionbar_searches);
            }
            TextView cancel = (TextView) actionBar.getCustomView().findViewById(R.id.navigation_cancel);
            // A custom view may already be present without the cancel button, for example the
            // homework-marks bar installed by the other branch. In that case the search layout is
            // inflated again before its views are looked up.
            if (cancel == null) {
                createCustomNavigationBar(R.layout.actionbar_searches);
            }
            ((TextView) actionBar.getCustomView().findViewById(R.id.navigation_cancel)).setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mSearchView != null) {
                        mSearchView.clearFocus();
                    }
                    GroupHomeworkMemberMarkActivity.this.hideKeyboard();
                    // Only the mode is switched here; the model's search text is left as it is.
                    // Rebuilding afterwards replaces the search bar with the normal bar.
                    GroupHomeworkMemberMarkActivity.this.getViewModel().setSearchMode(false);
                    GroupHomeworkMemberMarkActivity.this.createActionBar();
                }
            });

            mSearchView = (ClearEditText) actionBar.getCustomView().findViewById(R.id.custom_search_view);
            mSearchView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // UNSPECIFIED is accepted too, on key down only, so keyboards that report no
                    // specific action still start the search once.
                    if (actionId == EditorInfo.IME_ACTION_SEARCH ||
                    (actionId == EditorInfo.IME_ACTION_UNSPECIFIED &&
                    (event == null || event.getAction() == KeyEvent.ACTION_DOWN))) {
                        // The typed text is stored in the model before onRefresh is called.
                        // isLoadingMore is reset so that thumbnail callbacks redraw rows again.
                        GroupHomeworkMemberMarkActivity.this.getViewModel().setSearchText(mSearchView.getText().toString());
                        isLoadingMore = false;
                        getViewModel().onRefresh();
                        GroupHomeworkMemberMarkActivity.this.hideKeyboard();
                        return true;
                    }
                    return false;
                }
            });

            String searchText = this.getViewModel().searchText();
            // With saved text, the field is refilled, the keyboard is hidden and the cursor goes
            // to the end. With no text, the field takes focus and the keyboard opens for typing.
            if (!TextUtils.isEmpty(searchText)) {
                mSearchView.setText(searchText);
                this.hideKeyboard();
                mSearchView.clearFocus();
                Editable editable = mSearchView.getText();
                if (editable instanceof Spannable) {
                    // Selection.setSelection needs a Spannable. For the text "ab" the cursor is
                    // placed at index 2.
                    Selection.setSelection(editable, editable.length());
                }
            } else {
                mSearchView.setFocusable(true);
                mSearchView.setFocusableInTouchMode(true);
                mSearchView.requestFocus();
                showKeyboard(mSearchView);
            }
        } else {
            // The normal bar shows the homework marking detail title, with left and right touch
            // areas.
            this.createNavigationBar(R.layout.actionbar_homeworkmarks,
            R.id.navigation_titleview, R.id.navigation_left_touch_area,
            R.id.navigation_right_touch_area,
            this.getString(R.string.homework_marking_detail));

            // The search icon lives in the custom view that createNavigationBar has just
            // installed, so it is looked up only after that call.
            mSearchImageView = (ImageView) actionBar.getCustomView().findViewById(R.id.navigation_search_imageview);
            mSearchImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getViewModel().setSearchMode(true);
                    GroupHomeworkMemberMarkActivity.this.createActionBar();
                }
            });
            this.setNavigationLeftBarButton(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    GroupHomeworkMemberMarkActivity.this.finish();
                }
            } );
            actionBar.show();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // getView reads local marked counts from the model on every redraw. Redrawing on resume
        // therefore shows marks made on the answer screen.
        this.mScoreAdapter.notifyDataSetChanged();
    }

    @Override
    public Class<GroupHomeworkMemberMarkModel> getViewModelClass() {
        return GroupHomeworkMemberMarkModel.class;
    }

    @Override
    public void loadThumbnailCompleted(int position, String filePath) {
        // ArrayList.get throws if the position is outside the current list. The path is saved on
        // the member even when the redraw is skipped, so it appears on the next redraw.
        GroupMember member = mScoreAdapter.getItem(position);
        member.userThumbnail = filePath;
        if (isLoadingMore) {
            return;
        }
        mScoreAdapter.notifyDataSetChanged();
    }

    @Override
    public void showView(ArrayList<GroupMember> viewModels) {
        this.mScoreAdapter.setItems(viewModels);
    }

    @Override
    public void loadMoreCompleted(ArrayList<GroupMember> viewModels) {
        // A null list marks a failed page. The footer shows the failure and the flag clears at
        // once, unlike the success path.
        if (viewModels == null) {
            this.loadMoreShowFail();
            isLoadingMore = false;
            return;
        }
        this.mScoreAdapter.setItems(viewModels);
        // The footer is told whether more pages remain: noMoreData true passes false.
        if (this.getViewModel().noMoreData()) {
            this.loadMoreShowSuccess(false);
        } else {
            this.loadMoreShowSuccess(true);
        }
        this.mScoreAdapter.notifyDataSetChanged();
        // The Handler uses the calling thread's looper. Thumbnail completions in the 200 ms after
        // the new page lands do not trigger their own redraws.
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
        // The flag is set before the load starts, so thumbnail callbacks during the load skip
        // redraws.
        isLoadingMore = true;
        getViewModel().loadMore();
    }

    @Override
    public void seeAnswerMarkReport(String groupMemberId, String memberName, boolean hasThumbnail, String examId) {
        Intent intent = new Intent();
        intent.setClass(this, CreatedHWMarkAnswerActivity.class);
        intent.putExtra("ARG_EXAM_ID", examId);
        intent.putExtra("ARG_GROUP_MEMBER_ID", groupMemberId);
        intent.putExtra("ARG_GROUP_MEMBER_NAME", memberName);
        intent.putExtra("ARG_GROUP_MEMBER_HAS_THUMBNAIL", hasThumbnail);
        intent.putExtra("ARG_HOMEWORK_HANDLE", getViewModel().getHomework().getInstanceHandle());
        startActivity(intent);
    }

    public interface MyCallBack {
    }

    /**
     * Holds the current member list by reference. setItems swaps the whole list and notifies the
     * ListView.
     */
    private class MemberScoreAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        ArrayList<GroupMember> mItems;
        private Context mContext;
        MyCallBack myCallBack;

        public MemberScoreAdapter(Context context, MyCallBack callBack) {
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mContext = context;
            myCallBack = callBack;
        }

        public void setItems(ArrayList<GroupMember> members) {
            this.mItems = members;
            this.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // Before any list is set, the adapter reports zero rows.
            if (mItems == null) {
                return 0;
            }
            return this.mItems.size();
        }

        @Override
        public long getItemId(int position) {
            // The row id is the position itself.
            return position;
        }

        @Override
        public GroupMember getItem(int position) {
            // Needs setItems to have been called first; with mItems null this throws a
            // NullPointerException.
            return this.mItems.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;

            View view = null;
            // A new row is inflated only when none is recycled. Its child views are cached in a
            // ViewHolder stored as the row's tag, and recycled rows reuse them.
            if (convertView == null) {
                holder = new ViewHolder();
                view = mInflater.inflate(R.layout.listitem_member_exam_answer, parent, false);

                holder.loadingView = view.findViewById(R.id.loading_thumbnail);
                holder.thumbnailView = (CircleImageView) view.findViewById(R.id.thumbnail);
                holder.mRanking = (TextView) view.findViewById(R.id.tv_ranking);
                holder.mName = (TextView) view.findViewById(R.id.value_name);
                holder.mScore = (TextView) view.findViewById(R.id.tv_score);

                view.setTag(holder);
            } else {
                view = convertView;
                holder = (ViewHolder) view.getTag();
            }
            // Ranking is position plus one, so the first row shows "1".
            holder.mRanking.setText("" + (position + 1));
            holder.mName.setText(mItems.get(position).name);


            // Prefers the model's local count for this member and falls back to the member's
            // markedCount only when the local count is 0. With local 0, markedCount 3 and total 5
            // the row shows "3/5". With local 2 it shows "2/5", whatever markedCount is.
            int localMarkedCount = GroupHomeworkMemberMarkActivity.this.getViewModel().getItemLocalMarkedCount(position, mItems.get(position).id);
            if (localMarkedCount == 0 && mItems.get(position).markedCount > 0) {
                localMarkedCount = mItems.get(position).markedCount;
            }
            // A member with no marks to do shows an empty score.
            if (mItems.get(position).totalMarkCount > 0) {
                // Locale.US keeps the digits ASCII in every locale.
                String scoretext = String.format(Locale.US, "%d/%d", localMarkedCount, mItems.get(position).totalMarkCount);
                holder.mScore.setText(scoretext);
            } else {
                holder.mScore.setText("");
            }
            String thumbnailUrl = "";
            // The contact manager supplies a URL only for members flagged hasThumbnail.
            if (mItems.get(position).hasThumbnail) {
                thumbnailUrl = Globals.contactManager().getThumbnailURL(mItems.get(position).id);
            }
            // The listener captures this row's holder. While loading it shows the spinner and
            // hides the image. On failure or cancel it shows the default avatar, and every end
            // state makes the image visible again.
            ImageLoader.getInstance().displayImage(thumbnailUrl, holder.thumbnailView, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {
                    holder.loadingView.setVisibility(View.VISIBLE);
                    holder.thumbnailView.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    holder.thumbnailView.setImageResource(R.mipmap.icn_share_avatar_default);
                    holder.thumbnailView.setVisibility(View.VISIBLE);
                    holder.loadingView.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    // A completed load with no bitmap also falls back to the default avatar.
                    if (loadedImage == null) {
                        holder.thumbnailView.setImageResource(R.mipmap.icn_share_avatar_default);
                    }
                    holder.thumbnailView.setVisibility(View.VISIBLE);
                    holder.loadingView.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                    holder.thumbnailView.setImageResource(R.mipmap.icn_share_avatar_default);
                    holder.thumbnailView.setVisibility(View.VISIBLE);
                    holder.loadingView.setVisibility(View.INVISIBLE);
                }
            });
            return view;
        }
    }

    /**
     * One holder exists per inflated row, attached as that row's tag.
     */
    static class ViewHolder {
        CircleImageView thumbnailView;
        View loadingView;
        TextView mRanking;
        TextView mName;
        TextView mScore;
    }
}
