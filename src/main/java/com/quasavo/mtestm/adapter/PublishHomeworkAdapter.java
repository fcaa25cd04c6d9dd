/*
 * Lists groups with a checkbox each, for choosing which groups are picked. The checked state lives
 * in each ChooseGroup's isChoose field. A click flips that field and reports the position and the
 * new value through MyCallBack.setSwitch.
 */
package com.quasavo.mtestm.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.quasavo.mtestm.R;
import com.quasavo.mtestm.model.ChooseGroup;

import java.util.ArrayList;

public class PublishHomeworkAdapter extends BaseAdapter {

	ArrayList<ChooseGroup> list;
	private LayoutInflater mInflater;
	Context context;
	MyCallBack myCallBack;

	public interface MyCallBack {
		void setSwitch(int position, boolean isChoose);
	}

	public class ViewHolder {
		TextView mGroupName;
		CheckBox mCheckbox;
	}

	public PublishHomeworkAdapter(Context context, MyCallBack myCallBack) {
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.context = context;
		this.myCallBack = myCallBack;

	}

	public void setItems(ArrayList<ChooseGroup> items) {
		// Stores the caller's list without refreshing, so the caller must call
		// notifyDataSetChanged afterwards.
		list = items;

	}

	@Override
	public int getCount() {
		// A null list, before setItems, counts as zero rows.
		if (list == null) {
			return 0;
		}
		return list.size();
	}

	@Override
	public Object getItem(int position) {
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
			convertView = mInflater.inflate(R.layout.listitem_publish_homework,
					parent, false);
			
			holder.mGroupName = (TextView) convertView.findViewById(R.id.tv_group_name);
			holder.mCheckbox = (CheckBox) convertView.findViewById(R.id.checkbox);
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		holder.mGroupName.setText(list.get(position).groupName);
		// The checked state is reapplied from the model on every bind, since a recycled checkbox
		// may show another row's state.
		holder.mCheckbox.setChecked(list.get(position).isChoose);
		holder.mCheckbox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Toggles the model rather than reading the checkbox, so the model and the
				// callback stay in step with each click.
				list.get(position).isChoose = !list.get(position).isChoose;
				myCallBack.setSwitch(position, list.get(position).isChoose);
			}
		});
		return convertView;
	}
}
