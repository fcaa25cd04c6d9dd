/*
 * Lists the exams of a bundle, showing each exam's title, question count, a "free" label, and its
 * favorite and download counts. setItems replaces the list and addItems appends to it, each
 * notifying the view. The free label depends on the bundle price tier, which the callback supplies
 * when each row is bound.
 */
package com.quasavo.mtestm.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quasavo.mtestm.MTestMApplication;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.common.MTOBundleExam;
import com.quasavo.mtestm.common.MTODataConverter;

import java.util.ArrayList;

public class BundleExamAdapter extends BaseAdapter {
	public interface BundleExamAdapterCallBack {
        int getBundlePriceTierId();
    }
    /**
     * Asked on every row bind, so a change in price tier shows after the next refresh.
     */
    BundleExamAdapterCallBack mCallBack;

	private ArrayList<MTOBundleExam> mItems = new ArrayList<MTOBundleExam>();
	private LayoutInflater mInflater;
	public static class ViewHolder {
		public TextView tvTitle;
		public TextView tvDetail;
        public TextView tvIsFree;
        public TextView tvFavoritedCount;
        public TextView tvDownloadedCount;
	}

    public BundleExamAdapter(Context context, BundleExamAdapterCallBack cb) {
    	mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mCallBack = cb;
    }

	/**
	 * Keeps the caller's list itself, so later addItems calls append into that same list.
	 */
	public void setItems(ArrayList<MTOBundleExam> items) {
		mItems = items;
		notifyDataSetChanged();
	}

	/**
	 * A null argument is ignored, and a null current list is replaced with an empty one before
	 * appending.
	 */
	public void addItems(ArrayList<MTOBundleExam> items) {
		if (items == null) {
			return;
		}

		if (mItems == null) {
			mItems = new ArrayList<MTOBundleExam>();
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
	public MTOBundleExam getItem(int position) {
		// Positions at or past the end give null; negative ones still throw inside ArrayList.get.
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
	public int getItemViewType(int position) {
		return 0;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override  
	public View getView(final int position, View convertView, ViewGroup parent) {  
		ViewHolder holder;
		View view;
		// The ViewHolder kept in the tag lets recycled rows reuse their looked-up views.
		if (convertView == null) {  
			holder=new ViewHolder();
			view = mInflater.inflate(R.layout.listitem_bundle_exam, parent, false);
			holder.tvTitle = (TextView)view.findViewById(R.id.tv_title);
            holder.tvDetail = (TextView)view.findViewById(R.id.tv_detail);
            holder.tvIsFree = (TextView)view.findViewById(R.id.tv_is_free);
			holder.tvFavoritedCount = (TextView)view.findViewById(R.id.value_favorite_count);
			holder.tvDownloadedCount = (TextView)view.findViewById(R.id.value_download_count);
			view.setTag(holder);
		} else {
			view = convertView;
			holder=(ViewHolder)view.getTag();
		}
		
		MTOBundleExam bundleExam = mItems.get(position);

        holder.tvTitle.setText(bundleExam.title());
        // The n_questions string is a format pattern, filled with the exam's question count.
        String detail = String.format(MTestMApplication.sContext.getString(R.string.n_questions), bundleExam.questionsCount());
        holder.tvDetail.setText(detail);

        // The label shows only when both hold. For example, with tier 0 it stays hidden even for a
        // free exam, and with tier 2 it shows only for exams marked free.
        if (mCallBack.getBundlePriceTierId() > 0 && bundleExam.isFree()) {
            holder.tvIsFree.setVisibility(View.VISIBLE);
        } else {
            holder.tvIsFree.setVisibility(View.GONE);
        }
		// Both counts are narrowed to int before localizing, so values beyond the int range lose
		// their value.
		holder.tvFavoritedCount.setText(MTODataConverter.localizedCount((int) bundleExam.favorited()));
		holder.tvDownloadedCount.setText(MTODataConverter.localizedCount((int) bundleExam.downloaded()));
		return view;  
	}

}
