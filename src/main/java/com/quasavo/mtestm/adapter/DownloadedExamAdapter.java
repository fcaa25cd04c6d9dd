/*
 * Lists downloaded exams in swipeable rows showing the first download date, title, favorite and
 * download counts, and a private marker. The caller sets or appends the list, and fillValues binds
 * each row and wires its clicks. Deletion reports the row index, while opening reports the exam's
 * serverId through the callback.
 */
package com.quasavo.mtestm.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.daimajia.swipe.SimpleSwipeListener;
import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.BaseSwipeAdapter;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.common.MTODataConverter;
import com.quasavo.mtestm.common.MTODownloadedExam;

import java.util.ArrayList;

public class DownloadedExamAdapter extends BaseSwipeAdapter {
	
	/**
	 * Delete is reported by position and open by serverId, so only delete depends on the current
	 * order of the list.
	 */
	public interface DownloadedExamCallBack {
	    public void onDownloadedExamDelete(int index);
	    public void onDownloadedExamClick(String serverId);
    }
	
	private LayoutInflater mInflater;
	private Context mContext;
	ArrayList<MTODownloadedExam> mItems;
	DownloadedExamCallBack mCallBack;
	boolean mCanDelete;
	
	public DownloadedExamAdapter(Context context, boolean canDelete, DownloadedExamCallBack callBack) {
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mCallBack = callBack;
		mContext = context;
		mCanDelete = canDelete;
	}

	@Override
	public int getSwipeLayoutResourceId(int index) {
		return R.id.swipe;
	}
	
	/**
	 * Keeps the caller's list itself, not a copy, so removeItem also removes from the caller's
	 * list. Null is allowed and counts as empty.
	 */
	public void setItems(ArrayList<MTODownloadedExam> items) {
		mItems = items;
		notifyDataSetChanged();
	}
	
	/**
	 * Appends to the current list, creating it when none was set; a null array changes nothing.
	 */
	public void addItems(MTODownloadedExam[] items) {
		if (items == null) return;
		
		if (mItems == null) mItems = new ArrayList<>();
		
		int count = items.length;
		
		for (int i = 0; i < count; i ++)
			mItems.add(items[i]);
		
		notifyDataSetChanged();
	}
	
	public void removeItem(int index) {
		mItems.remove(index);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		if (mItems == null) return 0;
		return mItems.size();
	}

	@Override
	public String getItem(int index) {
		// Returns the exam's serverId string, which is also what the open callback receives.
		return mItems.get(index).serverId();
	}

	@Override
	public long getItemId(int index) {
		return index;
	}

	@Override
	public View generateView(int index, ViewGroup viewGroup) {
		View view = LayoutInflater.from(mContext).inflate(R.layout.listitem_downloaded_exam, null);
		SwipeLayout swipeLayout = view.findViewById(getSwipeLayoutResourceId(index));
		swipeLayout.addSwipeListener(new SimpleSwipeListener() {
			    @Override
			    public void onOpen(SwipeLayout layout) {
			    }
			});
		return view;
	}

	@Override
	public void fillValues(final int position, final View view) {
		TextView tvCreatedDate = view.findViewById(R.id.value_created);
		TextView tvTitle = view.findViewById(R.id.value_title);
		TextView tvFavoriteCount = view.findViewById(R.id.value_favorite_count);
		TextView tvDownloadCount = view.findViewById(R.id.value_download_count);
		ImageView ivPrivate = view.findViewById(R.id.image_private);
		
		tvCreatedDate.setText(MTODataConverter.localizedDateFrom(mItems.get(position).firstDownloaded()));
		tvTitle.setText(mItems.get(position).title());
		tvFavoriteCount.setText(MTODataConverter.localizedCount(mItems.get(position).favorited()));
		tvDownloadCount.setText(MTODataConverter.localizedCount(mItems.get(position).downloaded()));
		
		// INVISIBLE rather than GONE keeps the icon's space in the row layout whether or not the
		// exam is private.
		if (mItems.get(position).isPrivate()) {
			ivPrivate.setVisibility(View.VISIBLE);
		} else {
			ivPrivate.setVisibility(View.INVISIBLE);
		}
		
		final SwipeLayout swipeLayout = view.findViewById(getSwipeLayoutResourceId(position));
		
		view.findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	            mCallBack.onDownloadedExamDelete(position);
	            swipeLayout.close();
	            
	        }
	    });
		
		view.findViewById(R.id.layout_publish).setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	            // The serverId is read from the list at click time, using the position captured
	            // when the row was bound.
	            mCallBack.onDownloadedExamClick(mItems.get(position).serverId());
	        }
	    });
		
		// With deletion off, the swipe is disabled and a tap on the swipe layout opens the exam
		// the same way the publish area does.
		if (!mCanDelete)
		{
			swipeLayout.setSwipeEnabled(false);
			swipeLayout.setOnClickListener(new View.OnClickListener() {
		        @Override
		        public void onClick(View v) {
		            mCallBack.onDownloadedExamClick(mItems.get(position).serverId());
		        }
		    });
		}
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public int getItemViewType(int index) {
		return 0;
	}
}
