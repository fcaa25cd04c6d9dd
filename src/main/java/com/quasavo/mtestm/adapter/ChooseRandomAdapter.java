/*
 * Lists question sections, and each row shows a title, a total question count and an editable
 * number of questions to draw at random from that section. getView binds a row and tags its
 * EditText with the row position. After each edit, AttTextWatcher reads that tag, checks the
 * number against the section's questionsCount, stores it in the shared list and reports the whole
 * list through the callback. Rejected input only shows an error on the field and leaves the stored
 * count as it was.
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
import android.widget.EditText;
import android.widget.TextView;

import com.quasavo.mtestm.R;
import com.quasavo.mtestm.model.ChooseQuestionSection;

import java.util.ArrayList;
import java.util.Locale;

public class ChooseRandomAdapter extends BaseAdapter {
	
	/**
	 * Receives the full section list after each accepted edit, not just the section that changed.
	 */
	public interface ChooseRandomAdapterCallBack {
	    public void chooseRandomCountChanged(ArrayList<ChooseQuestionSection> items);
    }
	
	private Context context;
    private ArrayList<ChooseQuestionSection> list;
	private ChooseRandomAdapterCallBack mCallback;
    
    public ChooseRandomAdapter(Context context, ChooseRandomAdapterCallBack callBack) {
		this.context = context;
		list = new ArrayList<ChooseQuestionSection>();
		mCallback = callBack;
	}

	/**
	 * Keeps the given list itself rather than a copy, so accepted edits change the caller's
	 * section objects.
	 */
	public void setItems(ArrayList<ChooseQuestionSection> items) {
		list = items;
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int arg0) {
		return list.get(arg0);
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup arg2) {
		
		ViewHolder viewHolder;
		
		if (convertView == null)
		{
			convertView = LayoutInflater.from(context).inflate(R.layout.listitem_section_choose_random, null);
			viewHolder = new ViewHolder();
			viewHolder.tv_title = (TextView)convertView.findViewById(R.id.value_title);
			viewHolder.tv_total = (TextView)convertView.findViewById(R.id.value_total_count);
			viewHolder.ed_count = (EditText)convertView.findViewById(R.id.edit_count);
			viewHolder.ed_count.setInputType(InputType.TYPE_CLASS_NUMBER);
			viewHolder.ed_count.addTextChangedListener(new AttTextWatcher(viewHolder));
			
			convertView.setTag(viewHolder);
		}
		else
		{
			viewHolder = (ViewHolder)convertView.getTag();
		}
		
		int random_count = list.get(position).randomCount;
		
		// The tag must be set before setText, because setText runs the row's watcher at once and
		// the watcher finds its section only through this tag; a reused row would otherwise write
		// into the section it showed before.
		viewHolder.ed_count.setTag(position);
		viewHolder.ed_count.setText(String.valueOf(random_count));
		viewHolder.tv_title.setText(list.get(position).title);
		viewHolder.tv_total.setText(String.format(Locale.US, context.getString(R.string.questions_selected),list.get(position).questionsCount));
		
		return convertView;
	}
	
	public static class ViewHolder {
		public TextView tv_title;
		public TextView tv_total;
		public EditText ed_count;
	}
	
	/**
	 * One watcher is created per inflated row and stays with it, so it reads the current row
	 * position from the field's tag rather than holding a position of its own.
	 */
	private class AttTextWatcher implements TextWatcher {
		
		ViewHolder holder;
		
		public AttTextWatcher(ViewHolder holder){
			this.holder = holder;
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			
		}

		@Override
		public void afterTextChanged(Editable s) {
			
			int index = (Integer)holder.ed_count.getTag();
			
			if (list == null) return;
			if (index >= list.size()) return;
			
			// Example with questionsCount 10: "7" is stored and reported. Empty text counts as 0
			// and is stored. "12" is lowered to 10 but flagged, so nothing is stored. Text that
			// does not parse is flagged too.
			int max = list.get(index).questionsCount;
			int value = 0;
			boolean hasError = false;
			
			try {
				if(s.toString().trim().compareTo("") == 0)
				{
					value = 0;
				}
				else
				{
					value = Integer.parseInt(s.toString().trim());
				}
			} catch (NumberFormatException ex) {
				// unparsable input is rejected
				value = 0;
				hasError = true;
			}
			
			if (value > max) {
				value = max;
				hasError = true;
			} else {
				if (value < 0) {
					value = 0;
					hasError = true;
				}
			}
			
			if (hasError) {
				holder.ed_count.setError(context.getString(R.string.invalid_input));
			}
			else
			{
				holder.ed_count.setError(null);
				list.get(index).randomCount = value;
				mCallback.chooseRandomCountChanged(list);
			}
		}
	}

}
