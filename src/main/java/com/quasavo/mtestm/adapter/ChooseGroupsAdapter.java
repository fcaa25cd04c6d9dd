/*
 * Lists groups, each with a three-state selection icon, a name, a selected/total counter and a
 * detail button. The adapter holds no selection state: each bind asks the callback how many items
 * of the group are selected. Icon and detail clicks pass the group id back to the callback. Rows
 * are redrawn only through setItems or notifyDataSetChanged.
 */
package com.quasavo.mtestm.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quasavo.mtestm.R;
import com.quasavo.mtestm.model.MyGroup;

import java.util.ArrayList;
import java.util.Locale;

public class ChooseGroupsAdapter extends BaseAdapter{

	private LayoutInflater mInflater;
	ChooseGroupsCallBack mCallBack;
	
	public ChooseGroupsAdapter(Context c,ChooseGroupsCallBack callback) {
		mInflater=(LayoutInflater)c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mCallBack=callback;
	}

    public interface ChooseGroupsCallBack {
        void onSelectGroup(String groupId);
        void onClickDetail(String groupId);
        /**
         * Called once for each row bound, so it runs on every scroll and redraw.
         */
        int getSelectedCountInGroup(String groupId);
    }

	/**
	 * Replaced by reference in setItems.
	 */
	private ArrayList<MyGroup> mGroups=new ArrayList<MyGroup>();
	
	public void setItems(ArrayList<MyGroup> groups) {
		mGroups=groups;
		notifyDataSetChanged();
	}
	
	/**
	 * All rows share one layout, so any recycled view can be reused for any position.
	 */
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
		return mGroups.size();
	}

	@Override
	public MyGroup getItem(int position) {
		// A position past the end gives null instead of an exception.
		if(position>=mGroups.size()) {
			return null;
		}
		return mGroups.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	public static class ViewHolder {
		public ImageView selectedImageView;
		public TextView nameView;
		public TextView countView;
        public TextView detailButton;
	}

	@Override
	public View getView(final int position, View view, ViewGroup parent) {
		ViewHolder holder;
		if(view==null) {
			holder=new ViewHolder();
			// Inflated against the parent so its layout params apply, but not attached to it.
			view=mInflater.inflate(R.layout.listitem_choose_groups, parent,false);
			holder.selectedImageView=(ImageView)view.findViewById(R.id.selected_imageview);
			holder.nameView=(TextView)view.findViewById(R.id.value_name);
			holder.countView=(TextView)view.findViewById(R.id.value_count);
            holder.detailButton=(TextView)view.findViewById(R.id.button_detail);
			view.setTag(holder);
		}
		else{
			holder=(ViewHolder)view.getTag();
		}

		MyGroup group=mGroups.get(position);
        int selectedCountInGroup=mCallBack.getSelectedCountInGroup(group.mGroupId);
		// The full icon shows when a non-empty group is wholly selected, the half icon when only
		// some is selected, and otherwise the empty icon. With 4 items, 4 selected gives full, 2
		// gives half and 0 gives empty, and an empty group always shows empty.
		if(group.totalCount()>0 && group.totalCount() == selectedCountInGroup) {
			holder.selectedImageView.setImageResource(R.mipmap.icn_global_selected);
		}
		else if(group.totalCount()>0 && selectedCountInGroup>0){
			holder.selectedImageView.setImageResource(R.mipmap.icn_global_halfcheck);
		}
		else
		{
			holder.selectedImageView.setImageResource(R.mipmap.icn_global_unselect);
		}

		holder.selectedImageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Looks up the group in mGroups at click time, using the position captured when
				// the row was bound.
				mCallBack.onSelectGroup(mGroups.get(position).mGroupId);
			}
		});
		holder.nameView.setText(group.mGroupName);
		holder.countView
				.setText(String.format(Locale.US, "%d/%d", selectedCountInGroup, group.totalCount()));
        holder.detailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mCallBack.onClickDetail(mGroups.get(position).mGroupId);
            }
        });
		return view;
	}
}
