/*
 * Lists favorited exams from MTOFavoritedExam items, showing each title with its version, the
 * author and the two counts. setItems replaces the list reference and addItems appends to it, each
 * followed by notifyDataSetChanged. getView reuses rows through a ViewHolder kept in the row's
 * tag.
 */
package com.quasavo.mtestm.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quasavo.mtestm.R;
import com.quasavo.mtestm.common.MTOFavoritedExam;

import java.util.ArrayList;
import java.util.Locale;

public class ServerFavoriteExamAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	/**
	 * Starts empty so getCount works before any items are set.
	 */
	private ArrayList<MTOFavoritedExam> mItems = new ArrayList<>();

	public ServerFavoriteExamAdapter(Context context) {
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	public void setItems(ArrayList<MTOFavoritedExam> items) {
		mItems = items;
		notifyDataSetChanged();
	}
	
	/**
	 * Null input is ignored; items are appended in array order after the current ones.
	 */
	public void addItems(MTOFavoritedExam[] items) {
		if (items == null) {
			return;
		}
		if (mItems == null) {
			mItems = new ArrayList<MTOFavoritedExam>();
		}
		for (int i = 0; i < items.length; ++i) {
			mItems.add(items[i]);
		}
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return mItems.size();
	}
	
	@Override
	public MTOFavoritedExam getItem(int position) {
		// Positions past the end yield null instead of throwing, but negative positions still
		// reach ArrayList.get.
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
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		
		View rowView = convertView;
		if (rowView == null) {
			holder = new ViewHolder();
			rowView = mInflater.inflate(R.layout.listitem_server_favorite_exam, parent, false);
			holder.titleView = (TextView)rowView.findViewById(R.id.value_title);
			holder.authorView = (TextView)rowView.findViewById(R.id.value_author);
			holder.favoritedView = (TextView)rowView.findViewById(R.id.value_favorite_count);
			holder.downloadedView = (TextView)rowView.findViewById(R.id.value_download_count);

            rowView.setTag(holder);
		} else {
			holder = (ViewHolder)rowView.getTag();
		}
		
        // Formatted with Locale.US; e.g. title "Algebra" and version 2 give "Algebra v2".
        holder.titleView.setText(String.format(Locale.US, "%s v%s", mItems.get(position).title(), mItems.get(position).version()));
		holder.authorView.setText(mItems.get(position).author());
		// The counts are shown raw through String.valueOf, with no localized formatting.
		holder.favoritedView.setText(String.valueOf(mItems.get(position).favorited()));
		holder.downloadedView.setText(String.valueOf(mItems.get(position).downloaded()));
		
		return rowView;
	}

	/**
	 * Holds a row's views once they are found, so recycled rows skip findViewById.
	 */
	public static class ViewHolder {
        public TextView titleView;
        public TextView authorView;
        public TextView favoritedView;
        public TextView downloadedView;
	}
}
