/*
 * Feeds a list view with one row per custom test, showing the exam title, a detail line with
 * question count and creation date, and a score cell. The item list is either replaced through
 * setItems or grown through addItems, and both refresh the list; getCount reports zero until one
 * of them supplies items. Rows are recycled through a ViewHolder kept as the view tag, so getView
 * refills every field on each call rather than only when a row is inflated.
 */
package com.quasavo.mtestm.adapter.customtest;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.quasavo.mtestm.MTestMApplication;
import com.quasavo.mtestm.R;
import com.quasavo.mtestm.common.MTOCustomTest;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

public class CustomTestAdapter extends BaseAdapter {
	/**
	 * Obtained once from the context's system service in the constructor and reused for every row
	 * inflation.
	 */
	private LayoutInflater mInflater;
	private Context mContext;
    ArrayList<MTOCustomTest> mItems;
	
	public CustomTestAdapter(Context context) {
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mContext = context;
	}

	public void setItems(ArrayList<MTOCustomTest> items) {
        mItems = items;
        notifyDataSetChanged();
	}
	
	/**
	 * Appends to the current list, creating one if none was set; a null array returns early
	 * without a refresh. Because setItems keeps the caller's list reference, appending here adds
	 * to that same list.
	 */
	public void addItems(MTOCustomTest[] arrItems) {
		if(arrItems == null)
			return;
		if(mItems == null) {
			mItems = new ArrayList<MTOCustomTest>();
		}
		
		for(int i = 0; i < arrItems.length; i ++)
			mItems.add(arrItems[i]);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		if(mItems == null)
			return 0;
		return mItems.size();
	}

	@Override
	public Object getItem(int position) {
		return mItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	public class ViewHolder {
		TextView mTitle;
		TextView mDetail;
		TextView mScore;
	}	
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		View view = convertView;
		if(view == null) {
			holder = new ViewHolder();
			// Passing the parent with attachToRoot false lets the row's layout parameters resolve
			// against the list without attaching the row twice.
			view = mInflater.inflate(R.layout.listitem_customtest, parent, false);
			
			holder.mTitle = (TextView)view.findViewById(R.id.tv_title);
			holder.mDetail = (TextView)view.findViewById(R.id.tv_detail);
			holder.mScore = (TextView)view.findViewById(R.id.tv_score);
			view.setTag(holder);
		}
		else
			holder = (ViewHolder)view.getTag();
		
		MTOCustomTest item = mItems.get(position);
		holder.mTitle.setText(item.exam().title());
		StringBuffer detailSB = new StringBuffer();
		// The n_questions resource serves as a format pattern that receives the question count,
		// and a separator follows before the date.
		detailSB.append(String.format(MTestMApplication.sContext.getString(R.string.n_questions), item.exam().questionsCount())).append(" | ");
		// The creation date is shown as a four-digit year, month and day joined by hyphens.
		detailSB.append(new SimpleDateFormat("yyyy-MM-dd").format(item.exam().created()));
		holder.mDetail.setText(detailSB);
		
		String strScore = "";
		// answer status 0: the test has not been answered yet
		if( item.answerStatus() == 0){
			strScore = MTestMApplication.sContext.getString(R.string.custom_tests_unfinished);
			holder.mScore.setTextColor(MTestMApplication.getInstance().getAttrColor(R.attr.dark_red, R.color.dark_red));
		}else{
			// Locale.US keeps a dot as the decimal separator, so a score of 7.5 shows as "7.50".
			strScore = String.format(Locale.US, "%.2f", item.answerScore());
			// Reaching the pass score exactly counts as passing: a score of 60 against a pass
			// score of 60 turns green.
			if( item.answerScore() >= item.passScore() )
				holder.mScore.setTextColor(MTestMApplication.getInstance().getAttrColor(R.attr.green_dark, R.color.green_dark));
			else
				holder.mScore.setTextColor(MTestMApplication.getInstance().getAttrColor(R.attr.dark_red, R.color.dark_red));
		}
		
		// Text and colour are set on every bind because a recycled row still carries the previous
		// test's styling.
		holder.mScore.setText(strScore);
		
		return view;
	}

	
}
