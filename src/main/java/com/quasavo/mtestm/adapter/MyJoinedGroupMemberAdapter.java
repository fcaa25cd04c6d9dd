/*
 * Shows the members of a group, each row with the member's name, an avatar loaded through
 * ImageLoader, and an administrator label from a string resource when isAdmin is set. A thumbnail
 * URL is asked from the contact manager only for members flagged hasThumbnail; otherwise an empty
 * URL goes to the loader. Its listener falls back to the default avatar on failure, cancel or a
 * null bitmap. The MyCallBack interface declares no methods.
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
import com.quasavo.mtestm.model.GroupMember;
import com.quasavo.mtestm.view.CircleImageView;

import java.util.ArrayList;

public class MyJoinedGroupMemberAdapter extends BaseAdapter {

	/**
	 * Public, and replaced whole by setItems; getItem reads it with no bounds check, so an
	 * out-of-range position throws.
	 */
	public ArrayList<GroupMember> list = new ArrayList<GroupMember>();
	private Context mContext;
	private LayoutInflater mInflater;
	MyCallBack myCallBack;

	public interface MyCallBack {
	}

	public class ViewHolder {
		public View loadingView;
		public CircleImageView thumbnailView;
		public TextView memberNameView;
		public TextView memberManagerView;
	}

	/**
	 * mContext is kept because getView reads the administrator label from it.
	 */
	public MyJoinedGroupMemberAdapter(Context context, MyCallBack myCallBack) {
		mContext = context;
		this.myCallBack = myCallBack;
		mInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public void setItems(ArrayList<GroupMember> items) {
		// This does not call notifyDataSetChanged, so the caller must refresh the list after
		// swapping items.
		list = items;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public GroupMember getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(
					R.layout.listitem_my_joined_group_member, parent, false);
			holder.loadingView = (View) convertView
					.findViewById(R.id.loading_thumbnail);
			holder.thumbnailView = (CircleImageView) convertView
					.findViewById(R.id.thumbnail);
			holder.memberNameView = (TextView) convertView
					.findViewById(R.id.value_name);
			holder.memberManagerView = (TextView) convertView
					.findViewById(R.id.value_manager);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		String url = "";
		if(list.get(position).hasThumbnail){
			url = Globals.contactManager().getThumbnailURL(
					list.get(position).id);
		}
		// Final copies let the anonymous listener reach this row's views; the loading view covers
		// the avatar until one of the end callbacks shows it again.
		final View loadingView = holder.loadingView;
		final CircleImageView thumbnailIV = holder.thumbnailView;
		ImageLoader.getInstance().displayImage(url, holder.thumbnailView,
				new ImageLoadingListener() {
					
					@Override
					public void onLoadingStarted(String arg0, View arg1) {
						loadingView.setVisibility(View.VISIBLE);
						thumbnailIV.setVisibility(View.INVISIBLE);
					}
					
					@Override
					public void onLoadingFailed(String arg0, View arg1, FailReason arg2) {
						thumbnailIV.setImageResource(R.mipmap.icn_share_avatar_default);
						thumbnailIV.setVisibility(View.VISIBLE);
						loadingView.setVisibility(View.INVISIBLE);
					}
					
					@Override
					public void onLoadingComplete(String arg0, View arg1, Bitmap bitmap) {
						if(bitmap == null)
							thumbnailIV.setImageResource(R.mipmap.icn_share_avatar_default);

						thumbnailIV.setVisibility(View.VISIBLE);
						loadingView.setVisibility(View.INVISIBLE);
					}
					
					@Override
					public void onLoadingCancelled(String arg0, View arg1) {
						thumbnailIV.setImageResource(R.mipmap.icn_share_avatar_default);
						thumbnailIV.setVisibility(View.VISIBLE);
						loadingView.setVisibility(View.INVISIBLE);
					}
				});
		holder.memberNameView.setText(list.get(position).name);
		// The label is cleared for non-admins because a recycled row may still hold an earlier
		// member's label.
		if (list.get(position).isAdmin) {
			holder.memberManagerView
					.setText(mContext.getString(R.string.group_administrator));
		} else {
			holder.memberManagerView.setText("");
		}
		return convertView;
	}
}
