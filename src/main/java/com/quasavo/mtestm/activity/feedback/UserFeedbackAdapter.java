/*
 * Feeds a list view with feedback summaries. setItems replaces the backing list with a fresh copy,
 * and addItems appends to it. Each then calls notifyDataSetChanged, so the list asks getCount and
 * getView again. getView inflates a row once and caches its child views in a ViewHolder stored as
 * the row's tag. On every bind it fills the subject, the modification time, the status label and
 * colour, and an unread-reply badge.
 */
package com.quasavo.mtestm.activity.feedback;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quasavo.mtestm.MTestMApplication;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.common.MTOFeedback;
import com.quasavo.mtestm.view.BadgeView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class UserFeedbackAdapter extends BaseAdapter {
	/**
	 * Stays null until setItems or addItems is first called, and getCount reports 0 rows in that
	 * state.
	 */
	ArrayList<MTOFeedback> mItems;
	private Context mContext;
	private LayoutInflater mInflater;
	
	public UserFeedbackAdapter(Context context) {
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mContext = context;
	}

	/**
	 * Holds the cached child views of one row, stored in the row's tag so a recycled row skips the
	 * findViewById lookups.
	 */
	public class ViewHolder {
		TextView mTVTitle;
		TextView mTVDetail;
		TextView mTVStatus;
		ImageView mIVBadge;
		BadgeView mBadgeView;
	}
	
	/**
	 * Copies the elements into a new list, so later changes to the caller's list do not reach the
	 * adapter. A null argument leaves the adapter with zero rows.
	 */
	public void setItems(ArrayList<MTOFeedback> items) {
		mItems = new ArrayList<MTOFeedback>();
		if (items != null) {
			for(int i = 0; i < items.size(); i++) {
				mItems.add(items.get(i));
			}
		}
		notifyDataSetChanged();
	}
	
	/**
	 * Appends in array order after the current items. A null array changes nothing and triggers no
	 * refresh.
	 */
	public void addItems(MTOFeedback[] items) {
		if (items == null) {
			return;
		}
		
		if (mItems == null) {
			mItems = new ArrayList<MTOFeedback>();
		}
		
		for (int i = 0; i < items.length; i++) {
			mItems.add(items[i]);
		}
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
	public Object getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so a row's id shifts when items are inserted ahead of
		// it.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder;
		
		// A null convertView means no recycled row is available. Otherwise the holder is read back
		// from the tag set in this branch.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = mInflater.inflate(
					R.layout.listitem_user_feedback, parent, false);
			holder.mTVTitle = (TextView) convertView
					.findViewById(R.id.tv_title);
			holder.mTVDetail = (TextView) convertView
					.findViewById(R.id.tv_detail);
			holder.mTVStatus = (TextView) convertView
					.findViewById(R.id.tv_status);
			holder.mIVBadge = (ImageView) convertView
					.findViewById(R.id.iv_badge);
		
			// The badge is created once per row and attached to the badge ImageView. Later binds
			// only change its text, show it or hide it.
			holder.mBadgeView = new BadgeView(mContext, holder.mIVBadge);
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		MTOFeedback item = mItems.get(position);
		holder.mTVTitle.setText(item.subject());
		
        // Formats the time to minute precision on a 24-hour clock.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        holder.mTVDetail.setText(sdf.format(item.modified()));
        
        // 1 = processing, 2 = closed
        String strStatus = "";
        // Any status other than 1 or 2 leaves the label text empty.
        if (item.status() == 1) {
			strStatus = MTestMApplication.sContext.getString(R.string.status_processing);
			holder.mTVStatus.setTextColor(MTestMApplication.getInstance().getAttrColor(R.attr.green, R.color.green));
		} else if (item.status() == 2) {
			strStatus = MTestMApplication.sContext.getString(R.string.status_closed);
			holder.mTVStatus.setTextColor(MTestMApplication.getInstance().getAttrColor(R.attr.mt_text_light, R.color.mt_text_light));
		}
        holder.mTVStatus.setText(strStatus);
        
		// A count of 3 shows a badge reading 3. Zero hides the badge, so a recycled row does not
		// keep an earlier count.
		if (item.unreadReplies() > 0) {
			holder.mBadgeView.setText(item.unreadReplies() + "");
			holder.mBadgeView.setTextColor(MTestMApplication.getInstance().getAttrColor(R.attr.white, R.color.white));
			holder.mBadgeView.setTextSize(12);
			holder.mBadgeView.setBadgePosition(2);
			holder.mBadgeView.show();
		} else {
			holder.mBadgeView.hide();
		}
		
		return convertView;
	}
}
