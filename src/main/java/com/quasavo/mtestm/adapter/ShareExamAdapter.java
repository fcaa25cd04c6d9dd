/*
 * Lists exams other users have shared. Each row shows the sender's avatar and name, an optional
 * message, the exam's title and author, formatted favorite and download counts, and the creation
 * time. setItems copies the given entries into a fresh list, addItems appends, and getView binds
 * each row, loading the avatar asynchronously through the shared ImageLoader. Tapping the avatar
 * reports the sender's id and name through the callback.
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
import com.quasavo.mtestm.common.MTODataConverter;
import com.quasavo.mtestm.model.ReceivedExam;

import java.util.ArrayList;

public class ShareExamAdapter extends BaseAdapter {
	
	/**
	 * Fired from a tap on a row's avatar, with that row's sender id and name.
	 */
	public interface ShareExamCallBack {
		void onClickSender(String senderId, String senderName);
	}
	
	ShareExamCallBack mCallBack;

	private LayoutInflater mInflater;
	/**
	 * Starts empty, and setItems always builds a new list, so getCount can call size without a
	 * null check.
	 */
	private ArrayList<ReceivedExam> mItems = new ArrayList<>();

	public ShareExamAdapter(Context context, ShareExamCallBack inputCallBack) {
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mCallBack = inputCallBack;
	}
	
	public void setItems(ArrayList<ReceivedExam> items) {
		// A new list is built and filled, so later changes to the caller's list do not alter the
		// adapter, though the ReceivedExam objects themselves are shared; a null argument simply
		// clears the list.
		mItems = new ArrayList<>();
		if(items != null) {
			for (int i = 0; i < items.size(); i++) {
				mItems.add(items.get(i));
			}
		}
		notifyDataSetChanged();
	}
	
	/**
	 * Appends after the current entries; null input is ignored.
	 */
	public void addItems(ArrayList<ReceivedExam> items) {
		if (items == null) {
			return;
		}
		if (mItems == null) {
			mItems = new ArrayList<>();
		}
		for (int i = 0; i < items.size(); i++) {
			mItems.add(items.get(i));
		}
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return mItems.size();
	}
	
	@Override
	public ReceivedExam getItem(int position) {
		// Positions past the end return null rather than throwing.
		if (position >= mItems.size()) {
			return null;
		}
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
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
	public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
		View rowView = convertView;
		if (rowView == null) {
			holder = new ViewHolder();
			rowView = mInflater.inflate(R.layout.listitem_share_exam, parent, false);
			holder.loadingView = rowView.findViewById(R.id.loading_thumbnail);
			holder.thumbnailView = (ImageView)rowView.findViewById(R.id.thumbnail);
			holder.senderView = (TextView)rowView.findViewById(R.id.value_sender);
			holder.messageView = (TextView)rowView.findViewById(R.id.value_message);
			holder.titleView = (TextView)rowView.findViewById(R.id.value_title);
			holder.authorView = (TextView)rowView.findViewById(R.id.value_author);
			holder.favoritedView = (TextView)rowView.findViewById(R.id.value_favorite_count);
			holder.downloadedView = (TextView)rowView.findViewById(R.id.value_download_count);
			holder.createdView = (TextView)rowView.findViewById(R.id.value_created);

            rowView.setTag(holder);
		} else {
			holder = (ViewHolder)rowView.getTag();
		}

        // A contact-manager URL is looked up only for senders flagged with senderHasThumbnail.
        String pictureURL = mItems.get(position).senderHasThumbnail ? Globals.contactManager().getThumbnailURL(mItems.get(position).senderId) : "";
        // Final copies let the loader's callbacks reach this row's views after getView has
        // returned.
        final View loadingView = holder.loadingView;
        final ImageView thumbnailIV = holder.thumbnailView;
        ImageLoader.getInstance().displayImage(pictureURL, thumbnailIV, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
                // While loading, the placeholder is shown and the image hidden; each of the other
                // callbacks does the reverse.
                loadingView.setVisibility(View.VISIBLE);
                thumbnailIV.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                // Failure and cancellation both fall back to the default avatar.
                thumbnailIV.setImageResource(R.mipmap.icn_share_avatar_default);
                thumbnailIV.setVisibility(View.VISIBLE);
                loadingView.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                // A completed load with no bitmap also gets the default avatar, so the image view
                // is not shown without a picture set here.
                if(loadedImage == null){
                    thumbnailIV.setImageResource(R.mipmap.icn_share_avatar_default);
                }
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
		// Rebound on each bind so a recycled row reports the sender at its current position.
		holder.thumbnailView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mCallBack.onClickSender(mItems.get(position).senderId, mItems.get(position).senderName);
            }
        });
		
		// sender
        holder.senderView.setText(mItems.get(position).senderName);

		// message
		if (!mItems.get(position).message.equals("")) {
			holder.messageView.setText(mItems.get(position).message);
			holder.messageView.setVisibility(View.VISIBLE);
		} else {
			// GONE removes the message view from the layout entirely, so rows without a message
			// take no extra space.
			holder.messageView.setVisibility(View.GONE);
		}

        holder.titleView.setText(mItems.get(position).title);
        holder.authorView.setText(mItems.get(position).authorName);
        // The counts and the creation time go through MTODataConverter for display instead of
        // being shown raw.
        holder.favoritedView.setText(MTODataConverter.localizedCount(mItems.get(position).favorited));
        holder.downloadedView.setText(MTODataConverter.localizedCount(mItems.get(position).downloaded));
        String timeAgoText = MTODataConverter.localizedTimeIntervalFrom(mItems.get(position).created);
        holder.createdView.setText(timeAgoText);

        return rowView;
	}

	/**
	 * Holds a row's views once they are found, kept in the row's tag so recycled rows skip
	 * findViewById.
	 */
	public static class ViewHolder {
		public ImageView thumbnailView;
		public View loadingView;
		public TextView senderView;
		public TextView messageView;
		
		public TextView titleView;
		public TextView authorView;
		public TextView favoritedView;
		public TextView downloadedView;
		public TextView createdView;
	}
}
