/*
 * Shows users with their avatars, loaded asynchronously through the shared ImageLoader, and hands
 * taps on the follow action back to the owner. The list is set by the owner and redrawn only when
 * the owner asks, since setItems does not notify. Each bind rebuilds the image listener and the
 * click listener for that row. The listener swaps a loading indicator and the avatar view, falling
 * back to a default avatar image when no bitmap arrives.
 */
package com.quasavo.mtestm.adapter;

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
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.common.MTOUser;
import com.quasavo.mtestm.view.CircleImageView;

import java.util.ArrayList;

/**
 * Lists users I follow or who follow someone: avatar, name, description and a follow action that
 * reports the row position to the callback.
 */
public class UserFollowAdapter extends BaseAdapter {

    /**
     * The callback gets the row position only; the owner finds the user through getItem.
     */
    public interface MyCallBack {
        void onClickFollowAction(int position);
    }

    public class ViewHolder {
        View loadingView;
        CircleImageView thumbnailView;
        TextView nameView;
        TextView descView;
        TextView followActionView;
    }

    private Context mContext;
    private LayoutInflater mInflater;
    MyCallBack mCallBack;
    /**
     * Starts empty so the list can be drawn before any setItems call.
     */
    ArrayList<MTOUser> mItems = new ArrayList<MTOUser>();

    public UserFollowAdapter(Context context, MyCallBack callBack) {
        mContext = context;
        mCallBack = callBack;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Keeps the caller's list itself, so follow changes made on its users show at the next redraw.
     */
    public void setItems(ArrayList<MTOUser> items) {
        // The list is not told to redraw here; the owner must call notifyDataSetChanged after
        // setting or changing the rows.
        mItems = items;
    }

    @Override
    public int getCount() {
        // A null list shows as an empty list.
        return mItems == null ? 0 : mItems.size();
    }

    @Override
    public MTOUser getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.listitem_user_follow, parent, false);
            holder.loadingView = convertView.findViewById(R.id.loading_thumbnail);
            holder.thumbnailView = (CircleImageView) convertView.findViewById(R.id.thumbnail);
            holder.nameView = (TextView) convertView.findViewById(R.id.value_name);
            holder.descView = (TextView) convertView.findViewById(R.id.value_desc);
            holder.followActionView = (TextView) convertView.findViewById(R.id.tv_follow_action);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        MTOUser user = mItems.get(position);

        // Without a thumbnail the URL stays empty, so the loader takes its failure or completion
        // path and the default avatar is shown.
        String url = "";
        if (user.hasThumbnail()) {
            url = Globals.contactManager().getThumbnailURL(user.Id());
        }
        // Copied into finals so the anonymous listener can reach the two views of this row.
        final View loadingView = holder.loadingView;
        final CircleImageView thumbnailIV = holder.thumbnailView;
        // The listener below keeps exactly one of the loading indicator and the avatar visible at
        // a time.
        ImageLoader.getInstance().displayImage(url, thumbnailIV, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String s, View view) {
                // The avatar is hidden but keeps its space while loading, so the row does not
                // change size.
                loadingView.setVisibility(View.VISIBLE);
                thumbnailIV.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onLoadingFailed(String s, View view, FailReason failReason) {
                // A failure is handled as a completed load with no bitmap, so the default avatar
                // is shown.
                onLoadingComplete(s, view, null);
            }

            @Override
            public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                // Only the null case sets an image here; with a bitmap the image set by the loader
                // is kept.
                if (bitmap == null) {
                    thumbnailIV.setImageResource(R.mipmap.icn_share_avatar_default);
                }
                thumbnailIV.setVisibility(View.VISIBLE);
                loadingView.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onLoadingCancelled(String s, View view) {
                // A cancelled load also ends with the default avatar and the indicator hidden.
                onLoadingComplete(s, view, null);
            }
        });

        holder.nameView.setText(user.displayedName());
        holder.descView.setText(user.desc());
        // The label follows the user's current follow state each time the row is bound.
        holder.followActionView.setText(mContext.getString(user.isMyFollow() ? R.string.following : R.string.add_follow));
        // Replaced on every bind so a recycled row reports its current position and not the one it
        // held before.
        holder.followActionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCallBack.onClickFollowAction(position);
            }
        });
        return convertView;
    }
}
