/*
 * Binds rows for picking how many questions to draw at random from each group. Each row shows a
 * title, a total and an editable count, and the first row of a section also shows a header with a
 * select-all checkbox. Typed counts are checked against the row's total, written into the item and
 * reported through the callback; header clicks become select-all or unselect-all calls for the
 * section. setItems replaces the list and may name a row whose count field gets focus back after
 * the rebind.
 */
package com.quasavo.mtestm.adapter;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.quasavo.mtestm.R;
import com.quasavo.mtestm.model.ChooseGeneralQItem;
import com.quasavo.mtestm.util.LogUtil;

import java.util.ArrayList;
import java.util.Locale;

public class ChooseGeneralQRandAdapter extends BaseAdapter {

	public interface ChooseGeneralQRandAdapterCallBack {
		abstract public void chooseGeneralQChangeRandomCount(int position, int randomCount);
		abstract public void chooseGeneralQSelectAll(int sectionNo);
		abstract public void chooseGeneralQUnselectAll(int sectionNo);
	}
	
	private ArrayList<ChooseGeneralQItem> list = new ArrayList<ChooseGeneralQItem>();
	private Context context;
	/**
	 * -1 means no row is given focus until setItems supplies a position; mFocusEditText 0 marks
	 * that row's count field as the one to focus.
	 */
	private int mFocusPosition;
	private int mFocusEditText;
	
	private ChooseGeneralQRandAdapterCallBack mCallback;
	
	public ChooseGeneralQRandAdapter(Context context, ChooseGeneralQRandAdapterCallBack callback) {
		this.context = context;
		this.mCallback = callback;
		this.mFocusPosition = -1;
	}

	/*access from outside*/
	public void setItems(ArrayList<ChooseGeneralQItem> list, int focusPosition, int focusEditText) {
		this.list = list;
		mFocusPosition = focusPosition;
		mFocusEditText = focusEditText;
		LogUtil.d("TAG", "mFocusPosition = " + mFocusPosition + " mFocusEditText = " + mFocusEditText);
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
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

	public static class ViewHolder {
		View layout_section;
		CheckBox cb_section_selectall;
		TextView tv_section_title;
		TextView tv_title;
		TextView tv_total;
		EditText ed_count;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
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
			
			// One watcher is added per inflated row and stays with it while recycled; it finds its
			// item through the position stored in the EditText's tag at each bind.
			holder.ed_count.addTextChangedListener(new AttTextWatcher(holder));
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		final ChooseGeneralQItem item = list.get(position);
		// The header appears only for rows with sectionNo >= 0 and generalQno 0; every other row
		// hides it.
		if(item.sectionNo < 0 || item.generalQno != 0) {
			holder.layout_section.setVisibility(View.GONE);
		} else {
			holder.layout_section.setVisibility(View.VISIBLE);
			holder.tv_section_title.setText(item.sectionTitle);
			
			// Checked only when every question in the section is chosen, e.g. 3 of 3; 0 of 0 stays
			// unchecked.
			if(item.sectionTotalCount == item.sectionChosenCount && item.sectionTotalCount > 0) 
				holder.cb_section_selectall.setChecked(true);
			else 
				holder.cb_section_selectall.setChecked(false);
			
			holder.cb_section_selectall.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if(((CheckBox)view).isChecked()) {
						mCallback.chooseGeneralQSelectAll(item.sectionNo);
					} else {
						mCallback.chooseGeneralQUnselectAll(item.sectionNo);
					}
				}
			});
		}
		
		// The tag must be updated before setText, because setText fires the watcher, which must
		// write to this position's item and not the one the row showed before.
		holder.ed_count.setTag(position);
		String count = String.valueOf(item.randomCount);
		// The text is rewritten only when it differs, since setText fires the watcher and moves
		// the cursor; while the user types "12", a rebind finds "12" already there and leaves the
		// field alone.
		if(!holder.ed_count.getText().toString().equals(count)) {
			LogUtil.d("TAG", "position = " + position + " randomCount = " + count + ", old = " + holder.ed_count.getText().toString());
			holder.ed_count.setText(count);
			
			LogUtil.d("TAG", "mFocusPosition = " + mFocusPosition + " mFocusEditText = " + mFocusEditText);
			// Focus is restored only on the named row, and only when its text was just rewritten,
			// with the cursor placed after the last digit.
			if(position == mFocusPosition) {
				if(mFocusEditText == 0) {
					holder.ed_count.requestFocus();
					holder.ed_count.setSelection(count.length());
					LogUtil.d("TAG", "position = " + position + " isFocused, setSelection = " + count.length());
				}
			}
		}
		
		holder.tv_title.setText(item.generalQTitle);
		holder.tv_total.setText(String.format(Locale.US, context.getString(R.string.questions_selected),item.totalCount));
		return convertView;
	}

	private class AttTextWatcher implements TextWatcher {
		ViewHolder holder;
		
		public AttTextWatcher(ViewHolder holder) {
			this.holder = holder;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {}

		@Override
		public void afterTextChanged(Editable s) {
			int position = (Integer) holder.ed_count.getTag();
			// Edits that arrive for a position beyond the current list are dropped.
			if(list==null) return;
			if(position >= list.size()) return;
			
			ChooseGeneralQItem item = list.get(position);
			int total = item.totalCount;
			int number = 0;
			boolean invalid = false;

			// Empty text counts as 0, and text that does not parse as an int also falls back to 0
			// as valid input.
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

			// For out-of-range input such as "7" with a total of 5, an error is shown, the item
			// keeps its old count and no callback is made.
			if (invalid) {
				holder.ed_count.setError(context.getString(R.string.invalid_input));
				return;
			} 
			holder.ed_count.setError(null);
			item.randomCount = number;
			
			mCallback.chooseGeneralQChangeRandomCount(position, item.randomCount);
		}
	}
	
}
