/*
 * Lists MTOBundleExam entries, each with a checkbox, for picking exams to put in a bundle. Which
 * rows are checked is not kept here. getView asks the callback's examIsChosen for each position
 * and reports checkbox clicks through onChooseAnExam, so the host owns the selection. Rows are
 * recycled through a ViewHolder kept in the row's tag.
 */
package com.quasavo.mtestm.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.quasavo.mtestm.R;
import com.quasavo.mtestm.common.MTOBundleExam;
import com.quasavo.mtestm.common.MTODataConverter;

import java.util.ArrayList;

public class SelectExamForBundleAdapter extends BaseAdapter {
	
    /**
     * Positions passed here are list positions, which shift down after removeItem.
     */
    public interface SelectExamForBundleAdapterCallBack {
        void onChooseAnExam(int position);
        boolean examIsChosen(int position);
    }
    
	SelectExamForBundleAdapterCallBack mCallBack;

	/**
	 * Null until setItems or addItems runs; getCount treats null as an empty list.
	 */
	ArrayList<MTOBundleExam> mItems;
    private Context mContext;
	private LayoutInflater mInflater;

	public SelectExamForBundleAdapter(Context context, SelectExamForBundleAdapterCallBack inputCallBack) {
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mCallBack = inputCallBack;
        mContext = context;
	}
	
	public void setItems(ArrayList<MTOBundleExam> items) {
		mItems = items;
		notifyDataSetChanged();
	}
	
	/**
	 * Appends in array order; a null array is ignored, and a missing list is created first.
	 */
	public void addItems(MTOBundleExam[] items) {
		if (items == null) {
			return;
		}
		if (mItems == null) {
			mItems = new ArrayList<MTOBundleExam>();
		}
		for (int i = 0; i < items.length; i++) {
			mItems.add(items[i]);
		}
		notifyDataSetChanged();
	}
    
    public void removeItem(int index){
        mItems.remove(index);
        notifyDataSetChanged();
    }
	
	@Override
	public int getCount() {
		if (mItems == null) {
			return 0;
		}
		return mItems.size();
	}

	@Override
	public String getItem(int position) {
		return mItems.get(position).mtestmId();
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
			rowView = mInflater.inflate(R.layout.listitem_select_exam_for_bundle, parent, false);
			holder.createdTV = (TextView)rowView.findViewById(R.id.value_created);
			holder.titleTV = (TextView)rowView.findViewById(R.id.value_title);
            holder.favoriteCountTV = (TextView)rowView.findViewById(R.id.value_favorite_count);
            holder.downloadCountTV = (TextView)rowView.findViewById(R.id.value_download_count);
			holder.privateIV = (ImageView)rowView.findViewById(R.id.image_private);
			holder.cbSelected = (CheckBox)rowView.findViewById(R.id.cb_selected);
			holder.mainLayout = rowView.findViewById(R.id.layout_publish);
			rowView.setTag(holder);
		} else {
			holder = (ViewHolder)rowView.getTag();
		}

		MTOBundleExam listItem = mItems.get(position);
		// Checked state is re-read on every bind, so a recycled row never keeps the previous
		// exam's tick.
		holder.cbSelected.setChecked(mCallBack.examIsChosen(position));
		// A fresh listener on each bind captures this row's current position; reusing the old one
		// would report the position the view was first bound to.
		holder.cbSelected.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mCallBack.onChooseAnExam(position);
			}
		});
		holder.createdTV.setText(MTODataConverter.localizedDateFrom(mItems.get(position).created()));
		holder.titleTV.setText(mItems.get(position).title());
        holder.favoriteCountTV.setText(MTODataConverter.localizedCount((int) mItems.get(position).favorited()));
        holder.downloadCountTV.setText(MTODataConverter.localizedCount((int) mItems.get(position).downloaded()));
		// INVISIBLE rather than GONE keeps the icon's space, so the row layout stays the same for
		// private and public exams.
		if (mItems.get(position).isPrivate()) {
			holder.privateIV.setVisibility(View.VISIBLE);
		} else {
			holder.privateIV.setVisibility(View.INVISIBLE);
		}

		// swallows clicks on the row layout
		holder.mainLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {}
		});
		return rowView;
	}

	public class ViewHolder {
		TextView createdTV;
		TextView titleTV;
        TextView favoriteCountTV;
        TextView downloadCountTV;
        ImageView privateIV;
		CheckBox cbSelected;
		View mainLayout;
	}
}
