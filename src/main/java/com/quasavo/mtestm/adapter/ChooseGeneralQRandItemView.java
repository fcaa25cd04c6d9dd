/*
 * Builds and fills one row for picking a random question count, outside any adapter. createView
 * inflates the row, caches its views, fills them through onDataUpdated and then wires the count
 * field and the section checkbox. onDataUpdated can later refill the row from a new item, and
 * count edits are checked against the current item's total before going to the callback with the
 * fixed position.
 */
package com.quasavo.mtestm.adapter;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quasavo.mtestm.R;
import com.quasavo.mtestm.model.ChooseGeneralQItem;

import java.util.Locale;

public class ChooseGeneralQRandItemView extends LinearLayout{

	public interface ChooseGeneralQRandItemViewCallBack {
		abstract public void chooseGeneralQChangeRandomCount(int position, int randomCount);
		abstract public void chooseGeneralQSelectAll(int sectionNo);
		abstract public void chooseGeneralQUnselectAll(int sectionNo);
	}
	
	private ChooseGeneralQItem mItem;
	private Context mContext;
	private ChooseGeneralQRandItemViewCallBack mCallback;
	ViewHolder mHolder;
	/**
	 * Fixed when the view is built and passed to the callback with every accepted count.
	 */
	int mPosition;
	
	public ChooseGeneralQRandItemView(Context c, int position, ChooseGeneralQItem item, ChooseGeneralQRandItemViewCallBack callback) {
		super(c);
		mContext = c;
		mCallback = callback;
		mPosition = position;
		mItem = item;
	}
	
	public View createView() {
		ViewHolder holder = null;
		View convertView = LayoutInflater.from(mContext).inflate(
				R.layout.listitem_general_q_random, null);
		holder = new ViewHolder();
		
		holder.layout_section = convertView.findViewById(R.id.layout_section);
		holder.cb_section_selectall = (CheckBox) convertView.findViewById(R.id.cb_section_selectall);
		holder.tv_section_title = (TextView) convertView.findViewById(R.id.tv_section_title);
		
		holder.tv_title = (TextView) convertView.findViewById(R.id.value_title);
		holder.tv_title = (TextView) convertView.findViewById(R.id.value_title);
		holder.tv_total = (TextView) convertView.findViewById(R.id.value_total_count);
		holder.ed_count = (EditText) convertView.findViewById(R.id.edit_count);
		holder.ed_count.setInputType(InputType.TYPE_CLASS_NUMBER);
		convertView.setTag(holder);
		
		mHolder = holder;
		// The row is filled before the watcher is attached, so the first setText does not report a
		// count change.
		onDataUpdated(mItem, true);
		
		holder.ed_count.addTextChangedListener(new AttTextWatcher(holder));
		holder.cb_section_selectall.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if(((CheckBox)view).isChecked()) {
					mCallback.chooseGeneralQSelectAll(mItem.sectionNo);
				} else {
					mCallback.chooseGeneralQUnselectAll(mItem.sectionNo);
				}
			}
		});
		return convertView;
	}

	/**
	 * A null item is ignored, and before createView the item is only stored. Passing count false
	 * leaves the edit text untouched so typing is not disturbed; true rewrites it, which fires the
	 * watcher once it is attached.
	 */
	public void onDataUpdated(ChooseGeneralQItem item, boolean count) {
		if(item == null) return;
		mItem = item;
		
		ViewHolder holder = mHolder;
		if(holder == null) return;
		
		if(mItem.sectionNo < 0 || mItem.generalQno != 0) {
			holder.layout_section.setVisibility(View.GONE);
		} else {
			holder.layout_section.setVisibility(View.VISIBLE);
			holder.tv_section_title.setText(mItem.sectionTitle);
			
			if(mItem.sectionTotalCount == mItem.sectionChosenCount && mItem.sectionTotalCount > 0) 
				holder.cb_section_selectall.setChecked(true);
			else 
				holder.cb_section_selectall.setChecked(false);
			
		}
		
		if(count) {
			String str = String.valueOf(mItem.randomCount);
			holder.ed_count.setText(str);
			if(holder.ed_count.isFocused()) { // keep the cursor at the end while editing
				holder.ed_count.setSelection(str.length());
			}
		}
		holder.tv_title.setText(mItem.generalQTitle);	
		holder.tv_total.setText(String.format(Locale.US, mContext.getString(R.string.questions_selected),mItem.totalCount));
	}

	/**
	 * Needs createView to have run first, since it reads the cached holder.
	 */
	public void chooseGeneralQClearFocus() {
		if(mHolder.ed_count.isFocused())
			mHolder.ed_count.clearFocus();
	}
	
	public static class ViewHolder {
		View layout_section;
		CheckBox cb_section_selectall;
		TextView tv_section_title;
		TextView tv_title;
		TextView tv_total;
		EditText ed_count;
	}

	private class AttTextWatcher implements TextWatcher {
		ViewHolder holder;

		public AttTextWatcher(ViewHolder holder) {
			this.holder = holder;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// Checks against the current mItem, which onDataUpdated may have swapped. Empty or
			// unparsable text gives 0, while a value over the total or below 0 shows an error and
			// keeps the old count; e.g. with a total of 5, "3" is stored and reported, while "9"
			// is rejected.
			ChooseGeneralQItem item = mItem;
			int total = item.totalCount;
			int number = 0;
			boolean invalid = false;

			try {
				if (s.toString().trim().compareTo("") != 0)
					number = Integer.parseInt(s.toString().trim());
			} catch (NumberFormatException e) {
				number = 0;
			}

			if (number > total) {
				invalid = true;
				number = 0;
			}
			if (number < 0) {
				invalid = true;
				number = 0;
			}

			if (invalid) {
				holder.ed_count.setError(mContext.getString(R.string.invalid_input));
				return;
			} 
			holder.ed_count.setError(null);
			item.randomCount = number;
			
			mCallback.chooseGeneralQChangeRandomCount(mPosition, item.randomCount);
		}
	}
}
