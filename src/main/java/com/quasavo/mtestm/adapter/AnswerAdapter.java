/*
 * Shows a list of exam answers, each a map read by the keys "score", "duration", "date" and "id".
 * In edit mode each row swaps its dot for a delete button, which passes the row's "id" to the
 * callback. The adapter does not remove rows itself.
 */
package com.quasavo.mtestm.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quasavo.mtestm.R;

import java.util.ArrayList;
import java.util.HashMap;

public class AnswerAdapter extends BaseAdapter{

	
	public interface MyContactsCallBack {
        void deleteExamAnswer(String answerId);
    }
    MyContactsCallBack mCallBack;
	

	
	class ViewHolder{
		TextView mValueDate;
		TextView mScore;
		TextView mValueDuration;
		
		
		ImageView mdot;
		ImageView mdelete;
	}
	
	private Context context;
	/**
	 * The caller's list is stored as is, so changes made to it outside this adapter show on the
	 * next refresh.
	 */
	ArrayList<HashMap<String,Object>> mItems;

	private boolean isEdit;
	private boolean dontDeleteLast;
	
	public AnswerAdapter(ArrayList<HashMap<String,Object>> items,Context mContext, MyContactsCallBack cb){
		
		this.context = mContext;
		mItems = items;
	    mCallBack = cb;
	    isEdit=false;
	    dontDeleteLast = false;
	}
	
	/**
	 * Neither this nor setDontDeleteLast calls notifyDataSetChanged, so rows already on screen
	 * update only when the list is next redrawn.
	 */
	public void setEditing(boolean edit)
	{
		this.isEdit=edit;
	}
	
	public void setDontDeleteLast(boolean b) {
		dontDeleteLast = b;
	}

	@Override
	public int getCount() {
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

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder vh;
        final int mPosition =position;
		if(null == convertView){
			// Inflated with a null parent.
			convertView = LayoutInflater.from(context).inflate(R.layout.listitem_exam_answer, null);
			vh = new ViewHolder();
			vh.mValueDate = (TextView)convertView.findViewById(R.id.value_date);
			vh.mScore = (TextView)convertView.findViewById(R.id.button_score);
			vh.mValueDuration = (TextView)convertView.findViewById(R.id.value_duration);
			vh.mdot=(ImageView)convertView.findViewById(R.id.image_dot);
            vh.mdelete=(ImageView)convertView.findViewById(R.id.imageview_delete);
			convertView.setTag(vh);
		}else{
			vh = (ViewHolder)convertView.getTag();
		}
		// String concatenation turns a missing key into the text "null".
		vh.mScore.setText(""+mItems.get(position).get("score"));
		vh.mValueDuration.setText(""+mItems.get(position).get("duration"));
		vh.mValueDate.setText(""+mItems.get(position).get("date"));
        vh.mdelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The "id" value is cast to String, so any other type throws ClassCastException on
                // tap.
                String answerId = (String) mItems.get(mPosition).get("id");
                mCallBack.deleteExamAnswer(answerId);
            }
        });

		if(this.isEdit)
		{
			vh.mdot.setVisibility(View.GONE);
            vh.mdelete.setVisibility(View.VISIBLE);
			// Example: with three rows and dontDeleteLast on, rows 0 and 1 show delete and row 2
			// shows neither the dot nor the button.
			if (dontDeleteLast) {
				if (position == mItems.size() - 1) {
					vh.mdelete.setVisibility(View.GONE);
				}
			}
		}else
		{
			vh.mdot.setVisibility(View.VISIBLE);
            vh.mdelete.setVisibility(View.GONE);
		}
		
		return convertView;
	}
}
