/*
 * Fills a ListView with ranking rows. The text fields come from each ExamRankUser, and Universal
 * Image Loader loads the avatar asynchronously into a circular image view, with a loading
 * indicator shown until the load ends. A row marked isTop leaves the rank column blank, shows a
 * separator and puts the formatted rank in the value column. Every other row shows its rank number
 * in the rank column and its localized duration in the value column. Rows are recycled through a
 * ViewHolder in the view's tag, so each branch has to set every field it touches.
 */
package com.quasavo.mtestm.adapter.levelexam;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.MTestMApplication;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.common.MTODataConverter;
import com.quasavo.mtestm.model.ExamRankUser;
import com.quasavo.mtestm.view.CircleImageView;

import java.util.ArrayList;
import java.util.Locale;

/**
 * The ranking of a level exam, in the rows of the exam ranking: rank, avatar, name, the highest
 * level reached and the time spent. My own row (isTop) shows my rank in place of the time.
 */
public class LEExamRankUserAdapter extends BaseAdapter {
    /**
     * The adapter owns this list, and setItems refills it instead of replacing it, so the caller's
     * list is never held by reference.
     */
    ArrayList<ExamRankUser> mItems = new ArrayList<ExamRankUser>();
    private LayoutInflater mInflater;

    public LEExamRankUserAdapter(Context context) {
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Copies the elements into the adapter's own list. users must not be null.
     */
    public void setItems(ArrayList<ExamRankUser> users) {
        mItems.clear();
        mItems.addAll(users);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public ExamRankUser getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.listitem_exam_rank_user, parent, false);
            holder.loadingView = convertView.findViewById(R.id.loading_thumbnail);
            holder.thumbnailView = (CircleImageView) convertView.findViewById(R.id.thumbnail);
            holder.mRanking = (TextView) convertView.findViewById(R.id.tv_ranking);
            holder.mName = (TextView) convertView.findViewById(R.id.value_name);
            holder.mDetail = (TextView) convertView.findViewById(R.id.value_detail);
            holder.mRankValue = (TextView) convertView.findViewById(R.id.tv_rank_value);
            holder.mTopSeparator = convertView.findViewById(R.id.layout_top_separator);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        ExamRankUser item = getItem(position);

        // Both branches set the rank column, the separator visibility and the value column,
        // because a recycled row may still carry the other kind's state.
        if (item.isTop) {
            holder.mRanking.setText("");
            holder.mTopSeparator.setVisibility(View.VISIBLE);
            holder.mRankValue.setText(String.format(Locale.US,
                    MTestMApplication.sContext.getString(R.string.rank_no), item.rank));
        } else {
            // Concatenating with a string turns the int rank into text; setText(int) would instead
            // treat the number as a string resource id.
            holder.mRanking.setText(item.rank + "");
            holder.mTopSeparator.setVisibility(View.GONE);
            holder.mRankValue.setText(MTODataConverter.localizedDuration(item.duration));
        }
        holder.mName.setText(item.name);
        // The level shown is maxLevelNo plus one, so a maxLevelNo of 2 appears as 3 in the
        // level_no string.
        holder.mDetail.setText(String.format(Locale.US,
                MTestMApplication.sContext.getString(R.string.level_no), item.maxLevelNo + 1));

        // An empty URL still goes through displayImage, which in this library ends in
        // onLoadingComplete with no bitmap, so the default avatar is shown.
        String thumbnailURL = "";
        if (item.hasThumbnail) {
            thumbnailURL = Globals.contactManager().getThumbnailURL(item.id);
        }
        // These are copied into final locals so the anonymous listener can capture them.
        final View loadingView = holder.loadingView;
        final CircleImageView thumbnailIV = holder.thumbnailView;
        ImageLoader.getInstance().displayImage(thumbnailURL, thumbnailIV, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String s, View view) {
                loadingView.setVisibility(View.VISIBLE);
                thumbnailIV.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onLoadingFailed(String s, View view, FailReason failReason) {
                // Failure and cancellation both go to onLoadingComplete with a null bitmap, so
                // both end with the default avatar visible and the indicator hidden.
                onLoadingComplete(s, view, null);
            }

            @Override
            public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                // When a bitmap arrives, the loader has already put it on the view, so only the
                // no-bitmap case needs the placeholder.
                if (bitmap == null) {
                    thumbnailIV.setImageResource(R.mipmap.icn_share_avatar_default);
                }
                // Using INVISIBLE rather than GONE keeps both views' space in the layout, so the
                // row does not shift while loading.
                thumbnailIV.setVisibility(View.VISIBLE);
                loadingView.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onLoadingCancelled(String s, View view) {
                onLoadingComplete(s, view, null);
            }
        });
        return convertView;
    }

    public class ViewHolder {
        TextView mRanking;
        View loadingView;
        CircleImageView thumbnailView;
        TextView mName;
        TextView mDetail;
        TextView mRankValue;
        View mTopSeparator;
    }
}
