/*
 * Lists user groups, each row showing the group name and a member count fetched from
 * MyGroupsCallBack on every bind. The callback's edit mode is read per row and swaps the enter
 * arrow for delete and rename buttons. Clicks on those buttons hand the row's group back through
 * onDelete or onRename. setItems replaces the list with the caller's own list and refreshes.
 */
package com.quasavo.mtestm.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.quasavo.mtestm.R;
import com.quasavo.mtestm.common.MTOUserGroup;

import java.util.ArrayList;

public class MyGroupsAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	/**
	 * setItems replaces this with the caller's list itself; the adapter never copies or changes
	 * it.
	 */
	private ArrayList<MTOUserGroup> mGroups = new ArrayList<MTOUserGroup>();
	MyGroupsCallBack mCallBack;
	
	public interface MyGroupsCallBack {
		public void onDelete(MTOUserGroup group);
		public void onRename(MTOUserGroup group);
		public int getGroupMemberCount(String groupId);
		public boolean getEditMode();
	}
	
	public static class ViewHolder {
		public TextView nameView;
		public TextView countView;
		public Button deleteButton;
		public Button renameButton;
		public ImageView enterButton;
	}
	
	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public int getItemViewType(int position) {
		return 0;
	}
	
	public MyGroupsAdapter(Context context, MyGroupsCallBack callBack) {
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mCallBack = callBack;
	}

	public void setItems(ArrayList<MTOUserGroup> items) {
		mGroups = items;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mGroups.size();
	}

	/**
	 * Positions past the end give null instead of throwing; negative positions still reach
	 * ArrayList.get.
	 */
	@Override
	public MTOUserGroup getItem(int position) {
		if (position >= mGroups.size())
			return null;
		return mGroups.get(position);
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
			convertView = mInflater.inflate(R.layout.listitem_my_groups, parent, false);
			holder.nameView = (TextView) convertView.findViewById(R.id.value_name);
			holder.countView = (TextView) convertView.findViewById(R.id.value_count);
			holder.deleteButton = (Button) convertView.findViewById(R.id.button_delete);
			holder.renameButton = (Button) convertView.findViewById(R.id.button_rename);
			holder.enterButton = (ImageView)convertView.findViewById(R.id.image_enter);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.nameView.setText(mGroups.get(position).groupName());
		int memberCount = mCallBack.getGroupMemberCount(mGroups.get(position).groupId());
		// The count is shown as a number followed by two spaces, e.g. 5 becomes "5  ".
		holder.countView.setText(String.valueOf(memberCount)+ 
				"  ");
		// Edit mode is asked on every bind, so a caller that changes it has to refresh the list
		// before the rows switch buttons.
		if(mCallBack.getEditMode()){
			holder.deleteButton.setVisibility(View.VISIBLE);
			holder.renameButton.setVisibility(View.VISIBLE);
			holder.enterButton.setVisibility(View.GONE);
		}else{
			holder.deleteButton.setVisibility(View.GONE);
			holder.renameButton.setVisibility(View.GONE);
			holder.enterButton.setVisibility(View.VISIBLE);
		}
		// Listeners are set on every bind, even while the buttons are hidden, so a recycled row
		// always reports the group at its current position.
		holder.deleteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mCallBack.onDelete(mGroups.get(position));
			}
		});
		holder.renameButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mCallBack.onRename(mGroups.get(position));
			}
		});
		return convertView;
	}
}
