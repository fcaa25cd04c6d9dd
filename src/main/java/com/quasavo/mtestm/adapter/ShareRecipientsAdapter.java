/*
 * Lists share recipients, each showing a name and an avatar that loads asynchronously. Rows are
 * reused through a ViewHolder tag. Each bind asks the shared ImageLoader to load the avatar. While
 * it loads, a loading view takes the image's place; when loading ends, the thumbnail shows again.
 * On failure or cancel, and on completion with no bitmap, the default avatar is shown. The list
 * starts empty rather than null, so getCount needs no null check.
 */
package com.quasavo.mtestm.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.model.ShareRecipient;

import java.util.ArrayList;

public class ShareRecipientsAdapter extends BaseAdapter {

	public interface ShareRecipientsCallBack {
    }
    ShareRecipientsCallBack mCallBack;

    private LayoutInflater mInflater;
    /**
     * Starts as an empty list, and setItems always puts a new, non-null list in its place.
     */
    private ArrayList<ShareRecipient> mUsers = new ArrayList<ShareRecipient>();

    public ShareRecipientsAdapter(Context context, ShareRecipientsCallBack callBack) {
        mInflater = (LayoutInflater)
            context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mCallBack = callBack;
    }
    
    /**
     * Copies the elements into a new list, so later changes to the caller's list do not affect the
     * adapter; null gives an empty list.
     */
    public void setItems(ArrayList<ShareRecipient> items){
        mUsers = new ArrayList<ShareRecipient>();
        if(items !=null){
            for(int i=0;i<items.size();i++){
                mUsers.add(items.get(i));
            }
        }
        notifyDataSetChanged();
    }


    /**
     * A null array is ignored; otherwise the recipients are appended at the end in order.
     */
    public void addItems(ShareRecipient[] items) {
        if (items == null) return;
        if(mUsers == null){
            mUsers = new ArrayList<ShareRecipient>();
        }
        for(int i = 0; i < items.length; i++){
            mUsers.add(items[i]);
        }
        notifyDataSetChanged();
    }

    public int getViewTypeCount() {
        return 1;
    }

    public int getItemViewType(int position) {
        return 0;
    }

    public int getCount() {
        return mUsers.size();
    }

    /**
     * A position at or past the end returns null instead of throwing; a negative position still
     * throws from ArrayList.get.
     */
    public ShareRecipient getItem(int position) {
        if (position >= mUsers.size()) return null;
        return mUsers.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.listitem_share_recipients, parent, false);
            holder.loadingView = convertView.findViewById(R.id.loading_thumbnail);
            holder.thumbnailView = (ImageView) convertView.findViewById(R.id.thumbnail);
            holder.nameView = (TextView) convertView.findViewById(R.id.value_name);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Recipients without a thumbnail get an empty URL, so they still go through the loader and
        // its listener below.
        String thumbnailUrl;
        if (mUsers.get(position).hasThumbnail) {
            thumbnailUrl = Globals.contactManager().getThumbnailURL(mUsers.get(position).mId);
        } else {
            thumbnailUrl = "";
        }

        final View loading = holder.loadingView;
        final ImageView thumbnail = holder.thumbnailView;
        // The listener holds the views of this row, so visibility is switched on the views in use
        // even after the row has been reused.
        ImageLoader.getInstance().displayImage(thumbnailUrl, thumbnail, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
                loading.setVisibility(View.VISIBLE);
                thumbnail.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                thumbnail.setImageResource(R.mipmap.icn_share_avatar_default);
                thumbnail.setVisibility(View.VISIBLE);
                loading.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                // Completion with no bitmap falls back to the default avatar, the same as failure
                // and cancel.
                if (loadedImage == null) {
                    thumbnail.setImageResource(R.mipmap.icn_share_avatar_default);
                }
                thumbnail.setVisibility(View.VISIBLE);
                loading.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {
                thumbnail.setImageResource(R.mipmap.icn_share_avatar_default);
                thumbnail.setVisibility(View.VISIBLE);
                loading.setVisibility(View.INVISIBLE);
            }
        });

        holder.nameView.setText(mUsers.get(position).mName);

        return convertView;
    }

    public static class ViewHolder {
        public View loadingView;
        public ImageView thumbnailView;
        public TextView nameView;
    }
}
