/*
 * Lists question sections with an editable from and to position for each, so a sequential range of
 * questions can be picked from every section. getView tags both EditTexts with the row position
 * and fills them from seqFrom and seqTo. After each edit, FromTextWatcher and ToTextWatcher read
 * that tag, check the value against questionsCount and the other bound, store it and pass the
 * whole list to the callback. A flagged value shows an error on its field and leaves the stored
 * bound unchanged. Each watcher checks against the other bound as stored, not as it is currently
 * typed.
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

public class ChooseSequenceAdapter extends BaseAdapter {
	
	public interface ChooseSequenceAdapterCallBack {
	    public void chooseSequenceCountChanged(ArrayList<ChooseQuestionSection> items);
    }
	
	private Context context;
    private ArrayList<ChooseQuestionSection> list;
    private ChooseSequenceAdapterCallBack mCallback;
    
    public ChooseSequenceAdapter(Context context, ChooseSequenceAdapterCallBack callback) {
		this.context = context;
		list = new ArrayList<ChooseQuestionSection>();
		mCallback = callback;
	}

	/**
	 * Holds the caller's list itself, so accepted bounds are written into the caller's section
	 * objects.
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
			convertView = LayoutInflater.from(context).inflate(R.layout.listitem_section_choose_sequence, null);
			viewHolder = new ViewHolder();
			viewHolder.tv_title = (TextView)convertView.findViewById(R.id.value_title);
			viewHolder.tv_total = (TextView)convertView.findViewById(R.id.value_total_count);
			viewHolder.ed_seq_from = (EditText)convertView.findViewById(R.id.edit_seq_from);
			viewHolder.ed_seq_to = (EditText)convertView.findViewById(R.id.edit_seq_to);
			viewHolder.ed_seq_from.setInputType(InputType.TYPE_CLASS_NUMBER);
			viewHolder.ed_seq_from.addTextChangedListener(new FromTextWatcher(viewHolder));
			
			viewHolder.ed_seq_to.setInputType(InputType.TYPE_CLASS_NUMBER);
			viewHolder.ed_seq_to.addTextChangedListener(new ToTextWatcher(viewHolder));
			
			convertView.setTag(viewHolder);
		}
		else
		{
			viewHolder = (ViewHolder)convertView.getTag();
		}
		
		int seq_from = list.get(position).seqFrom;
		int seq_to = list.get(position).seqTo;
		
		// Each tag is set before its setText because setText fires that field's watcher
		// immediately, and the watcher finds its section only through the tag.
		viewHolder.ed_seq_from.setTag(position);
		viewHolder.ed_seq_from.setText(String.valueOf(seq_from));
		viewHolder.ed_seq_to.setTag(position);
		viewHolder.ed_seq_to.setText(String.valueOf(seq_to));
		viewHolder.tv_title.setText(list.get(position).title);
		viewHolder.tv_total.setText(String.format(Locale.US, context.getString(R.string.questions_selected),list.get(position).questionsCount));
		
		return convertView;
	}

	public static class ViewHolder {
		public TextView tv_title;
		public TextView tv_total;
		public EditText ed_seq_from;
		public EditText ed_seq_to;
	}
	
	/**
	 * Attached once per inflated row, it reads the field's tag on every edit, because the row
	 * position changes when the row is reused.
	 */
	private class FromTextWatcher implements TextWatcher {
		
		ViewHolder holder;
		
		public FromTextWatcher(ViewHolder holder){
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
			
			int index = (Integer)holder.ed_seq_from.getTag();
			
			if (list == null) return;
			if (index >= list.size()) return;
			
			int max = list.get(index).questionsCount;
			// Empty text means 1, the first question. Text that fails to parse also leaves the
			// value at 1, but it is flagged.
			int value = 1;
			boolean hasError = false;
			
			try {
				if(s.toString().trim().compareTo("") == 0)
				{
					value = 1;
				}
				else
				{
					value = Integer.parseInt(s.toString().trim());
				}
				
			} catch (NumberFormatException ex) {
				hasError = true;
			}
			
			// The upper check against seqTo applies only when the section has questions. Example
			// with questionsCount 20 and seqTo 8: "3" is stored, "9" is flagged, and "0" is raised
			// to 1 and flagged.
			if ((max > 0) && (value > list.get(index).seqTo)) {
				value = list.get(index).seqTo;
				hasError = true;
			}
			else if (value < 1) {
				value = 1;
				hasError = true;
			}
			
			if (hasError) {
				holder.ed_seq_from.setError(context.getString(R.string.invalid_input));
			}
			else
			{
				holder.ed_seq_from.setError(null);
				list.get(index).seqFrom = value;
				if (hasError) {
					notifyDataSetChanged();
				}
				mCallback.chooseSequenceCountChanged(list);
			}
		}
	}
	
	private class ToTextWatcher implements TextWatcher {
		
		ViewHolder holder;
		
		public ToTextWatcher(ViewHolder holder){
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
			
			int index = (Integer)holder.ed_seq_to.getTag();
			
			if (list == null) return;
			if (index >= list.size()) return;
			
			int max = list.get(index).questionsCount;
			// Empty text means 0 and is accepted, and 0 is also exempt from the lower check below.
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
				hasError = true;
			}
			
			// Example with questionsCount 20 and seqFrom 4: "12" is stored, "25" is flagged as
			// above the total, "3" is flagged as below seqFrom, and empty text stores 0.
			if (value > max) {
				value = max;
				hasError = true;
			} else if ((value != 0) && (value < list.get(index).seqFrom)) {
				value = list.get(index).seqFrom;
				hasError = true;
			}
			
			if (hasError) {
				holder.ed_seq_to.setError(context.getString(R.string.invalid_input));
			}
			else
			{
				holder.ed_seq_to.setError(null);
				list.get(index).seqTo = value;
				mCallback.chooseSequenceCountChanged(list);
			}
		}
	}
}
