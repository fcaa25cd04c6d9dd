/*
 * Lists server contacts offered for adding; each row shows an avatar, a display name and either an
 * Add button or an added label. The AddContactsCallBack given by the owner answers whether a user
 * is already added and whether a thumbnail exists, and receives the Add tap. The avatar URL comes
 * from the contact manager and is loaded asynchronously, with a loading view shown until the load
 * ends. A tap only calls the callback, so a row's added state is recomputed only when getView runs
 * again.
 */
package com.quasavo.mtestm.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.quasavo.mtestm.Globals;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.common.MTOUser;
import com.quasavo.mtestm.model.ServerContact;
import com.quasavo.mtestm.view.CircleImageView;

import java.util.ArrayList;

public class AddContactsAdapter extends BaseAdapter {

    public static class ViewHolder {
        public View loadingView;
        public CircleImageView thumbnailView;
        public TextView nameView;
        public Button addButton;
        public TextView addedView;
    }

    public interface AddContactsCallBack {
        boolean isAdded(String userId);
        boolean contactHasThumbnail(String userId);
        void onAddContact(MTOUser user);
    }

    /**
     * Must be non-null: getView calls it for every row and from every Add tap.
     */
    AddContactsCallBack mCallBack = null;
    /**
     * Starts empty so getCount is 0 before setItems; setItems keeps the caller's list rather than
     * copying it.
     */
    private ArrayList<ServerContact> mUsers = new ArrayList<>();


    private LayoutInflater mInflater;

    public AddContactsAdapter(Context context, AddContactsCallBack callback) {
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mCallBack = callback;
    }

    public void setItems(ArrayList<ServerContact> users) {
        mUsers = users;
        notifyDataSetChanged();
    }

    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public int getCount() {
        return mUsers.size();
    }

    @Override
    public ServerContact getItem(int position) {
        // Returns null for a position past the end instead of throwing; a negative position still
        // throws.
        if(position >= mUsers.size()) {
            return null;
        }
        return mUsers.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Uses the position as id, so ids are not stable across setItems.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            // Inflating against the parent without attaching keeps the row root's layout
            // parameters.
            convertView = mInflater.inflate(R.layout.listitem_add_contacts, parent, false);

            holder.loadingView = convertView.findViewById(R.id.loading_thumbnail);
            holder.thumbnailView = (CircleImageView) convertView.findViewById(R.id.thumbnail);
            holder.nameView = (TextView) convertView.findViewById(R.id.value_name);
            holder.addButton = (Button) convertView.findViewById(R.id.button_add);
            holder.addedView = (TextView) convertView.findViewById(R.id.value_added);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Stays empty when the callback reports no thumbnail, yet the loader is still called so
        // the listener settles the avatar and loading views for this recycled row.
        String imageURL = "";
        if(mCallBack.contactHasThumbnail(mUsers.get(position).user.Id())) {
            imageURL = Globals.contactManager().getThumbnailURL(
                    mUsers.get(position).user.Id());
        }
        // Final copies so the anonymous listener can reach this row's views after getView returns.
        final View loadingView = holder.loadingView;
        final CircleImageView thumbnailImageView = holder.thumbnailView;

        ImageLoader.getInstance().displayImage(
            imageURL, thumbnailImageView, new ImageLoadingListener() {

                @Override
                public void onLoadingStarted(String s, View view) {
                    // While loading, the loading view covers the avatar slot and the thumbnail is
                    // hidden.
                    loadingView.setVisibility(View.VISIBLE);
                    thumbnailImageView.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onLoadingFailed(String s, View view, FailReason failReason) {
                    thumbnailImageView.setImageResource(R.mipmap.icn_share_avatar_default);
                    thumbnailImageView.setVisibility(View.VISIBLE);
                    loadingView.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                    // A completed load without a bitmap falls back to the default avatar.
                    if (bitmap == null) {
                        thumbnailImageView.setImageResource(R.mipmap.icn_share_avatar_default);
                    }
                    thumbnailImageView.setVisibility(View.VISIBLE);
                    loadingView.setVisibility(View.INVISIBLE);
                }

                @Override
                public void onLoadingCancelled(String s, View view) {
                    // A cancelled load also ends with the default avatar and the loading view
                    // hidden.
                    thumbnailImageView.setImageResource(R.mipmap.icn_share_avatar_default);
                    thumbnailImageView.setVisibility(View.VISIBLE);
                    loadingView.setVisibility(View.INVISIBLE);
                }
            });


        holder.nameView.setText(mUsers.get(position).user.displayedName());

        // Both views are set on every bind because a recycled row may still show the previous
        // contact's state.
        if (mCallBack.isAdded(mUsers.get(position).user.Id())) {
            holder.addedView.setVisibility(View.VISIBLE);
            holder.addButton.setVisibility(View.GONE);
        } else {
            holder.addedView.setVisibility(View.GONE);
            holder.addButton.setVisibility(View.VISIBLE);
        }
        // The listener is replaced on each bind and captures the final position; the user is read
        // from mUsers when tapped.
        holder.addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCallBack.onAddContact(mUsers.get(position).user);
            }
        });

        return convertView;
    }
}
